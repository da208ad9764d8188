/*
 * MainActivity is the app's entry screen. In onCreate it checks permissions and the saved intro
 * flag before setting the theme, and sends the user to IntroActivity if any check fails. It then
 * loads the schedules, may start blocking, picks a theme from the blocking service state, creates
 * the notification channel once and wires up navigation. onPause re-arms the schedule alarms, and
 * onResume re-checks the service state and recreates the activity when the mode shown no longer
 * matches. Mode is shared through ServiceStateViewModel: 0 means off, 1 means blocking and 2 means
 * temporarily disabled.
 */
package com.caltetor.mindfulpauseandroid.ui.common

import android.Manifest
import android.app.AppOpsManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.provider.Settings
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.caltetor.mindfulpauseandroid.R
import com.caltetor.mindfulpauseandroid.data.BlockedAppList
import com.caltetor.mindfulpauseandroid.data.ScheduleList
import com.caltetor.mindfulpauseandroid.data.ServiceStateViewModel
import com.caltetor.mindfulpauseandroid.ui.intro.IntroActivity
import com.caltetor.mindfulpauseandroid.ui.service.BlockingForegroundService
import com.caltetor.mindfulpauseandroid.utils.Utils

class MainActivity : AppCompatActivity() {
    private lateinit var sharedPreferences: SharedPreferences
    private var notificationChannelCreated = false
    lateinit var introViewGroup: ConstraintLayout
    lateinit var appContentViewGroup: ConstraintLayout
    lateinit var bottomNavbar: BottomNavigationView
    private var introComplete = false
    private var usageStatsPermissionGranted = false
    private var drawPermissionGranted = false
    private val model : ServiceStateViewModel by viewModels()
    val preloadedFragments = mutableMapOf<Int, Fragment>()
    override fun onCreate(savedInstanceState: Bundle?) {
        // This must run before the check below, because it fills in usageStatsPermissionGranted
        // and drawPermissionGranted, which start out false.
        checkPermissions()
        sharedPreferences = getSharedPreferences(getString(R.string.setup_status_storage), Context.MODE_PRIVATE)
        introComplete = sharedPreferences.getBoolean(getString(R.string.intro_complete_key), false)
        // The user is sent to the intro if it isn't finished or if either permission is missing.
        // So revoking a permission later in system settings brings the intro back.
        if (!introComplete || !usageStatsPermissionGranted || !drawPermissionGranted){
            val introIntent = Intent(this, IntroActivity::class.java)
            startActivity(introIntent)
            finish()
        }
        val scheduleList = ScheduleList(this)
        scheduleList.load(this)
        Utils.startIfShouldBeRunning(scheduleList, this)

        // get the state and select theme accordingly
        checkStateAndSetTheme()
        // checkStateAndSetTheme runs before super.onCreate and setContentView, so setTheme is in
        // place before any view is inflated.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        notificationChannelCreated = sharedPreferences.getBoolean(
            getString(R.string.notification_channel_created_key), false)

        introViewGroup = findViewById(R.id.introConstraintLayout)
        appContentViewGroup = findViewById(R.id.appContentViewGroup)


        // The stored flag makes channel creation happen once per app data. Clearing the app's
        // storage makes it run again.
        if (!notificationChannelCreated){
            createNotificationChannel()
            val editor = sharedPreferences.edit()
            editor.putBoolean(getString(R.string.notification_channel_created_key), true)
            editor.apply()
            notificationChannelCreated = true
        }

