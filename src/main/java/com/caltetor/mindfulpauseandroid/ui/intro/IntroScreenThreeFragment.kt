/*
 * Final onboarding page, whose Get Started button opens a dialog asking for two special
 * permissions: drawing over other apps and usage access. Each permission has a button that opens
 * its system settings screen. checkPermissions fills two flags, which decide for each permission
 * whether its button or its enabled message shows, and whether Continue is enabled. This happens
 * when the dialog opens and again on each onResume. Continue marks the intro complete in shared
 * preferences, starts MainActivity and finishes this activity.
 */
package com.caltetor.mindfulpauseandroid.ui.intro

import android.Manifest
import android.app.AlertDialog
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.caltetor.mindfulpauseandroid.R
import com.caltetor.mindfulpauseandroid.ui.common.MainActivity

class IntroScreenThreeFragment: Fragment(R.layout.fragment_intro_screen_three)  {
    /**
     * These views live in the dialog, not in this fragment's layout, and are assigned only once
     * Get Started is clicked.
     */
    lateinit var permissionOneButton: AppCompatButton
    lateinit var permissionTwoButton: AppCompatButton
    lateinit var permissionOneEnabledMessage: LinearLayoutCompat
    lateinit var permissionTwoEnabledMessage: LinearLayoutCompat
    /**
     * Results of the last checkPermissions call; Continue is enabled only when both are true.
     */
    private var drawPermissionGranted = false
    private var usageStatsPermissionGranted = false
    lateinit var grantPermissionsDialogue: GrantPermissionsDialogue
    lateinit var permissionsDialog: AlertDialog
    lateinit var positiveButton: Button



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val getStartedButton = view.findViewById<Button>(R.id.getStartedButton)
        val mainLayout = requireActivity().findViewById<ConstraintLayout>(R.id.introSlideViewGroup)

