/*
 * Follows the route from the launcher through the intro pages and the permissions dialog to the
 * main screen. A launch redirects to the intro and finishes while the intro-complete flag is unset
 * or either permission is missing. The dialog links to the overlay and usage-access settings and
 * keeps its continue button disabled until both are granted. It checks the permissions again when
 * the activity resumes. Continuing stores the flag and opens the main screen.
 */
package com.caltetor.mindfulpauseandroid

import android.app.AlertDialog
import android.provider.Settings
import android.view.View
import android.widget.ImageButton
import androidx.viewpager.widget.ViewPager
import com.caltetor.mindfulpauseandroid.ui.common.MainActivity
import com.caltetor.mindfulpauseandroid.ui.intro.IntroActivity
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class IntroTest {
    /**
     * Builds the main activity from the package's launcher intent.
     */
    private fun launch(): MainActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    @Test
    fun launcherOpensTheIntroUntilSetupIsComplete() {
        val fresh = launch()
        assertEquals(IntroActivity::class.java.name, shadowOf(fresh).nextStartedActivity.component!!.className)
        // The main screen finishes itself as it hands over to the intro.
        assertTrue(fresh.isFinishing)

        val intro = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        // Three pages, each with a matching indicator tab.
        assertEquals(3, intro.findViewById<ViewPager>(R.id.viewPagerOnBoarding).adapter!!.count)
        assertEquals(3, intro.findViewById<TabLayout>(R.id.tabLayoutIndicator).tabCount)

        // Intro complete, but usage access and draw-over-apps still missing.
        app.getSharedPreferences(app.getString(R.string.setup_status_storage), 0).edit()
            .putBoolean(app.getString(R.string.intro_complete_key), true).commit()
        // The flag alone is not enough, so the launch still redirects.
        assertEquals(IntroActivity::class.java.name, shadowOf(launch()).nextStartedActivity.component!!.className)

        grantPermissions()
        val ready = launch()
        // No activity started and no finishing means the main screen stays.
        assertNull(shadowOf(ready).nextStartedActivity)
        assertFalse(ready.isFinishing)
    }

    @Test
    fun permissionsDialogContinuesOnlyOnceBothAreGranted() {
        val controller = Robolectric.buildActivity(IntroActivity::class.java).setup()
        val intro = controller.get()
        // Moves to the last of the three pages before get started is tapped.
        intro.findViewById<ViewPager>(R.id.viewPagerOnBoarding).currentItem = 2
        idle()
        intro.findViewById<View>(R.id.getStartedButton).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()

        val explanation = dialog.findViewById<View>(R.id.permissionsExplanationTextView)
        val arrow = dialog.findViewById<ImageButton>(R.id.expandContractButton)
        // The explanation starts out shown: the first tap hides it and points the arrow down, and
        // the second shows it again with the arrow up.
        dialog.findViewById<View>(R.id.permissionsExplanationViewGroup).performClick()
        assertEquals(View.GONE, explanation.visibility)
        assertEquals(R.drawable.ic_arrow_down, shadowOf(arrow.drawable).createdFromResId)
        dialog.findViewById<View>(R.id.permissionsExplanationViewGroup).performClick()
        assertEquals(View.VISIBLE, explanation.visibility)
        assertEquals(R.drawable.ic_arrow_up, shadowOf(arrow.drawable).createdFromResId)

        val overlayButton = dialog.findViewById<View>(R.id.permissionOneButton)
        val usageButton = dialog.findViewById<View>(R.id.permissionTwoButton)
        // Each button opens the matching system settings screen, checked through the action of the
        // next started activity.
        overlayButton.performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(intro).nextStartedActivity.action)
        usageButton.performClick()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(intro).nextStartedActivity.action)
        val continueButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        assertFalse(continueButton.isEnabled)

        grantPermissions()
        // Pause followed by resume makes the dialog check the permissions again; both buttons give
        // way to enabled messages and continue becomes usable.
        controller.pause().resume()
        assertEquals(View.INVISIBLE, overlayButton.visibility)
        assertEquals(View.INVISIBLE, usageButton.visibility)
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.permissionOneEnabledMessage).visibility)
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.permissionTwoEnabledMessage).visibility)
        assertTrue(continueButton.isEnabled)

        // Continue stores the intro-complete flag, starts the main screen and finishes the intro.
        continueButton.performClick()
        assertTrue(app.getSharedPreferences(app.getString(R.string.setup_status_storage), 0)
            .getBoolean(app.getString(R.string.intro_complete_key), false))
        assertEquals(MainActivity::class.java.name, shadowOf(intro).nextStartedActivity.component!!.className)
        assertTrue(intro.isFinishing)
    }
}
