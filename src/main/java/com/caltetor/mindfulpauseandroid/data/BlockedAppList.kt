/*
 * Keeps blocked apps in a map keyed by package name and stores the whole object as one Gson JSON
 * string in the private "blockedsettings" preferences. load overwrites all three fields from that
 * string, so unsaved in-memory changes are lost, and add or remove persist only after save is
 * called.
 */
package com.caltetor.mindfulpauseandroid.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.GsonBuilder

class BlockedAppList

{
    var data: MutableMap<String?, BlockedApp?>  = mutableMapOf<String?, BlockedApp?>()
    var disabled: Pair<Boolean,Long> = Pair(false,0L)
    var disabledTimeString: String = ""

    fun add(item: BlockedApp)
    {
        // Adding a second app with the same name replaces the earlier entry.
        data[item.name] = item
    }

    fun load(context: Context)
    {
        val sharedpreferences: SharedPreferences =
            context.getSharedPreferences("blockedsettings", Context.MODE_PRIVATE)
        val gson = GsonBuilder().create()
        // With nothing stored yet, the default JSON gives an empty data map.
        val blockedAppList: BlockedAppList = gson.fromJson(
            sharedpreferences.getString("blockedsettings", "{\"data\":{}}"),
            BlockedAppList::class.java
        )
        data = blockedAppList.data
        disabled = blockedAppList.disabled
        disabledTimeString = blockedAppList.disabledTimeString

    }

    fun remove(name:String)
    {
        data.remove(name)
    }

    operator fun get(key:String): BlockedApp?
    {
        return data[key]
    }

    operator fun contains(key:String): Boolean
    {
        return data.containsKey(key)
    }

    // Lists only the package-name keys, one per line, after a leading space and newline.
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append(" \n")
        for (entry in data) {
            sb.append(entry.key).append("\n")
        }
        return sb.toString()
    }

    fun save(context: Context)
    {
        val sharedpreferences: SharedPreferences = context.getSharedPreferences(
            "blockedsettings",
            Context.MODE_PRIVATE)
        val gson = GsonBuilder().create()
        val json = gson.toJson(this)
        sharedpreferences.edit().putString("blockedsettings", json).apply()
    }
}
