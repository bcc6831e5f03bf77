/*
 * Shared test setup that resets and fills the in-memory BillingStore the billing stub answers
 * from, builds the splash so BaseUtil is set up, and reads back the last toast. A purchase's token
 * is its sku plus its state, so two buys of one sku and state share a token and are acknowledged
 * together.
 */
package com.camera.effects.beauty

import android.widget.TextView
import com.android.billingclient.api.BillingStore
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.blankj.utilcode.util.Utils
import com.camera.effects.beauty.a.SPACtivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** Each test's new app goes to utilcodex, as its content provider does on a device; the store starts empty. */
fun newApp() {
    Utils.init(RuntimeEnvironment.getApplication())
    // BillingStore is an object that outlives a single test, so it is cleared here.
    BillingStore.skuDetails.clear()
    BillingStore.purchases.clear()
}

fun listSku(sku: String, price: String) =
    BillingStore.skuDetails.add(SkuDetails("""{"productId":"$sku","price":"$price"}"""))

/** A purchase in the store: its JSON purchaseState is 0 when bought and 4 when pending. */
fun buy(sku: String, state: Int = 0) =
    Purchase("""{"productId":"$sku","purchaseState":$state,"purchaseToken":"$sku$state"}""", "sig")
        .also { BillingStore.purchases.add(it) }

/** The splash, created: it initialises BaseUtil. */
fun splash(): SPACtivity = Robolectric.buildActivity(SPACtivity::class.java).create().get()

fun toast() = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(android.R.id.message)?.text
