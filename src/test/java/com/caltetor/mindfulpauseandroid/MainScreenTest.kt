/*
 * Checks the main screen's theme colour, notification channel, bottom navigation, help dialog,
 * home on/off button and settings tabs. The colour is read by resolving colorPrimary from the
 * activity theme, which is expected to follow whether the service runs or attention is disabled.
 * The home tests read the status text in three states: off, on (outside or inside an interval),
 * and disabled until a time picked from a dialog. The last test switches the settings tabs and
 * recreates the activity while a dialog is open.
 */
package com.caltetor.mindfulpauseandroid

import android.app.NotificationManager
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.navigation.Navigation
import com.caltetor.mindfulpauseandroid.ui.common.MainActivity
import com.caltetor.mindfulpauseandroid.ui.service.BlockingForegroundService
import com.caltetor.mindfulpauseandroid.ui.settings.ScheduleSettingsFragment
import com.caltetor.mindfulpauseandroid.ui.settings.TimeSettingsFragment
import com.caltetor.mindfulpauseandroid.utils.Utils
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * The channel id that the first test expects after launch.
     */
    private val channel = "exampleServiceChannel"
    private val service = BlockingForegroundService::class.java.name

    /**
     * Resolves the theme attribute to a colour int, which is compared with the app's on and off
     * colours.
     */
    private fun primary(a: MainActivity) =
        TypedValue().also { a.theme.resolveAttribute(R.attr.colorPrimary, it, true) }.data

    private fun status(a: MainActivity) = a.findViewById<TextView>(R.id.textView9).text.toString()

    private fun clickOnOff(a: MainActivity) {
        a.findViewById<View>(R.id.on_off_button).performClick()
        idle()
    }

    /**
     * Only VISIBLE counts as open, so GONE and INVISIBLE both read as closed.
     */
    private fun visible(d: android.app.Dialog, id: Int) = d.findViewById<View>(id).visibility == View.VISIBLE

    /** The help dialog is open with both sections closed; they open one at a time. */
    private fun checkHelp() {
        val d = ShadowAlertDialog.getLatestAlertDialog()!!
        assertTrue(d.isShowing)
        // Opening one section closes the other, and tapping the open section closes it.
        assertTrue(!visible(d, R.id.blockingAppsHelpContent) && !visible(d, R.id.addingScheduleHelpContent))
        d.findViewById<View>(R.id.blockingAppsButton).performClick()
        assertTrue(visible(d, R.id.blockingAppsHelpContent) && !visible(d, R.id.addingScheduleHelpContent))
        d.findViewById<View>(R.id.addingScheduleButton).performClick()
        assertTrue(!visible(d, R.id.blockingAppsHelpContent) && visible(d, R.id.addingScheduleHelpContent))
        d.findViewById<View>(R.id.blockingAppsButton).performClick()
        assertTrue(visible(d, R.id.blockingAppsHelpContent) && !visible(d, R.id.addingScheduleHelpContent))
        d.findViewById<View>(R.id.blockingAppsButton).performClick()
        assertTrue(!visible(d, R.id.blockingAppsHelpContent))
    }

    // Job 3
    @Test
    fun themeFollowsServiceChannelIsMadeOnceNavigationAndHelpWork() {
        val nm = app.getSystemService(NotificationManager::class.java)
        // The first launch, with no running service reported, uses the off colour, creates the
        // channel and records that it did so.
        val off = launchMain().get()
        assertEquals(app.getColor(R.color.off_primary), primary(off))
        assertNotNull(nm.getNotificationChannel(channel))
        assertTrue(app.getSharedPreferences(app.getString(R.string.setup_status_storage), 0)
            .getBoolean(app.getString(R.string.notification_channel_created_key), false))
        // The channel is deleted while the stored flag stays set, so the next launch can show it
        // does not create the channel again.
        nm.deleteNotificationChannel(channel)

        reportServiceRunning()
        val a = launchMain().get()
        assertEquals(app.getColor(R.color.on_primary), primary(a))
        assertNull(nm.getNotificationChannel(channel))

        val nav = Navigation.findNavController(a, R.id.nav_host_fragment)
        val bar = a.findViewById<BottomNavigationView>(R.id.bottom_nav)
        // Ending on blockedAppsFragment again checks that a tab can be selected again after the
        // others.
        for (dest in listOf(R.id.blockedAppsFragment, R.id.settingsFragment, R.id.homeFragment, R.id.blockedAppsFragment)) {
            bar.selectedItemId = dest
            idle()
            assertEquals(dest, nav.currentDestination!!.id)
        }
        a.findViewById<View>(R.id.add_app_button).performClick()
        idle()
        assertEquals(R.id.addBlockedAppsFragment, nav.currentDestination!!.id)
        // The add screen hides the bottom bar, and going back shows it again.
        assertEquals(View.GONE, bar.visibility)
        nav.popBackStack()
        idle()
        assertEquals(View.VISIBLE, bar.visibility)

        // true means the help item was found and its action handled.
        assertTrue(a.findViewById<MaterialToolbar>(R.id.topAppBar).menu.performIdentifierAction(R.id.menu_help, 0))
        idle()
        checkHelp()
    }

    // Job 4, state 0
    @Test
    fun homeOffStartsServiceAndEnablesAndItsHelpButtonOpensHelp() {
        // Stored as disabled with an until time of 1 ms after the epoch; the screen still reads
        // off, and the click resets the pair to (false, 0).
        blockApps { disabled = Pair(true, 1L) }
        val a = launchMain().get()
        assertEquals("Attention is off", status(a))
        a.findViewById<View>(R.id.helpButton).performClick()
        idle()
        checkHelp()

        clickOnOff(a)
        assertEquals(service, startedService())
        assertEquals(Pair(false, 0L), storedBlockedApps().disabled)
    }

    // Job 4, state 1 with no interval covering now
    @Test
    fun homeOnOutsideScheduleStopsService() {
        // The only interval starts an hour from now, so turning off just stops the service and
        // shows no dialog.
        saveIntervals(minuteNow() + 60 to minuteNow() + 120)
        reportServiceRunning()
        val a = launchMain().get()
        assertEquals("Attention is on", status(a))
        clickOnOff(a)
        assertEquals(service, shadowOf(app).nextStoppedService?.component?.className)
        assertNull(ShadowDialog.getLatestDialog())
    }

    // Job 4, state 1 inside an interval, then state 2
    @Test
    fun homeOnInsideScheduleOffersDisablingThenShowsDisabledAndReEnables() {
        // An interval covering now makes the button offer a timed disable instead of stopping the
        // service.
        saveIntervals(minuteNow() - 30 to minuteNow() + 30)
        reportServiceRunning()
        val a = launchMain().get()
        clickOnOff(a)
        assertNull(shadowOf(app).nextStoppedService)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list = dialog.listView
        assertEquals(listOf("5 minutes", "15 minutes", "30 minutes", "60 minutes"),
            (0 until list.adapter.count).map { list.adapter.getItem(it).toString() })

        val before = System.currentTimeMillis()
        // Item 2 is 30 minutes, so the stored end time must lie 30 minutes after a moment between
        // before and after.
        list.performItemClick(null, 2, 0)
        idle()
        val after = System.currentTimeMillis()
        val stored = storedBlockedApps()
        assertTrue(stored.disabled.first)
        assertTrue(stored.disabled.second in before + 30 * 60000..after + 30 * 60000)
        val until = Calendar.getInstance().apply { timeInMillis = stored.disabled.second }
        // The expected string comes from the stored end time as a minute of the day: for example,
        // 14:30 gives 14 * 60 + 30 = 870.
        val time = Utils.timeToTimeString(until.get(Calendar.HOUR_OF_DAY) * 60 + until.get(Calendar.MINUTE))
        assertEquals(time, stored.disabledTimeString)

        val disabled = launchMain().get()
        assertEquals("Attention is disabled until $time", status(disabled))
        // While disabled the screen uses the off colour, and clicking again clears the disable.
        assertEquals(app.getColor(R.color.off_primary), primary(disabled))
        clickOnOff(disabled)
        assertEquals(Pair(false, 0L), storedBlockedApps().disabled)
    }

    // Job 8
    @Test
    fun settingsTabsShowScheduleThenTimeSettingsAndSurviveRecreation() {
        val controller = launchMain()
        fun a() = controller.get()
        fun nav(destination: Int) {
            a().findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = destination
            idle()
        }
        // Finds the fragment that owns the container's first child, which is the tab currently
        // shown.
        val container = { FragmentManager.findFragment<Fragment>(a().findViewById<ViewGroup>(R.id.settings_fragment_container).getChildAt(0)) }
        // Walks the fragment tree through each child manager, so nested copies are counted too.
        fun all(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }
        nav(R.id.settingsFragment)
        assertTrue(container() is ScheduleSettingsFragment)
        // Tab 1 swaps in the time settings, and tab 0 brings the schedules back.
        a().findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        idle()
        assertTrue(container() is TimeSettingsFragment)
        a().findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)!!.select()
        idle()
        assertTrue(container() is ScheduleSettingsFragment)

        // Coming back to settings, then recreating the screen with the type dialog open, leaves
        // one schedule list, whose add still works.
        nav(R.id.homeFragment)
        nav(R.id.settingsFragment)
        a().findViewById<View>(R.id.add_schedule_button).performClick()
        idle()
        // Recreating with the type dialog open must not restore a second schedule fragment.
        controller.recreate()
        idle()
        assertEquals(1, all(a().supportFragmentManager).count { it is ScheduleSettingsFragment })
        a().findViewById<View>(R.id.add_schedule_button).performClick()
        idle()
        // Item 0 picks type 0; a single stored schedule shows that the dialog opened before
        // recreation added nothing.
        ShadowAlertDialog.getLatestAlertDialog().listView.performItemClick(null, 0, 0)
        assertEquals(listOf(0), storedSchedules().schedules.map { it.scheduleType })
    }
}
