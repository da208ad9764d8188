/*
 * Lists the apps the user has blocked and opens the screen for adding more. On view creation it
 * reads the stored JSON from private shared preferences with Gson. It drops null entries, sorts
 * the rest by common name into a mutable list and hands that list to BlockedAppsAdapter. onResume
 * shows or hides the empty-list placeholder from that list's size.
 */
package com.caltetor.mindfulpauseandroid.ui.apps

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.ImageButton

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.GsonBuilder
import com.caltetor.mindfulpauseandroid.R
import com.caltetor.mindfulpauseandroid.data.BlockedApp
import com.caltetor.mindfulpauseandroid.data.BlockedAppList

class BlockedAppsFragment : Fragment(R.layout.fragment_blocked_apps) {
    private lateinit var addAppButton : ImageButton
    private lateinit var data : MutableList<BlockedApp>
    private lateinit var sharedPref : SharedPreferences
    private lateinit var blockedAppList: BlockedAppList
    private lateinit var listEmptyViewGroup : ConstraintLayout

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Add app button navigate to app picker window
        addAppButton = view.findViewById(R.id.add_app_button)
        addAppButton.setOnClickListener {
            findNavController().navigate(
                BlockedAppsFragmentDirections.actionBlockedAppsFragmentToAddBlockedAppsFragment()
            )
        }

        // Setup the recyclerview to display blocked apps list
        sharedPref = requireActivity().getSharedPreferences(
            getString(R.string.blocked_app_list_storage), Context.MODE_PRIVATE)

        // The same string resource names both the preferences file and the key. When nothing is
        // stored, the default {"data":{}} parses to an empty map, so the list starts empty.
        val gson = GsonBuilder().create()
        blockedAppList = gson.fromJson(sharedPref.
            getString(getString(R.string.blocked_app_list_storage),
                "{\"data\":{}}"),
            BlockedAppList::class.java)

        data  = mutableListOf<BlockedApp>()
        // Null map values are skipped, and the rest are sorted alphabetically by common name, so
        // row order does not depend on map order.
        data.addAll(blockedAppList.data.values.filterNotNull().sortedBy{it.commonName})

        val adapter = BlockedAppsAdapter(data, requireActivity().packageManager, requireContext())

        val recyclerView: RecyclerView =
            requireView().findViewById(R.id.blockedAppsRecyclerView)

        recyclerView.layoutManager = LinearLayoutManager(context)

        recyclerView.adapter = adapter

        listEmptyViewGroup = view.findViewById(R.id.listEmptyViewGroup)
    }

    /**
     * Relies on onViewCreated having set data and listEmptyViewGroup. The placeholder is set only
     * here, so it reflects the list size when the fragment resumes. INVISIBLE hides it but keeps
     * its layout space.
     */
    override fun onResume() {
        super.onResume()
        if (data.isEmpty()) {
            listEmptyViewGroup.visibility = View.VISIBLE
        } else {
            listEmptyViewGroup.visibility = View.INVISIBLE
        }
    }
}
