/*
 * Builds the list of launchable apps that are not yet blocked, orders them by how much they were
 * used over the past week, and hands that list to AddBlockedAppsAdapter for display. onViewCreated
 * must set pm before calling getAllNonBlockedApps, which reads it. The usage stats only decide the
 * order and are not kept after sorting.
 */
package com.caltetor.mindfulpauseandroid.ui.apps

import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.GsonBuilder
import com.caltetor.mindfulpauseandroid.R
import com.caltetor.mindfulpauseandroid.data.BlockedAppList

class AddBlockedAppsFragment : Fragment(R.layout.fragment_add_blocked_apps) {

    lateinit var pm:PackageManager
    lateinit var usageStatsManager:UsageStatsManager

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        pm=requireActivity().packageManager;

        val nonBlockedApps=getAllNonBlockedApps();

        usageStatsManager=requireContext().getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager;
        val time=System.currentTimeMillis();

        // 86400000 ms is one day, so the window covers the last seven days; 86400000*7 still fits
        // in an Int before being subtracted from the Long time.
        val statsMap=usageStatsManager.queryAndAggregateUsageStats(
            time-86400000*7,
            time
        )

        if(nonBlockedApps.size>1)
            // The sort key is foreground time plus, on Android Q and later, foreground service
            // time. An app with no stats entry scores 0 and sinks to the end, so 2h of foreground
            // use ranks above an app with no recorded use.
            nonBlockedApps.sortByDescending{it->
                var totalTimeForegroundServiceUsed=if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)statsMap[it.activityInfo.packageName]?.totalTimeForegroundServiceUsed?:0 else 0;
                var totalTimeForeground=statsMap[it.activityInfo.packageName]?.totalTimeInForeground?:0;
                totalTimeForegroundServiceUsed+totalTimeForeground

            }

        val adapter =
            AddBlockedAppsAdapter(nonBlockedApps,pm,requireContext())
        val recyclerView=view.findViewById<RecyclerView>(R.id.addBlockedAppsRecyclerView)
        recyclerView.layoutManager=
            LinearLayoutManager(
                context
            )
        recyclerView.adapter = adapter

    }

    fun getAllNonBlockedApps():MutableList<ResolveInfo>{
        val intent: Intent = Intent("android.intent.action.MAIN", null)
        intent.addCategory("android.intent.category.LAUNCHER")
        val launchableApps: MutableList<ResolveInfo> = pm.queryIntentActivities(intent, 0);

        val sharedPreferences=requireActivity().getSharedPreferences(getString(R.string.blocked_app_list_storage),0)
        // With nothing saved yet, the default JSON yields an empty data map, so no app is filtered
        // out as blocked.
        val blockedAppList=GsonBuilder().create().fromJson(sharedPreferences.getString(getString(
            R.string.blocked_app_list_storage),"{\"data\":{}}"),BlockedAppList::class.java)


        // Removing through the iterator drops blocked packages and this app's own package while
        // walking the list.
        val iterator=launchableApps.iterator()
        while(iterator.hasNext()){
            val next=iterator.next()
            if(blockedAppList.data.keys.contains(next.activityInfo.packageName)){
                iterator.remove()
                continue
            }
            if(next.activityInfo.packageName=="com.caltetor.mindfulpauseandroid")
                iterator.remove()
        }

        return launchableApps
    }

}
