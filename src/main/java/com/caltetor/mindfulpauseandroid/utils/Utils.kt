@file:JvmName("Utils")

package com.caltetor.mindfulpauseandroid.utils

import android.app.Activity
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.caltetor.mindfulpauseandroid.OnBootBroadcastReceiver
import com.caltetor.mindfulpauseandroid.R
import com.caltetor.mindfulpauseandroid.data.ScheduleList
import com.caltetor.mindfulpauseandroid.ui.common.HelpDialogue
import com.caltetor.mindfulpauseandroid.ui.service.BlockingForegroundService
import java.util.Calendar

object Utils {
/**
 * Cancels all service & stop alarms
 */
fun clearAlarms(context: Context) {
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    // Request codes here must cover the interval indexes used by setStartAlarms and setEndAlarms,
    // since a PendingIntent only matches on the same request code. Only indexes 0 to 100 are
    // covered.
    for (i in 0..100) { // cancels the alarms with request codes 0 to 100
        val serviceIntent = Intent(context, BlockingForegroundService::class.java)

        // The intent and the start call must be built exactly as in setStartAlarms, or cancel()
        // will not match the stored alarm.
        val startServicePendingIntent =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PendingIntent.getForegroundService(
                    context,
                    i,
                    serviceIntent,
                    PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                PendingIntent.getService(context, i, serviceIntent, PendingIntent.FLAG_IMMUTABLE)
            }

        // The action and request code must equal those in setEndAlarms for the cancel to match.
        val endServiceIntent = Intent("com.caltetor.mindfulpauseandroid.END_SERVICE")
        val endServicePendingIntent =
            PendingIntent.getBroadcast(context, i, endServiceIntent, PendingIntent.FLAG_IMMUTABLE)

        alarmManager.cancel(startServicePendingIntent)
        alarmManager.cancel(endServicePendingIntent)
    }
}

/**
 * Clears and sets alarms based on inputted schedule list
 */
fun clearAndSetAlarms(scheduleList: ScheduleList, context: Context) {
    // Clearing first stops alarms of removed or reindexed intervals from firing later.
    clearAlarms(context)
    // Needed because a start time that has already passed this week is only scheduled for next
    // week, so an interval in progress would otherwise not start until then.
    startIfShouldBeRunning(scheduleList, context)
    setStartAlarms(scheduleList, context)
    setEndAlarms(scheduleList, context)
}

/**
 * Starts the foreground service if the current time lies in any of the intervals and if it isn't
 * currently running
 */
fun startIfShouldBeRunning(scheduleList: ScheduleList, context: Context) {
    // if the foreground service isn't running
    if (!isMyServiceRunning(BlockingForegroundService::class.java, context)) {
        val currentTimeMillis = System.currentTimeMillis()
        val calendar = Calendar.getInstance().apply { timeInMillis = currentTimeMillis }
        // The exact start minute counts as inside and the end minute does not. Intervals that run
        // past the week's end are matched a week on too.
        val minuteOfTheWeek = getMinuteOfWeek(calendar)
        // check if it should be running and start it
        scheduleList.intervals.forEach { interval ->
            if (interval.first <= minuteOfTheWeek && minuteOfTheWeek < interval.second ||
                interval.first <= minuteOfTheWeek + 10080 && minuteOfTheWeek + 10080 < interval.second) {
                val serviceIntent = Intent(context, BlockingForegroundService::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent)
                } else {
                    context.startService(serviceIntent)
                }
            }
        }
    }
}

/**
 * @return the number of minutes since last sunday 12:00 AM
 */
fun getMinuteOfWeek(calendar: Calendar) =
    (calendar.get(Calendar.DAY_OF_WEEK) - 1) * 1440 +
    calendar.get(Calendar.HOUR_OF_DAY) * 60 +
    calendar.get(Calendar.MINUTE)

/**
 * Sets alarms to start service
 */
