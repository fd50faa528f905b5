package com.valraren.gamesdk.core

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.volley.Response
import com.valraren.gamesdk.AuthenActivity
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.helper.SplayLogHelper
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.BuildConfig
import com.valraren.splay.R
import org.json.JSONObject

class SplayGameSDK {

    private var configuration: SplayConfig? = null
    private var dialog: ProgressDialog? = null
    private var logger: SplayLogHelper? = null
    private var nwHelper: SplayNetworkHelper? = null
    private var preferenceHelper: SplayPrefHelper? = null

    companion object {
        private var appContext: Activity? = null
        /**
         * Volatile so a defaultInstance written on one thread is seen by others.
         */
        @Volatile
        private var defaultInstance: SplayGameSDK? = null
        private val TAG = SplayGameSDK::class.java.simpleName
    }

    private fun useGTM(context: Context?) {
        try {
            // A null context throws here and is caught by the NullPointerException handler below,
            // which only logs.
            val ai = context!!.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            val bundle = ai.metaData
            if (bundle != null) {
                // getBoolean gives false when the key is absent.
                val useGTM = bundle.getBoolean("useGTM")
                // Needs defaultInstance and its preferenceHelper to be set first. Otherwise the
                // resulting exception is caught and only logged.
                defaultInstance!!.preferenceHelper!!.setUseGTM(useGTM)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "Cant load meta-data, NameNotFound: " + e.message)
        } catch (e: NullPointerException) {
            Log.e(TAG, "Cant to load meta-data, NullPointer: " + e.message)
        }

    }

    private fun trackGoogleAds(context: Context?) {
        try {
            val ai = context!!.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            val bundle = ai.metaData
            if (bundle != null) {
                // getString gives null when the key is absent, and that null is stored as is.
                val googleId = bundle.getString("com.google.android.gms.ads.APPLICATION_ID")
                defaultInstance!!.preferenceHelper!!.setGoogleAds(googleId)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "Cant load meta-data, NameNotFound: " + e.message)
        } catch (e: NullPointerException) {
            Log.e(TAG, "Cant to load meta-data, NullPointer: " + e.message)
        }

    }


    private fun savedUserServer() {
        Log.i(TAG, "#getSavedUserServer")
        try {
            // Without configuration no request is made. Listeners get an error broadcast and the
            // user a toast.
            if (configuration == null) {
                Log.i(TAG, "#getSavedUserServer - configuration is null")
                val intent = Intent("com.splay.login.error")
                val bundle = Bundle()
                bundle.putString("com.splay.gamesdk.error", "Client_Error: configuration is null")
                intent.putExtras(bundle)
                LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(intent)
                Toast.makeText(appContext!!, appContext!!.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                trackLoadSdkError()
            } else {
                Log.i(TAG, "#getSavedUserServer - checkDevice")
                nwHelper!!.checkDevice(checkDeviceSuccessListener(), checkDeviceErrorListener())
            }
        } catch (error: Exception) {
            // Catch path: the progress dialog is built only while the host activity is alive, and
            // shown on the UI thread. Both listeners dismiss it through closeDialog.
            if (!appContext!!.isFinishing) {
                dialog = ProgressDialog(appContext!!)
                dialog!!.setMessage(appContext!!.getString(R.string.loading))
                appContext!!.runOnUiThread { dialog!!.show() }
            }

            // The device check is retried here whatever the exception was.
            nwHelper!!.checkDevice(checkDeviceSuccessListener(), checkDeviceErrorListener())
        }

    }

    /**
     * @return listener that handles the device's informations from server
     */
    private fun checkDeviceSuccessListener(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            if (BuildConfig.DEBUG) Log.i(TAG, "checkDeviceSuccessListener-response = $response")
            logger!!.info(TAG, response.toString())
            // The dialog is dismissed before parsing, so it closes even if parsing throws.
            closeDialog()
            try {
                // optBoolean and optInt return false and 0 for missing keys, so a response without
                // "status" falls to the branches below it.
                val status = response.optBoolean("status")
                val error_code = response.optInt("error_code")
                Log.i(TAG, "configuration!!.minVersionAndroid = " + configuration!!.minVersionAndroid)
                Log.i(TAG, "BuildConfig.VERSION_CODE = " + Utils.getAppVersionCode(appContext!!))
                // The version gate is checked before the status, so an outdated app always gets
                // the update dialog, even on a successful response, and no session is saved.
                if (configuration!!.minVersionAndroid > Utils.getAppVersionCode(appContext!!)) {
                    //bắt cập nhật
                    DialogManager.showPositiveDialog(appContext!!, appContext!!.resources.getString(R.string.title_register_err),
                            appContext!!.resources.getString(R.string.message_error_update),
                            UpdateDialogClickListener())
                } else if (status && error_code == 0) {
                    AnalyticsHelper.sendEvent("api_check_device", "success", "success")
                    val user = SplaySession.deserialize(response)!!
                    if (user != null) {
                        preferenceHelper!!.setSession(user)
                        nwHelper!!.getWebPurchase(TAG, preferenceHelper!!.accessToken, onGetPurchaseSuccess(), onGetPurchaseError())

                        // Only accountType 0 gets the login broadcast straight away. Any other
                        // value shows the guest reminder instead.
                        if (user.accountType == 0) {
                            //send local broadcast
                            val intent = Intent("com.splay.login.success")
                            val bundle = Bundle()
                            // The email is blanked on this object before it is parcelled, so
                            // receivers of the success broadcast get an empty email.
                            user.email = ""
                            bundle.putParcelable("com.valraren.gamesdk.user", user)
                            intent.putExtras(bundle)
                            LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(intent)
                            Utils.showWelcomeMessage(appContext, user.userName)
                        } else {//tai khoan guest
                            AnalyticsHelper.sendEvent("guest_account_dialog", "click", "show")
                            DialogManager.showGuestLoginRemindDialog(appContext, GuestLoginClickListener(user))
                        }
                    }
                } else if (error_code == -48) {
                    //account is locked
                    AnalyticsHelper.sendEvent("api_check_device", "error", "error: -48")
                    // Each failure branch clears stored preferences, so the next start has no
                    // saved session.
                    preferenceHelper!!.clear()
                    //display dialog
                    DialogManager.showLockedAccountDialog(appContext, response.optString("message"), LockedAccountClickListener(this@SplayGameSDK))
                } else if (error_code == 234) {
                    AnalyticsHelper.sendEvent("api_check_device", "error", "error: 234")
                    preferenceHelper!!.clear()
                    DialogManager.showPositiveDialog(appContext!!, appContext!!.resources.getString(R.string.title_register_err),
                            response.optString("message"), ErrorDialogClickListener(this@SplayGameSDK))
                } else {
                    AnalyticsHelper.sendEvent("api_check_device", "error", "error: $error_code")
                    preferenceHelper!!.clear()
                    val intent = Intent(appContext, AuthenActivity::class.java)
                    val bundle = Bundle()
                    // The cast needs loginMethods to be an ArrayList at runtime. Otherwise the
                    // exception lands in the catch below and the login screen is not opened.
                    bundle.putStringArrayList("com.valraren.gamesdk.login.methods", configuration!!.loginMethods as ArrayList<String?>)
                    intent.putExtras(bundle)
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    // The result comes back to the host activity's onActivityResult under request
                    // code 10024.
                    appContext!!.startActivityForResult(intent, 10024)
                }
            } catch (e: Exception) {
                if (!TextUtils.isEmpty(e.message)) {
                    AnalyticsHelper.sendEvent("api_check_device", "error", Utils.standardizeLog("" + e.message)!!)
                }
                e.printStackTrace()
            }
        }
    }

