/*
 * Shows whether blocking is off, on or temporarily paused, and toggles it from one button. The
 * state comes from the activity-scoped ServiceStateViewModel as a pair: a code of 0, 1 or 2, plus
 * a time string for the paused case. A tap turns blocking on (code 0), resumes it from a pause
 * (code 2), or, when on (code 1), either stops the service or offers a timed pause if a schedule
 * interval covers now. Every branch that changes state saves BlockedAppList and recreates the
 * activity, so the screen is rebuilt from the new state.
 */
package com.caltetor.mindfulpauseandroid.ui.home

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.caltetor.mindfulpauseandroid.R
import com.caltetor.mindfulpauseandroid.data.BlockedAppList
import com.caltetor.mindfulpauseandroid.data.ScheduleList
import com.caltetor.mindfulpauseandroid.data.ServiceStateViewModel
import com.caltetor.mindfulpauseandroid.ui.service.BlockingForegroundService
import com.caltetor.mindfulpauseandroid.utils.Utils
import java.util.Calendar

class HomeFragment : Fragment(R.layout.fragment_home) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val onOffButton = view.findViewById<ImageButton>(R.id.on_off_button)
        val statusText = view.findViewById<TextView>(R.id.textView9)
        val blockedAppList = BlockedAppList()
        blockedAppList.load(requireContext())
        val serviceStateViewModel: ServiceStateViewModel by activityViewModels()
        // state.value is force-unwrapped, so the view model must already hold a pair when the view
        // is created. A code other than 0, 1 or 2 leaves the label unchanged.
        when (serviceStateViewModel.state.value!!.first) {
            0 -> statusText.text = "Attention is off"
            1 -> statusText.text = "Attention is on"
            2 -> statusText.text = "Attention is disabled until ${serviceStateViewModel.state.value!!.second}"
        }
        val help = view.findViewById<AppCompatImageButton>(R.id.helpButton)
        help.setOnClickListener { Utils.openHelp(requireActivity(), childFragmentManager) }

        onOffButton.setOnClickListener {
            // The list is reloaded on each tap so that the save below writes fresh data, not the
            // copy loaded at view creation.
            blockedAppList.load(requireContext())
            when (serviceStateViewModel.state.value!!.first) {
                0 -> {
                    startForegroundService()
                    blockedAppList.disabled = Pair(false,0)
                    blockedAppList.save(requireContext())
                    requireActivity().recreate()
                }
                1 -> {
                    var shouldActivateBlocker = false
                    val scheduleList = ScheduleList(requireContext())
                    scheduleList.load(requireActivity())
                    val now = Calendar.getInstance()
                    now.timeInMillis = System.currentTimeMillis()
                    // DAY_OF_WEEK is 1 for Sunday, so Sunday 00:00 gives 0 and the range is
                    // 0..10079. For example, Monday 09:30 gives ((2-1)*24+9)*60+30 = 1980.
                    val minuteOfWeek = ((now. get(Calendar.DAY_OF_WEEK) -1)*24 + now.get(
                        Calendar.HOUR_OF_DAY))*60+now.get(Calendar.MINUTE)
                    for (interval in scheduleList.intervals) {
                        if (minuteOfWeek >= interval.first && minuteOfWeek <= interval.second) {
                            shouldActivateBlocker = true
                        }
                        // 10080 is the number of minutes in a week. This second check matches
                        // intervals whose end is stored past the week's end. For example, an
                        // interval of 10000..10200 covers Sunday 01:00, since 60+10080 = 10140.
                        val nextWeekTime = minuteOfWeek+10080
                        if (nextWeekTime >= interval.first && nextWeekTime <= interval.second) {
                            shouldActivateBlocker = true
                        }
                    }
                    if (shouldActivateBlocker) {
                        MaterialAlertDialogBuilder(requireContext())
                            .setTitle("Attention is currently scheduled to run. However you can:")
                            .setItems(R.array.disable_blocker_options) { dialog, selection ->
                                blockedAppList.load(requireContext())
                                // The index of the tapped dialog item selects the pause length, so
                                // these values must stay in the same order as the entries of
                                // disable_blocker_options. For example, item 1 pauses until now +
                                // 15*60*1000 ms.
                                val minutes = arrayOf(5, 15, 30, 60)
                                blockedAppList.disabled =
                                    Pair(true, System.currentTimeMillis() + minutes[selection] * 60 * 1000)
                                val calendar = Calendar.getInstance()
                                calendar.timeInMillis = blockedAppList.disabled.second
                                // mod 1440 keeps only the minute of the day, so the label shows a
                                // clock time without a day.
                                val minuteOfDay= Utils.getMinuteOfWeek(calendar).mod(1440)
                                val time = Utils.timeToTimeString(minuteOfDay)
                                serviceStateViewModel.selectTime(time)
                                blockedAppList.disabledTimeString = time
                                blockedAppList.save(requireContext())
                                requireActivity().recreate()
                            }
                            .show()
                    } else {
                        // Outside every scheduled interval, turning blocking off simply stops the
                        // service and sets no pause.
                        stopForegroundService()
                        requireActivity().recreate()
                    }
                }
                2 -> {
                    // Ending a pause only clears the flag; this branch does not start the service.
                    blockedAppList.disabled = Pair(false,0)
                    blockedAppList.save(requireContext())
                    requireActivity().recreate()
                }
            }
        }
    }

    /**
     * Does nothing if the service is already running. On API 26 and later, startForegroundService
     * is used, and the service must then call startForeground promptly.
     */
    private fun startForegroundService() {
        val isServiceRunning = isMyServiceRunning(BlockingForegroundService::class.java, requireContext())
        if (!isServiceRunning) {
            val intent = Intent(requireContext(), BlockingForegroundService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                requireContext().startForegroundService(intent)
            } else {
                requireContext().startService(intent)
            }
        }
    }

    private fun stopForegroundService() {
        val intent = Intent(requireContext(), BlockingForegroundService::class.java)
        requireContext().stopService(intent)
    }

    private fun isMyServiceRunning(serviceClass: Class<*>, context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        // The match is by class name. On API 26 and later, getRunningServices returns only the
        // calling app's own services, which is enough for this check.
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }
}
