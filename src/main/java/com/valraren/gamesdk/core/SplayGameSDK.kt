package com.valraren.gamesdk.core

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils
import android.util.Log
import android.widget.Toast

import cn.thinkingdata.analytics.TDAnalytics
import cn.thinkingdata.analytics.TDConfig

import com.android.volley.Response
import com.appsflyer.AppsFlyerLib
import com.facebook.CallbackManager
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.helper.SplayLogHelper
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.utils.SharedPrefHelper
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R
import java.io.UnsupportedEncodingException

import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the SDK helpers and state. The analytics, KOL code and tracking-data flows below all work
 * through the shared defaultInstance and appContext.
 */
class SplayGameSDK protected constructor() {
    var apiKey: String? = null
    var sandboxApiKey: String? = null
    var nwHelper: SplayNetworkHelper? = null
    var preferenceHelper: SplayPrefHelper? = null
    var configuration: SplayConfig? = null
    var logger: SplayLogHelper? = null
    private var mAppsFlyerLib: AppsFlyerLib? = null
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    protected var mLastClickTime: Long = 0
    var autoLogin = true
    private var dialog: ProgressDialog? = null
    private var fbLogger: AppEventsLogger? = null
    private var SHOW_LOGIN_FROM = false

    fun trackFirstCompleteLevel(context: Context?, userId: String?, success: Boolean) {
        if (context != null && SharedPrefHelper.readBoolean(context, "FIRST_COMPLETE_LEVEL", true)) {
            // The flag defaults to true and is cleared before logging, so the event fires once per
            // stored preferences, even if the logging call then fails.
            SharedPrefHelper.writeBoolean(context, "FIRST_COMPLETE_LEVEL", false)
            if (!AnalyticsHelper.isInitialized) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logCompleteFirstLevelEvent(userId, success)
        }
    }

    fun trackCompleteTutorial(context: Context?, userId: String?, success: Boolean) {
        // Same one-shot pattern as trackFirstCompleteLevel, under its own preference key.
        if (context != null && SharedPrefHelper.readBoolean(context, "COMPLETE_TUTORIAL", true)) {
            Log.i(TAG, "trackCompleteTutorial")
            SharedPrefHelper.writeBoolean(context, "COMPLETE_TUTORIAL", false)
            if (!AnalyticsHelper.isInitialized) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logCompletedTutorialEvent(userId, success)
        }
    }

    fun trackCompleteOverTutorial(context: Context?, userId: String?, success: Boolean) {
        // Same one-shot pattern, with a separate key so it does not share state with
        // COMPLETE_TUTORIAL.
        if (context != null && SharedPrefHelper.readBoolean(context, "COMPLETE_OVER_TUTORIAL", true)) {
            Log.i(TAG, "trackCompleteOverTutorial")
            SharedPrefHelper.writeBoolean(context, "COMPLETE_OVER_TUTORIAL", false)
            if (!AnalyticsHelper.isInitialized) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logCompletedOverTutorialEvent(userId, success)
        } else {
            Log.i(TAG, "context must null")
        }
    }

    fun trackEvent(context: Context?, eventName: String?) {
        Log.i(TAG, "trackEvent")
        if (context != null) {
            // Analytics are prepared for any event name, including ones not forwarded below.
            if (!AnalyticsHelper.isInitialized) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            // Only these game events are forwarded to the server
            when (eventName) {
                VTC_COMPLETE_EXTRACT_OBB -> sentEventToServer(context, VTC_COMPLETE_EXTRACT_OBB)
                VTC_COMPLETE_LOAD_ROLE -> sentEventToServer(context, VTC_COMPLETE_LOAD_ROLE)
                VTC_COMPLETE_LOAD_SERVER_LIST -> sentEventToServer(context, VTC_COMPLETE_LOAD_SERVER_LIST)
                VTC_COMPLETE_FIRST_UPDATE -> sentEventToServer(context, VTC_COMPLETE_FIRST_UPDATE)
                VTC_COMPLETE_CREATE_ROLE -> sentEventToServer(context, VTC_COMPLETE_CREATE_ROLE)
                else -> Log.i(TAG, "Event name not exist")
            }
        }
    }

