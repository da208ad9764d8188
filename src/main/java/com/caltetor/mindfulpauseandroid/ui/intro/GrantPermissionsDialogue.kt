/*
 * Builds the alert dialog for the intro's permission step. It inflates the grant-permissions
 * layout and adds a Continue button whose own click handler does nothing, so the caller must wire
 * that button after showing the dialog.
 */
package com.caltetor.mindfulpauseandroid.ui.intro

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import com.caltetor.mindfulpauseandroid.R

class GrantPermissionsDialogue(val activity: Activity): DialogFragment() {
    lateinit var dialog: AlertDialog

    override fun onCreateDialog(savedInstanceState: Bundle?): AlertDialog {
        val builder = AlertDialog.Builder(this.activity)
        val inflater = activity.layoutInflater;

        builder.setView((inflater.inflate(R.layout.dialog_grant_permissions, null)))
            .setPositiveButton("Continue"){ _, _ ->
            }
        dialog = builder.create()
        return dialog
    }


}
