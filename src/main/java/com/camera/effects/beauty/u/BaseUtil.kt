/*
 * Wraps one Play Billing client for subscription purchases. init stores the product ids and builds
 * the client with this object as its purchase listener. Once the connection reports OK, it calls
 * querySku, which acknowledges owned but unacknowledged subscriptions and then fills
 * skuDetailsList asynchronously. subscribe looks up cached details, keeps the caller's callbacks
 * in fields and launches the purchase flow. The outcome arrives later in onPurchasesUpdated, which
 * acknowledges the purchase and picks a callback. init must run first because billingClient is
 * lateinit, and subscribe only works after the details query has answered.
 */
package com.camera.effects.beauty.u

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.blankj.utilcode.util.ToastUtils
import com.kochava.base.Tracker
import org.json.JSONException
import org.json.JSONObject

object BaseUtil : PurchasesUpdatedListener {

    private val skuStringList: MutableList<String> by lazy { arrayListOf<String>() }
    /**
     * onPurchasesUpdated only handles purchases of this id. init sets it to the first id, and
     * subscribe overwrites it just before launching a flow, so only the most recently launched id
     * is handled.
     */
    private var lanuchSku = ""
    /**
     * Fixed revenue figure sent by logSubscribeEvent; it is not taken from the queried SkuDetails.
     */
    private var skuPriceNum: Double = 79.0
    /**
     * Returned by getSkuPrice for ids that have neither cached details nor an entry in its table.
     */
    private val defaultSKuPrice = "$89.9"
    private lateinit var billingClient: BillingClient
    internal val skuDetailsList: MutableList<SkuDetails> by lazy { arrayListOf<SkuDetails>() }
    private var connected: Boolean = false
    /**
     * Together with the two callbacks below, holds the callbacks from the last subscribe call;
     * each later call replaces all three, including with null.
     */
    private var onSubscribe: (() -> Unit)? = null
    private var onCancel: (() -> Unit)? = null
    private var onAlreadyOw: (() -> Unit)? = null
    /**
     * Set to true by acknowledgePurchase when it acknowledges a purchase or finds it already
     * acknowledged; nothing in this object sets it back to false.
     */
    private var isSubscribeLaunched: Boolean = false

    fun init(context: Context, skus: List<String>) {
        skuStringList.clear()
        skuStringList.addAll(skus)
        // An empty skus list throws IndexOutOfBoundsException here, before the client is built.
        lanuchSku = skuStringList[0]
        billingClient = BillingClient.newBuilder(context)
            .enablePendingPurchases()
            .setListener(this)
            .build()

        // If subscriptions report FEATURE_NOT_SUPPORTED, no connection is started, connected stays
        // false and skuDetailsList stays empty, so subscribe only shows its toast.
        if (isSupported()) {
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    // Only an OK setup triggers the query; any other result leaves connected false
                    // and nothing retries.
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        connected = true
                        querySku()
                    }
                }