        getStartedButton.setOnClickListener {
            val ft = parentFragmentManager.beginTransaction()

            // Each click builds a new dialog by calling onCreateDialog directly and keeps it in
            // permissionsDialog, which onDestroy dismisses.
            grantPermissionsDialogue = GrantPermissionsDialogue(requireActivity())
            permissionsDialog = grantPermissionsDialogue.onCreateDialog(null)
            // Must come before the findViewById and getButton calls below, because the dialog's
            // content views and buttons exist only once it has been shown.
            permissionsDialog.show()

            val expandContractButton = permissionsDialog.findViewById<AppCompatImageButton>(R.id.expandContractButton)

            val permissionsExplanationViewGroup = permissionsDialog.findViewById<LinearLayoutCompat>(R.id.permissionsExplanationViewGroup)
            val explanationText = permissionsDialog.findViewById<TextView>(R.id.permissionsExplanationTextView)


            // Clicking the explanation area toggles the explanation text and the arrow icon
            permissionsExplanationViewGroup.setOnClickListener{
                if (explanationText.visibility == View.VISIBLE) {
                    explanationText.visibility = View.GONE

                    expandContractButton.setImageResource(R.drawable.ic_arrow_down);
                } else {
                    explanationText.visibility = View.VISIBLE
                    expandContractButton.setImageResource(R.drawable.ic_arrow_up);
                }
            }

            permissionOneButton = permissionsDialog.findViewById(R.id.permissionOneButton)
            permissionTwoButton = permissionsDialog.findViewById(R.id.permissionTwoButton)

            permissionOneEnabledMessage = permissionsDialog.findViewById(R.id.permissionOneEnabledMessage)
            permissionTwoEnabledMessage = permissionsDialog.findViewById(R.id.permissionTwoEnabledMessage)


            // Both buttons leave for a system settings page, and coming back triggers onResume,
            // which checks again and refreshes the dialog.
            permissionOneButton.setOnClickListener {
                startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION))
            }
            permissionTwoButton.setOnClickListener {
                startActivity((Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)))
            }
            // Setting a listener on the shown dialog's button replaces the dialog's own handler,
            // so clicking Continue no longer dismisses the dialog by itself.
            positiveButton = permissionsDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            positiveButton.setOnClickListener {
                // Mark Intro screen as completed in shared prefs
                var introStatusSharedPrefs = requireActivity().getSharedPreferences(
                    getString(R.string.setup_status_storage),
                    Context.MODE_PRIVATE
                )

                // apply saves in the background, but later reads of this preferences file in the
                // same process already see true.
                var introStatusSharedPrefsEditable = introStatusSharedPrefs.edit()
                introStatusSharedPrefsEditable.putBoolean(getString(R.string.intro_complete_key), true)
                introStatusSharedPrefsEditable.apply()

                val mainIntent = Intent(requireActivity(), MainActivity::class.java)
                startActivity(mainIntent)

                // Close IntroActivity
                requireActivity().finish()
            }

            checkPermissions()
            if (drawPermissionGranted) {
                // INVISIBLE hides the button but keeps its space in the layout.
                permissionOneButton.visibility = View.INVISIBLE
                permissionOneEnabledMessage.visibility = View.VISIBLE
            } else {
                permissionOneButton.visibility = View.VISIBLE
                permissionOneEnabledMessage.visibility = View.INVISIBLE
            }

            if (usageStatsPermissionGranted) {
                permissionTwoButton.visibility = View.INVISIBLE
                permissionTwoEnabledMessage.visibility = View.VISIBLE
            } else {
                permissionTwoButton.visibility = View.VISIBLE
                permissionTwoEnabledMessage.visibility = View.INVISIBLE
            }
            // Example: overlay granted but usage access not gives true && false, so Continue stays
            // disabled until usage access is granted and the user returns.
            positiveButton.isEnabled = (drawPermissionGranted && usageStatsPermissionGranted)

            ft.commit()
        }
    }

    override fun onDestroy() {
        // Dialog may leak if not dismissed
        if (::permissionsDialog.isInitialized) {
            permissionsDialog.dismiss()
        }
        super.onDestroy()

    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first, when no dialog exists yet and only the flags
        // change.
        checkPermissions()

        // Don't update the UI if it's not yet rendered
        if (::permissionOneButton.isInitialized) {

            if (drawPermissionGranted) {
                permissionOneButton.visibility = View.INVISIBLE
                permissionOneEnabledMessage.visibility = View.VISIBLE
            } else {
                permissionOneButton.visibility = View.VISIBLE
                permissionOneEnabledMessage.visibility = View.INVISIBLE
            }

            if (usageStatsPermissionGranted) {
                permissionTwoButton.visibility = View.INVISIBLE
                permissionTwoEnabledMessage.visibility = View.VISIBLE
            } else {
                permissionTwoButton.visibility = View.VISIBLE
                permissionTwoEnabledMessage.visibility = View.INVISIBLE
            }
            // Same refresh as when the dialog opens; positiveButton is assigned in the same click
            // handler as permissionOneButton, so the guard above covers it too.
            positiveButton.isEnabled = (drawPermissionGranted && usageStatsPermissionGranted)
        }
    }
    

    
    /**
     * Reads both special permissions from the system into the two flags, and needs the fragment
     * attached because it calls requireActivity.
     */
    private fun checkPermissions() {
        // Check for usage stats permission
        val appOps = requireActivity().getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager

        val mode: Int
        // From API 29 (Q) unsafeCheckOpNoThrow replaces the deprecated checkOpNoThrow; both return
        // the op mode for this app's uid and package without throwing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mode = appOps.unsafeCheckOpNoThrow(
                "android:get_usage_stats",
                Process.myUid(), requireActivity().packageName
            );
        } else {
            mode = appOps.checkOpNoThrow("android:get_usage_stats",
                Process.myUid(), requireActivity().packageName)
        }

        // MODE_DEFAULT means the op has no explicit setting, so the manifest permission check
        // decides; any other mode counts only if it is MODE_ALLOWED, so MODE_IGNORED or
        // MODE_ERRORED give false.
        usageStatsPermissionGranted = if (mode == AppOpsManager.MODE_DEFAULT) {
            (requireActivity().checkCallingOrSelfPermission(
                Manifest.permission.PACKAGE_USAGE_STATS
            ) == PackageManager.PERMISSION_GRANTED)
        } else {
            (mode == AppOpsManager.MODE_ALLOWED);
        }

        drawPermissionGranted = Settings.canDrawOverlays(requireActivity())
    }


}
