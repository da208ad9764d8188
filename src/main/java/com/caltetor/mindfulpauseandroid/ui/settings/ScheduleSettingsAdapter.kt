/*
 * Shows each schedule of a ScheduleList as a RecyclerView row and writes edits made in a row
 * straight back into that list. The adapter inflates rows and gives each ViewHolder the shared
 * list plus the adapter itself, so holders can reach its context, fragment manager and notify
 * methods. Listeners are set once per holder in init and act on whichever schedule the latest bind
 * assigned. Edits to days, times or the switch rebuild that schedule's intervals, then the list's
 * intervals, then save. Removal skips the first of those steps, and expanding only saves and
 * redraws.
 */
package com.caltetor.mindfulpauseandroid.ui.settings

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat
import com.caltetor.mindfulpauseandroid.R
import com.caltetor.mindfulpauseandroid.data.ScheduleList
import com.caltetor.mindfulpauseandroid.utils.Utils

/**
 * Every holder gets the same ScheduleList instance, so an edit in one row changes the whole list.
 * The fragment manager hosts the time pickers, and the context is what save receives.
 */
class ScheduleSettingsAdapter(private val data: ScheduleList, val fragmentManager: FragmentManager, val context: Context) : RecyclerView.Adapter<ScheduleSettingsAdapter.ViewHolder>() {



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.schedule_row_item, parent, false)
        // The holder is given the adapter so its listeners can save with the adapter's context and
        // call notifyItemChanged or notifyItemRemoved.
        return ViewHolder(view,data,this)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(position)
    }

    override fun getItemCount(): Int {
        // The count follows the live schedules list, so each removal has to be followed by a
        // notify call, as the remove button does.
        return data.schedules.size
    }

    class ViewHolder(view: View, val data: ScheduleList, private val adapter: ScheduleSettingsAdapter): RecyclerView.ViewHolder(view) {

        private val constraintLayout: ConstraintLayout = view.findViewById(R.id.constraintLayout)
        private val enableSwitch: SwitchMaterial = view.findViewById(R.id.enableSwitch)
        private val removeScheduleButton: Button = view.findViewById(R.id.button)
        private val startTimeTextView: TextView = view.findViewById(R.id.startTimeTextView)
        private val endTimeTextView: TextView = view.findViewById(R.id.endTimeTextView)
        private val dashTextView: TextView = view.findViewById(R.id.dashTextView)
        private val allDayTextView: TextView = view.findViewById(R.id.allDayTextView)
        private val expandedSection: ConstraintLayout = view.findViewById(R.id.expandedSection)
        private val expandContractButtonView: ImageButton = view.findViewById(R.id.expandContractButton)
        private val daysOfWeekTextIndicator: TextView = view.findViewById(R.id.daysOfWeekTextIndicator)
        /**
         * Holds the seven day chips in layout order, chip N at index N-1. Each index matches the
         * same index in a schedule's days list. The list is filled in init.
         */
        private val chips: MutableList<Chip>
        /**
         * Set by bind. Reading it before the first bind throws, as with any unset lateinit
         * property.
         */
        private lateinit var schedule : ScheduleList.Schedule

        fun bind(position: Int) {
            // The click, switch and chip listeners all write to schedule, so it must be set before
            // the switch and chips are updated below.
            schedule = data.schedules[adapterPosition]

            // Setting isChecked fires a chip's listener when the state changes, which writes the
            // same value back into schedule.days and saves. Days must hold at least 7 entries,
            // index 0 being Sunday.
            var iChip = 0
            while(true) {
                chips[iChip].isChecked = data.schedules[position].days[iChip]
                iChip++
                if (iChip>=7) break
            }


            // Expanded rows show the chip section and hide the one-line summary. Collapsed rows
            // show the summary built by daysToString instead. The arrow points up when the row is
            // expanded.
            if (data.schedules[position].expanded) {
                expandedSection.visibility = View.VISIBLE
                daysOfWeekTextIndicator.visibility = View.GONE
                expandContractButtonView.setImageResource(R.drawable.ic_arrow_up)
            }
            else {
                expandedSection.visibility = View.GONE
                daysOfWeekTextIndicator.visibility = View.VISIBLE
                daysOfWeekTextIndicator.text = daysToString(data.schedules[position].days)
                expandContractButtonView.setImageResource(R.drawable.ic_arrow_down)
            }

            // As with the chips, a changed isChecked here fires the switch listener, which
            // rebuilds intervals and saves the value just read.
            enableSwitch.isChecked = data.schedules[position].active


            // Type 0 is shown as all day with no times. Any other type shows the start and end
            // values formatted by Utils.
            if (data.schedules[position].scheduleType==0) {
                        dashTextView.visibility = View.GONE
                        endTimeTextView.visibility = View.GONE
                        startTimeTextView.visibility = View.GONE
                        allDayTextView.visibility  = View.VISIBLE
            }
            else {
                dashTextView.visibility = View.VISIBLE
                endTimeTextView.visibility = View.VISIBLE
                startTimeTextView.visibility = View.VISIBLE
                allDayTextView.visibility  = View.GONE

                startTimeTextView.text = Utils.timeToTimeString(data.schedules[position].startTime)
                endTimeTextView.text = Utils.timeToTimeString(data.schedules[position].endTime)
            }
        }


        /**
         * Builds the collapsed summary from the first seven entries. One pass keeps three flags,
         * and each day can rule out one or more of them. For example, Sunday and Saturday only
         * gives "Weekends". Monday and Wednesday only fails all three and gives "Mon., Wed.". No
         * days selected also fails all three and gives an empty string.
         */
        private fun daysToString(days: MutableList<Boolean>) : String {
            var isDaily = true
            var isWeekends = true
            var isWeekdays = true
            var i = 0
            do {
                // An unchecked day rules out Daily and also the group it belongs to, with Sunday
                // (0) and Saturday (6) being the weekend.
                if (!days[i]) {
                    isDaily = false
                    if (i==0 || i==6) {
                        isWeekends = false
                    }
                    else {
                        isWeekdays = false
                    }
                }
                else {
                    // A checked day rules out the other group, e.g. a checked Monday means the
                    // result can't be Weekends.
                    if (i in 1..5) isWeekends = false else isWeekdays = false
                }
                i++
            } while (i<7)
            if(isDaily) return "Daily"
            else if (isWeekends) return "Weekends"
            else if (isWeekdays) return "Weekdays"
            else {
                var r = ""
                val daysOfWeek = mutableListOf("Sun.", "Mon.", "Tue.", "Wed.", "Thu.", "Fri.", "Sat.")
                i = 0
                do {
                    if (days[i]) {
                        r += daysOfWeek[i] + ", "
                    }
                    i++
                }while(i <= daysOfWeek.lastIndex)
                // Drop the trailing ", "
                while (r.isNotEmpty()) {
                    // Because of the break this runs at most once. With no days selected r is
                    // empty and is returned as is.
                    r = r.subSequence(0,r.length-2).toString()
                    break
                }
                return r
            }
        }

        init {
            // Tapping the row flips expanded and saves. notifyItemChanged makes the adapter rebind
            // this row, and that bind applies the new visibility.
            constraintLayout.setOnClickListener {
                schedule.expanded = !schedule.expanded
                data.save(adapter.context)
                adapter.notifyItemChanged(adapterPosition)
            }

            removeScheduleButton.setOnClickListener {
                // A second tap during the removal animation finds no position.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                // The list shrinks before notifyItemRemoved, so getItemCount already matches.
                // Intervals are rebuilt from the remaining schedules before saving.
                data.schedules.removeAt(adapterPosition)
                data.setIntervalsFromSchedules()
                data.save(adapter.context)
                adapter.notifyItemRemoved(adapterPosition)
            }

            // Turning a schedule on or off rebuilds its own intervals first, then the list-wide
            // intervals from all schedules, then saves. The chip and time listeners below follow
            // the same order.
            enableSwitch.setOnCheckedChangeListener { _, isChecked ->
                schedule.active = isChecked
                schedule.setIntervals()
                data.setIntervalsFromSchedules()
                data.save(adapter.context)
            }



            //Register days of week chips
            chips = ArrayList()
            chips += view.findViewById<Chip>(R.id.daysOfWeekChip1)
            chips += view.findViewById<Chip>(R.id.daysOfWeekChip2)
            chips += view.findViewById<Chip>(R.id.daysOfWeekChip3)
            chips += view.findViewById<Chip>(R.id.daysOfWeekChip4)
            chips += view.findViewById<Chip>(R.id.daysOfWeekChip5)
            chips += view.findViewById<Chip>(R.id.daysOfWeekChip6)
            chips += view.findViewById<Chip>(R.id.daysOfWeekChip7)
            var iChip = 0
            while(true) {
                // The loop variable is copied so that each listener keeps its own day index, e.g.
                // the third chip writes days[2].
                val iChipFinal = iChip
                chips[iChip].setOnCheckedChangeListener { _, isChecked ->
                    schedule.days[iChipFinal] = isChecked
                    schedule.setIntervals()
                    data.setIntervalsFromSchedules()
                    data.save(adapter.context)
                }
                iChip++
                if (iChip>=7) break
            }

            startTimeTextView.setOnClickListener {
                // The picker opens at the schedule's current start time. Nothing is written unless
                // the positive button is pressed, so dismissing the picker leaves the schedule
                // unchanged.
                val timePicker = MaterialTimePicker.Builder()
                    .setTimeFormat(TimeFormat.CLOCK_12H)
                    .setHour(schedule.getHour(schedule.startTime))
                    .setMinute(schedule.getMinute(schedule.startTime))
                    .setTitleText("Select Start Time")
                    .build()
                timePicker.show(adapter.fragmentManager, "select start time")

                timePicker.addOnPositiveButtonClickListener {
                    // The stored time is hour*60+minute, so hour 14 and minute 30 give 870. The
                    // label and startTime are computed from the same picker values.
                    startTimeTextView.text = Utils.timeToTimeString(timePicker.hour*60+timePicker.minute)
                    schedule.startTime = timePicker.hour*60+ timePicker.minute
                    schedule.setIntervals()
                    data.setIntervalsFromSchedules()
                    data.save(adapter.context)
                }


            }
            endTimeTextView.setOnClickListener {

                // Mirrors the start-time picker but reads and writes endTime. The minute value is
                // computed once and used for both the label and the schedule.
                val timePicker = MaterialTimePicker.Builder()
                    .setTimeFormat(TimeFormat.CLOCK_12H)
                    .setHour(schedule.getHour(schedule.endTime))
                    .setMinute(schedule.getMinute(schedule.endTime))
                    .setTitleText("Select End Time")
                    .build()
                timePicker.show(adapter.fragmentManager, "select end time")

                timePicker.addOnPositiveButtonClickListener {
                    val timeInMinutes = timePicker.hour*60+timePicker.minute
                    endTimeTextView.text = Utils.timeToTimeString(timeInMinutes)
                    schedule.endTime = timeInMinutes
                    schedule.setIntervals()
                    data.setIntervalsFromSchedules()
                    data.save(adapter.context)
                }
            }
        }

    }
}
