package com.valraren.gamesdk.core

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import cn.thinkingdata.analytics.TDAnalytics

import com.android.volley.Response
import com.google.firebase.analytics.FirebaseAnalytics
import com.valraren.gamesdk.AuthenActivity
import com.valraren.gamesdk.callback.OnUploadImageListener
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.helper.SplayLogHelper
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.models.PurchaseModel
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.LocaleManager
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R
import java.util.ArrayList
import org.json.JSONObject

/**
 * The constructor is private, so instances can only be created from inside this class.
 */
class SplayGameSDK private constructor() {

    companion object {
        /**
         * Volatile so a write to the shared instance from one thread is visible to others.
         * sendEventScreen reads its helpers through this field rather than through the receiver.
         */
        @Volatile
        private var defaultInstance: SplayGameSDK? = null

        /**
         * lateinit: every log call and network tag below throws
         * UninitializedPropertyAccessException if this is read before it is assigned.
         */
        private lateinit var TAG: String
        /**
         * A process-wide Activity reference. Callbacks use it for broadcasts, toasts and dialogs,
         * and most dereference it with !!, so it must be set before any request completes.
         */
        var appContext: Activity? = null
    }

    private var preferenceHelper: SplayPrefHelper? = null
    private var nwHelper: SplayNetworkHelper? = null
    private var configuration: SplayConfig? = null
    private var logger: SplayLogHelper? = null
    private var dialog: ProgressDialog? = null
    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Failing to fetch user info does not block login. The session the caller already holds is
     * still broadcast as a login success, and the welcome message is shown.
     */
    fun onGetUserInfoError(user: SplaySession): Response.ErrorListener {
        return Response.ErrorListener { error ->
            closeDialog()
            // The connection error is logged with the cause's message when one is present.
            // Otherwise a fixed label is used, so the event always has a value.
            if (error.cause != null && !TextUtils.isEmpty(error.cause!!.message)) {
                AnalyticsHelper.sendEvent(
                    "api_user_info", "connection_error",
                    Utils.standardizeLog(error.cause!!.message)!!
                )
            } else {
                AnalyticsHelper.sendEvent(
                    "api_user_info",
                    "connection_error", "connection_error"
                )
            }

            val loginSuccess = Intent("com.splay.login.success")
            val b = Bundle()
            b.putParcelable("com.valraren.gamesdk.user", user)
            loginSuccess.putExtras(b)

            //Broadcast your success response
            LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(loginSuccess)

            Utils.showWelcomeMessage(appContext, user.userName)
        }
    }


