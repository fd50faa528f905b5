/*
 * A purchase event with name, transaction id, payment type, amount and currency. getList builds
 * these from a server answer, and the fields match AnalyticsHelper.logPurchaseEvent's parameters.
 */
package com.valraren.gamesdk.models

import org.json.JSONObject

class PurchaseModel(
    val eventName: String,
    val transaction_id: String?,
    val payment_type: String,
    val amount: Double,
    val currency: String
) {
    companion object {
        /** The web purchases in the answer's "data" array. */
        @JvmStatic
        fun getList(response: JSONObject): List<PurchaseModel>? {
            // Never returns null: a missing "data" array gives an empty list, entries that are not
            // objects are skipped, missing strings become "" and a missing amount becomes 0.0.
            val a = response.optJSONArray("data") ?: return ArrayList()
            return (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map {
                PurchaseModel(
                    it.optString("event_name"), it.optString("transaction_id"), it.optString("payment_type"),
                    it.optDouble("amount", 0.0), it.optString("currency")
                )
            }
        }
    }
}
