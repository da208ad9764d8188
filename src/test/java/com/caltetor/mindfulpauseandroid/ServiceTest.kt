/*
 * Drives the blocking service under Robolectric: each test saves a blocked-app list, starts the
 * service and feeds it fake usage events, then watches the window manager, toasts, notifications
 * and stored list for the expected result. The service works on its own threads, so the tests poll
 * with waitUntil, which also runs the main looper, and tearDown interrupts any service threads
 * still alive. Tests that move the main looper's clock with idleFor check time-based behaviour,
 * such as a block coming back, without waiting in real time.
 */
package com.caltetor.mindfulpauseandroid

import android.app.Notification
import android.app.NotificationManager
import android.app.usage.UsageEvents
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.caltetor.mindfulpauseandroid.ui.service.BlockingForegroundService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    private val video = "com.example.video"
    private lateinit var controller: ServiceController<BlockingForegroundService>

    @Before
    fun setUp() = install(video, "Video")

    @After
    fun tearDown() {
        // The check is needed because a test that never calls start() leaves the lateinit field
        // unset, and reading it would throw.
        if (::controller.isInitialized) controller.destroy()
        // Ends the service's countdown threads inside this test.
        Thread.getAllStackTraces().filter { (_, stack) -> stack.any { it.className.startsWith(BlockingForegroundService::class.java.name) } }
            .keys.forEach { it.interrupt(); it.join(3000) }
    }

    private fun start(): BlockingForegroundService {
        // Only create() runs. The controller is kept so that tearDown can destroy this instance.
        controller = Robolectric.buildService(BlockingForegroundService::class.java).create()
        return controller.get()
    }

    /**
     * Finds the overlay among all views added to the window manager as the one that contains
     * R.id.textView3, whose text the tests read as the countdown.
     */
    private fun overlay(): View? = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        .views.firstOrNull { it.findViewById<View>(R.id.textView3) != null }

    /**
     * Stamps the event with the wall clock, so tests that need a strict order between two events
     * sleep first to get distinct time stamps.
     */
    private fun event(type: Int, pkg: String = video) = usageStats().addEvent(pkg, System.currentTimeMillis(), type)

    private fun notificationText() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun blockedAppIsCoveredByCountdownThenAllowedThenBlockedAgain() {
        // A waitTime of 5000 is expected to show up as the countdown text "5".
        blockApps(video) { this[video]!!.waitTime = 5000 }
        val service = start()
        assertEquals(app.getString(R.string.notification_message),
            shadowOf(service).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        event(UsageEvents.Event.MOVE_TO_FOREGROUND)
        waitUntil { overlay() != null }
        val countdown = overlay()!!
        assertEquals("5", countdown.findViewById<TextView>(R.id.textView3).text.toString())
        // The overlay must consume the touch, meaning it returns true.
        assertTrue(countdown.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0)))

        // Both conditions are required because the countdown's end should remove the overlay and
        // also show the unlock toast.
        waitUntil { overlay() == null && ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Video is allowed for 3 minutes 0 seconds!", ShadowToast.getTextOfLatestToast())
        // A non-zero lastVisited in storage is how the tests see that an app was unlocked.
        assertTrue(storedBlockedApps()[video]!!.lastVisited > 0)

        // Moves the main looper 3 minutes ahead with no new event. The overlay is expected to come
        // back once that unlocked time is over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        waitUntil { overlay() != null }
    }

    @Test
    fun appInsideItsUnlockedWindowIsOnlyToasted() {
        // Setting lastVisited to now puts Video inside its unlocked time, so the test expects a
        // toast only and no overlay.
        blockApps(video) { this[video]!!.lastVisited = System.currentTimeMillis() }
        start()
        event(UsageEvents.Event.MOVE_TO_FOREGROUND)
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Video is allowed for 3 minutes 0 seconds!", ShadowToast.getTextOfLatestToast())
        assertEquals(null, overlay())
    }

    @Test
    fun stoppingTheServiceCancelsItsPendingBlockAndItsListener() {
        blockApps(video) { this[video]!!.lastVisited = System.currentTimeMillis() }
        // This controller is kept local rather than stored in the field, so tearDown does not
        // destroy this service a second time.
        val stopped = Robolectric.buildService(BlockingForegroundService::class.java).create()
        event(UsageEvents.Event.MOVE_TO_FOREGROUND)
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        stopped.destroy()
        // Changes the stored list after the service is destroyed. Neither this change nor the 3
        // minutes that follow may bring back an overlay or notification 1.
        blockApps(video) { disabled = Pair(true, System.currentTimeMillis() + 60000); disabledTimeString = "3:00 pm" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        assertEquals(null, overlay())
        assertEquals(null, shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1))
    }

    @Test
    fun switchingFromOneBlockedAppToAnotherKeepsTheSecondOnesCountdown() {
        val chat = "com.example.chat"
        install(chat, "Chat")
        blockApps(video, chat) { this[video]!!.lastVisited = System.currentTimeMillis(); this[chat]!!.waitTime = 1000 }
        start()
        // Chat is seen first, opened and closed at once; then Video opens inside its unlocked window.
        event(UsageEvents.Event.MOVE_TO_FOREGROUND, chat)
        // Keeps Chat's foreground and background stamps at least a millisecond apart.
        Thread.sleep(2)
        event(UsageEvents.Event.MOVE_TO_BACKGROUND, chat)
        // Gives the service time to handle Chat's open and close before Video's event arrives.
        Thread.sleep(600)
        event(UsageEvents.Event.MOVE_TO_FOREGROUND)
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        // One poll sees Video leave and Chat come back: Chat's countdown runs out and unlocks it.
        event(UsageEvents.Event.MOVE_TO_BACKGROUND)
        Thread.sleep(2)
        event(UsageEvents.Event.MOVE_TO_FOREGROUND, chat)
        // Chat's waitTime is 1000, so its countdown is expected to end and store a non-zero
        // lastVisited.
        waitUntil { storedBlockedApps()[chat]!!.lastVisited > 0 }
    }

    @Test
    fun leavingTheAppRemovesTheOverlayAndKeepsItLocked() {
        blockApps(video)
        start()
        event(UsageEvents.Event.MOVE_TO_FOREGROUND)
        waitUntil { overlay() != null }
        SystemClock.sleep(1) // a later time stamp than the resume
        // Real time must pass as well, because the event's stamp comes from
        // System.currentTimeMillis.
        Thread.sleep(5)
        event(UsageEvents.Event.MOVE_TO_BACKGROUND)
        waitUntil { overlay() == null }
        // Leaving during the countdown must not unlock the app, so lastVisited stays 0.
        assertEquals(0L, storedBlockedApps()[video]!!.lastVisited)
    }

    @Test
    fun disabledServiceSkipsEventsThenReenablesItself() {
        blockApps(video) { this[video]!!.waitTime = 1000 }
        start()
        // Saves the disabled state while the service is already running. The notification text is
        // expected to follow the stored list without a restart.
        blockApps(video) {
            this[video]!!.waitTime = 1000
            disabled = Pair(true, System.currentTimeMillis() + 3000)
            disabledTimeString = "3:00 pm"
        }
        assertEquals("Attention is disabled until 3:00 pm", notificationText())
        event(UsageEvents.Event.MOVE_TO_FOREGROUND)
        // With a waitTime of 1000, a handled event would have shown the overlay. Its absence after
        // 600 ms shows the event was skipped.
        Thread.sleep(600)
        idle()
        assertEquals(null, overlay())

        // The disabled time ends 3000 ms after it was set, well inside waitUntil's 10 s limit.
        waitUntil { !storedBlockedApps().disabled.first }
        assertEquals(app.getString(R.string.notification_message), notificationText())
    }

    @Test
    fun endServiceBroadcastStopsIt() {
        val service = start()
        // The broadcast is expected to make the service call stopSelf, not merely be destroyed by
        // the controller.
        app.sendBroadcast(Intent("com.caltetor.mindfulpauseandroid.END_SERVICE"))
        idle()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