    /**
     * Requires appContext to be set. Confirming the dialog always logs the user out.
     */
    fun checkShowDialogTimePlayGameEnd() {
        DialogManager.showPositiveDialog(
            appContext!!,
            appContext!!.resources.getString(R.string.title_register_err),
            appContext!!.resources.getString(R.string.message_error_play_game_end),
            DialogInterface.OnClickListener { dialog, _ ->
                dialog.dismiss()
                logout(true)
            }
        )
    }

    fun checkShowPopupKOL() {
        // Both the enableITOXI flag and the local check must pass. The early return keeps the log
        // below for the skipped case only.
        if (configuration!!.enableITOXI == 1 && Utils.checkShowPopupKol(appContext!!)) {
            Log.i(TAG, "checkShowPopupKOL")
            // Calls go through defaultInstance rather than this, so they use its nwHelper.
            defaultInstance!!.nwHelper!!.checkRequestDataKOL(onLoginKOLSuccess(), onLoginKOLError())
            return
        }
        Log.i(TAG, "checkShowPopupKOL configuration!!.enableITOXI = " + configuration!!.enableITOXI)
    }

    fun showListKOL() {
        requestCharacterExist()
    }

    private fun requestCharacterExist() {
        defaultInstance!!.nwHelper!!.checkHaveCharacter(onCheckCharacterSuccess(), onCheckCharactertError())
    }

    private fun requestSubmitSupport(token: String) {
        defaultInstance!!.nwHelper!!.submitSupport(token, onSubmitSupportSuccess(), onSubmitSupportError())
    }

    private fun onLoginKOLSuccess(): Response.Listener<JSONObject> {
        return Response.Listener<JSONObject> { response ->
            Log.i(TAG, "onResponse-response = $response")
            try {
                val code = response.getString("code")
                val intcode = Integer.parseInt(code)
                if (intcode == 1011) {
                    //Show nhap ma kol
                    DialogManager.showInPutKOLDialog(appContext, LoginKolSuccessDialogOnClick(this))
                } else {
                    Log.i(TAG, "Can not show popup kol")
                    Log.i(TAG, "code = $intcode")
                    Log.i(
                        TAG,
                        "checkShowPopupKol(appContext!!) = " + Utils.checkShowPopupKol(appContext!!)
                    )
                }
                Log.i(TAG, "code = $intcode")

            } catch (e: JSONException) {
                Log.e(TAG, "onLoginKOLError-JSONException = " + e.message)
            } catch (e: UnsupportedEncodingException) {
                Log.e(TAG, "onLoginKOLError-UnsupportedEncodingException = " + e.message)
            } catch (e: NullPointerException) {
                Log.e(TAG, "onLoginKOLError-NullPointerException = " + e.message)
            }
        }
    }

    private fun onLoginKOLError(): Response.ErrorListener {
        return Response.ErrorListener { error ->
            try {
                // With no HTTP response, such as a timeout, networkResponse is null and reading
                // its data throws the NullPointerException caught below.
                val responseBody = String(error.networkResponse.data, charset("utf-8"))
                Log.i(TAG, "responseBody = $responseBody")

                //Convert data to json
                val jsonObject = JSONObject(responseBody)
                Log.i(TAG, "jsonObject = $jsonObject")
                val code = jsonObject.getString("code")
                val intcode = Integer.parseInt(code)
                // Code 1011 opens the KOL input dialog here just as in the success listener, so
                // that code leads to the dialog whichever status it comes with.
                if (intcode == 1011) {
                    //Show nhap ma kol
                    DialogManager.showInPutKOLDialog(appContext, LoginKolErrorDialogOnClick(this))
                } else {
                    Log.i(TAG, "Can not show popup kol")
                    Log.i(TAG, "code = $intcode")
                    Log.i(
                        TAG,
                        "checkShowPopupKol(appContext!!) = " + Utils.checkShowPopupKol(appContext!!)
                    )
                }
                Log.i(TAG, "code = $intcode")

            } catch (e: JSONException) {
                Log.e(TAG, "onLoginKOLError-JSONException = " + e.message)
            } catch (e: UnsupportedEncodingException) {
                Log.e(TAG, "onLoginKOLError-UnsupportedEncodingException = " + e.message)
            } catch (e: NullPointerException) {
                Log.e(TAG, "onLoginKOLError-NullPointerException = " + e.message)
            }
        }
    }

