/*
 * Tests schedules on the settings tab and the intervals derived from them, measured in minutes of
 * the week: day d starts at d * 1440, and 10080 is the week's end. The UI tests click rows,
 * switches, chips and time pickers, then read the stored schedules. merged builds a ScheduleList
 * in memory and returns its intervals without saving them. schedule sets seven day flags, index 0
 * first, from the listed days.
 */
package com.caltetor.mindfulpauseandroid

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.caltetor.mindfulpauseandroid.data.ScheduleList
import com.caltetor.mindfulpauseandroid.ui.common.MainActivity
import com.google.android.material.timepicker.MaterialTimePicker
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SchedulesTest {
    private fun openSettings() = openTab(R.id.settingsFragment)

    /**
     * Idles first so the recycler view lays out its rows before a holder is looked up; the !!
     * fails for a row that is not bound.
     */
    private fun MainActivity.row(position: Int): View {
        idle()
        return findViewById<RecyclerView>(R.id.scheduleRecyclerView).findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * As the merge test shows, type 0 is all day and ignores the times, while type 1 uses start
     * and end.
     */
    private fun schedule(type: Int, start: Int = 0, end: Int = 0, days: List<Int> = (0..6).toList(), active: Boolean = true) =
        ScheduleList.Schedule(type).apply {
            startTime = start
            endTime = end
            this.days = MutableList(7) { it in days }
            this.active = active
        }

    private fun merged(vararg schedules: ScheduleList.Schedule) =
        ScheduleList(app).apply { this.schedules.addAll(schedules); setIntervalsFromSchedules() }.intervals

    @Test
    fun schedulesAreAddedEditedAndRemovedWithTheirIntervalsSaved() {
        val activity = openSettings()
        val empty = activity.findViewById<View>(R.id.listEmptyViewGroup)
        assertEquals(View.VISIBLE, empty.visibility)
        for (type in listOf(1, 0)) {
            activity.findViewById<View>(R.id.add_schedule_button).performClick()
            idle()
            ShadowAlertDialog.getLatestAlertDialog().listView.performItemClick(null, type, 0)
        }
        assertEquals(View.INVISIBLE, empty.visibility)
        // Adding type 1 and then type 0 stores type 0 first, so new schedules go to the front.
        assertEquals(listOf(0, 1), storedSchedules().schedules.map { it.scheduleType })
        assertEquals(View.VISIBLE, activity.row(0).findViewById<View>(R.id.allDayTextView).visibility)
        // A new timed schedule starts at minute 0, which is shown as 12:00 am.
        assertEquals("12:00 am", activity.row(1).text(R.id.startTimeTextView))

        activity.row(1).findViewById<View>(R.id.enableSwitch).performClick()
        // With the timed schedule switched off, the all-day schedule's seven days join into one
        // span, 0 to 10080.
        assertEquals(listOf(0 to 10080), storedSchedules().intervals)
        activity.row(0).findViewById<View>(R.id.daysOfWeekChip1).performClick()
        // Chip 1 drops day 0, so the span now starts at 1440.
        assertEquals(listOf(1440 to 10080), storedSchedules().intervals)

        activity.row(0).findViewById<View>(R.id.constraintLayout).performClick()
        assertEquals(View.GONE, activity.row(0).findViewById<View>(R.id.expandedSection).visibility)
        // Collapsed, the row lists the six remaining days.
        assertEquals("Mon., Tue., Wed., Thu., Fri., Sat.", activity.row(0).text(R.id.daysOfWeekTextIndicator))
        activity.row(0).findViewById<View>(R.id.constraintLayout).performClick()
        assertEquals(View.VISIBLE, activity.row(0).findViewById<View>(R.id.expandedSection).visibility)

        // A second tap during the removal finds no position and changes nothing.
        val remove = activity.row(0).findViewById<View>(R.id.button)
        repeat(2) { remove.performClick() }
        // Removing the all-day schedule leaves only the switched-off one, which yields no
        // interval.
        assertEquals(listOf(1), storedSchedules().schedules.map { it.scheduleType })
        assertEquals(emptyList<Pair<Int, Int>>(), storedSchedules().intervals)
    }

    @Test
    fun timePickersSetStartAndEndTimes() {
        // Start 125 and end 600 on day 1; OK in each picker keeps the time, so the interval
        // becomes 1440 + 125 = 1565 to 1440 + 600 = 2040.
        ScheduleList(app).apply { schedules.add(schedule(1, start = 125, end = 600, days = listOf(1))) }.save(app)
        val activity = openSettings()
        for ((view, tag) in listOf(R.id.startTimeTextView to "select start time", R.id.endTimeTextView to "select end time")) {
            activity.row(0).findViewById<View>(view).performClick()
            // Legacy graphics draws the picker slowly, so it is used before its first frame.
            val fm = FragmentManager.findFragment<Fragment>(activity.findViewById(R.id.scheduleRecyclerView)).parentFragmentManager
            // Runs the pending transaction so the picker can be found by its tag.
            fm.executePendingTransactions()
            val picker = fm.findFragmentByTag(tag) as MaterialTimePicker
            picker.requireDialog().findViewById<View>(R.id.material_timepicker_ok_button).performClick()
            idle()
        }
        assertEquals("2:05 am", activity.row(0).text(R.id.startTimeTextView))
        assertEquals("10:00 am", activity.row(0).text(R.id.endTimeTextView))
        assertEquals(listOf(1565 to 2040), storedSchedules().intervals)
    }

    /**
     * The tall screen qualifier lets row() find holders for all four rows.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    fun collapsedRowsSummariseTheirDays() {
        val list = ScheduleList(app)
        for (days in listOf((0..6).toList(), (1..5).toList(), listOf(0, 6), listOf(0, 3)))
            list.schedules.add(schedule(0, days = days).apply { expanded = false })
        list.save(app)
        val activity = openSettings()
        // Every day gives Daily, days 1 to 5 give Weekdays, and days 0 and 6 give Weekends; any
        // other set lists its days.
        assertEquals(listOf("Daily", "Weekdays", "Weekends", "Sun., Wed."),
            (0..3).map { activity.row(it).text(R.id.daysOfWeekTextIndicator) })
    }

    @Test
    fun intervalsAreMergedAcrossSchedules() {
        // Monday is day 1, so its times shift by 1440, and all day on Monday gives 1440 to 2880.
        // Saturday 1320 to 120 gives 8640 + 1320 = 9960 to 8640 + 1440 + 120 = 10200, left
        // unwrapped.
        val monday = listOf(1)
        // Overlapping spans join; a gap under five minutes is closed, one of five is kept.
        assertEquals(listOf(1980 to 2280), merged(schedule(1, 540, 720, monday), schedule(1, 660, 840, monday)))
        // 600 to 604 leaves a four-minute gap, so one span results.
        assertEquals(listOf(1980 to 2100), merged(schedule(1, 540, 600, monday), schedule(1, 604, 660, monday)))
        // A five-minute gap keeps two spans.
        assertEquals(listOf(1980 to 2040, 2045 to 2100), merged(schedule(1, 540, 600, monday), schedule(1, 605, 660, monday)))
        // A span past midnight runs into the next day, past the week's end on Saturday.
        assertEquals(listOf(9960 to 10200), merged(schedule(1, 1320, 120, listOf(6))))
        // All day ignores the times; an inactive schedule and no schedule give nothing.
        assertEquals(listOf(1440 to 2880), merged(schedule(0, 300, 400, monday)))
        assertEquals(emptyList<Pair<Int, Int>>(), merged(schedule(0, active = false)))
        assertEquals(emptyList<Pair<Int, Int>>(), merged())
    }
}
