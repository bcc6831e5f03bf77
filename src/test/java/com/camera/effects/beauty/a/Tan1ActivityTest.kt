/*
 * Drives the subscription screen, Tan1Activity, under Robolectric, reached through the splash and
 * MainActivity with the billing store emptied first. It covers the looping video, the price chosen
 * from what is listed and bought, the buttons unlocked once camera and storage permissions are
 * held, and where close and subscribe lead.
 */
package com.camera.effects.beauty.a

import android.Manifest.permission.*
import android.net.Uri
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import com.blankj.utilcode.util.UtilsTransActivity
import com.camera.effects.beauty.R
import com.camera.effects.beauty.buy
import com.camera.effects.beauty.listSku
import com.camera.effects.beauty.newApp
import com.camera.effects.beauty.toast
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import org.robolectric.shadows.ShadowVideoView.*

@RunWith(RobolectricTestRunner::class)
class Tan1ActivityTest {
    @Before
    fun setUp() = newApp()

    /** Opens the screen as a user reaches it: through the splash and MainActivity. */
    private fun open() = buildActivity(SPACtivity::class.java).setup().get().let { splash ->
        idleMainLooper(3000, MILLISECONDS)
        val main = buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        buildActivity(Tan1Activity::class.java, shadowOf(main).nextStartedActivity).setup()
    }

    private fun Tan1Activity.view(id: Int) = findViewById<View>(id)

    // Takes one intent off the application's queue of started activities and gives null once none
    // is left.
    private fun Tan1Activity.started() = shadowOf(this).nextStartedActivity?.component?.className

    // Without these three permissions, the open button starts UtilsTransActivity to request them
    // instead of unlocking subscribe.
    private fun Tan1Activity.grantAll() = shadowOf(application).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)

    @Test
    fun videoPlaysTheShippedClipWithTheScreen() {
        val screen = open()
        val video = shadowOf(screen.get().findViewById<VideoView>(R.id.video))
        assertEquals("android.resource://com.camera.effects.beauty/${R.raw.tan1}", video.videoURIString)
        assertTrue(screen.get().contentResolver.openInputStream(Uri.parse(video.videoURIString))!!.read() >= 0)
        assertEquals(START, video.currentVideoState)
        screen.pause()
        assertEquals(PAUSE, video.currentVideoState)
        // Completion restarts playback, so the clip loops while the screen is shown.
        video.onCompletionListener.onCompletion(null)
        assertEquals(START, video.currentVideoState)
        screen.resume().pause().stop().destroy()
        assertEquals(STOP, video.currentVideoState)
    }

    @Test
    fun priceIsOfSixMonthsOrOfThreeMonthsForASubscriber() {
        fun price() = (open().get().view(R.id.tv_price) as TextView).text.toString()
        // With nothing listed, 6m falls back to $149.9, and a listed 6m shows its own price. Once
        // 6m is bought, the screen offers 3 months at 3m's fallback of $129.9.
        assertEquals("$149.9 for 6months", price())
        listSku("6m", "$99.0")
        assertEquals("$99.0 for 6months", price())
        buy("6m")
        assertEquals("$129.9 for 3months", price())
    }

    @Test
    fun subscribeStartsFadedAndDisabledAndCloseIsHiddenFor3000ms() {
        val screen = open().get()
        assertEquals(0.3f, screen.view(R.id.tan1_sub).alpha)
        assertFalse(screen.view(R.id.tan1_sub).isEnabled)
        assertEquals(View.INVISIBLE, screen.view(R.id.rf_2).visibility)
        // open() idled the splash's 3000 ms before this screen existed, so this new 3000 ms is the
        // screen's own timer for close.
        idleMainLooper(2900, MILLISECONDS)
        assertEquals(View.GONE, screen.view(R.id.close).visibility)
        idleMainLooper(100, MILLISECONDS)
        assertEquals(View.VISIBLE, screen.view(R.id.close).visibility)
    }

    @Test
    fun openAsksForPermissionsAndAllGrantedEnablesSubscribe() {
        val screen = open().get()
        val open = screen.view(R.id.tan1_open)
        // Without permissions, the click only asks for them through UtilsTransActivity and leaves
        // both buttons as they were.
        open.performClick()
        assertEquals(UtilsTransActivity::class.java.name, screen.started())
        assertTrue(open.isEnabled && !screen.view(R.id.tan1_sub).isEnabled)
        screen.grantAll()
        // The second click finds all three permissions held and moves the screen to its subscribe
        // stage.
        open.performClick()
        assertFalse(open.isEnabled)
        assertEquals(0.3f, open.alpha)
        assertEquals(View.INVISIBLE, screen.view(R.id.rf_1).visibility)
        assertTrue(screen.view(R.id.tan1_sub).isEnabled)
        assertEquals(1.0f, screen.view(R.id.tan1_sub).alpha)
        assertEquals(View.VISIBLE, screen.view(R.id.rf_2).visibility)
        assertEquals(View.VISIBLE, screen.view(R.id.tv_price).visibility)
    }

    @Test
    fun subscribeFollowsTheBillingFlow() {
        var screen = open().get()
        // Nothing is listed, so billing cannot start a flow; a toast shows and the screen stays
        // open.
        screen.view(R.id.cl_lt).performClick()
        assertEquals("Billing service did not connected.", toast())
        assertFalse(screen.isFinishing)

        // Listed but not bought: the stub reports the flow as cancelled, which leads to
        // Tan2Activity.
        listSku("6m", "$149.9")
        screen = open().get()
        screen.grantAll()
        screen.view(R.id.tan1_open).performClick()
        screen.view(R.id.tan1_sub).performClick()
        assertEquals(Tan2Activity::class.java.name, screen.started())
        assertTrue(screen.isFinishing)

        // 6m is bought before opening, which makes this a subscriber's screen. 3m is bought after
        // the screen opened, so the flow finds it, acknowledges it and sends one tracker event.
        listSku("3m", "$129.9")
        buy("6m")
        screen = open().get()
        val purchase = buy("3m")
        screen.view(R.id.cl_lt).performClick()
        assertTrue(purchase.isAcknowledged)
        assertEquals(FunctionActivity::class.java.name, screen.started())
        assertTrue(screen.isFinishing)
        assertEquals(1, ShadowLog.getLogsForTag("Tracker").size)
    }

    @Test
    fun closeOpensTan2Activity() {
        val screen = open().get()
        idleMainLooper(3000, MILLISECONDS)
        screen.view(R.id.close).performClick()
        assertEquals(Tan2Activity::class.java.name, screen.started())
        assertTrue(screen.isFinishing)
    }
}
