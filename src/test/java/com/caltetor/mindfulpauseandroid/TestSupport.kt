/*
 * Holds the shared helpers the tests use to set up Robolectric's shadows: permissions, installed
 * packages, a running-service report, stored blocked apps and schedules, and the main screen. The
 * storage helpers write through the app's own list classes, so tests both set up and check state
 * through the same save/load path. idle and waitUntil let tests wait on the main looper and on
 * background threads.
 */
package com.caltetor.mindfulpauseandroid

import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.Application
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.Process
import com.caltetor.mindfulpauseandroid.data.BlockedApp
import com.caltetor.mindfulpauseandroid.data.BlockedAppList
import com.caltetor.mindfulpauseandroid.data.ScheduleList
import com.caltetor.mindfulpauseandroid.ui.common.MainActivity
import com.caltetor.mindfulpauseandroid.ui.service.BlockingForegroundService
import com.caltetor.mindfulpauseandroid.utils.Utils
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowUsageStatsManager
import java.util.Calendar

/** The parts of Android that the tests play, through Robolectric's shadows. */
val app: Application get() = RuntimeEnvironment.getApplication()

/**
 * Grants this app's own uid and package the overlay permission and the usage-stats app-op.
 */
fun grantPermissions() {
    ShadowSettings.setCanDrawOverlays(true)
    shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
        AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
}

fun launchMain(): ActivityController<MainActivity> {
    grantPermissions()
    // commit() writes synchronously, so the intro flag is stored before setup() creates and
    // resumes the activity.
    app.getSharedPreferences(app.getString(R.string.setup_status_storage), 0).edit()
        .putBoolean(app.getString(R.string.intro_complete_key), true).commit()
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** Launches the main screen and picks a destination on its bottom navigation. */
fun openTab(destination: Int): MainActivity {
    val activity = launchMain().get()
    // Setting selectedItemId changes the destination. idle() then runs the work that was posted.
    activity.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = destination
    idle()
    return activity
}

fun reportServiceRunning() {
    val info = ActivityManager.RunningServiceInfo()
    info.service = ComponentName(app, BlockingForegroundService::class.java)
    // setServices replaces the reported list, so only this service appears as running.
    shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(info))
}

/**
 * Takes the next recorded startService intent and returns its class name, or null if none was
 * started.
 */
fun startedService(): String? = shadowOf(app).nextStartedService?.component?.className

/** Installs a package with a label, an icon and a launcher activity. */
fun install(packageName: String, label: CharSequence) {
    val info = PackageInfo()
    info.packageName = packageName
    info.applicationInfo = ApplicationInfo()
    info.applicationInfo!!.packageName = packageName
    info.applicationInfo!!.nonLocalizedLabel = label
    val pm = shadowOf(app.packageManager)
    pm.installPackage(info)
    // The icon colour comes from the package name's hash, so each package always gets the same
    // drawable.
    pm.setApplicationIcon(packageName, ColorDrawable(packageName.hashCode()))
    val activity = ComponentName(packageName, "$packageName.Main")
    // The activity "<package>.Main", together with the ACTION_MAIN/CATEGORY_LAUNCHER filter below,
    // makes the package resolve as launchable.
    pm.addActivityIfNotPresent(activity)
    pm.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}

fun blockApps(vararg packageNames: String, change: BlockedAppList.() -> Unit = {}) {
    // A fresh list is saved, so this replaces whatever was stored before. The change block runs
    // with the list as receiver just before saving, for example this[video]!!.waitTime = 1000.
    val list = BlockedAppList()
    for (name in packageNames) list.add(BlockedApp(name, app.packageManager))
    list.change()
    list.save(app)
}

/**
 * Reads the list back from storage, so tests see what the service itself saved.
 */
fun storedBlockedApps() = BlockedAppList().apply { load(app) }

fun storedSchedules() = ScheduleList(app).apply { load(app) }

fun minuteNow() = Utils.getMinuteOfWeek(Calendar.getInstance())

/** Saves the given merged intervals, in minutes of the week, as the schedules would. */
fun saveIntervals(vararg intervals: Pair<Int, Int>) {
    val list = ScheduleList(app)
    // The given pairs replace the list's intervals as they are, with no merging.
    list.intervals = intervals.toMutableList()
    list.save(app)
}

fun usageStats(): ShadowUsageStatsManager = shadowOf(app.getSystemService(UsageStatsManager::class.java))

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until the condition holds, for the app's worker threads. */
fun waitUntil(condition: () -> Boolean) {
    // Limit of 10 s of real time. Because the condition is checked right after each idle(), a
    // condition that is already true returns at once. When the limit passes, check throws
    // IllegalStateException("timed out").
    val end = System.currentTimeMillis() + 10000
    while (true) {
        idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}
