// Stand-in for Kochava's tracker, which Maven Central does not serve: sendEvent writes each event's type
// and fields to the log, so that a run shows what was sent.
package com.kochava.base

import android.util.Log

object Tracker {
    fun sendEvent(event: Event) {
        // Only logs the event, whereas the real tracker sends it on.
        Log.i("Tracker", "event ${event.type} ${event.fields}")
    }

    class Event(val type: Int) {
        val fields = linkedMapOf<String, Any>()
        fun setPrice(price: Double) = apply { fields["price"] = price }
        fun setName(name: String) = apply { fields["name"] = name }
        fun setCurrency(currency: String) = apply { fields["currency"] = currency }
        fun setGooglePlayReceipt(data: String, signature: String) = apply {
            fields["receipt"] = data
            fields["signature"] = signature
        }
    }
}
