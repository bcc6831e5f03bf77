// Stand-in for Google Play Billing's client before 4.0.0, which Maven Central does not serve: only the
// members that BaseUtil calls, answering from BillingStore, which is empty (unpaid) unless a test fills it.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import org.json.JSONObject

/** The product details and purchases that the store would answer. */
object BillingStore {
    val skuDetails = mutableListOf<SkuDetails>()
    val purchases = mutableListOf<Purchase>()
}

class BillingResult(val responseCode: Int)

class SkuDetails(originalJson: String) {
    private val json = JSONObject(originalJson)
    val sku: String get() = json.optString("productId")
    val price: String get() = json.optString("price")
}

class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)
    val sku: String get() = json.optString("productId")
    val purchaseToken: String get() = json.optString("purchaseToken")
    val purchaseState get() = if (json.optInt("purchaseState") == 4) PurchaseState.PENDING else PurchaseState.PURCHASED
    var isAcknowledged = json.optBoolean("acknowledged")
        internal set

    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }

    class PurchasesResult(val purchasesList: List<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

/** Each of the three params is its own builder. */
class SkuDetailsParams {
    var skus = listOf<String>()
    fun setSkusList(skusList: List<String>) = apply { skus = skusList }
    fun setType(type: String) = this
    fun build() = this

    companion object {
        fun newBuilder() = SkuDetailsParams()
    }
}

class BillingFlowParams {
    lateinit var details: SkuDetails
    fun setSkuDetails(skuDetails: SkuDetails) = apply { details = skuDetails }
    fun build() = this

    companion object {
        fun newBuilder() = BillingFlowParams()
    }
}

class AcknowledgePurchaseParams {
    var token = ""
    fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }
    fun build() = this

    companion object {
        fun newBuilder() = AcknowledgePurchaseParams()
    }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    var isReady = false
        private set

    object BillingResponseCode {
        const val FEATURE_NOT_SUPPORTED = -2
        const val OK = 0
        const val USER_CANCELED = 1
    }

    object SkuType {
        const val SUBS = "subs"
    }

    object FeatureType {
        const val SUBSCRIPTIONS = "subscriptions"
    }

    class Builder {
        private lateinit var listener: PurchasesUpdatedListener
        fun enablePendingPurchases() = this
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(listener)
    }

    companion object {
        fun newBuilder(context: Context) = Builder()
    }

    /**
     * Answers OK for any feature, unlike the real client, which reports what the installed Play
     * Store supports.
     */
    fun isFeatureSupported(feature: String) = BillingResult(BillingResponseCode.OK)

    /**
     * Connects at once and calls back synchronously, whereas the real client binds to the Play
     * service and answers later.
     */
    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun endConnection() {
        isReady = false
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) = listener
        .onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), BillingStore.skuDetails.filter { it.sku in params.skus })

    /**
     * Returns every stored purchase whatever the sku type, unlike the real query, which returns
     * only that type.
     */
    fun queryPurchases(skuType: String) = Purchase.PurchasesResult(BillingStore.purchases.toList())

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        BillingStore.purchases.filter { it.purchaseToken == params.token }.forEach { it.isAcknowledged = true }
        listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK))
    }

    /** Reports the store's purchase of the sku as bought, or the flow as cancelled where it holds none. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // No purchase screen is shown: the listener hears at once from the store, whereas the real
        // client opens Google Play's UI.
        val bought = BillingStore.purchases.filter { it.sku == params.details.sku }.toMutableList()
        val result = BillingResult(if (bought.isEmpty()) BillingResponseCode.USER_CANCELED else BillingResponseCode.OK)
        listener.onPurchasesUpdated(result, bought.ifEmpty { null })
        return result
    }
}