    internal fun onSendDataKOLSuccess(dialog: AlertDialog): Response.Listener<JSONObject> {
        return Response.Listener<JSONObject> { response ->
            try {
                // code, message and data must all be present; a missing one throws before dismiss,
                // so the dialog stays open and no token is requested.
                val code = response.getInt("code")
                val message = response.getString("message")
                val data = response.getString("data")
                Log.i(TAG, "code = $code")
                Log.i(TAG, "message = $message")
                Log.i(TAG, "data = $data")

                Log.i(TAG, "onResponse")
                dialog.dismiss()
                Toast.makeText(appContext!!, appContext!!.getString(R.string.code_kol_success), Toast.LENGTH_SHORT).show()
                // The token from authenTokenSdk is passed on to submitSupport in
                // onAuthenTokenSdkSuccess.
                defaultInstance!!.nwHelper!!.authenTokenSdk(
                    onAuthenTokenSdkSuccess(),
                    onAuthenTokenSdkError()
                )
            } catch (e: Exception) {
                Log.e(TAG, "Exception " + e.message)
            }
        }
    }

    internal fun onSendDataKOLError(dialog: AlertDialog): Response.ErrorListener {
        return Response.ErrorListener { error ->
            try {
                val responseBody = String(error.networkResponse.data, charset("utf-8"))
                Log.i(TAG, "responseBody = $responseBody")
                //Convert data to json
                val jsonObject = JSONObject(responseBody)
                Log.i(TAG, "jsonObject = $jsonObject")
                // The toast below is shown only when the error body has a message field. The
                // dialog is never dismissed here, so the code can be entered again.
                jsonObject.getString("message")
                Toast.makeText(appContext!!, appContext!!.getString(R.string.code_kol_invail), Toast.LENGTH_SHORT).show()

            } catch (e: JSONException) {
                Log.e(TAG, "onLoginKOLError-JSONException = " + e.message)
            } catch (e: UnsupportedEncodingException) {
                Log.e(TAG, "onLoginKOLError-UnsupportedEncodingException = " + e.message)
            } catch (e: NullPointerException) {
                Log.e(TAG, "onLoginKOLError-NullPointerException = " + e.message)
            } catch (e: Exception) {
                Log.e(TAG, "onLoginKOLError-Exception = " + e.message)
            }
        }
    }

    private fun onAuthenTokenSdkSuccess(): Response.Listener<JSONObject> {
        return Response.Listener<JSONObject> { response ->
            try {
                val code = response.getInt("code")
                val message = response.getString("message")
                // getString on an object value returns its JSON text, so this only checks that
                // data exists; the object itself is read below.
                response.getString("data")
                Log.i(TAG, "code = $code")
                Log.i(TAG, "message = $message")
                Log.i(TAG, "onResponse")

                val datajson = response.getJSONObject("data")
                val token = datajson.getString("token")
                Log.i(TAG, "token received")
                requestSubmitSupport(token)

            } catch (e: JSONException) {
                Log.e(TAG, "JSONException " + e.message)
            }
        }
    }

    private fun onAuthenTokenSdkError(): Response.ErrorListener {
        return Response.ErrorListener { error ->
            try {
                Log.i(TAG, "onAuthenTokenSdkError = " + error.message)
            } catch (e: NullPointerException) {
                Log.e(TAG, "onLoginKOLError-NullPointerException = " + e.message)
            }
        }
    }

