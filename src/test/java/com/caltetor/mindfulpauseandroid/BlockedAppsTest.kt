/*
 * Drives the blocked-apps tab and the add screen against fake installed packages and usage stats,
 * and checks the blocked app list that ends up stored. Rows are read by adapter position from the
 * recycler views. List contents are checked through waitUntil rather than a single assertion. The
 * last test reads the storage back directly and then confirms that a newly opened screen shows the
 * stored settings.
 */
package com.caltetor.mindfulpauseandroid

import android.app.usage.UsageStatsManager
import android.text.SpannableString
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.caltetor.mindfulpauseandroid.data.BlockedAppList
import com.caltetor.mindfulpauseandroid.data.ScheduleList
import com.caltetor.mindfulpauseandroid.ui.common.MainActivity
import com.google.android.material.chip.ChipGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder

@RunWith(RobolectricTestRunner::class)
class BlockedAppsTest {
    // Package names sort opposite to their labels, so the order shown must come from the labels.
    private val zeta = "com.example.a"
    private val alpha = "com.example.z"

    private fun openList() = openTab(R.id.blockedAppsFragment)

    private fun navController(activity: MainActivity) = Navigation.findNavController(activity, R.id.nav_host_fragment)

    /**
     * The !! fails when no row is laid out at that position, so texts needs every adapter row to
     * be bound.
     */
    private fun row(list: RecyclerView, i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView

    private fun texts(list: RecyclerView) =
        (0 until list.adapter!!.itemCount).map { row(list, it).findViewById<TextView>(R.id.textView6).text.toString() }

    @Test
    fun blockedAppsAreListedSortedAndEditableAndRemovable() {
        install(zeta, "Zeta"); install(alpha, "Alpha")
        blockApps(zeta, alpha)
        val activity = openList()
        val list = activity.findViewById<RecyclerView>(R.id.blockedAppsRecyclerView)
        waitUntil { texts(list) == listOf("Alpha", "Zeta") }
        // assertSame expects the very drawable the package manager returns, not an equal copy.
        assertSame(app.packageManager.getApplicationIcon(alpha), row(list, 0).findViewById<AppCompatImageView>(R.id.iconImageView).drawable)
        // Both GONE and INVISIBLE pass here.
        assertTrue(activity.findViewById<View>(R.id.listEmptyViewGroup).visibility != View.VISIBLE)

        row(list, 0).findViewById<View>(R.id.constraintLayout).performClick(); idle()
        val expanded = row(list, 0)
        assertEquals(View.VISIBLE, expanded.findViewById<View>(R.id.appSettingsSection).visibility)
        // Chip 1 of the waiting group gives a 5000 ms wait and chip 3 of the unblocked group gives
        // 600000 ms; Zeta is left alone and keeps its 10000 ms wait.
        expanded.findViewById<View>(R.id.waitingDurationChip1).performClick()
        expanded.findViewById<View>(R.id.unblockedDurationChip3).performClick(); idle()
        assertEquals(5000, storedBlockedApps()[alpha]!!.waitTime)
        assertEquals(600000, storedBlockedApps()[alpha]!!.unlockedTime)
        assertEquals(10000, storedBlockedApps()[zeta]!!.waitTime)

        // A second tap during the removal finds no position and changes nothing.
        repeat(2) { expanded.findViewById<View>(R.id.removeAppButton).performClick() }; idle()
        // Only Zeta's key remains, so the double tap removed exactly one app.
        assertEquals(listOf(zeta), storedBlockedApps().data.keys.toList())
        waitUntil { list.adapter!!.itemCount == 1 && texts(list) == listOf("Zeta") }

        activity.findViewById<View>(R.id.add_app_button).performClick(); idle()
        // The add button moves from the list to the add screen in the navigation graph.
        assertEquals(R.id.addBlockedAppsFragment, navController(activity).currentDestination!!.id)
        // The removed app is offered again.
        val picker = activity.findViewById<RecyclerView>(R.id.addBlockedAppsRecyclerView)
        // Zeta is still blocked, so only Alpha is offered.
        waitUntil { texts(picker) == listOf("Alpha") }
    }

    @Test
    fun uninstalledBlockedAppIsListedUnderItsStoredName() {
        install(zeta, "Zeta"); install(alpha, "Alpha")
        blockApps(zeta, alpha)
        // Once the package is gone, the label can only come from the stored name, and the list
        // still sorts by it.
        shadowOf(app.packageManager).deletePackage(alpha)
        val list = openList().findViewById<RecyclerView>(R.id.blockedAppsRecyclerView)
        waitUntil { texts(list) == listOf("Alpha", "Zeta") }
    }

    @Test
    fun emptyStateShownWhenNothingIsBlocked() {
        val activity = openList()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.listEmptyViewGroup).visibility)
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.blockedAppsRecyclerView).adapter!!.itemCount)
    }

    @Test
    fun addScreenListsUnblockedAppsMostUsedFirstAndSavesTheTappedOne() {
        val now = System.currentTimeMillis()
        // A's label is styled text, which is stored as plain text.
        for ((pkg, label, hours) in listOf(Triple("com.example.a", SpannableString("A"), 1L), Triple("com.example.b", "B", 3L), Triple("com.example.c", "C", 5L))) {
            install(pkg, label)
            // Usage of 1, 3 and 5 hours over the last day sets the order: C would lead but is
            // blocked, which leaves B and then A.
            usageStats().addUsageStats(UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder().setPackageName(pkg)
                .setFirstTimeStamp(now - 86400000).setLastTimeStamp(now).setTotalTimeInForeground(hours * 3600000).build())
        }
        blockApps("com.example.c")
        val activity = openList()
        activity.findViewById<View>(R.id.add_app_button).performClick(); idle()
        val list = activity.findViewById<RecyclerView>(R.id.addBlockedAppsRecyclerView)
        // Only B and A: C is blocked and this app itself is never offered.
        waitUntil { list.adapter!!.itemCount == 2 && texts(list) == listOf("B", "A") }

        // Row 1 is A; tapping it adds A to the stored list and returns to the blocked-apps tab.
        row(list, 1).findViewById<View>(R.id.constraintLayout).performClick(); idle()
        val stored = storedBlockedApps()
        assertEquals(setOf("com.example.a", "com.example.c"), stored.data.keys)
        assertEquals("A", stored["com.example.a"]!!.commonName)
        assertEquals(R.id.blockedAppsFragment, navController(activity).currentDestination!!.id)
    }

    @Test
    fun blockedAppsAndSchedulesSurviveARestart() {
        install(zeta, "Zeta")
        // The stored 15000 ms and 60000 ms are shown by the reopened screen as chip 3 and chip 1.
        blockApps(zeta) { this[zeta]!!.waitTime = 15000; this[zeta]!!.unlockedTime = 60000 }
        val schedules = ScheduleList(app)
        schedules.addSchedule(1)
        schedules.schedules[0].startTime = 600; schedules.schedules[0].endTime = 720
        schedules.setIntervalsFromSchedules()
        schedules.save(app)

        // One string serves as both the preference file name and the key inside it, and its value
        // is pinned here.
        val key = app.getString(R.string.blocked_app_list_storage)
        assertEquals("blockedsettings", key)
        assertTrue(app.getSharedPreferences(key, 0).getString(key, null)!!.contains(zeta))
        assertEquals(15000, BlockedAppList().apply { load(app) }[zeta]!!.waitTime)
        val loaded = ScheduleList(app).apply { load(app) }
        assertEquals(600, loaded.schedules.single().startTime)
        // Day 0 adds no offset, so the first interval equals the schedule's own 600 to 720.
        assertEquals(Pair(600, 720), loaded.intervals.first())

        // A freshly launched screen shows the stored settings.
        val list = openList().findViewById<RecyclerView>(R.id.blockedAppsRecyclerView)
        waitUntil { texts(list) == listOf("Zeta") }
        assertEquals(R.id.waitingDurationChip3, row(list, 0).findViewById<ChipGroup>(R.id.waitingDurationChipGroup).checkedChipId)
        assertEquals(R.id.unblockedDurationChip1, row(list, 0).findViewById<ChipGroup>(R.id.unblockedDurationChipGroup).checkedChipId)
    }
}
