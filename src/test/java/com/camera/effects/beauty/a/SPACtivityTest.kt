/*
 * Checks the splash and MainActivity under Robolectric, whose main looper runs delayed posts only
 * when a test idles it by a given time.
 */
package com.camera.effects.beauty.a

import com.camera.effects.beauty.listSku
import com.camera.effects.beauty.newApp
import com.camera.effects.beauty.u.BaseUtil
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper.idleMainLooper

@RunWith(RobolectricTestRunner::class)
class SPACtivityTest {
    @Test
    fun splashConnectsBillingThenOpensMainActivityAfter3000ms() {
        newApp()
        // Listed before setup, because setup already queries billing and the price is known on the
        // next line.
        listSku("6m", "$99.0")
        val splash = buildActivity(SPACtivity::class.java).setup().get()
        assertEquals("$99.0", BaseUtil.getSkuPrice("6m"))
        // Idling 2900 ms and then 100 ms pins the start to exactly 3000 ms after setup.
        idleMainLooper(2900, MILLISECONDS)
        assertNull(shadowOf(splash).nextStartedActivity)
        idleMainLooper(100, MILLISECONDS)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun backOnTheSplashOpensNoMainActivity() {
        newApp()
        val splash = buildActivity(SPACtivity::class.java).setup()
        // Back and teardown come before the delay elapses, so idling the full 3000 ms shows that
        // no MainActivity is started afterwards.
        splash.get().onBackPressed()
        splash.pause().stop().destroy()
        idleMainLooper(3000, MILLISECONDS)
        assertNull(shadowOf(splash.get()).nextStartedActivity)
    }

    @Test
    fun mainActivityOpensTheSubscriptionScreen() {
        val main = buildActivity(MainActivity::class.java).setup().get()
        assertEquals(Tan1Activity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }
}
