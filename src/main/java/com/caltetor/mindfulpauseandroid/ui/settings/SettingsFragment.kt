/*
 * Hosts a two-tab settings screen that swaps a schedule fragment and a time fragment in and out of
 * one container. onViewCreated creates one instance of each and shows the schedule fragment first.
 * A tab listener then replaces the container's content with the instance that matches the selected
 * tab's position. The same two instances are reused on every switch, so a replaced fragment's view
 * is destroyed and rebuilt when its tab is chosen again.
 */
package com.caltetor.mindfulpauseandroid.ui.settings

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.tabs.TabLayout
import com.caltetor.mindfulpauseandroid.R

class SettingsFragment : Fragment(R.layout.fragment_settings) {

    /**
     * Assigned in onViewCreated before the tab listener is added, and that listener reads all
     * three fields.
     */
    lateinit var fm: FragmentManager
    lateinit var scheduleFragment: ScheduleSettingsFragment
    lateinit var timeFragment: TimeSettingsFragment

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val tabLayout: TabLayout = view.findViewById(R.id.tabLayout)
        // Transactions use this fragment's own manager, so the tab fragments live and go with it.
        fm = childFragmentManager
        scheduleFragment = ScheduleSettingsFragment()
        timeFragment = TimeSettingsFragment()
        // The schedule tab is shown first, matching tab position 0; it takes the place of any tab
        // fragment restored with this one.
        fm.beginTransaction().apply {
            replace(R.id.settings_fragment_container, scheduleFragment)
            // Lets the fragment manager optimise the order of operations inside this transaction.
            setReorderingAllowed(true)
        }.commit()

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // A null tab throws here; any position other than 0 or 1 leaves the container
                // unchanged.
                when (tab!!.position) {
                    0 -> {
                        fm.beginTransaction().apply {
                            replace(R.id.settings_fragment_container, scheduleFragment)
                            setReorderingAllowed(true)
                        }.commit()
                    }

                    1 -> {
                        fm.beginTransaction().apply {
                            // Selecting position 1 removes the schedule fragment's view. Going
                            // back to position 0 runs its onViewCreated again, which reloads the
                            // list from storage.
                            replace(R.id.settings_fragment_container, timeFragment)
                            setReorderingAllowed(true)
                        }.commit()
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            // Reselecting the current tab leaves its fragment in place, so nothing is done.
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }
        })
    }

}
