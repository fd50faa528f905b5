/*
 * Holds one application context and the Firebase and Facebook loggers, which prepareAnalytics sets
 * up once. sendEvent and sendScreenView reach Firebase only. The private log sends each named
 * event to AppsFlyer, the Facebook logger, Firebase and SplayNetworkHelper's ThinkingData sender.
 * Until prepareAnalytics has run, firebase and fbLogger are null and their calls are skipped,
 * while AppsFlyer receives a null context.
 */
package com.valraren.gamesdk.helper

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.appsflyer.AppsFlyerLib
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import com.valraren.gamesdk.utils.Constants
import org.json.JSONObject

/**
 * Analytics events of the SDK and the game. sendEvent/sendScreenView go to Firebase; the log*
 * events go to AppsFlyer, Facebook, Firebase and (if the server's tracking list has them)
 * ThinkingData, as SplayGameSDK does for its own events.
 */
object AnalyticsHelper {
    private const val TAG = "AnalyticsHelper"
    private var context: Context? = null
    private var firebase: FirebaseAnalytics? = null
    private var fbLogger: AppEventsLogger? = null

    /**
     * Renames the JVM getter so it does not clash with the explicit isInitialized() function that
     * Java callers use.
     */
    @get:JvmName("isInitializedProp")
    var isInitialized = false
        private set

    fun isInitialized() = isInitialized

    @Synchronized
    fun prepareAnalytics(context: Context?) {
        // Later calls do nothing, so the first non-null context is the one kept.
        if (isInitialized || context == null) return
        val app = context.applicationContext ?: context
        this.context = app
        firebase = FirebaseAnalytics.getInstance(app)
        // A Facebook failure is only logged. fbLogger stays null and log skips Facebook, yet the
        // helper still counts as initialized.
        try {
            if (!FacebookSdk.isInitialized()) FacebookSdk.sdkInitialize(app)
            fbLogger = AppEventsLogger.newLogger(app)
        } catch (e: Exception) {
            Log.e(TAG, "Facebook logger: " + e.message)
        }
        isInitialized = true
    }

    fun sendEvent(category: String, action: String, label: String) {
        // The category becomes the Firebase event name, with action and label as string
        // parameters.
        firebase?.logEvent(category, Bundle().apply {
            putString("action", action)
            putString("label", label)
        })
    }

    fun sendScreenView(activity: Activity?, screenName: String) {
        firebase?.logEvent("screen_view", Bundle().apply {
            putString("screen_name", screenName)
            putString("screen_class", activity?.javaClass?.simpleName)
        })
    }

    private fun log(name: String, vararg params: Pair<String, Any?>) {
        // AppsFlyer receives the raw values, while the Bundle for Facebook and Firebase holds
        // their toString forms, so 3 becomes "3" and null stays null.
        val map = hashMapOf(*params)
        val bundle = Bundle().apply { for ((k, v) in params) putString(k, v?.toString()) }
        AppsFlyerLib.getInstance().logEvent(context, name, map)
        fbLogger?.logEvent(name, bundle)
        firebase?.logEvent(name, bundle)
        // Skipped when SplayNetworkHelper has no instance; otherwise the same map is sent as a
        // JSON object.
        SplayNetworkHelper.getInstance()?.sendEventThinkingData(name, JSONObject(map as Map<*, *>), context)
    }

    fun logLoginEvent(method: String) = log("vtc_login", "method" to method)

    fun logCompletedRegistrationEvent(method: String, firstLogin: Int) =
        log(Constants.VTC_COMPLETE_FIRST_LOGIN, "method" to method, "first_login" to firstLogin)

    fun setUserProperties(method: String, userId: String?) {
        // Only the Facebook app-events user id is set here.
        AppEventsLogger.setUserID(userId)
    }

    fun logCompleteFirstLevelEvent(userId: String?, success: Boolean) =
        log("vtc_complete_first_level", "user_id" to userId, "success" to success)

    fun logCompletedTutorialEvent(userId: String?, success: Boolean) =
        log("vtc_complete_tutorial", "user_id" to userId, "success" to success)

    fun logCompletedOverTutorialEvent(userId: String?, success: Boolean) =
        log("vtc_complete_over_tutorial", "user_id" to userId, "success" to success)

    fun logStartTutorialEvent(userId: String?, success: Boolean) =
        log("vtc_start_tutorial", "user_id" to userId, "success" to success)

    fun logStartUpdateResourceEvent(userId: String?, success: Boolean) =
        log("vtc_start_update_resource", "user_id" to userId, "success" to success)

    fun logCompletedUpdateResourceEvent(userId: String?, success: Boolean) =
        log("vtc_complete_update_resource", "user_id" to userId, "success" to success)

    fun logInitiatedCheckoutEvent(productId: String, paymentType: String) =
        log("vtc_initiated_checkout", "product_id" to productId, "payment_type" to paymentType)

    fun logAchievedLevelEvent(level: Long, userId: String?) =
        log("vtc_achieved_level", "level" to level, "user_id" to userId)

    fun logSpentCreditsEvent(itemId: String, virtualCurrencyName: String, totalValue: Double) =
        log("vtc_spent_credits", "item_id" to itemId, "virtual_currency_name" to virtualCurrencyName, "total_value" to totalValue)

    /**
     * The parameters line up with PurchaseModel's fields, and the event name is whatever the
     * caller passes.
     */
    fun logPurchaseEvent(eventName: String, transactionId: String?, paymentType: String, amount: Double, currency: String) =
        log(eventName, "transaction_id" to transactionId, "payment_type" to paymentType, "amount" to amount, "currency" to currency)
}
