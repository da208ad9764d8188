/*
 * Shows blocked apps as expandable rows in a RecyclerView and writes each row edit back to the
 * stored list. The adapter hands every ViewHolder the same mutable list it counts and binds from.
 * Each listener in a holder reads the row's current adapter position and loads a fresh
 * BlockedAppList. It changes both that list and the matching in-memory entry, then saves. Binding
 * looks up label and icon on a new thread and posts them to the main looper through the adapter's
 * handler. The expand state lives on the list entry, so a tap flips it and asks for a rebind.
 */
package com.caltetor.mindfulpauseandroid.ui.apps

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.chip.ChipGroup
import com.caltetor.mindfulpauseandroid.R
import com.caltetor.mindfulpauseandroid.data.BlockedApp
import com.caltetor.mindfulpauseandroid.data.BlockedAppList

class BlockedAppsAdapter(
    private val data : MutableList<BlockedApp>,
    private val pm : PackageManager,
    val context: Context
) :
    RecyclerView.Adapter<BlockedAppsAdapter.ViewHolder>() {
    /**
     * Main-looper handler that bind uses to bring the background label and icon lookup back to the
     * UI thread, where views may be touched.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Holds the same list object as the adapter, so removals and edits made here are what
     * getItemCount and bind see next.
     */
    class ViewHolder(
        view: View,
        val data : MutableList<BlockedApp>,
        private val adapter: BlockedAppsAdapter
    ) :
        RecyclerView.ViewHolder(view) {
        val textView: TextView
        private val iconImageView : AppCompatImageView
        private val settingsSection : ConstraintLayout
        private val expandContractButton : ImageButton
        private val constraintLayout : ConstraintLayout
        private val removeAppButton : Button
        private val waitingDurationChipGroup : ChipGroup
        private val unblockedDurationChipGroup : ChipGroup

        init {
            textView = view.findViewById(R.id.textView6)
            iconImageView = view.findViewById(R.id.iconImageView)
            settingsSection = view.findViewById(R.id.appSettingsSection)
            expandContractButton = view.findViewById(R.id.expandContractButton)
            constraintLayout = view.findViewById(R.id.constraintLayout)
            removeAppButton = view.findViewById(R.id.removeAppButton)
            waitingDurationChipGroup = view.findViewById(R.id.waitingDurationChipGroup)
            unblockedDurationChipGroup = view.findViewById(R.id.unblockedDurationChipGroup)

            removeAppButton.setOnClickListener {
                // A second tap during the removal animation finds no position.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                // A fresh copy is loaded for each tap, so the removal is applied to what is
                // currently in storage rather than to a copy held since the row was created.
                val blockedAppList = BlockedAppList()
                blockedAppList.load(adapter.context)
                blockedAppList.remove(data[adapterPosition].name)
                blockedAppList.save(adapter.context)
                // The shared list shrinks before notifyItemRemoved, so the count the RecyclerView
                // reads during the removal animation is already one lower.
                data.removeAt(adapterPosition)
                adapter.notifyItemRemoved(adapterPosition)

            }
            // Only the entry's expanded flag changes here; notifyItemChanged rebinds this row, and
            // bind then shows or hides the settings section and swaps the arrow icon from that
            // flag.
            constraintLayout.setOnClickListener {
                data[adapterPosition].expanded = !data[adapterPosition].expanded
                adapter.notifyItemChanged(adapterPosition)
            }

            // Chip 1, 2 and 3 map to 5000, 10000 and 15000 ms. The stored entry and the in-memory
            // entry are both set, so a later rebind checks the same chip. An id matching none of
            // the three changes nothing, but the reloaded list is still saved.
            waitingDurationChipGroup.setOnCheckedChangeListener{
                _, checkedId ->
                val blockedAppList = BlockedAppList()
                blockedAppList.load(adapter.context)

                when(checkedId) {
                    R.id.waitingDurationChip1 -> {
                        blockedAppList.get(data[adapterPosition].name)!!.waitTime = 5000
                        data[adapterPosition].waitTime = 5000
                    }
                    R.id.waitingDurationChip2 -> {
                        blockedAppList.get(data[adapterPosition].name)!!.waitTime = 10000
                        data[adapterPosition].waitTime = 10000
                    }
                    R.id.waitingDurationChip3 -> {
                        blockedAppList.get(data[adapterPosition].name)!!.waitTime = 15000
                        data[adapterPosition].waitTime = 15000
                    }
                }
                blockedAppList.save(adapter.context)
            }

            // Chip 1, 2 and 3 map to 60000, 180000 and 600000 ms, that is 1, 3 and 10 minutes,
            // written to storage and to the in-memory entry alike.
            unblockedDurationChipGroup.setOnCheckedChangeListener{
                _, checkedId ->
                val blockedAppList = BlockedAppList()
                blockedAppList.load(adapter.context)

                when(checkedId) {
                    R.id.unblockedDurationChip1 -> {
                        blockedAppList.get(data[adapterPosition].name)!!.unlockedTime = 60000
                        data[adapterPosition].unlockedTime = 60000
                    }
                    R.id.unblockedDurationChip2 -> {
                        blockedAppList.get(data[adapterPosition].name)!!.unlockedTime = 180000
                        data[adapterPosition].unlockedTime = 180000
                    }
                    R.id.unblockedDurationChip3 -> {
                        blockedAppList.get(data[adapterPosition].name)!!.unlockedTime = 600000
                        data[adapterPosition].unlockedTime = 600000
                    }
                }
                blockedAppList.save(adapter.context)
            }
        }

        // The label and icon arrive later from the thread below. Expand state and chip selection
        // are set at once from the entry at this position.
        fun bind(position : Int) {
            // PackageManager lookups run off the main thread. Only the posted block touches views,
            // and only while the row still shows this app. An app no longer installed keeps its
            // stored name and shows no icon.
            val pkgName = data[position].name
            val commonName = data[position].commonName
            // The name and common name are copied out before the thread starts, so the background
            // work never indexes into the shared list.
            Thread(Runnable {
                val appInfo = try { adapter.pm.getApplicationInfo(pkgName, 0) } catch (e: PackageManager.NameNotFoundException) { null }
                val labelName = if (appInfo != null) adapter.pm.getApplicationLabel(appInfo) else commonName
                val icon = if (appInfo != null) adapter.pm.getApplicationIcon(appInfo) else null

                adapter.handler.post(Runnable {
                    // getOrNull turns a NO_POSITION index of -1 into null, so a holder that has
                    // lost its row drops the result instead of throwing.
                    if (data.getOrNull(adapterPosition)?.name != pkgName) return@Runnable
                    iconImageView.setImageDrawable(icon)
                    textView.text = labelName
                })
            }).start()

            // For example, after a tap sets expanded to true, this branch shows the settings
            // section with the up arrow; false hides it with GONE, so it takes no space.
            if(data[position].expanded) {
                settingsSection.visibility = View.VISIBLE
                expandContractButton.setImageResource(R.drawable.ic_arrow_up)
            }
            else {
                settingsSection.visibility = View.GONE
                expandContractButton.setImageResource(R.drawable.ic_arrow_down)
            }

            // Get the currently selected waiting time and unblocked duration and check the appropriate chips
            when(data[position].unlockedTime) {
                // A value matching none of the three cases leaves the group's checked chip as it
                // was. Checking a chip can fire the listener set in init, which writes the same
                // value back to storage.
                60000 -> {
                    unblockedDurationChipGroup.check(R.id.unblockedDurationChip1)
                }
                180000 -> {
                    unblockedDurationChipGroup.check(R.id.unblockedDurationChip2)
                }
                600000 -> {
                    unblockedDurationChipGroup.check(R.id.unblockedDurationChip3)
                }
            }

            // For example, a waitTime of 10000 checks chip 2, matching the value that chip's
            // listener writes.
            when(data[position].waitTime) {
                5000 -> {
                    waitingDurationChipGroup.check(R.id.waitingDurationChip1)
                }
                10000 -> {
                    waitingDurationChipGroup.check(R.id.waitingDurationChip2)
                }
                15000 -> {
                    waitingDurationChipGroup.check(R.id.waitingDurationChip3)
                }
            }
        }
    }

    /**
     * Inflated with attachToRoot false, since the RecyclerView attaches rows itself; every holder
     * gets the adapter's own list.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Create a new view, which defines the UI of the list item
        val view = LayoutInflater.from(parent.context).inflate(R.layout.blocked_apps_row_item, parent, false)
        return ViewHolder(view, data, this)
    }
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Get element from your dataset at this position and replace the
        // contents of the view with that element
        holder.bind(position)

    }
    /**
     * Read straight from the shared list, so a removal made in a holder is reflected here before
     * notifyItemRemoved is handled.
     */
    override fun getItemCount(): Int {
        return data.size
    }
}
