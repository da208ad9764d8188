/*
 * Checks the time-formatting and minute-of-week helpers in Utils. The second test also checks that
 * an alarm calendar built from a minute of the week maps back to the same minute and falls within
 * the next seven days, under locales whose weeks start on different days.
 */
package com.caltetor.mindfulpauseandroid

import com.caltetor.mindfulpauseandroid.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    @Test
    fun timeStrings() {
        // 545 = 9*60+5 gives "9:05 am", and 750 = 12*60+30 gives "12:30 pm". Both midnight and
        // noon show as 12.
        assertEquals(listOf("12:00 am", "9:05 am", "12:30 pm", "11:59 pm"),
            listOf(0, 545, 750, 1439).map { Utils.timeToTimeString(it) })
        assertEquals("2 minutes 5 seconds", Utils.secondsToMinutesAndSeconds(125))
        // Under a minute, the minutes part is left out.
        assertEquals("45 seconds", Utils.secondsToMinutesAndSeconds(45))
    }

    @Test
    fun minutesOfTheWeekCountFromSundayMidnight() {
        fun at(day: Int, hour: Int, minute: Int) = Calendar.getInstance().apply {
            set(Calendar.DAY_OF_WEEK, day); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute)
        }
        assertEquals(0, Utils.getMinuteOfWeek(at(Calendar.SUNDAY, 0, 0)))
        // Monday 9:30 is 1440 + 9*60 + 30 = 2010.
        assertEquals(2010, Utils.getMinuteOfWeek(at(Calendar.MONDAY, 9, 30)))
        // Saturday 23:59 is 6*1440 + 1439 = 10079, the last minute of a 10080-minute week.
        assertEquals(10079, Utils.getMinuteOfWeek(at(Calendar.SATURDAY, 23, 59)))

        // An alarm's minute comes next: later this week, or next week once it has passed, also
        // where weeks begin on Monday.
        val default = Locale.getDefault()
        try {
            // US weeks start on Sunday and German weeks on Monday, so Calendar's week fields
            // behave differently in each.
            for (locale in listOf(Locale.US, Locale.GERMANY)) {
                Locale.setDefault(locale)
                val now = System.currentTimeMillis()
                val minute = minuteNow()
                // mod keeps minute-90 non-negative where % would not. The targets are 90 minutes
                // ahead, 90 minutes behind, and the 14 minutes 0, 720, …, 9360.
                for (target in listOf((minute + 90).mod(10080), (minute - 90).mod(10080)) + (0 until 10080 step 720)) {
                    val alarm = Utils.minuteOfWeekToCalendar(target)
                    assertEquals(target, Utils.getMinuteOfWeek(alarm))
                    // A target that has already passed this week must land next week, at most 7
                    // days of milliseconds ahead.
                    assertTrue(alarm.timeInMillis - now in 0..7L * 24 * 3600 * 1000)
                }
            }
        } finally {
            // Restores the default locale so that later tests are not affected.
            Locale.setDefault(default)
        }
    }
}