                override fun onBillingServiceDisconnected() {
                    // The lost connection is only recorded here; no reconnect is attempted.
                    connected = false
                }
            })
        }
    }

    internal fun querySku() {
        // Cleared first so repeated calls don't duplicate entries; until the async answer arrives,
        // getSkuDetail returns null for every id.
        skuDetailsList.clear()
        // checkPurchase runs synchronously on the client's cached purchases before the details
        // request is sent.
        checkPurchase()
        var params = SkuDetailsParams
            .newBuilder()
            .setSkusList(skuStringList)
            .setType(BillingClient.SkuType.SUBS)
            .build()
        billingClient.querySkuDetailsAsync(params) { billingResult, querySkuDetailsResult ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // A null or empty result leaves the list empty.
                querySkuDetailsResult?.let {
                    if (it.isNotEmpty()) {
                        for (skuDetail in it){
                            skuDetailsList.add(skuDetail)
                        }
                    }

                }
            }
        }
    }

    private fun checkPurchase() {
        val query = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
        query?.purchasesList?.let {
            for (purchases in it) {
                for (sku in skuStringList) {
                    if (purchases.sku == sku) {
                        try {
                            val jsonOject = JSONObject(purchases.originalJson)
                            // A missing key defaults to 1, so only purchases whose raw JSON state
                            // is not 0 reach the checks below.
                            val state = jsonOject.optInt("purchaseState", 1)
                            if (state !=0) {
                                // 未确认,补充确认
                                if (purchases.purchaseState != Purchase.PurchaseState.PENDING) {
                                    // Combined with the PENDING test, this admits only PURCHASED,
                                    // because UNSPECIFIED_STATE is 0.
                                    if (purchases.purchaseState > 0) {
                                        // No callback is passed, so the only effect of a
                                        // successful acknowledge is setting isSubscribeLaunched.
                                        acknowledgePurchase(purchases, null)
                                    }
                                }
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                    }
                }
            }
        }
    }

    /**
     * 在判断到订阅成功或已订阅下接口确定
     */
    private fun acknowledgePurchase(purchase: Purchase, onAction: ((Boolean) -> Unit)?) {
        // Only an unacknowledged purchase is sent to the store; an acknowledged one goes straight
        // to the else branch and reports false.
        if (!purchase.isAcknowledged) {
            val acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken)
                    .build()
            billingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // On a non-OK result, neither the flag nor onAction runs, so
                    // onPurchasesUpdated fires no callback for that purchase.
                    isSubscribeLaunched = true
                    onAction?.let { it(true) }
                }
            }
        } else {
            isSubscribeLaunched = true
            // Here false means the purchase was already owned, and onPurchasesUpdated maps it to
            // onAlreadyOw.
            onAction?.let { it(false) }
        }
    }

    fun subscribe(
        activity: Activity,
        sku: String,
        onSubscribe: (() -> Unit)? = null,
        onCancel: (() -> Unit)? = null,
        onAlreadyOw: (() -> Unit)? = null
    ) {
        this.onSubscribe = onSubscribe
        this.onCancel = onCancel
        this.onAlreadyOw = onAlreadyOw
        // Null when the details query hasn't answered yet or didn't return this id; both cases
        // lead to the toast.
        val skuDetail = getSkuDetail(sku)
        val builder = skuDetail?.run {
            BillingFlowParams.newBuilder().setSkuDetails(skuDetail)
        }
        if (builder != null) {
            // If the details exist but the client isn't ready, nothing happens and none of the
            // stored callbacks run.
            if (billingClient.isReady) {
                // Set before the launch so the purchase update for this id is matched in
                // onPurchasesUpdated.
                lanuchSku = sku
                billingClient.launchBillingFlow(activity, builder.build())
            }
        } else {
            ToastUtils.showShort("Billing service did not connected.")
        }
    }

    fun getSkuDetail(sku: String): SkuDetails? {
        for (detail in skuDetailsList) {
            if (detail.sku == sku) return detail
        }
        return null
    }

    fun getSkuPrice(sku: String): String {
        // Prefers the store-formatted price from cached details and uses the table only without
        // them. For example, before the query answers, "3m" gives "$129.9" and an unlisted id
        // gives defaultSKuPrice.
        return getSkuDetail(sku)?.price ?: when (sku) {
            "7d" -> {
                "$4.9"
            }
            "6m", "6m_1", "6m_2" -> {
                "$149.9"
            }
            "3m" -> {
                "$129.9"
            }
            "4w" -> {
                "$79.9"
            }
            "1m" -> {
                "$89.9"
            }
            else -> {
                defaultSKuPrice
            }
        }
    }

    fun hasSubscribed(): Boolean {
        // Any exception is swallowed and the method returns false, including the one thrown when
        // init hasn't run yet.
        try {
            val query = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
            query?.purchasesList?.let {
                for (purchases in it) {
                    for (sku in skuStringList) {
                        if (purchases.sku == sku) {
                            try {
                                val jsonOject = JSONObject(purchases.originalJson)
                                // Both the raw JSON state must be 0 and the parsed state must be
                                // PURCHASED; a purchase without the key defaults to 1 and doesn't
                                // count.
                                if (jsonOject.optInt(
                                        "purchaseState",
                                        1
                                    ) == 0 && purchases.purchaseState == Purchase.PurchaseState.PURCHASED
                                ) {
                                    return true
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {

        }
        return false
    }

    /**
     * Unlike the overload above, this accepts any id, not only those given to init, and lets
     * exceptions from the client propagate.
     */
    fun hasSubscribed(sku: String): Boolean {
        val query = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
        query?.purchasesList?.let {
            for (purchases in it) {
                if (purchases.sku == sku) {
                    try {
                        val jsonOject = JSONObject(purchases.originalJson)
                        if (jsonOject.optInt(
                                "purchaseState",
                                1
                            ) == 0 && purchases.purchaseState == Purchase.PurchaseState.PURCHASED
                        ) {
                            return true
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        }
        return false
    }

    fun isSupported(): Boolean {
        val billingResult =
            billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        // Any code other than FEATURE_NOT_SUPPORTED, including errors, counts as supported.
        return billingResult.responseCode != BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED
    }

    fun disconnect() {
        // connected is not updated here.
        billingClient.endConnection()
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // A null list calls onCancel regardless of the response code; purchases of ids other than
        // lanuchSku are ignored.
        if (purchases != null) {
            for (purchase in purchases) {
                if (purchase.sku == lanuchSku) {
                    acknowledgePurchase(purchase) {
                        // This is evaluated inside the acknowledge callback, so it reflects the
                        // purchases the client holds at that moment.
                        var hasSubscribed = hasSubscribed(purchase.sku)
                        if (isSubscribeLaunched) {
                            // For example, a new PURCHASED purchase acknowledged with OK arrives
                            // here as true, so onSubscribe runs and logSubscribeEvent(purchase,
                            // false) is sent; an already acknowledged one arrives as false and
                            // runs onAlreadyOw.
                            if (it) {
                                onSubscribe?.invoke()
                                if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                                    logSubscribeEvent(purchase, true)
                                } else if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                                    logSubscribeEvent(purchase, false)
                                }
                            } else {
                                onAlreadyOw?.invoke()
                            }
                        } else {
                            if (!hasSubscribed) {
                                onCancel?.invoke()
                            }
                        }
                    }
                }
            }
        } else {
            onCancel?.invoke()
        }
    }

    fun logSubscribeEvent(purchase: Purchase, debug: Boolean) {
        // When debug is false, one event is sent priced at skuPriceNum. When it is true, this
        // first event is priced 0.0 and a second event at skuPriceNum follows. Both events carry
        // the purchase's raw JSON and signature as the Play receipt.
        Tracker.sendEvent(
            Tracker.Event(19)
                .setPrice(if (debug) 0.0 else skuPriceNum).setName("Magic Icon").setCurrency("usd")
                .setGooglePlayReceipt(purchase.originalJson, purchase.signature)
        )
        if (debug) {
            Tracker.sendEvent(
                Tracker.Event(6).setPrice(skuPriceNum)
                    .setName("Magic Icon").setCurrency("usd")
                    .setGooglePlayReceipt(purchase.originalJson, purchase.signature)
            )
        }
    }
}