fun setStartAlarms(scheduleList: ScheduleList, context: Context) {
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    scheduleList.intervals.forEachIndexed { index, interval ->
        val serviceIntent = Intent(context, BlockingForegroundService::class.java)
        val pendingIntent =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PendingIntent.getForegroundService(
                    context,
                    index,
                    serviceIntent,
                    PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                PendingIntent.getService(context, index, serviceIntent, PendingIntent.FLAG_IMMUTABLE)
            }
        // mod keeps the value in 0..10079 even for bounds past the week's end or below zero, e.g.
        // 10200 -> 120 (Sunday 2:00 AM) and -60 -> 10020.
        val startTime = interval.first.mod(1440 * 7)
        val regularisedStartCalendar = minuteOfWeekToCalendar(startTime)
        logAlarmTime(regularisedStartCalendar)
        // RTC is not a wakeup alarm, so it fires when the device next wakes if it is asleep.
        alarmManager.setRepeating(
            AlarmManager.RTC,
            regularisedStartCalendar.timeInMillis,
            AlarmManager.INTERVAL_DAY * 7L, // on the same day and time every week
            pendingIntent
        )
    }
}

/**
 * converts minute of week integer to Calendar object
 */
fun minuteOfWeekToCalendar(minuteOfWeek: Int): Calendar {
    // Weeks start on Sunday here whatever the locale, as minutes of the week do.
    val calendar = Calendar.getInstance().apply { firstDayOfWeek = Calendar.SUNDAY; timeInMillis = System.currentTimeMillis() }
    // Uses the same Sunday-based minute scale as the interval bounds.
    val currentMinuteOfTheWeek = getMinuteOfWeek(calendar)
    // if the broadcast time hasn't happened yet this week, set alarm for during this week
    // otherwise set for next week
    val newCal =
        if (currentMinuteOfTheWeek < minuteOfWeek) {
            // Only day, hour and minute are set, so seconds and milliseconds stay at the current
            // time.
            Calendar.getInstance().apply {
                firstDayOfWeek = Calendar.SUNDAY
                set(Calendar.YEAR, calendar.weekYear)
                set(Calendar.WEEK_OF_YEAR, calendar.get(Calendar.WEEK_OF_YEAR))
                set(Calendar.DAY_OF_WEEK, minuteOfWeek / 1440 + 1)
                set(Calendar.HOUR_OF_DAY, (minuteOfWeek / 60).mod(24))
                set(Calendar.MINUTE, minuteOfWeek.mod(60))
            }
        } else {
            Calendar.getInstance().apply {
                firstDayOfWeek = Calendar.SUNDAY
                set(Calendar.YEAR, calendar.weekYear)
                set(Calendar.WEEK_OF_YEAR, calendar.get(Calendar.WEEK_OF_YEAR) + 1)
                set(Calendar.DAY_OF_WEEK, minuteOfWeek / 1440 + 1)
                set(Calendar.HOUR_OF_DAY, (minuteOfWeek / 60).mod(24))
                set(Calendar.MINUTE, minuteOfWeek.mod(60))
            }
        }
    return newCal
}

/**
 * Sets alarms to end service
 */
fun setEndAlarms(scheduleList: ScheduleList, context: Context) {
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    scheduleList.intervals.forEachIndexed { index, interval ->
        val serviceEndingIntent = Intent("com.caltetor.mindfulpauseandroid.END_SERVICE")
        val pendingIntent =
            PendingIntent.getBroadcast(context, index, serviceEndingIntent, PendingIntent.FLAG_IMMUTABLE)
        val stopTime = interval.second.mod(1440 * 7)
        val regularisedStopCalendar = minuteOfWeekToCalendar(stopTime)
        logAlarmTime(regularisedStopCalendar)
        alarmManager.setRepeating(
            AlarmManager.RTC,
            regularisedStopCalendar.timeInMillis,
            AlarmManager.INTERVAL_DAY * 7L, // on the same day and time every week
            pendingIntent
        )
    }
}

fun logAlarmTime(calendar: Calendar) {
    val minutes = calendar.get(Calendar.MINUTE).toString().padStart(2, '0')
    val ampm = if (calendar.get(Calendar.AM_PM) == 0)
        "am"
    else
        "pm"
    val alarmTime = calendar.get(Calendar.HOUR).toString() + ":" + minutes + " " + ampm
}

/**
 * Sets perpetual checks for returning back to screen
 */
