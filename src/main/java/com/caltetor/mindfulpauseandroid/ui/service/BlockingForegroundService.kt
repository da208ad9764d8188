/*
 * Runs as a foreground service that polls recent usage events and covers apps with a blocking rule
 * under a full-screen overlay with a countdown. onCreate posts the notification, loads the
 * BlockedAppList from shared preferences and starts a thread that calls monitorEvents every 250
 * ms. monitorEvents turns new events into resumed or paused transitions and passes them to
 * appResumed or appPaused. appResumed either shows the overlay and starts countdown, or schedules
 * a delayed re-block on a main-looper Handler. floatyView, currentlyBlockingApp and the handler
 * map are shared by the polling thread, the countdown thread and the main thread.
 */
package com.caltetor.mindfulpauseandroid.ui.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import com.google.gson.GsonBuilder
import com.caltetor.mindfulpauseandroid.R
import com.caltetor.mindfulpauseandroid.data.BlockedAppList
import com.caltetor.mindfulpauseandroid.ui.common.MainActivity
import com.caltetor.mindfulpauseandroid.utils.Utils

/**
 * Also acts as the overlay's touch listener, so touches on the overlay are consumed by onTouch.
 */
class BlockingForegroundService : Service(), View.OnTouchListener {

    private lateinit var blockedAppList: BlockedAppList
    private lateinit var sharedPref: SharedPreferences
    lateinit var listener: SharedPreferences.OnSharedPreferenceChangeListener
    /**
     * Holds at most one pending re-block Handler per package; appResumed adds entries, and
     * appPaused and resetBlockers cancel and remove them.
     */
    private val timedKickHandlerMap: MutableMap<String, Handler> = mutableMapOf()
    private lateinit var windowManager: WindowManager
    /**
     * The overlay currently attached to the window manager, or null when none is shown; every
     * removal sets it back to null so later null checks skip removeView.
     */
    private var floatyView: View? = null
    private lateinit var countdownTextView: TextView
    private lateinit var threadIntercept: Thread
    /**
     * Starts as an empty thread so that interrupt() in resetBlockers or countdown can run before
     * the first countdown exists.
     */
    private var threadCountdown = Thread {}
    private val handlerUI: Handler = Handler(Looper.getMainLooper())
    // Per package: (previous state, current state), where 1 = resumed and 2 = paused
    private val openedAppMap: MutableMap<String, Pair<Int, Int>> = mutableMapOf()
    /**
     * Registered in onCreate and unregistered in onDestroy; receiving the END_SERVICE action stops
     * the service.
     */
    private val endServiceReceiver: BroadcastReceiver = EndServiceBroadcastReceiver(this)
    /**
     * The package that owns the overlay and countdown; it must be set before addOverlayView runs,
     * because that runnable reads its rule.
     */
    private var currentlyBlockingApp: String = ""
    /**
     * The newest usage event already handled; monitorEvents uses it to skip events it saw in the
     * previous overlapping 10 s window.
     */
    private var lastEvent: UsageEvents.Event? = UsageEvents.Event()

