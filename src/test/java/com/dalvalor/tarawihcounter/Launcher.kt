package com.dalvalor.tarawihcounter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import android.os.Looper
import java.time.Duration

/**
 * Starts the app as the launcher does, lets the splash pass and prints what the screen shows.
 * Run by the README's start command only; it asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.dalvalor.tarawihcounter"])
class Launcher {
    @Test
    fun start() {
        val activity = launch().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        println("== ${activity.title} ==")
        screen(activity).forEach { println(it) }
    }
}

/** Builds the activity that the launcher intent of this package names, through onResume. */
fun launch(): ActivityController<FullscreenActivity> {
    val context = RuntimeEnvironment.getApplication()
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<FullscreenActivity>
    return Robolectric.buildActivity(type, intent).setup()
}

/** The texts, and the words of the image buttons, that are shown on the screen now. */
fun screen(activity: Activity): List<String> {
    val shown = ArrayList<String>()
    fun walk(view: View) {
        if (!view.isShown) return
        when (view) {
            is TextView -> if (view.text.isNotEmpty()) shown.add(if (view is android.widget.Button) "[${view.text}]" else "${view.text}")
            is ImageButton -> shown.add("[${view.contentDescription}]")
            is ViewGroup -> for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
    }
    walk(activity.window.decorView)
    return shown
}