fun setPerpetualCheckAlarms(context: Context) {
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val perpetualCheckIntent = Intent(context, OnBootBroadcastReceiver::class.java)
    perpetualCheckIntent.action = "com.caltetor.attention.PERPETUAL_CHECK"
    val pendingIntent =
        PendingIntent.getBroadcast(
            context,
            0,
            perpetualCheckIntent,
            PendingIntent.FLAG_IMMUTABLE
        )
    // Re-registering with the same intent and request code replaces the earlier alarm. The first
    // check comes about 3 s after boot time now, and later checks come roughly every half hour.
    // ELAPSED_REALTIME does not wake the device.
    alarmManager.setInexactRepeating(
        AlarmManager.ELAPSED_REALTIME,
        SystemClock.elapsedRealtime() + 3000,
        AlarmManager.INTERVAL_HALF_HOUR,
        pendingIntent
    )
}

/**
 * Shows the help dialog box with interactive questions
 */
fun openHelp(activity: Activity, fragmentManager: FragmentManager) {
    val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
    val helpDialogue = HelpDialogue(activity)

    // The alert dialog's content views are created when it is shown, so the findViewById calls
    // must come after show().
    val alertDialog: AlertDialog = helpDialogue.onCreateDialog(null)

    alertDialog.show()

    fragmentTransaction.commit()

    val blockingAppHelpButton: LinearLayoutCompat =
        alertDialog.findViewById(R.id.blockingAppsButton)
    val blockingAppHelpContent: TextView =
        alertDialog.findViewById(R.id.blockingAppsHelpContent)
    val addingScheduleHelpButton: LinearLayoutCompat =
        alertDialog.findViewById(R.id.addingScheduleButton)
    val addingScheduleHelpContent: TextView =
        alertDialog.findViewById(R.id.addingScheduleHelpContent)

    // Opening one help section closes the other, so at most one is visible.
    blockingAppHelpButton.setOnClickListener {
        if (blockingAppHelpContent.visibility == View.GONE) {
            blockingAppHelpContent.visibility = View.VISIBLE
            addingScheduleHelpContent.visibility = View.GONE
        } else {
            blockingAppHelpContent.visibility = View.GONE
        }
    }

    addingScheduleHelpButton.setOnClickListener {
        if (addingScheduleHelpContent.visibility == View.GONE) {
            addingScheduleHelpContent.visibility = View.VISIBLE
            blockingAppHelpContent.visibility = View.GONE
        } else {
            addingScheduleHelpContent.visibility = View.GONE
        }
    }
}

/**
 * @param time is in minute of the day. 0..1440
 * @return the time in 12-hour format with an am/pm suffix
 */
fun timeToTimeString(time: Int): String {
    val timeString = mutableListOf("", "", "")
    // Examples: 0 -> "12:00 am", 750 -> "12:30 pm", 1439 -> "11:59 pm". 1440 gives "12:00 pm".
    if (time < 720) {
        timeString[0] = (time / 60).toString()
        timeString[2] = "am"
    } else {
        timeString[0] = (time / 60 - 12).toString()
        timeString[2] = "pm"
    }
    if (timeString[0] == "0") {
        timeString[0] = "12"
    }
    if (time.mod(60) < 10) {
        timeString[1] = "0" + time.mod(60)
    } else {
        timeString[1] = time.mod(60).toString()
    }
    return timeString[0] + ":" + timeString[1] + " " + timeString[2]
}

/**
 * Check if a background service is running
 * @param serviceClass the class of the Service
 */
fun isMyServiceRunning(serviceClass: Class<*>, context: Context): Boolean {
    val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // Int.MAX_VALUE avoids capping the list. Matching is by the service's class name only.
    for (service in manager.getRunningServices(Int.MAX_VALUE)) {
        if (serviceClass.name == service.service.className) {
            return true
        }
    }
    return false
}

fun secondsToMinutesAndSeconds(seconds: Int): String {
    // Examples: 125 -> "2 minutes 5 seconds", 45 -> "45 seconds". The seconds part has no zero
    // padding.
    return (if (seconds >= 60) "${seconds / 60} minutes ${seconds.mod(60)}" else seconds.toString()) + " seconds"
}
}
