package com.caltetor.mindfulpauseandroid.ui.common

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.caltetor.mindfulpauseandroid.R

/**
 * The dialog is built from the Activity passed in here, not from the fragment's own context.
 */
class HelpDialogue(private val activity: Activity) : DialogFragment() {
    lateinit var dialog: AlertDialog
    override fun onCreateDialog(savedInstanceState: Bundle?): AlertDialog {
        // Use the Builder class for convenient dialog construction
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        // Get the layout inflater
        val inflater = activity.layoutInflater

// Inflate and set the layout for the dialog
// Pass null as the parent view because its going in the dialog layout
            builder.setView(inflater.inflate(R.layout.dialogue_help, null))

// Add action buttons
            .setPositiveButton("Dismiss",
                DialogInterface.OnClickListener { dialog, id ->

                })
        // dialog is only set once onCreateDialog has run; reading it earlier throws because it is
        // lateinit.
        return builder.create().also {
            dialog = it
        }

    }
}