    /**
     * @return listener that clears the session and opens the login screen when checkDevice fails
     */
    private fun checkDeviceErrorListener(): Response.ErrorListener {
        return Response.ErrorListener { error ->
            try {
                Log.i(TAG, "checkDeviceErrorListener")
                Log.i(TAG, "checkDeviceErrorListener - error.cause!!.message " + error.cause?.message)
                Log.i(TAG, "checkDeviceErrorListener - error.cause!!.message " + error.message)
                closeDialog()
                // The cause's message is sent only when present. Otherwise a fixed label is used.
                if (error.cause != null && !TextUtils.isEmpty(error.cause!!.message)) {
                    AnalyticsHelper.sendEvent("api_check_device", "connection_error", Utils.standardizeLog(error.cause!!.message)!!)
                } else {
                    AnalyticsHelper.sendEvent("api_check_device", "connection_error", "connection_error")
                }

                preferenceHelper!!.clear()
                val intent = Intent(appContext, AuthenActivity::class.java)
                val bundle = Bundle()
                bundle.putStringArrayList("com.valraren.gamesdk.login.methods", configuration!!.loginMethods as ArrayList<String?>)
                intent.putExtras(bundle)
                // Unlike the success listener's fallback, this intent also carries
                // FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                appContext!!.startActivityForResult(intent, 10024)
            } catch (e: Exception) {
                Log.e(TAG, "Exception - checkDeviceErrorListener =" + e.message)
            }
        }
    }

    fun onGetUserInfoSuccess(user: SplaySession): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            closeDialog()
            try {
                val status = response.optBoolean("status")
                val error_code = response.optInt("error_code")
                if (status && error_code == 0) {
                    AnalyticsHelper.sendEvent("api_user_info", "success", "success")
                    // optJSONObject returns null when "data" is missing. The reads below then
                    // throw and end in the catch.
                    val data = response.optJSONObject("data")
                    val phoneNumber = data.optString("mobile")
                    val email = data.optString("email")
                    val facebookEmail = data.optString("facebook_email")
                    val googleEmail = data.optString("google_email")
                    // && binds tighter than ||, so this reads as "no mobile, or none of the three
                    // emails". Mobile "" with email "a@b" still shows the dialog; mobile "09" with
                    // only facebook_email set skips it.
                    if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(email) && TextUtils.isEmpty(facebookEmail) && TextUtils.isEmpty(googleEmail)) {
                        showDialog(user)
                    } else {

                        //send local broadcast
                        val intent = Intent("com.splay.login.success")
                        val bundle = Bundle()
                        // As in the check-device path, the broadcast carries an empty email.
                        user.email = ""
                        bundle.putParcelable("com.valraren.gamesdk.user", user)
                        intent.putExtras(bundle)
                        LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(intent)
                        Utils.showWelcomeMessage(appContext, user.userName)
                    }

                } else if (error_code != -2) {
                    val message = response.optString("message")
                    AnalyticsHelper.sendEvent("api_user_info", "error", Utils.standardizeLog(message)!!)
                }
            } catch (e: Exception) {
                if (!TextUtils.isEmpty(e.message)) {
                    AnalyticsHelper.sendEvent("api_user_info", "error", Utils.standardizeLog(e.message)!!)
                }
                e.printStackTrace()
            }
        }
    }

}
