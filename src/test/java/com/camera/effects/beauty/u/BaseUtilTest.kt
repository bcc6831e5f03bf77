/*
 * Tests BaseUtil against the billing stub, with the store emptied first and the splash built so
 * BaseUtil connects. It covers which skus init queries and acknowledges, the fallback prices, what
 * counts as subscribed, when the flow launches, and what the purchase listener calls back and
 * logs.
 */
package com.camera.effects.beauty.u

import com.android.billingclient.api.BillingClient.BillingResponseCode.OK
import com.android.billingclient.api.BillingResult
import com.camera.effects.beauty.buy
import com.camera.effects.beauty.listSku
import com.camera.effects.beauty.newApp
import com.camera.effects.beauty.splash
import com.camera.effects.beauty.toast
import com.camera.effects.beauty.u.BaseUtil.getSkuPrice
import com.camera.effects.beauty.u.BaseUtil.hasSubscribed
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BaseUtilTest {
    @Before
    fun setUp() = newApp()

    @Test
    fun initQueriesTheAppsSkusAndAcknowledgesAnOpenPurchase() {
        listSku("7d", "$1.0")
        listSku("12m", "$2.0")
        // JSON state 1 still reads as PURCHASED through the stub, which treats only state 4 as
        // pending.
        val open = buy("4w", state = 1)
        val others = listOf(buy("1m", state = 4), buy("3m"), buy("12m", state = 1))
        splash()
        assertEquals("$1.0", getSkuPrice("7d"))
        // 12m is listed yet has no detail, so init's query leaves it out, while 7d is among the
        // skus asked for.
        assertNull(BaseUtil.getSkuDetail("12m"))
        assertTrue(open.isAcknowledged)
        assertFalse(others.any { it.isAcknowledged })
    }

    @Test
    fun priceIsTheListedOneElseFromTheFallbackTable() {
        listSku("6m", "$10.0")
        splash()
        assertEquals("$10.0", getSkuPrice("6m"))
        // Only 6m is listed, so every other sku, both 6m_ variants included, takes its fixed
        // fallback.
        assertEquals(listOf("$4.9", "$149.9", "$149.9", "$129.9", "$79.9", "$89.9", "$89.9"),
            listOf("7d", "6m_1", "6m_2", "3m", "4w", "1m", "12m").map(::getSkuPrice))
    }

    @Test
    fun subscribedOnlyWithABoughtPurchaseOfTheSkus() {
        splash()
        buy("6m", state = 4)
        buy("4w", state = 1)
        buy("12m")
        // Neither the pending 6m nor 4w at state 1 counts, and a bought 12m satisfies only the
        // check for its own sku.
        assertFalse(hasSubscribed() || hasSubscribed("6m") || hasSubscribed("4w"))
        assertTrue(hasSubscribed("12m"))
        buy("3m")
        assertTrue(hasSubscribed() && hasSubscribed("3m"))
    }

    @Test
    fun subscribeLaunchesTheFlowOnlyForAListedSkuWhileConnected() {
        listSku("6m", "$10.0")
        val activity = splash()
        var launched = 0
        // launched counts onCancel, which here marks a real launch, because the stub cancels any
        // flow whose sku the store has not bought.
        BaseUtil.subscribe(activity, "3m", onCancel = { launched++ })
        assertEquals("Billing service did not connected.", toast())
        BaseUtil.subscribe(activity, "6m", onCancel = { launched++ })
        BaseUtil.disconnect()
        BaseUtil.subscribe(activity, "6m", onCancel = { launched++ })
        assertEquals(1, launched)
    }

    @Test
    fun purchasesUpdatedCallsBackAcknowledgesAndLogs() {
        listSku("6m", "$10.0")
        val calls = mutableListOf<String>()
        // Launching the flow with nothing bought cancels it.
        BaseUtil.subscribe(splash(), "6m", { calls += "bought" }, { calls += "cancelled" }, { calls += "owned" })
        BaseUtil.onPurchasesUpdated(BillingResult(OK), null)
        BaseUtil.onPurchasesUpdated(BillingResult(OK), mutableListOf(buy("3m")))
        val bought = buy("6m")
        val pending = buy("6m", state = 4)
        // bought and pending share a sku but not a token (6m0 against 6m4), so acknowledging one
        // leaves the other untouched.
        for (purchase in listOf(bought, bought, pending)) BaseUtil.onPurchasesUpdated(BillingResult(OK), mutableListOf(purchase))
        assertTrue(bought.isAcknowledged)
        assertEquals(listOf("cancelled", "cancelled", "bought", "owned", "bought"), calls)
        val receipt = ", name=Magic Icon, currency=usd, receipt="
        assertEquals(listOf("event 19 {price=79.0$receipt${bought.originalJson}, signature=sig}",
            "event 19 {price=0.0$receipt${pending.originalJson}, signature=sig}",
            "event 6 {price=79.0$receipt${pending.originalJson}, signature=sig}"),
            ShadowLog.getLogsForTag("Tracker").map { it.msg })
    }
}
