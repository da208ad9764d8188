package com.caltetor.mindfulpauseandroid.ui.apps

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.caltetor.mindfulpauseandroid.R
import com.caltetor.mindfulpauseandroid.data.BlockedApp
import com.caltetor.mindfulpauseandroid.data.BlockedAppList

/**
 * Lists launchable apps as rows showing each app's label and icon. Tapping a row adds that app to
 * the stored blocked list.
 */
class AddBlockedAppsAdapter(private val data:List<ResolveInfo>, private val pm:PackageManager, val context: Context):RecyclerView.Adapter<AddBlockedAppsAdapter.ViewHolder>() {
    class ViewHolder(view: View, val data:List<ResolveInfo>, val adapter:AddBlockedAppsAdapter):RecyclerView.ViewHolder(view) {
        val textView: TextView
        val iconImageView: AppCompatImageView
        val addButton: AppCompatImageButton
        val constraintLayout: ConstraintLayout
        lateinit var packageName: String

        init {
            // Define click listener for the ViewHolder's View.
            textView = view.findViewById(R.id.textView6)
            iconImageView = view.findViewById(R.id.iconImageView)
            addButton = view.findViewById(R.id.addAppButton)
            constraintLayout = view.findViewById(R.id.constraintLayout)
            // The whole row is clickable, not just the add button.
            constraintLayout.setOnClickListener{add(view)}
        }

        fun bind(position: Int){
            // Label and icon lookups go through PackageManager on a background thread. Only the
            // view updates are posted back to the main thread, and only while the row still holds
            // this app.
            val boundPackageName = data[position].activityInfo.packageName
            // add() reads this field, so it is set before the lookups.
            packageName=boundPackageName;
            Thread{
                val appName = adapter.pm.getApplicationLabel(
                    adapter.pm.getApplicationInfo(
                        boundPackageName,
                        0
                    )
                )
                val appIcon = adapter.pm.getApplicationIcon(boundPackageName)
                adapter.handler.post{
                    if (packageName != boundPackageName) return@post
                    textView.text=appName
                    iconImageView.setImageDrawable(appIcon)
                }
            }.start()
        }

        fun add(view: View){
            val navController=view.findNavController();
            val blockedAppList=BlockedAppList();
            // Loading before adding keeps the entries already saved. Saving afterwards writes the
            // merged list back.
            blockedAppList.load(adapter.context);
            blockedAppList.add(BlockedApp(packageName, adapter.pm));
            blockedAppList.save(adapter.context);
            // After saving, this returns to the blocked apps screen instead of staying on this
            // list.
            navController.navigate(AddBlockedAppsFragmentDirections.actionAddBlockedAppsFragmentToBlockedAppsFragment())
        }

    }
    /**
     * Bound to the main looper so rows posted from bind() update views on the UI thread.
     */
    private val handler:Handler=Handler(Looper.getMainLooper())
    override fun onCreateViewHolder(parent: ViewGroup,viewType:Int):ViewHolder{
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.add_blocked_apps_row_item,parent,false),data,this)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Get element from your dataset at this position and replace the
        // contents of the view with that element

        holder.bind(position)

    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount() = data.size

}