    /**
     * Handles the logout response. Only a "_code" of "1" clears local state. Any other code leaves
     * the user signed in locally and shows the server message.
     */
    private fun logoutSuccess(isShowLogin: Boolean, context: Context): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            Log.i(TAG, "logoutSuccess = $isShowLogin")
            Log.i(TAG, "logoutSuccess - response.toString()= $response")
            closeDialog()
            try {
                // getString throws if "_code" is missing or the body is malformed. The catch then
                // broadcasts "com.splay.logout.error" instead of success.
                val errorCode = response.getString("_code")
                if ("1" == errorCode) {
                    AnalyticsHelper.sendEvent(
                        "api_log_out",
                        "success", "success"
                    )
                    Log.e("Locale", "" + LocaleManager.getLanguage(context))
                    Toast.makeText(context, R.string.logout_success, Toast.LENGTH_LONG).show()
                    // Both the session preferences and the pending update-info state are cleared,
                    // so the next launch starts with no stored account.
                    this@SplayGameSDK.preferenceHelper!!.clear()
                    this@SplayGameSDK.preferenceHelper!!.clear_update_info()
                    // The ThinkingData user is cleared only when the ThinkingData event check
                    // passes for the current activity.
                    if (Utils.checkEventThinkingData(appContext!!)) {
                        Log.i(TAG, "call trackingInfo")
                        TDAnalytics.logout()
                    } else {
                        Log.i(TAG, "thinking data not exist")
                    }
                    // The context is cast to Activity here, so a non-Activity context with
                    // isShowLogin set throws. That is caught and reported as a logout error.
                    if (isShowLogin) {
                        val intent = Intent(context, AuthenActivity::class.java)
                        val bundle = Bundle()
                        bundle.putStringArrayList(
                            "com.valraren.gamesdk.login.methods",
                            this@SplayGameSDK.configuration!!.loginMethods as ArrayList<String?>
                        )
                        intent.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                                    or Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        )
                        intent.putExtras(bundle)
                        (context as Activity).startActivityForResult(intent, 10024)
                    }

                    //Broadcast your success response
                    val logOutSuccess = Intent("com.splay.logout.success")
                    // The logout-success broadcast goes out after the login screen is started, and
                    // whether or not it was shown.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(logOutSuccess)
                } else {
                    AnalyticsHelper.sendEvent(
                        "api_log_out",
                        "error", "error: $errorCode"
                    )
                    Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                AnalyticsHelper.sendEvent(
                    "api_log_out",
                    "json_exception", "json_exception"
                )
                val logOutSuccess = Intent("com.splay.logout.error")
                val b = Bundle()
                b.putString("com.splay.gamesdk.error", "Server_Error: " + e.message)
                logOutSuccess.putExtras(b)
                LocalBroadcastManager.getInstance(context).sendBroadcast(logOutSuccess)
                Log.e(TAG, "logoutSuccess - Exception = " + e.message)
            }
        }
    }


    /**
     * On a network failure the stored session is still cleared locally. Receivers get
     * "com.splay.logout.error" with "Network_Error" rather than a success event.
     */
    private fun logoutError(): Response.ErrorListener {
        return Response.ErrorListener { error ->
            closeDialog()
            if (error.cause != null && !TextUtils.isEmpty(error.cause!!.message)) {
                AnalyticsHelper.sendEvent(
                    "api_log_out",
                    "connection_error", Utils.standardizeLog(error.cause!!.message)!!
                )
            } else {
                AnalyticsHelper.sendEvent(
                    "api_log_out",
                    "connection_error", "connection_error"
                )
            }
            this@SplayGameSDK.getPreferenceHelper()!!.clear()
            val logOutSuccess = Intent("com.splay.logout.error")
            val b = Bundle()
            b.putString("com.splay.gamesdk.error", "Network_Error")
            logOutSuccess.putExtras(b)
            LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(logOutSuccess)
        }
    }


    fun showDialog(user: SplaySession) {
        AnalyticsHelper.sendEvent(
            "update_account_dialog",
            "click", "show"
        )
        // Both buttons end by broadcasting the same login success and clearing the update-info
        // flag, so the prompt is not shown again. Confirm first broadcasts the update-account
        // alert, so that receiver sees it before the login event.
        DialogManager.showUpdateInfoDialog(appContext, object : DialogManager.CustomDialogOnClick {
            override fun onDismiss() {
                AnalyticsHelper.sendEvent(
                    "update_account_dialog",
                    Constants.CANCEL, Constants.CANCEL
                )
                val loginInfo = Intent("com.splay.login.success")
                val b = Bundle()
                b.putParcelable("com.valraren.gamesdk.user", user)
                loginInfo.putExtras(b)
                //Broadcast your success response
                LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(loginInfo)
                Utils.showWelcomeMessage(appContext!!, user.userName)
                preferenceHelper!!.clear_update_info()
            }

            override fun onConfirm() {
                val accountInfo = Intent(Constants.UPDATE_ACCOUNT_INFO_ALERT)
                LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(accountInfo)
                Utils.showWelcomeMessage(appContext!!, user.userName)
                preferenceHelper!!.clear_update_info()
                val loginInfo = Intent("com.splay.login.success")
                val b = Bundle()
                b.putParcelable("com.valraren.gamesdk.user", user)
                loginInfo.putExtras(b)
                //Broadcast your success response
                LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(loginInfo)
            }
        })
    }

    fun onGetPurchaseSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.debug(TAG, response.toString())
            Log.i(TAG, "response.toString() = $response")
            try {
                // optInt yields 0 when "code" is absent. A response without a code therefore takes
                // the success branch.
                val errorCode = response.optInt("code")
                Log.i(TAG, "errorCode - onGetPurchaseSuccess = $errorCode")
                if (errorCode >= 0) {
                    AnalyticsHelper.sendEvent(
                        "api_get_w_purchases",
                        "success", "success"
                    )
                    // If getList returns null, !! throws here. The catch then records it as an
                    // "api_get_w_purchases" error.
                    val listPurchaseAppsFlyer = PurchaseModel.getList(response)!!

                    Log.i(TAG, "errorCode - onGetPurchaseSuccess = $errorCode")

                    // Every purchase is logged as its own event, but only the last item's
                    // transaction_id is sent to savePurchase. For example, with three items there
                    // are three purchase events and one save call for item [2]. An empty list
                    // saves nothing.
                    if (listPurchaseAppsFlyer != null && listPurchaseAppsFlyer.size > 0) {
                        for (item in listPurchaseAppsFlyer) {
                            Log.i(TAG, "item - onGetPurchaseSuccess")
                            AnalyticsHelper.logPurchaseEvent(
                                item.eventName,
                                item.transaction_id,
                                item.payment_type,
                                item.amount,
                                item.currency
                            )
                        }
                        Log.i(TAG, "last-transaction_id = " + listPurchaseAppsFlyer[listPurchaseAppsFlyer.size - 1].transaction_id)

                        nwHelper!!.savePurchase(
                            TAG,
                            preferenceHelper!!.accessToken,
                            listPurchaseAppsFlyer[listPurchaseAppsFlyer.size - 1].transaction_id,
                            onSavePurchaseSuccess(),
                            onSavePurchaseError()
                        )
                    }
                } else {
                    AnalyticsHelper.sendEvent(
                        "api_get_w_purchases",
                        "error", "error: $errorCode"
                    )
                }
            } catch (e: Exception) {
                // An exception with an empty message sends no analytics event and is only written
                // to the log.
                if (!TextUtils.isEmpty(e.message))
                    AnalyticsHelper.sendEvent(
                        "api_get_w_purchases",
                        "error",
                        Utils.standardizeLog(e.message)!!
                    )
                Log.e(TAG, "onGetPurchaseSuccess#Exception= " + e.message)
            }
        }
    }

    fun onGetPurchaseError(): Response.ErrorListener {
        return Response.ErrorListener { error ->
            if (error.cause != null && !TextUtils.isEmpty(error.cause!!.message)) {
                AnalyticsHelper.sendEvent(
                    "api_get_w_purchases", "connection_error",
                    Utils.standardizeLog(error.cause!!.message)!!
                )
            } else {
                AnalyticsHelper.sendEvent(
                    "api_get_w_purchases",
                    "connection_error", "connection_error"
                )
            }
        }
    }

    fun onSavePurchaseSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.debug(TAG, response.toString())
            Log.i(TAG, "response - onSavePurchaseSuccess = $response")
            try {
                // As with the fetch, a missing "code" reads as 0 and is treated as success.
                val errorCode = response.optInt("code")
                if (errorCode >= 0) {
                    Log.i(TAG, "sent success")
                    AnalyticsHelper.sendEvent(
                        "api_save_w_purchases",
                        "success", "success"
                    )
                } else {
                    AnalyticsHelper.sendEvent(
                        "api_save_w_purchases",
                        "error", "error: $errorCode"
                    )
                }
            } catch (e: Exception) {
                if (!TextUtils.isEmpty(e.message))
                    AnalyticsHelper.sendEvent(
                        "api_save_w_purchases",
                        "error", Utils.standardizeLog(e.message)!!
                    )
                e.printStackTrace()
            }
        }
    }

    fun onSavePurchaseError(): Response.ErrorListener {
        return Response.ErrorListener { error ->
            Log.i(TAG, "response - onSavePurchaseError ")
            if (error.cause != null && !TextUtils.isEmpty(error.cause!!.message)) {
                AnalyticsHelper.sendEvent(
                    "api_save_w_purchases", "connection_error",
                    Utils.standardizeLog(error.cause!!.message)!!
                )
            } else {
                AnalyticsHelper.sendEvent(
                    "api_save_w_purchases",
                    "connection_error", "connection_error"
                )
            }
        }
    }

    /**
     * Returns an empty string until both helpers are set, so callers get no link before the SDK is
     * initialised.
     */
    val avatarLink: String
        get() = if (preferenceHelper != null && nwHelper != null) nwHelper!!.getAvatarLink(preferenceHelper!!.userId) else ""

    fun uploadImage(base64Image: String?, callback: OnUploadImageListener) {
        // Without helpers no request is made and the callback is never invoked. Only a toast is
        // shown.
        if (preferenceHelper != null && nwHelper != null)
            nwHelper!!.uploadImage(
                preferenceHelper!!.accessToken, base64Image,
                onUploadImageSuccess(callback), onUploadImageError(callback)
            )
        else
            Toast.makeText(appContext!!, appContext!!.getString(R.string.invalid_session), Toast.LENGTH_SHORT).show()
    }

    private fun onUploadImageSuccess(callback: OnUploadImageListener): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            closeDialog()
            AnalyticsHelper.sendEvent(
                "api_upload_image",
                "success", "success"
            )
            // The callback receives the server "message" whatever the response code, because any
            // HTTP success reaches this listener.
            callback.onSuccess(response.optString("message"))
        }
    }

    private fun onUploadImageError(callback: OnUploadImageListener): Response.ErrorListener {
        return Response.ErrorListener { error ->
            closeDialog()
            if (error.cause != null && !TextUtils.isEmpty(error.cause!!.message)) {
                AnalyticsHelper.sendEvent(
                    "api_upload_image", "connection_error",
                    Utils.standardizeLog(error.cause!!.message)!!
                )
            } else {
                AnalyticsHelper.sendEvent(
                    "api_upload_image",
                    "connection_error", "connection_error"
                )
            }
            callback.onError()
        }
    }

    //Open and close progress dialog
    private fun openDialog() {
        try {
            dialog = ProgressDialog(appContext)
            dialog!!.setMessage(appContext!!.getString(R.string.loading))
            dialog!!.setCancelable(false)
            dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        } catch (e: Exception) {
        }

    }

    fun closeDialog() {
        try {
            // Dismissing on a finishing activity is skipped. Exceptions are swallowed so the
            // response handlers that call this always continue.
            if (!appContext!!.isFinishing && dialog != null && dialog!!.isShowing) {
                dialog!!.dismiss()
            }
        } catch (e: Exception) {
        }

    }

    fun sendEventScreen(screenName: String) {
        // Screen events go to Firebase only when useGTM is enabled in preferences. Otherwise the
        // call does nothing.
        if (defaultInstance!!.preferenceHelper!!.useGTM) {
            Log.i(TAG, "sendEventScreen")
            defaultInstance!!.mFirebaseAnalytics!!.logEvent(
                "vtc_event_screen",
                Utils.getBundelAppsFlyer(appContext!!, "vtc_event_screen", screenName)
            )
        }
    }
}