        val navController = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as
                NavHostFragment).navController
        bottomNavbar = findViewById(R.id.bottom_nav)

        // The bottom bar is hidden only on the add-blocked-apps screen and shown for every other
        // destination.
        navController.addOnDestinationChangedListener { _, destination, _ ->
            when (destination.id) {
                R.id.addBlockedAppsFragment -> {
                    bottomNavbar.visibility = View.GONE  // Hide
                }
                else -> {
                    bottomNavbar.visibility = View.VISIBLE  // Show
                }
            }
        }
        val materialToolbar = findViewById<MaterialToolbar>(R.id.topAppBar)
        // Call the openHelp() function when the help option is clicked in the toolbar menu
        materialToolbar.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.menu_help -> {
                    Utils.openHelp(this, supportFragmentManager)
                    true
                }
                else -> false
            }
        }
        // Each menu item id is passed straight to navigate, so the bottom menu ids have to match
        // destination ids in the navigation graph.
        bottomNavbar.setOnNavigationItemSelectedListener {
            navController.navigate(it.itemId)
            true
        }
        Utils.setPerpetualCheckAlarms(this)
    }

    override fun onPause() {
        // A fresh ScheduleList is loaded from storage on every pause, so the alarms are rebuilt
        // from whatever schedules are saved at that moment.
        val scheduleList = ScheduleList(this)
        scheduleList.load(this)
        Utils.clearAndSetAlarms(scheduleList, this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Recreating is needed because a theme only takes effect for views created after setTheme.
        // It happens only when the service mode differs from the one the model last held.
        val shouldRecreate = checkStateAndSetTheme()
        if (shouldRecreate){
            // recreate to apply theme properly
            recreate()
        }
    }
    /**
     * Returns true when the model's previous mode differs from the newly chosen one. For example,
     * if the model held 1 (on) and the service now reports a pause until a future time, mode
     * becomes 2 and the result is true. A null model state, as on a first launch, never triggers a
     * recreate.
     */
    private fun checkStateAndSetTheme() : Boolean{
        var shouldRecreate = false
        if (Utils.isMyServiceRunning(BlockingForegroundService::class.java, this)){
            // maintain state
            val blockedApps = BlockedAppList()
            blockedApps.load(this)
            // get the state and select appropriate theme
            if (blockedApps.disabled.first && (blockedApps.disabled.second.toLong() > System.currentTimeMillis())) {
                setTheme(R.style.Theme_MindfulPauseAndroid_Off)
                if (model.state.value != null && model.state.value!!.first != 2) {
                    shouldRecreate = true
                }
                // The disabled-time text is stored in the model only in paused mode, for the
                // screens observing it.
                model.selectTime(blockedApps.disabledTimeString)
                model.selectMode(2)
            }
            // theme when blocking service is running
            else {
                setTheme(R.style.Theme_MindfulPauseAndroid_On)
                if (model.state.value != null && model.state.value!!.first != 1) {
                    shouldRecreate = true
                }
                model.selectMode(1)
            }
        } else {
            // theme when off
            if (model.state.value != null && model.state.value!!.first != 0){
                shouldRecreate = true
            }
            model.selectMode(0)
            setTheme(R.style.Theme_MindfulPauseAndroid_Off)
        }
        return shouldRecreate
    }

    private fun checkPermissions(){
        // appOps class to get package usage stats permission
        val appOps: AppOpsManager = getSystemService(APP_OPS_SERVICE) as AppOpsManager
        // Android Q and later use unsafeCheckOpNoThrow and older versions use checkOpNoThrow. Both
        // take the usage-stats op name and this app's uid and package.
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            appOps.unsafeCheckOpNoThrow("android:get_usage_stats", Process.myUid(), packageName)
        else
            appOps.checkOpNoThrow("android:get_usage_stats", Process.myUid(), packageName)
        // MODE_DEFAULT means the app-op was never set explicitly, so the manifest permission grant
        // decides. Any other mode counts as granted only if it is MODE_ALLOWED.
        usageStatsPermissionGranted = if (mode == AppOpsManager.MODE_DEFAULT) checkCallingOrSelfPermission(
            Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED else (mode == AppOpsManager.MODE_ALLOWED)

        // overlay permission
        drawPermissionGranted = Settings.canDrawOverlays(this)

    }

    private fun createNotificationChannel() {
        // Notification channels exist only from Android O onward. On older versions nothing is
        // created, but the stored flag is still set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Blocking Status Notification"
            val channelId = "exampleServiceChannel"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(channelId, name, importance)
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            val notificationManager: NotificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }
}
