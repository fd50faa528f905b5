// A local stand-in for a store's billing host (the SDK names no billing package): no store runs here, so by
// default every purchase answers unpaid (cancelled). Tests only may install their own PurchaseHost.
package com.valraren.stubs.billing

import android.util.Log

/** A purchase's outcome: transactionId is the store's order id, receipt what the store signs. */
class PurchaseResult(val paid: Boolean, val transactionId: String = "", val receipt: String = "")

fun interface PurchaseHost {
    fun purchase(productId: String, orderId: String): PurchaseResult
}

object BillingHost {
    @JvmStatic
    var host: PurchaseHost = PurchaseHost { _, _ -> PurchaseResult(false) }

    fun purchase(productId: String, orderId: String): PurchaseResult =
        host.purchase(productId, orderId).also { Log.i("BillingHost", "purchase $productId $orderId paid=${it.paid}") }
}
