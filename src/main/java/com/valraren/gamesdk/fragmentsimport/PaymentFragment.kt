/*
 * Drives one in-app purchase for the order and product ids in its arguments. initActions shows a
 * loading state and fetches the product list, and buy takes the store purchase and logs it to the
 * server. finish closes every path: it hides the loading, sends an analytics event, broadcasts a
 * local intent with both ids (plus the error text on failure), toasts, and ends the activity.
 */
package com.valraren.gamesdk.fragmentsimport

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.volley.Response
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R
import com.valraren.stubs.billing.BillingHost
import org.json.JSONObject

/**
 * "frag_payment": finds product_id in getInAppProduct's list, buys it from the store, logs the purchase
 * (logInAppPurchase), then broadcasts com.valraren.gamesdk.transaction.result (or .error) and closes.
 */
class PaymentFragment : BaseFragment() {
    private var orderId = ""
    private var productId = ""

    override fun initVariables() {
        // Missing arguments become empty strings; an empty product id then matches only a listed
        // product whose product_id is also empty.
        orderId = arguments?.getString(Constants.ORDER_ID) ?: ""
        productId = arguments?.getString(Constants.PRODUCT_ID) ?: ""
        AnalyticsHelper.sendScreenView(activity, Constants.SCREEN_IAP)
    }

    // An empty view, so that onViewCreated (and initActions) runs.
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = View(mContext)

    override fun initActions() {
        showLoading("", false)
        nwHelper!!.getInAppProduct(preferenceHelper!!.accessToken, Response.Listener { r ->
            val list = r.optJSONArray("data")
            // A missing data array gives an empty range and therefore no item. Otherwise the first
            // entry whose product_id equals productId is taken.
            val item = (0 until (list?.length() ?: 0)).map { list!!.getJSONObject(it) }.firstOrNull { it.optString("product_id") == productId }
            // A true status with no matching product ends with the generic recharge error. The
            // server message is used only when status is false and the message is non-empty.
            if (r.optBoolean("status") && item != null) buy(item)
            else finish(r.optString("message").takeIf { !r.optBoolean("status") && it.isNotEmpty() } ?: getString(R.string.recharge_error_message))
        }, Response.ErrorListener { finish(getString(R.string.maintain_error_message)) })
    }

    private fun buy(item: JSONObject) {
        // The purchase result is read right after this call: its paid flag, transaction id and
        // receipt.
        val purchase = BillingHost.purchase(productId, orderId)
        // An unpaid result ends with the user-cancelled message and skips the server log.
        if (!purchase.paid) return finish(getString(R.string.user_canceled))
        // The amount comes from the matched product entry, not from the arguments.
        nwHelper!!.logInAppPurchase(TAG, preferenceHelper!!.accessToken, orderId, item.optString("amount"), purchase.transactionId,
            productId, purchase.receipt, Response.Listener { r ->
                if (r.optBoolean("status") && r.optInt("error_code") == 0) finish(null)
                else finish(r.optString("message").ifEmpty { getString(R.string.recharge_error_message) })
            }, Response.ErrorListener { finish(getString(R.string.maintain_error_message)) })
    }

    /** error == null: paid and logged. */
    private fun finish(error: String?) {
        hideLoading()
        // Success sends the fixed label "success"; an error sends its text passed through
        // Utils.standardizeLog.
        AnalyticsHelper.sendEvent(Constants.API_LOG_IAP, if (error == null) "success" else "error", if (error == null) "success" else Utils.standardizeLog(error)!!)
        val intent = Intent(if (error == null) Constants.SPLAY_TRANSACTION_RESULT else Constants.SPLAY_TRANSACTION_ERROR)
            .putExtra(Constants.ORDER_ID, orderId).putExtra(Constants.PRODUCT_ID, productId)
        if (error != null) intent.putExtra(Constants.ERROR_STRING, error)
        // Sent through LocalBroadcastManager, so only receivers registered in this process hear
        // the outcome.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
        Toast.makeText(mContext, error ?: getString(R.string.ggplay_payment_success), Toast.LENGTH_SHORT).show()
        // The activity ends on every outcome, after the broadcast and the toast.
        activity?.finish()
    }
}
