/*
 * Checks the alarms the app schedules for its weekly intervals, reading them back through
 * Robolectric's shadow alarm manager. A start alarm is recognised by a pending intent that starts
 * a foreground service, while end and check alarms are recognised by their intent actions. Trigger
 * times become a minute of the week, 0 to 10079, so they can be compared with the saved intervals.
 * The tests cover pausing the main screen, a boot broadcast, and firing the repeating check alarm
 * by hand.
 */
package com.caltetor.mindfulpauseandroid

import android.app.AlarmManager
import android.content.Intent
import com.caltetor.mindfulpauseandroid.ui.service.BlockingForegroundService
import com.caltetor.mindfulpauseandroid.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class AlarmsTest {
    private val service = BlockingForegroundService::class.java.name
    /**
     * This is a getter, so each use reads the alarms scheduled up to that moment.
     */
    private val alarmManager get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    private fun ScheduledAlarm.action() = shadowOf(operation).savedIntent.action

    private fun startAlarms() = alarmManager.scheduledAlarms.filter { shadowOf(it.operation).isForegroundService }

    private fun endAlarms() = alarmManager.scheduledAlarms.filter { it.action() == "com.caltetor.mindfulpauseandroid.END_SERVICE" }

    /**
     * single fails when there is no check alarm or more than one, so each call also asserts that
     * exactly one is scheduled.
     */
    private fun checkAlarm() = alarmManager.scheduledAlarms.single { it.action() == "com.caltetor.attention.PERPETUAL_CHECK" }

    private fun minuteOfWeek(millis: Long) = Utils.getMinuteOfWeek(Calendar.getInstance().apply { timeInMillis = millis })

    @Test
    fun pausingTheMainScreenSetsWeeklyAlarmsForEachInterval() {
        val now = minuteNow()
        saveIntervals(now - 30 to now + 30, now + 120 to now + 180)
        val controller = launchMain()
        assertEquals(service, startedService()) // the launch itself, inside an interval
        controller.pause()
        assertEquals(service, startedService())
        // mod keeps minutes that fall before the week's start inside 0 to 10079: with now at 10,
        // now - 30 becomes 10060.
        assertEquals(listOf((now - 30).mod(10080), (now + 120).mod(10080)),
            startAlarms().map { minuteOfWeek(it.triggerAtTime) }.sorted())
        assertEquals(listOf((now + 30).mod(10080), (now + 180).mod(10080)),
            endAlarms().map { minuteOfWeek(it.triggerAtTime) }.sorted())
        for (alarm in startAlarms() + endAlarms()) {
            // Every start and end alarm is expected to repeat weekly on wall-clock time, while the
            // check alarm repeats every half hour.
            assertEquals(AlarmManager.RTC, alarm.type)
            assertEquals(AlarmManager.INTERVAL_DAY * 7, alarm.interval)
        }
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, checkAlarm().interval)

        // The next pause clears the alarms of an interval that is gone.
        saveIntervals(now + 120 to now + 180)
        // A second resume and pause schedules again from the saved intervals, so one remaining
        // interval must give exactly one start alarm and one end alarm.
        controller.resume().pause()
        assertEquals(1, startAlarms().size)
        assertEquals(1, endAlarms().size)
    }

    @Test
    fun bootSetsEveryAlarmAndStartsTheServiceInsideAnInterval() {
        val now = minuteNow()
        // Now lies in the part of this interval that runs past the week's end.
        saveIntervals(10079 to now + 10083)
        // With now at 100, the interval runs from 10079 to 10183, which past the week's end
        // reaches minute 103; now is covered, so boot must start the service.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        assertEquals(service, startedService())
        assertEquals(1, startAlarms().size)
        assertEquals(1, endAlarms().size)
        // Called only for the exactly-one check inside it.
        checkAlarm()
    }

    @Test
    fun perpetualCheckStartsTheServiceOnlyWhenItIsMissingInsideAnInterval() {
        val now = minuteNow()
        saveIntervals(now + 60 to now + 120)
        // Only the check alarm is set here; the intervals saved later are seen when it fires, as
        // each firing below reacts to the newest ones.
        Utils.setPerpetualCheckAlarms(app)
        alarmManager.fireAlarm(checkAlarm())
        idle()
        // The only interval starts an hour ahead, so the check starts nothing.
        assertNull(startedService())

        saveIntervals(now - 30 to now + 30)
        alarmManager.fireAlarm(checkAlarm())
        idle()
        assertEquals(service, startedService())

        saveIntervals(10079 to now + 10083)
        alarmManager.fireAlarm(checkAlarm())
        idle()
        assertEquals(service, startedService())

        // Even inside a covering interval, a service reported as running means the check starts
        // nothing.
        reportServiceRunning()
        alarmManager.fireAlarm(checkAlarm())
        idle()
        assertNull(startedService())
    }
}
