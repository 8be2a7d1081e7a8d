/*
 * Launches the launcher activity under Robolectric. If that activity finishes within three seconds
 * after starting another screen, the started screen is built from the captured intent instead. The
 * screen's view tree is then walked depth first, printing each shown text view's text, or its hint
 * when the text is empty.
 */
package com.rentevel.client

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.rentevel.client.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app's launcher activity in Robolectric, follows the screen it opens and prints that
 * screen's visible texts.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        Host.start()
        var screen: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.waitFor("the first screen", 3_000) { screen.isFinishing }
        shadowOf(screen).nextStartedActivity?.let {
            // The captured intent is passed to the builder so the new screen sees its extras.
            screen = Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<Activity>, it).setup().get()
        }
        println("Screen: ${screen.javaClass.simpleName}")
        printTexts(screen.window.decorView)
    }

    private fun printTexts(view: View) {
        // A hidden view ends the walk for its whole subtree, so children of a gone container are
        // never printed.
        if (!view.isShown) return
        if (view is TextView) {
            val text = view.text.ifEmpty { view.hint ?: "" }
            if (text.isNotEmpty()) println("  ${view.javaClass.simpleName}: $text")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
