/*
 * Walks the app's chain of screens under Robolectric. It builds the manifest's launcher and idles
 * the main looper 3000 ms so that delayed starts fire. It then prints each screen's class name,
 * with its tv_price text when it has one, and follows the next started intent until there is none.
 */
package com.camera.effects.beauty

import android.app.Activity
import android.widget.TextView
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The README's start: opens the manifest's launcher as Android does, then each screen that is started. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val screen = Robolectric.buildActivity(
                Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS)
            println(screen.javaClass.simpleName + (screen.findViewById<TextView>(R.id.tv_price)?.let { ": ${it.text}" } ?: ""))
            // Each read removes that intent from the app's queue, so null ends the loop.
            intent = shadowOf(app).nextStartedActivity
        }
    }
}