    class EndServiceBroadcastReceiver(private val service: BlockingForegroundService) :
        BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // stopSelf leads to onDestroy, which does the cleanup.
            this.service.stopSelf()
        }
    }

    override fun onCreate() {

        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager

        val notificationIntent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0)

        // The builder is kept so the preference listener and the polling thread can change its
        // text and re-post it under id 1, replacing the foreground notification.
        val builder: Notification.Builder =
            Notification.Builder(this, "exampleServiceChannel")
                .setContentTitle(getText(R.string.notification_title))
                .setContentText(getText(R.string.notification_message))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(pendingIntent)
                .setTicker(getText(R.string.ticker_text))

        val notification = builder.build()
        startForeground(1, notification)

        val filter = IntentFilter("com.caltetor.mindfulpauseandroid.END_SERVICE")
        // On API 33 and later the receiver is registered as not exported, so other apps cannot
        // deliver the END_SERVICE broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(endServiceReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else
            registerReceiver(endServiceReceiver, filter)

        sharedPref = getSharedPreferences(
            getString(R.string.blocked_app_list_storage), Context.MODE_PRIVATE
        )
        val gson = GsonBuilder().create()
        // When nothing is stored, the fallback JSON has an empty data map, so the service starts
        // with no rules.
        blockedAppList = gson.fromJson(
            sharedPref.getString(
                getString(R.string.blocked_app_list_storage), "{\"data\":{}}"
            ), BlockedAppList::class.java
        )

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Reloads the list on any preference change and updates the notification only when the
        // disabled state flips. For example, with disabled = (true, now + 60000) after a change
        // and not disabled before, the text shows the end time.
        listener =
            SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences: SharedPreferences?, key: String? ->
                val isDisabledBefore =
                    blockedAppList.disabled.first && blockedAppList.disabled.second > System.currentTimeMillis()
                blockedAppList.load(this)
                val isDisabledAfter =
                    blockedAppList.disabled.first && blockedAppList.disabled.second > System.currentTimeMillis()
                if (isDisabledAfter && !isDisabledBefore) {
                    builder.setContentText("Attention is disabled until ${blockedAppList.disabledTimeString}")
                    notificationManager.notify(1, builder.build())
                } else if (isDisabledBefore && !isDisabledAfter) {
                    builder.setContentText(getText(R.string.notification_message))
                    notificationManager.notify(1, builder.build())
                }
            }
        sharedPref.registerOnSharedPreferenceChangeListener(listener)
        // Seeding lastEvent with the newest event of the last 10 s makes the first poll ignore
        // apps opened before the service started.
        lastEvent = eventsToList(getEvents(10000)).lastOrNull()

        // While blocking is disabled, each tick only checks for expiry: once disabled.second is in
        // the past, it clears the flag, restores the text and saves. An interrupt during sleep
        // ends the loop and removes any overlay.
        threadIntercept = Thread {
            while (true) {
                try {
                    Thread.sleep(250L)
                    if (blockedAppList.disabled.first) {
                        if (blockedAppList.disabled.second < System.currentTimeMillis()) {
                            blockedAppList.disabled = Pair(false, 0L)
                            builder.setContentText(getText(R.string.notification_message))
                            notificationManager.notify(1, builder.build())
                            blockedAppList.save(this)
                        }
                        continue
                    }
                    monitorEvents()
                } catch (e: InterruptedException) {
                    if (floatyView != null) {
                        windowManager.removeView(floatyView)
                        floatyView = null
                    }
                    break
                }
            }
        }
        threadIntercept.start()
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onDestroy() {
        // Pending re-blocks, the overlay and the countdown end with the service, on this thread.
        resetBlockers()
        handlerUI.removeCallbacksAndMessages(null)
        sharedPref.unregisterOnSharedPreferenceChangeListener(listener)
        // The polling loop sees the interrupt at its next sleep and exits.
        threadIntercept.interrupt()
        unregisterReceiver(endServiceReceiver)
        super.onDestroy()
    }

    /**
     * Finds lastEvent in the fresh list by scanning from the end. Events after it update
     * openedAppMap, and a change between previous and current state triggers the handlers. If
     * lastEvent is not found, mark stays -1 and every event in the window is processed.
     */
    private fun monitorEvents() {
        val events = getEvents(10000)
        val eventsList = eventsToList(events)

        if (eventsList.size != 0) {
            var mark = -1
            for (i in eventsList.size - 1 downTo 0) {
                if (sameEvent(lastEvent, eventsList[i])) {
                    mark = i
                    break
                }
            }

            for (i in mark + 1 until eventsList.size) {
                // A package seen for the first time starts as paused on both sides, so its first
                // foreground event counts as a transition.
                if (!openedAppMap.keys.contains(eventsList[i].packageName))
                    openedAppMap[eventsList[i].packageName] = Pair(2, 2)
                if (eventsList[i].eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        openedAppMap[eventsList[i].packageName] =
                            Pair(openedAppMap[eventsList[i].packageName]!!.first, 1)
                    else
                        openedAppMap[eventsList[i].packageName] =
                            Pair(openedAppMap[eventsList[i].packageName]!!.first, 1)
                } else if (eventsList[i].eventType == UsageEvents.Event.MOVE_TO_BACKGROUND) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        openedAppMap[eventsList[i].packageName] =
                            Pair(openedAppMap[eventsList[i].packageName]!!.first, 2)
                    else
                        openedAppMap[eventsList[i].packageName] =
                            Pair(openedAppMap[eventsList[i].packageName]!!.first, 2)
                }
            }

            for (entry in openedAppMap.entries) {
                // A sum of 3 means the state changed: (2,1) is a resume and (1,2) is a pause,
                // while (1,1) and (2,2) trigger nothing.
                if (entry.value.first + entry.value.second == 3) {
                    if (entry.value.second == 1) {
                        if (blockedAppList.contains(entry.key))
                            appResumed(entry.key, handlerUI)
                    } else if (entry.value.second == 2) {
                        if (blockedAppList.contains(entry.key))
                            appPaused(entry.key)
                    }
                }
            }
            // Copying current into previous makes each transition fire on only one poll.
            for (entry in openedAppMap.keys) {
                openedAppMap[entry] = Pair(
                    openedAppMap[entry]!!.second,
                    openedAppMap[entry]!!.second
                )
            }
        }
        // If the window had no events, lastEvent becomes null, and the next poll then handles
        // every event it gets.
        lastEvent = eventsList.lastOrNull()
    }

    private fun getEvents(duration: Int): UsageEvents {
        val endTime = System.currentTimeMillis()
        // The query window ends now and starts duration ms earlier, so 10000 covers the last 10
        // seconds.
        val startTime = endTime - duration

        val usageStatsManager = getSystemService(USAGE_STATS_SERVICE) as UsageStatsManager
        return usageStatsManager.queryEvents(startTime, endTime)
    }

    /**
     * Cancels all pending re-blocks, removes the overlay and stops the countdown, leaving no block
     * active.
     */
    private fun resetBlockers() {
        for (key in timedKickHandlerMap.keys) {
            val mHandler = timedKickHandlerMap[key]!!
            mHandler.removeCallbacksAndMessages(null)
            timedKickHandlerMap.remove(key)
        }
        if (floatyView != null) {
            windowManager.removeView(floatyView)
            floatyView = null
        }
        threadCountdown.interrupt()
    }

    /**
     * The rule must exist, because callers check contains first. If the unlocked window has
     * passed, it blocks at once. Otherwise it toasts the remaining time and schedules a block for
     * when the window ends. For example, with unlockedTime 300000 and lastVisited 120000 ms ago,
     * 180000 ms remain: the toast shows 181 s and the block fires after 180000 ms.
     */
    private fun appResumed(packageName: String, handlerUI: Handler) {
        val rule = blockedAppList.data[packageName]!!
        val currentTime = System.currentTimeMillis()
        // Clearing first keeps at most one overlay or pending re-block across app switches.
        resetBlockers()

        if (rule.isBlocked) {
            if (rule.lastVisited + rule.unlockedTime < currentTime) {
                currentlyBlockingApp = packageName
                handlerUI.post(addOverlayView)
                // waitTime is in milliseconds, so 10000 gives a 10-second countdown.
                countdown(rule.waitTime / 1000)
            } else {
                val appInfo = packageManager.getApplicationInfo(packageName, 0)
                val name = packageManager.getApplicationLabel(appInfo).toString()

                handlerUI.post {
                    Toast.makeText(
                        applicationContext,
                        "$name is allowed for ${Utils.secondsToMinutesAndSeconds(((rule.lastVisited + rule.unlockedTime - currentTime) / 1000 + 1).toInt())}!",
                        Toast.LENGTH_SHORT
                    ).show()
                }

                val timeToBlock: Long = rule.lastVisited + rule.unlockedTime - currentTime

                // The delayed block runs on the main looper, and countdown then moves the waiting
                // onto its own thread.
                val mHandler = Handler(Looper.getMainLooper())
                timedKickHandlerMap[packageName] = mHandler
                mHandler.postDelayed({
                    currentlyBlockingApp = packageName
                    handlerUI.post(addOverlayView)
                    countdown(rule.waitTime / 1000)
                }, timeToBlock)
            }
        }
    }

    private fun appPaused(packageName: String) {
        val rule = blockedAppList.data[packageName]!!
        val key = rule.name
        if (timedKickHandlerMap.keys.contains(key)) {
            val mHandler = timedKickHandlerMap[key]!!
            mHandler.removeCallbacksAndMessages(null)
            timedKickHandlerMap.remove(key)
        }
        // Only the app that owns the overlay may remove it or stop its countdown. Pausing some
        // other package leaves both in place.
        if (floatyView != null && currentlyBlockingApp == packageName) {
            windowManager.removeView(floatyView)
            floatyView = null
        }
        if (currentlyBlockingApp == packageName) threadCountdown.interrupt()
    }

    /**
     * Runs on the main thread through handlerUI. The window type is TYPE_APPLICATION_OVERLAY from
     * API 26 and TYPE_PHONE before that, and flags 0 leave the window focusable so it receives key
     * events.
     */
    private val addOverlayView = Runnable {
        val layoutType: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else
            WindowManager.LayoutParams.TYPE_PHONE

        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            layoutType,
            0,
            PixelFormat.TRANSLUCENT
        )

        params.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        params.x = 0
        params.y = 0

        // Sends the user to the home screen when back is pressed on the overlay
        val interceptorLayout: FrameLayout = object : FrameLayout(this) {
            override fun dispatchKeyEvent(event: KeyEvent): Boolean {

                if (event.action == KeyEvent.ACTION_DOWN) {
                    if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                        val startMain = Intent(Intent.ACTION_MAIN)
                        startMain.addCategory(Intent.CATEGORY_HOME)
                        startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(startMain)
                    }
                }
                return super.dispatchKeyEvent(event)
            }
        }

        // Because a root is passed, inflate attaches the layout to interceptorLayout and returns
        // that root, so floatyView is the key-intercepting frame.
        floatyView =
            (getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.block_screen_popup,
                interceptorLayout
            )

        if (floatyView != null) {
            floatyView!!.setOnTouchListener(this)
            windowManager.addView(floatyView, params)
        }

        // The text starts at the full wait in seconds, and the countdown thread then posts lower
        // values.
        countdownTextView = floatyView!!.findViewById<TextView>(R.id.textView3)
        countdownTextView.text =
            (blockedAppList.get(currentlyBlockingApp)!!.waitTime / 1000).toString()
    }

    /**
     * Returning true consumes every touch on the overlay.
     */
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        view.performClick()
        return true
    }

    /**
     * Interrupts any running countdown first, so only one runs at a time. With time 10, it sleeps
     * ten times and shows 9 down to 0. Then it removes the overlay, stamps lastVisited, saves, and
     * calls appResumed again. That call now finds the unlocked window open and schedules the next
     * block.
     */
    private fun countdown(time: Int) {
        threadCountdown.interrupt()
        threadCountdown = Thread {
            var newTime = time
            try {
                while (newTime != 0) {
                    Thread.sleep(1000)
                    newTime--
                    // Views are changed on the main thread only.
                    val text = newTime.toString()
                    handlerUI.post { countdownTextView.text = text }
                }
                windowManager.removeView(floatyView)
                floatyView = null

                // Stamping lastVisited starts the unlocked window that appResumed measures from.
                blockedAppList.get(currentlyBlockingApp)!!.lastVisited = System.currentTimeMillis()
                blockedAppList.save(this)

                appResumed(currentlyBlockingApp, handlerUI)

            } catch (e: InterruptedException) {
                // An interrupted countdown removes its overlay, if one is still shown.
                if (floatyView != null) {
                    windowManager.removeView(floatyView)
                    floatyView = null
                }
            }
        }
        threadCountdown.start()
    }

    private fun eventsToList(events: UsageEvents): MutableList<UsageEvents.Event> {
        val list: MutableList<UsageEvents.Event> = mutableListOf()
        while (events.hasNextEvent()) {
            // A new Event is needed for each call, because getNextEvent fills the object it is
            // given.
            val e = UsageEvents.Event()
            events.getNextEvent(e)
            list.add(e)
        }
        return list
    }

    private fun sameEvent(e1: UsageEvents.Event?, e2: UsageEvents.Event?): Boolean {
        // Events from separate queries are different objects, so they are matched by type,
        // timestamp and package; a null on either side never matches.
        return e1 != null
                && e2 != null
                && e1.eventType == e2.eventType
                && e1.timeStamp == e2.timeStamp
                && e1.packageName == e2.packageName
    }
}
