package com.caltetor.mindfulpauseandroid

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.caltetor.mindfulpauseandroid.data.ScheduleList
import com.caltetor.mindfulpauseandroid.ui.service.BlockingForegroundService
import com.caltetor.mindfulpauseandroid.utils.Utils
import java.util.Calendar

class OnBootBroadcastReceiver : BroadcastReceiver() {

    /**
     * Boot re-registers every alarm, since alarms do not survive a reboot. The perpetual check
     * restarts the service if it is not running during a scheduled interval.
     */
    override fun onReceive(context: Context, intent: Intent)
    {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED)
        {
            val scheduleList =  ScheduleList(context)
            scheduleList.load(context)
            // Covers booting inside an interval, before any start alarm fires.
            Utils.startIfShouldBeRunning(scheduleList,context)
            Utils.setStartAlarms(scheduleList,context)
            Utils.setEndAlarms(scheduleList,context)
            Utils.setPerpetualCheckAlarms(context)
        }
        else if (intent.action == "com.caltetor.attention.PERPETUAL_CHECK")
        {
            if (!Utils.isMyServiceRunning(BlockingForegroundService::class.java,context))
            {
                val scheduleList =  ScheduleList(context)
                scheduleList.load(context)
                val calendar = Calendar.getInstance()
                calendar.timeInMillis = System.currentTimeMillis()
                val minuteOfWeek = Utils.getMinuteOfWeek(calendar)
                // Start the blocking service if the current minute falls inside a scheduled interval
                for (interval in scheduleList.intervals)
                    // Both bounds are exclusive, so nothing starts at exactly the start or end
                    // minute. Intervals that run past the week's end are matched a week on too.
                    // The break means the service is started at most once.
                    if (interval.first < minuteOfWeek && minuteOfWeek < interval.second ||
                        interval.first < minuteOfWeek + 10080 && minuteOfWeek + 10080 < interval.second)
                    {
                        val service = Intent(context, BlockingForegroundService::class.java)
                        // From Android O, a background start must go through
                        // startForegroundService.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                            context.startForegroundService(service)
                        } else {
                            context.startService(service)
                        }
                        break
                    }
            }
        }
    }

}
