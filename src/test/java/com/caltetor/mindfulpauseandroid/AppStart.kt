package com.caltetor.mindfulpauseandroid

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start, with Robolectric as its host: does the phone's part of launching the app and
 * prints the activity on screen and the texts it shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        lateinit var activity: Activity
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(type, intent).setup().get()
            intent = shadowOf(activity).nextStartedActivity
        }
        println("On screen: ${activity.javaClass.name}")
        printTexts(activity.window.decorView)
    }

    private fun printTexts(view: View) {
        if (view is TextView && view.isShown && view.getGlobalVisibleRect(Rect()) && view.text.isNotBlank())
            println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