    private fun onTrackingInfoSuccess(): Response.Listener<JSONObject> {
        return Response.Listener<JSONObject> { response ->
            try {
                Log.i(TAG, "onTrackingInfoSuccess-response= $response")
                val data = response.getString("data")
                Log.i("onTrackingInfoSuccess", "data = $data")
                val data_tracking = Utils.decryptHybrid(data, appContext!!)
                Log.i("onTrackingInfoSuccess", "data_tracking = $data_tracking")
                //Save data tracking to preferences
                Utils.encrypt(data_tracking, "KEY_TRACKING_DATA", appContext)
                val appid = SplayHelper.parseThinkingDataFromDataServer(data_tracking, "appId")
                val server_urls = SplayHelper.parseThinkingDataFromDataServer(data_tracking, "apiUrl")

                //Init ThinkingData
                initThinkingData(appid, server_urls, data_tracking)
            } catch (e: Exception) {
                Log.e(TAG, "onTrackingInfoSuccess-Exception $e")
            }
        }
    }

    private fun onTrackingInfoError(): Response.ErrorListener {
        return Response.ErrorListener { error ->
            try {
                Log.i(TAG, "onTrackingInfoError = " + error.message)
            } catch (e: NullPointerException) {
                Log.e(TAG, "onTrackingInfoError-NullPointerException = " + e.message)
            }
        }
    }

    private fun initThinkingData(appid: String, server_url: String, data_tracking: String) {
        TDAnalytics.init(appContext!!, appid, server_url)
        val config = TDConfig.getInstance(appContext!!, appid, server_url)
        TDAnalytics.init(config)

        //Send data first open ThinkingData
        sendDataFirstOpenThinkingData()

        // Auto track data
        sendEventAutoTrack(data_tracking)
    }

    private fun sendDataFirstOpenThinkingData() {
        Log.i(TAG, "sendDataFirstOpenThinkingData")
        if (TextUtils.isEmpty(preferenceHelper!!.firstOpenThinkingData)) {
            val properties = JSONObject()
            SplayNetworkHelper.getInstance()!!
                .sendEventThinkingData(VTC_COMPLETE_FIRST_OPEN, properties, appContext)
            // The marker is written as soon as the send is issued, not when it is confirmed, so
            // first open is sent at most once per stored preferences, even if that request fails.
            preferenceHelper!!.firstOpenThinkingData = "firstOpenThinkingData"
            Log.i(TAG, "send Data First Open ThinkingData success")
        } else {
            Log.i(TAG, "send Data First Open ThinkingData error")
        }
    }

    companion object {
        internal val TAG = "SplayGameSDK"
        /**
         * Volatile so a singleton assigned on one thread is seen by others.
         */
        @Volatile
        internal var defaultInstance: SplayGameSDK? = null
        internal var mFbCallBackManager: CallbackManager? = null

        private const val VTC_EVENT_SCREEN = "vtc_event_screen"
        private const val VTC_COMPLETE_EXTRACT_OBB = "vtc_complete_extract_obb"
        private const val VTC_PING = "vtc_ping"
        private const val VTC_COMPLETE_LOAD_SERVER_LIST = "vtc_complete_load_server_list"
        private const val VTC_COMPLETE_LOAD_ROLE = "vtc_complete_load_role"
        private const val VTC_COMPLETE_LOAD_SDK = "vtc_complete_load_sdk"
        private const val VTC_COMPLETE_TUTORIAL = "vtc_complete_tutorial"
        private const val VTC_COMPLETE_CREATE_ROLE = "vtc_complete_create_role"
        private const val VTC_COMPLETE_OVER_TUTORIAL = "vtc_complete_over_tutorial"
        private const val VTC_COMPLETE_FIRST_OPEN = "vtc_complete_first_open"
        private const val VTC_COMPLETE_FIRST_UPDATE = "vtc_complete_first_update"
        private const val VTC_COMPLETE_FIRST_LEVEL = "vtc_complete_first_level"
        private var isConnectInternet = true
        private val SERVICEID_DEFAULT = 0L
        private var type_banner = "popup"
        private var local = 4
        /**
         * Held as an Activity. Methods that read it with !! throw if it has not been set.
         */
        private var appContext: Activity? = null
        private var isShowDiaLog = false
    }

}
