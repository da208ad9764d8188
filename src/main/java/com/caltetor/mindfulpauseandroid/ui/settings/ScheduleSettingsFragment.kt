/*
 * Shows the saved schedules in a scrolling list and lets the user add a new one by choosing a type
 * from a dialog. When its view is created, the fragment loads a ScheduleList, wraps that same list
 * object in a ScheduleSettingsAdapter and binds it to the RecyclerView. onResume shows or hides
 * the empty-list panel. When the user picks an item, the nested dialog reaches back into this
 * fragment: it adds and saves a schedule, notifies the adapter, scrolls the list and hides the
 * empty panel. It can only do this after onViewCreated has set those lateinit fields.
 */
package com.caltetor.mindfulpauseandroid.ui.settings

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.caltetor.mindfulpauseandroid.R
import com.caltetor.mindfulpauseandroid.data.ScheduleList

class ScheduleSettingsFragment : Fragment(R.layout.fragment_schedule_settings) {

    lateinit var scheduleRecyclerView: RecyclerView
    private lateinit var listEmptyViewGroup: ConstraintLayout

    lateinit var scheduleList: ScheduleList
    lateinit var mAdapter: ScheduleSettingsAdapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        // The list is rebuilt and reloaded from storage each time the view is created, so only
        // saved changes survive a view recreation.
        scheduleList = ScheduleList(requireActivity())
        scheduleList.load(requireContext())

        // The adapter holds the same list instance, so additions made through scheduleList appear
        // once the adapter is notified.
        mAdapter = ScheduleSettingsAdapter(scheduleList, parentFragmentManager, requireContext())

        scheduleRecyclerView = view.findViewById(R.id.scheduleRecyclerView)
        scheduleRecyclerView.layoutManager = LinearLayoutManager(context)
        scheduleRecyclerView.adapter = mAdapter

        view.findViewById<ImageButton>(R.id.add_schedule_button).setOnClickListener {
            // Showing it on childFragmentManager makes this fragment the dialog's parent, which is
            // what the dialog's requireParentFragment cast relies on.
            ChooseScheduleTypeDialogFragment().show(childFragmentManager, null)
        }

        listEmptyViewGroup = view.findViewById(R.id.listEmptyViewGroup)

    }

    override fun onResume() {
        super.onResume()
        // INVISIBLE hides the panel but keeps its layout space.
        if (scheduleList.schedules.isEmpty()) {
            listEmptyViewGroup.visibility = View.VISIBLE
        } else {
            listEmptyViewGroup.visibility = View.INVISIBLE
        }
    }

    /**
     * Writes straight into the host fragment's list, adapter and views, so it must only be shown
     * once that fragment's view exists. The host is the fragment whose manager shows it, so the
     * system can recreate it with no arguments.
     */
    class ChooseScheduleTypeDialogFragment : DialogFragment() {
        /**
         * A getter re-resolves the parent on every access, so after recreation it points at the
         * new host instance rather than a stale one.
         */
        val fragment get() = requireParentFragment() as ScheduleSettingsFragment

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

            // Use the Builder class for convenient dialog construction
            val builder = AlertDialog.Builder(requireActivity())
            builder.setTitle("Choose schedule type")
                .setItems(
                    R.array.schedule_types
                ) { _, pos ->
                    fragment.scheduleList.addSchedule(pos)
                    // Saving straight after adding keeps the stored list in step with the one on
                    // screen.
                    fragment.scheduleList.save(requireContext())
                    // Signals one new row at position 0 instead of rebinding the whole list.
                    fragment.mAdapter.notifyItemInserted(0)
                    fragment.scheduleRecyclerView.smoothScrollToPosition(0)
                    fragment.listEmptyViewGroup.visibility = View.INVISIBLE
                }
            // Create the AlertDialog object and return it
            return builder.create()
        }
    }
}
