/*
 * Acts as the game-facing entry point: it starts several analytics and attribution libraries,
 * fetches a remote configuration, restores or requests a login, and sends game events to
 * AppsFlyer, Facebook app events, Firebase, a server endpoint and ThinkingData. Companion init
 * stores the Activity in appContext, builds the single instance and its helpers, then calls
 * config(). On success, config() writes preferences and may start the tracking-info,
 * in-game-button and login-form requests. Login goes from showLoginForm to savedUserServer to
 * checkDevice, which ends in either a local login-success broadcast or AuthenActivity started for
 * a result. sessionReceiver reacts to the login and logout broadcasts to run the play-time loop.
 * Almost every method reads defaultInstance and appContext with !!, so init must run first.
 */
package com.valraren.gamesdk.core

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import cn.thinkingdata.analytics.TDAnalytics
import cn.thinkingdata.analytics.TDConfig
import com.android.volley.Response
import com.android.volley.VolleyError
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.facebook.CallbackManager
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.facebook.login.LoginManager
import com.facebook.share.model.ShareContent
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.valraren.gamesdk.AuthenActivity
import com.valraren.gamesdk.SplayApplication
import com.valraren.gamesdk.callback.OnInviteFacebookListener
import com.valraren.gamesdk.callback.OnPostFacebookListener
import com.valraren.gamesdk.callback.OnUploadImageListener
import com.valraren.gamesdk.callback.OnrateappListener
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.helper.BadWordFilter
import com.valraren.gamesdk.helper.SplayLogHelper
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.helper.VolleyHelper
import com.valraren.gamesdk.models.Banner
import com.valraren.gamesdk.models.PurchaseModel
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.models.SplayUserInfo
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.LocaleManager
import com.valraren.gamesdk.utils.PartnerLoginErrorListener
import com.valraren.gamesdk.utils.SendDataTimePlayerListener
import com.valraren.gamesdk.utils.SendDataTimePlayerRunnable
import com.valraren.gamesdk.utils.SendDataToXsollaErrorListener
import com.valraren.gamesdk.utils.SharedPrefHelper
import com.valraren.gamesdk.utils.SuccessListServerClickListener
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.BuildConfig
import com.valraren.splay.R
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.net.URL
import java.util.ArrayList
import java.util.Arrays
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONException
import org.json.JSONObject

/**
 * SDK đảm nhiệm các chức năng:
 * - logData: gửi data lên các dịch vụ thống kê
 * - login, gửi dữ liệu. Fb, Appflyer, Firebase...
 *
 * Holds the SDK helpers and state. The analytics, KOL code and tracking-data flows below all work
 * through the shared defaultInstance and appContext.
 *
 * Per-instance helpers are reached through defaultInstance. The companion holds process-wide
 * state, including the current Activity.
 *
 * The constructor is private, so instances can only be created from inside this class.
 */
class SplayGameSDK private constructor() {
    /**
     * Set in init and written to preferences there. onGetConfigSuccess and the offline fallback in
     * onGetConfigError write it to preferences again after a configuration is loaded.
     */
    private var apiKey: String? = null
    private var sandboxApiKey: String? = null
    /**
     * Built in init by SplayNetworkHelper.init with the Activity and both keys. Every server
     * request in the class goes through it, so a call made before init throws on the !!.
     */
    private var nwHelper: SplayNetworkHelper? = null
    private var preferenceHelper: SplayPrefHelper? = null
    /**
     * Stays null until onGetConfigSuccess parses the server response, or until onGetConfigError
     * loads the cached copy or builds a fallback. showLoginForm, savedUserServer and checkPopupKOL
     * all depend on it being set.
     */
    private var configuration: SplayConfig? = null
    private var logger: SplayLogHelper? = null
    private var mAppsFlyerLib: AppsFlyerLib? = null
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    /**
     * Holds the SystemClock.elapsedRealtime value of the last purchase click that buyInAppItem
     * accepted. A rejected click does not update it, so the 3000 ms window is measured from the
     * last accepted click.
     */
    private var mLastClickTime: Long = 0
    var autoLogin = true
    /**
     * The one progress dialog shared by the class. openDialog creates it and savedUserServer may
     * replace and show it. Every response handler calls closeDialog, which dismisses it only while
     * it is showing.
     */
    private var dialog: ProgressDialog? = null
    /**
     * Assigned in init only when FacebookSdk reports initialized, so it stays null if Facebook
     * setup failed. The event methods read it with !!.
     */
    private var fbLogger: AppEventsLogger? = null
    /**
     * Set to true by showLoginForm when the configuration has not arrived yet. onGetConfigSuccess
     * then calls showLoginForm again, and that call clears the flag because the configuration is
     * now present.
     */
    private var SHOW_LOGIN_FROM = false

    fun getPreferenceHelper(): SplayPrefHelper? = preferenceHelper

    fun setApiKey(apiKey: String?) {
        this.apiKey = apiKey
    }

    fun setSandboxApiKey(sandboxApiKey: String?) {
        this.sandboxApiKey = sandboxApiKey
    }

    /**
     * Fires at most once per install. The SharedPrefHelper flag defaults to true and is written
     * false before the event is logged, so later calls, including after restarts, do nothing. A
     * null context also does nothing. AnalyticsHelper is prepared on demand, so this works even
     * before init.
     */
    fun trackFirstCompleteLevel(context: Context?, userId: String?, success: Boolean) {
        if (context != null && SharedPrefHelper.readBoolean(context, "FIRST_COMPLETE_LEVEL", true)) {
            SharedPrefHelper.writeBoolean(context, "FIRST_COMPLETE_LEVEL", false)
            if (!AnalyticsHelper.isInitialized) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logCompleteFirstLevelEvent(userId, success)
        }
    }

    /**
     * Same one-shot pattern as trackFirstCompleteLevel, keyed on COMPLETE_TUTORIAL. The flag is
     * cleared before logCompletedTutorialEvent runs, so a failure inside the logger is not retried
     * on a later call.
     */
    fun trackCompleteTutorial(context: Context?, userId: String?, success: Boolean) {
        if (context != null && SharedPrefHelper.readBoolean(context, "COMPLETE_TUTORIAL", true)) {
            Log.i(TAG, "trackCompleteTutorial")
            SharedPrefHelper.writeBoolean(context, "COMPLETE_TUTORIAL", false)
            if (!AnalyticsHelper.isInitialized) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logCompletedTutorialEvent(userId, success)
        }
    }

    /**
     * One-shot under the COMPLETE_OVER_TUTORIAL flag. The else branch runs both when the context
     * is null and when the event was already logged once, and in either case nothing is sent.
     */
    fun trackCompleteOverTutorial(context: Context?, userId: String?, success: Boolean) {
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

    /**
     * Forwards only the five event names matched below to sentEventToServer, which also lets each
     * name through only once per install. Any other name, or a null context, only prepares
     * analytics or writes a log line.
     */
    fun trackEvent(context: Context?, eventName: String?) {
        Log.i(TAG, "trackEvent")
        if (context != null) {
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
     * Shows a single-button dialog. Pressing it dismisses the dialog and calls logout(true), so
     * after a successful server logout the login screen opens again. appContext must be set,
     * because it is read with !!.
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

    /**
     * Needs configuration to be loaded, since enableITOXI is read with !!. The KOL request is sent
     * only when enableITOXI equals 1 and Utils.checkShowPopupKol agrees. The response code then
     * decides whether the code-input dialog appears.
     */
    fun checkShowPopupKOL() {
        if (configuration!!.enableITOXI == 1 && Utils.checkShowPopupKol(appContext!!)) {
            Log.i(TAG, "checkShowPopupKOL")
            defaultInstance!!.nwHelper!!.checkRequestDataKOL(onLoginKOLSuccess(), onLoginKOLError())
            return
        }
        Log.i(TAG, "checkShowPopupKOL configuration!!.enableITOXI = " + configuration!!.enableITOXI)
    }

    /**
     * Starts the chain checkHaveCharacter, then onCheckCharacterSuccess, which opens the KOL
     * dialog fragment only when the server reports exist == 1.
     */
    fun showListKOL() {
        requestCharacterExist()
    }

    /**
     * Xsolla web shop. otherConfig is the shop configuration the game holds (JSON: "url",
     * "project_id", "merchant_id"); the player picks a server and the shop opens with its token.
     */
    fun showListServerXsolla(otherConfig: String) {
        // Requests the ranking server list for the stored serviceId and passes the parsed list to
        // a selection dialog. The otherConfig JSON goes to SuccessListServerClickListener, which
        // handles the chosen server. Failures go to SendDataToXsollaErrorListener.
        defaultInstance!!.nwHelper!!.requestDataBXHServer(preferenceHelper!!.serviceId, Response.Listener { response ->
            DialogManager.showDialogListServer(appContext, SplayHelper.parseJsonObjectBXHServer(response), SuccessListServerClickListener(otherConfig, appContext!!))
        }, SendDataToXsollaErrorListener())
    }

    private fun requestCharacterExist() {
        defaultInstance!!.nwHelper!!.checkHaveCharacter(onCheckCharacterSuccess(), onCheckCharacterError())
    }

    private fun requestSubmitSupport(token: String) {
        defaultInstance!!.nwHelper!!.submitSupport(token, onSubmitSupportSuccess(), onSubmitSupportError())
    }

    /**
     * Reads code as a string and converts it to an int. Only 1011 opens the KOL code-input dialog.
     * onLoginKOLError makes the same check on the error body, so the dialog opens whether the
     * server answered with a success or an error status.
     */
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

    /**
     * Volley places the server's body in error.networkResponse. When the request failed with no
     * response at all, that field is null, and reading its data throws a NullPointerException that
     * the last catch handles.
     */
    private fun onLoginKOLError(): Response.ErrorListener {
        return Response.ErrorListener { error ->
            try {
                val responseBody = String(error.networkResponse.data, charset("utf-8"))
                Log.i(TAG, "responseBody = $responseBody")

                //Convert data to json
                val jsonObject = JSONObject(responseBody)
                Log.i(TAG, "jsonObject = $jsonObject")
                val code = jsonObject.getString("code")
                val intcode = Integer.parseInt(code)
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

    /**
     * Runs after the player submits a KOL code. It dismisses the input dialog, shows a toast, and
     * starts authenTokenSdk. That success handler then calls requestSubmitSupport with the
     * returned token, so three requests run in sequence. A missing code, message or data field
     * throws before dismiss, so the dialog stays open.
     */
    internal fun onSendDataKOLSuccess(dialog: AlertDialog): Response.Listener<JSONObject> {
        return Response.Listener<JSONObject> { response ->
            try {
                val code = response.getInt("code")
                val message = response.getString("message")
                val data = response.getString("data")
                Log.i(TAG, "code = $code")
                Log.i(TAG, "message = $message")
                Log.i(TAG, "data = $data")

                Log.i(TAG, "onResponse")
                dialog.dismiss()
                Toast.makeText(appContext!!, appContext!!.getString(R.string.code_kol_success), Toast.LENGTH_SHORT).show()
                defaultInstance!!.nwHelper!!.authenTokenSdk(
                    onAuthenTokenSdkSuccess(),
                    onAuthenTokenSdkError()
                )
            } catch (e: Exception) {
                Log.e(TAG, "Exception " + e.message)
            }
        }
    }

    /**
     * A rejected code leaves the input dialog open so the player can try again. If the error body
     * has no message field, getString throws and the toast is skipped.
     */
    internal fun onSendDataKOLError(dialog: AlertDialog): Response.ErrorListener {
        return Response.ErrorListener { error ->
            try {
                val responseBody = String(error.networkResponse.data, charset("utf-8"))
                Log.i(TAG, "responseBody = $responseBody")
                //Convert data to json
                val jsonObject = JSONObject(responseBody)
                Log.i(TAG, "jsonObject = $jsonObject")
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

    /**
     * Takes the token from the data object and passes it to requestSubmitSupport. If data is
     * missing or is not an object, a JSONException stops the chain and only a log line is written.
     */
    private fun onAuthenTokenSdkSuccess(): Response.Listener<JSONObject> {
        return Response.Listener<JSONObject> { response ->
            try {
                val code = response.getInt("code")
                val message = response.getString("message")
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

    /**
     * The data field arrives encrypted. It is decrypted with Utils.decryptHybrid, stored encrypted
     * under KEY_TRACKING_DATA, and read for appId and apiUrl, which start ThinkingData. Any
     * exception along the way aborts the sequence, so ThinkingData stays uninitialised for this
     * session.
     */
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

    /**
     * ThinkingData is initialised with the app id and URL, then again with a TDConfig built from
     * the same values. The first-open event and the auto-track setup are called only after both
     * init calls.
     */
    private fun initThinkingData(appid: String, server_url: String, data_tracking: String) {
        TDAnalytics.init(appContext!!, appid, server_url)
        val config = TDConfig.getInstance(appContext!!, appid, server_url)
        TDAnalytics.init(config)

        //Send data first open ThinkingData
        sendDataFirstOpenThinkingData()

        // Auto track data
        sendEventAutoTrack(data_tracking)
    }

    /**
     * One-shot per install. The preference marker firstOpenThinkingData is empty until the event
     * has been handed to sendEventThinkingData, and is then set to a non-empty value, so later
     * calls only log.
     */
    private fun sendDataFirstOpenThinkingData() {
        Log.i(TAG, "sendDataFirstOpenThinkingData")
        if (TextUtils.isEmpty(preferenceHelper!!.firstOpenThinkingData)) {
            val properties = JSONObject()
            SplayNetworkHelper.getInstance()!!
                .sendEventThinkingData(VTC_COMPLETE_FIRST_OPEN, properties, appContext)
            preferenceHelper!!.firstOpenThinkingData = "firstOpenThinkingData"
            Log.i(TAG, "send Data First Open ThinkingData success")
        } else {
            Log.i(TAG, "send Data First Open ThinkingData error")
        }
    }

    private fun onCheckCharacterSuccess(): Response.Listener<JSONObject> = Response.Listener { response ->
        try {
            Log.i(TAG, "onCheckCharacterSuccess - response= $response")
            val exist = response.optInt("exist")
            if (exist == 1) {
                showDialogKOLFragment()
            }
        } catch (ex: Exception) {
            Log.e(TAG, "JSONException " + ex.message)
        }
    }

    private fun onCheckCharacterError(): Response.ErrorListener = Response.ErrorListener { error ->
        try {
            Log.i(TAG, "onCheckCharactertError = " + error.message)
        } catch (ex: NullPointerException) {
            Log.e(TAG, "onCheckCharactertError-NullPointerException = " + ex.message)
        }
    }

    private fun onSubmitSupportSuccess(): Response.Listener<JSONObject> = Response.Listener { response ->
        try {
            val code = response.getInt("code")
            val message = response.getString("message")
            val data = response.getString("data")
            Log.i(TAG, "code = $code")
            Log.i(TAG, "message = $message")
            Log.i(TAG, "data = $data")
            Log.i(TAG, "onResponse")
        } catch (ex: JSONException) {
            Log.e(TAG, "JSONException " + ex.message)
        }
    }

    private fun onSubmitSupportError(): Response.ErrorListener = Response.ErrorListener { error ->
        try {
            Log.i(TAG, "onSubmitSupportError = " + error.message)
        } catch (ex: NullPointerException) {
            Log.e(TAG, "onLoginKOLError-NullPointerException = " + ex.message)
        }
    }

    /**
     * Send data auto-track
     *
     * @param data_tracking provided from server side, which indicates what event is tracked.
     */
    private fun sendEventAutoTrack(data_tracking: String) {
        Log.i(TAG, "sendEventAutoTrack-data_tracking= $data_tracking")
        // The server payload lists the event names it wants tracked automatically. This list is
        // matched against the keys of Constants.ta_map.
        val listEvent: List<String> =
            SplayHelper.parseListEventFromDataServer(data_tracking)
        Log.i(TAG, "sendEventAutoTrack-listEvent= $listEvent")
        val mapEvent: Map<String, Int> = Constants.ta_map
        // A LinkedHashMap keeps the iteration order of Constants.ta_map, so the flag values are
        // combined in a fixed order.
        val result: MutableMap<String, Int> = LinkedHashMap()
        for ((key, value) in mapEvent) {
            if (listEvent.contains(key)) {
                result[key] = value
            }
        }
        // For example, if ta_map held A to 1, B to 2 and C to 8 and the server listed A and C,
        // result would hold 1 and 8 and the mask would be 1 or 8, which is 9.
        val listAutoTrackValue = result.values.toList()
        // reduce throws on an empty list, so this guard is needed when none of the server's names
        // match a known key.
        if (listAutoTrackValue.isNotEmpty()) {
            val autoTrackMask = listAutoTrackValue.reduce { a, b -> a or b }
            Log.i(TAG, "sendEventAutoTrack-autoTrackMask= $autoTrackMask")
            TDAnalytics.enableAutoTrack(autoTrackMask)
        } else {
            Log.i(TAG, "sendEventAutoTrack: No matched auto-track events")
        }
    }

    /**
     * Delegates to Utils.check_user_retention with the Activity and a day count. It needs
     * appContext to be set.
     */
    fun testEventRetention(valueday: Int) {
        Utils.check_user_retention(appContext!!, valueday)
    }

    /**
     * Called from onGetConfigSuccess only when Utils.checkEventThinkingData returns true. The
     * response is handled by onTrackingInfoSuccess, which starts ThinkingData.
     */
    fun trackingInfo() {
        Log.i(TAG, "trackingInfo")
        defaultInstance!!.nwHelper!!.trackingInfo(appContext, onTrackingInfoSuccess(), onTrackingInfoError())
    }

    /**
     * Logs a game-defined event to AppsFlyer and Facebook. When useGTM is set it logs only a
     * GTM-shaped Firebase bundle. Otherwise it logs plain Firebase, the server endpoint and
     * ThinkingData.
     */
    fun sentEventToServerCustom(eventName: String, eventParam: HashMap<String, Any>?) {

        Log.i(TAG, "sentEventToServerCustom")

        // apply adds the fields to the caller's map itself when eventParam is not null. When it is
        // null, a new map is used. The server, role id and role name preference values are read
        // with !!, so they must already be stored, for example by trackRoleLogin.
        val infoHashMap = (eventParam ?: HashMap<String, Any>()).apply {
            put("account_id", SplayPrefHelper.getInstance(appContext)!!.userId)
            put("server_id", SplayPrefHelper.getInstance(appContext)!!.serverID!!)
            put("role_id", SplayPrefHelper.getInstance(appContext)!!.roleID!!)
            put("role_name", SplayPrefHelper.getInstance(appContext)!!.roleName!!)
        }

        // Every value is turned into a string, because convertMapToBundle calls putString with
        // toString for each entry.
        val bundle: Bundle = convertMapToBundle(infoHashMap)

        // Appflyer log custom event
        AppsFlyerLib.getInstance().logEvent(appContext, eventName, eventParam)

        // Facebook log custom event
        defaultInstance!!.fbLogger!!.logEvent(eventName, bundle)

        // Firebase log custom event
        if (defaultInstance!!.preferenceHelper!!.useGTM) {
            defaultInstance!!.mFirebaseAnalytics!!.logEvent(eventName, Utils.getBundelAppsFlyer(appContext, eventName, ""))
        } else {
            defaultInstance!!.mFirebaseAnalytics!!.logEvent(eventName, bundle)
            //Server Log Event:
            defaultInstance!!.nwHelper!!.sendDataToVTCServer(eventName, onLoginSuccess(), onLoginError(), false, null)
            SplayNetworkHelper.getInstance()!!.sendEventThinkingData(eventName, JSONObject(), appContext)
        }
    }

    /**
     * Gán thông tin character
     * @param  serverID id máy chủ chơi game
     * @param  roleID id nhân vật chơi game
     * @param  roleName tên nhân vật chơi game
     */
    fun trackRoleLogin(serverID: String, roleID: String, roleName: String) {
        Log.i(TAG, "trackRoleLogin")
        // The three values are stored first so that the maps and bundles below read them back from
        // preferences. An empty argument is stored as an empty string rather than skipped.
        setServerIDPreference(serverID)
        setRoleIDPreference(roleID)
        setRoleNamePreference(roleName)
        // Runs as an AsyncTask. The analytics calls below do not wait for it.
        RequestDataOnesignalLoginTask(appContext!!).execute()
        val infoHashMap = HashMap<String, Any?>().apply {
            put("server_id", defaultInstance!!.preferenceHelper!!.serverID)
            put("role_id", defaultInstance!!.preferenceHelper!!.roleID)
            put("role_name", defaultInstance!!.preferenceHelper!!.roleName)
        }
        AppsFlyerLib.getInstance().logEvent(appContext, "vtc_role_login", infoHashMap)

        val infoBundle = Bundle()
        val firebaseBundle = Bundle()
        infoBundle.putString("server_id", defaultInstance!!.preferenceHelper!!.serverID)
        infoBundle.putString("role_id", defaultInstance!!.preferenceHelper!!.roleID)
        infoBundle.putString("role_name", defaultInstance!!.preferenceHelper!!.roleName)
        firebaseBundle.putString("server_id", defaultInstance!!.preferenceHelper!!.serverID)
        firebaseBundle.putString("role_id", defaultInstance!!.preferenceHelper!!.roleID)
        firebaseBundle.putString("role_name", defaultInstance!!.preferenceHelper!!.roleName)

        defaultInstance!!.fbLogger!!.logEvent("vtc_role_login", infoBundle)

        // In GTM mode only Firebase receives the GTM bundle. The server and ThinkingData are
        // contacted only in the else branch.
        if (defaultInstance!!.preferenceHelper!!.useGTM) {
            defaultInstance!!.mFirebaseAnalytics!!.logEvent("vtc_role_login", Utils.getBundelAppsFlyer(appContext, "vtc_role_login", ""))
        } else {
            defaultInstance!!.mFirebaseAnalytics!!.logEvent("vtc_role_login", firebaseBundle)
            //Server Log Event:
            defaultInstance!!.nwHelper!!.sendDataToVTCServer("vtc_role_login", onLoginSuccess(), onLoginError(), false, infoHashMap as Map<String, Any>)

            val infoJson = JSONObject()
            infoJson.put("server_id", defaultInstance!!.preferenceHelper!!.serverID)
            infoJson.put("role_id", defaultInstance!!.preferenceHelper!!.roleID)
            infoJson.put("role_name", defaultInstance!!.preferenceHelper!!.roleName)
            SplayNetworkHelper.getInstance()!!.sendEventThinkingData("vtc_role_login", infoJson, appContext)
        }
    }

    /**
     * Wraps the OneSignal level task so trackLevelAchieved can start it with the Activity.
     */
    private fun requestDataOnesignalLevelTask(context: Context, level: Int) {
        RequestDataOnesignalLevelTask(context, level).execute()
    }

    /**
     * Wraps the OneSignal total-money task. last_paid is a time in seconds supplied by
     * sendTotalMoneyPurchaseOfUser.
     */
    private fun requestDataOnesignalTotalMoneyTask(context: Context, totalMoney: Long, last_paid: Long) {
        RequestDataOnesignalTotalMoneyTask(context, totalMoney, last_paid).execute()
    }

    /**
     * Utils.getLocalTime is divided by 1000, so a value of 12345 becomes 12 (whole seconds, with
     * the remainder dropped) before it is sent as last_paid.
     */
    fun sendTotalMoneyPurchaseOfUser(totalMoney: Long) {
        Log.i(TAG, "sendTotalMoneyPurchaseOfUser")
        val time_now = Utils.getLocalTime() / 1000
        requestDataOnesignalTotalMoneyTask(appContext!!, totalMoney, time_now)
    }

    /**
     * A null level is sent as 0. AppsFlyer and Facebook each receive a custom event with role
     * fields and a standard level event. Firebase always receives level_up. The GTM flag then
     * decides whether Firebase gets the GTM bundle, or whether Firebase, the server endpoint and
     * ThinkingData get the role-detail payload.
     */
    fun trackLevelAchieved(af_level: Int?) {
        Log.i(TAG, "trackRoleLogin")
        val level = af_level ?: 0
        requestDataOnesignalLevelTask(appContext!!, level)

        // AppsFlyer
        val mEventValue = HashMap<String, Any>()
        mEventValue.put("role_level", level)
        mEventValue.put("server_id", defaultInstance!!.preferenceHelper!!.getServerID())
        mEventValue.put("role_id", defaultInstance!!.preferenceHelper!!.getRoleID())
        mEventValue.put("role_name", defaultInstance!!.preferenceHelper!!.getRoleName())

        AppsFlyerLib.getInstance().logEvent(appContext, "vtc_level_achieved", mEventValue)

        val afEventValue = HashMap<String, Any>()
        afEventValue.put("af_level", level)
        AppsFlyerLib.getInstance().logEvent(appContext, "af_level_achieved", afEventValue)

        // Facebook
        val mBundle = Bundle()
        mBundle.putInt("role_level", level);
        mBundle.putString("server_id", defaultInstance!!.preferenceHelper!!.getServerID())
        mBundle.putString("role_id", defaultInstance!!.preferenceHelper!!.getRoleID())
        mBundle.putString("role_name", defaultInstance!!.preferenceHelper!!.getRoleName())
        defaultInstance!!.fbLogger!!.logEvent("vtc_level_achieved",mBundle);

        val fbBundle = Bundle()
        fbBundle.putInt("fb_level", level);
        defaultInstance!!.fbLogger!!.logEvent("fb_mobile_level_achieved",fbBundle);

        //Firebase
        val firebaseBundle = Bundle()
        firebaseBundle.putInt("level", level)
        firebaseBundle.putString("role_name", defaultInstance!!.preferenceHelper!!.getRoleName())
        defaultInstance!!.mFirebaseAnalytics!!.logEvent("level_up", firebaseBundle)

        if (defaultInstance!!.preferenceHelper!!.getUseGTM() == true) {
            defaultInstance!!.mFirebaseAnalytics!!.logEvent("vtc_level_achieved",
                Utils.getBundelAppsFlyer(appContext, "vtc_level_achieved", ""))
        } else {
            defaultInstance!!.mFirebaseAnalytics!!.logEvent("vtc_level_achieved", mBundle)
            defaultInstance!!.nwHelper!!.sendDataToVTCServer("vtc_level_achieved", onLoginSuccess(), onLoginError(), false, mEventValue)

            // ThinkingData
            var eventValue = JSONObject()
            eventValue.put("role_level", level)
            eventValue.put("server_id", defaultInstance!!.preferenceHelper!!.getServerID())
            eventValue.put("role_id", defaultInstance!!.preferenceHelper!!.getRoleID())
            eventValue.put("role_name", defaultInstance!!.preferenceHelper!!.getRoleName())
            SplayNetworkHelper.getInstance()!!.sendEventThinkingData("vtc_level_achieved", eventValue, appContext)
        }
    }

    /**
     * A null or empty content string is sent as an empty string. The same price and content reach
     * AppsFlyer twice, Facebook twice, and Firebase as spend_virtual_currency, and then go through
     * the GTM or non-GTM branch in the same way as trackLevelAchieved.
     */
    @Throws(JSONException::class)
    fun trackSpentVirtualCurrency(af_price: Int, af_content: String?) {
        Log.i(TAG, "trackSpentVirtualCurrency")
        val content = if (TextUtils.isEmpty(af_content)) "" else af_content!!
        //AppsFlyer
        val mEventValue = HashMap<String, Any>()
        mEventValue.put("price", af_price)
        mEventValue.put("content", content)
        mEventValue.put("server_id", defaultInstance!!.preferenceHelper!!.getServerID())
        mEventValue.put("role_id", defaultInstance!!.preferenceHelper!!.getRoleID())
        mEventValue.put("role_name", defaultInstance!!.preferenceHelper!!.getRoleName())

        AppsFlyerLib.getInstance().logEvent(appContext, "vtc_spent_virtual_currency", mEventValue)

        val afEventValue = HashMap<String, Any>()
        afEventValue.put("af_price", af_price)
        afEventValue.put("af_content", content)
        AppsFlyerLib.getInstance().logEvent(appContext, "af_spent_credits", afEventValue)

        // Facebook
        val mBundle = Bundle()
        mBundle.putInt("price", af_price);
        mBundle.putString("content", content)
        mBundle.putString("server_id", defaultInstance!!.preferenceHelper!!.getServerID())
        mBundle.putString("role_id", defaultInstance!!.preferenceHelper!!.getRoleID())
        mBundle.putString("role_name", defaultInstance!!.preferenceHelper!!.getRoleName())
        defaultInstance!!.fbLogger!!.logEvent("vtc_spent_virtual_currency",mBundle);

        val fbBundle = Bundle()
        fbBundle.putString("fb_content", content);
        // _valueToSum is the Facebook app-events parameter that carries a numeric value for the
        // event, here the price.
        fbBundle.putInt("_valueToSum", af_price);
        defaultInstance!!.fbLogger!!.logEvent("fb_mobile_spent_credits",fbBundle);

        //Firebase
        val firebaseBundle = Bundle()
        firebaseBundle.putInt("price", af_price)
        firebaseBundle.putString("content", content)
        defaultInstance!!.mFirebaseAnalytics!!.logEvent("spend_virtual_currency", firebaseBundle)

        if (defaultInstance!!.preferenceHelper!!.getUseGTM() == true) {
            defaultInstance!!.mFirebaseAnalytics!!.logEvent("vtc_spent_virtual_currency",
                Utils.getBundelAppsFlyer(appContext, "vtc_spent_virtual_currency", ""))
        } else {
            defaultInstance!!.mFirebaseAnalytics!!.logEvent("vtc_spent_virtual_currency", mBundle)
            defaultInstance!!.nwHelper!!.sendDataToVTCServer("vtc_spent_virtual_currency", onLoginSuccess(), onLoginError(), false, mEventValue)

            // ThinkingData
            var eventValue = JSONObject()
            eventValue.put("price", af_price)
            eventValue.put("content", content)
            eventValue.put("server_id", defaultInstance!!.preferenceHelper!!.getServerID())
            eventValue.put("role_id", defaultInstance!!.preferenceHelper!!.getRoleID())
            eventValue.put("role_name", defaultInstance!!.preferenceHelper!!.getRoleName())
            SplayNetworkHelper.getInstance()!!.sendEventThinkingData("vtc_spent_virtual_currency", eventValue, appContext)
        }
    }

    // Copies each map entry into the bundle as a string value
    private fun convertMapToBundle(dataHashMap: HashMap<String, Any>?): Bundle {
        // A null map gives an empty Bundle rather than null.
        val bundle = Bundle()
        if (dataHashMap != null) {
            for ((key, value) in dataHashMap.entries) {
                bundle.putString(key, value.toString())
            }
        }
        return bundle
    }

    /**
     * Sends each event name at most once per install. The marker is a SharedPrefHelper string
     * stored under the event name itself. It is written before any analytics call, so an exception
     * later in the block does not cause a resend. A null context is treated as already sent.
     */
    fun sentEventToServer(context: Context?, eventName: String) {
        Log.i(TAG, "sentEventToServer_eventName: $eventName")
        try {
            if (context == null || !TextUtils.isEmpty(SharedPrefHelper.readString(context, eventName, ""))) {
                Log.i(TAG, "$eventName have been called one time")
                Log.i(TAG, "value_event = " + SharedPrefHelper.readString(context, eventName, ""))
            } else {
                // The marker value is the event name itself. The only test is whether the stored
                // string is empty.
                SharedPrefHelper.writeString(context, eventName, eventName)

                // AppsFlyer
                var mEventValue = HashMap<String, Any>()
                mEventValue.put("account_id", SplayPrefHelper.getInstance(context!!)!!.getUserId())
                // Only these three events carry the account_id map to AppsFlyer. The first-update
                // event is logged to AppsFlyer as af_update instead, and every other name is
                // logged with null values.
                if ("vtc_complete_create_role".equals(eventName) ||
                    "vtc_complete_load_role".equals(eventName) ||
                    "vtc_complete_load_server_list".equals(eventName)) {
                    AppsFlyerLib.getInstance().logEvent(appContext, eventName, mEventValue)
                } else if ("vtc_complete_first_update".equals(eventName)) {
                    Log.i(TAG, "send event af_update")
                    mAppsFlyerLib!!.logEvent(FacebookSdk.getApplicationContext(), "af_update", null)
                } else {
                    AppsFlyerLib.getInstance().logEvent(appContext, eventName, null)
                }

                // Facebook
                defaultInstance!!.fbLogger!!.logEvent(eventName, null);
                if ("vtc_complete_first_update".equals(eventName)) {
                    Log.i(TAG, "send event af_update")
                    mAppsFlyerLib!!.logEvent(FacebookSdk.getApplicationContext(), "af_update", null)
                }

                // Firebase
                if (defaultInstance!!.preferenceHelper!!.getUseGTM() == true) {
                    defaultInstance!!.mFirebaseAnalytics!!.logEvent(eventName, Utils.getBundelAppsFlyer(appContext, eventName, ""))
                } else {
                    defaultInstance!!.mFirebaseAnalytics!!.logEvent(eventName, null)
                    defaultInstance!!.nwHelper!!.sendDataToVTCServer(eventName, onLoginSuccess(),
                        onLoginError(), false, null)
                    // ThinkingData
                    val mJsonObject = JSONObject()
                    defaultInstance!!.nwHelper!!.sendEventThinkingData(eventName, mJsonObject, appContext)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "sentEventToServer-Exception: " + e.message)
        }
    }

    /**
     * This will call Google Play Store.
     *
     */
    fun rateApp(context: Context?, onrateappListener: OnrateappListener) {
        Log.i(TAG, "rateApp")
        val reviewManager = ReviewManagerFactory.create(context!!)
        val request = reviewManager.requestReviewFlow()
        request.addOnCompleteListener { task: Task<ReviewInfo> ->
            if (task.isSuccessful) {
                // We can get the ReviewInfo object
                val reviewInfo = task.result
                val flow = reviewManager.launchReviewFlow(appContext!!, reviewInfo)
                flow.addOnCompleteListener {
                    Log.i(TAG, "rateApp success")
                    onrateappListener.onSuccess("rateApp success")
                }
            } else {
                Log.i(TAG, "rateApp failed")
                onrateappListener.onError("rateApp failed")
            }
        }
    }

    /**
     * Returns an empty string for a null context instead of throwing.
     */
    fun getDeviceID(context: Context?): String {
        return if (context != null) Utils.getDeviceId(context) else ""
    }

    fun setEnableLog(enableLog: Boolean) {
        preferenceHelper!!.setEnableLogging(enableLog)
    }

    /**
     * A null key is stored as an empty string and a warning is logged, so the preference never
     * keeps an earlier value.
     */
    fun setApiKeyPreference(apiKey: String?) {
        if (apiKey != null) {
            preferenceHelper!!.setApiKey(apiKey)
        } else {
            preferenceHelper!!.setApiKey("")
            Log.w(TAG, "apiKey is null")
        }
    }

    fun setSandboxApiKeyPreference(sandboxApiKey: String?) {
        if (sandboxApiKey != null) {
            preferenceHelper!!.setSandboxApiKey(sandboxApiKey)
        } else {
            preferenceHelper!!.setSandboxApiKey("")
            Log.w(TAG, "SandboxApiKey is null")
        }
    }

    /**
     * An empty server id is stored as an empty string. The three role setters below follow the
     * same rule.
     */
    fun setServerIDPreference(serverID: String) {
        if (!TextUtils.isEmpty(serverID)) {
            preferenceHelper!!.serverID = serverID
        } else {
            preferenceHelper!!.serverID = ""
            Log.w(TAG, "serverID do not exist")
        }
    }

    fun setRoleIDPreference(roleID: String) {
        if (!TextUtils.isEmpty(roleID)) {
            preferenceHelper!!.roleID = roleID
        } else {
            preferenceHelper!!.roleID = ""
            Log.w(TAG, "roleID do not exist")
        }
    }

    fun setRoleNamePreference(roleName: String) {
        if (!TextUtils.isEmpty(roleName)) {
            preferenceHelper!!.roleName = roleName
        } else {
            preferenceHelper!!.roleName = ""
            Log.w(TAG, "roleName is null")
        }
    }

    fun setServiceIDPreference(serviceId: Long) {
        preferenceHelper!!.setServiceId(serviceId)
    }

    /**
     * Unlike the other setters, this one checks preferenceHelper for null and only logs, so it
     * does not throw before init.
     */
    fun setClientIp(clientIp: String) {
        Log.i(TAG, "setClientIp = $clientIp")
        if (preferenceHelper != null) {
            preferenceHelper!!.setClientIp(clientIp)
        } else {
            Log.e(TAG, "preferenceHelper null")
        }
    }
    /**
     * Loads the word list from a CDN address resolved through SplayNetworkHelper.local. The
     * callback receives null on success and the exception on failure, and either way only a log
     * line is written.
     */
    fun setBadWord() {
        BadWordFilter.loadFromCDN(SplayNetworkHelper.local("https://cdn.example/sdkres/badwords.txt")) { e: Exception? ->
            if (e == null) {
                Log.d("Game", "Bad words loaded thành công")
            } else {
                Log.e("Game", "Load thất bại: " + e.message)
            }
        }
    }
    /**
     * Asks the server for the app configuration of the stored serviceId. The response is passed to
     * SplayHelper.parseJsonGetConfig in onSuccessRequestIngameButton.
     */
    private fun setStatusIngameButton() {
        defaultInstance!!.nwHelper!!.requestConfigApp(preferenceHelper!!.serviceId,
            onSuccessRequestIngameButton(),
            onFailedRequestIngameButton()
        )
    }
    /**
     * With no network it only shows a toast. If the configuration has not been loaded, it sets
     * SHOW_LOGIN_FROM so onGetConfigSuccess repeats the call. Otherwise it continues with
     * savedUserServer and the device check.
     */
    fun showLoginForm() {
        Log.i(TAG, "#showLoginForm")
        if (Utils.isNetworkAvailable(appContext)) {
            if (configuration == null) {
                Log.i(TAG, "call again method init")
                SHOW_LOGIN_FROM = true
            } else {
                SHOW_LOGIN_FROM = false
                savedUserServer()
            }
        } else {
            Log.i(TAG, "Network error")
            Toast.makeText(appContext, appContext!!.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
        }
    }
    fun inviteFacebook(context: Context?, listener: OnInviteFacebookListener) {
        // A new CallbackManager is stored in the companion. handleActivityResult forwards
        // non-login results to the most recently created one.
        mFbCallBackManager = CallbackManager.Factory.create()
        // Logging out first means the Facebook login flow starts without a cached session.
        LoginManager.getInstance().logOut()
        LoginManager.getInstance().registerCallback(mFbCallBackManager,
            InviteFacebookCallback(context, listener))
        // A context that is not an Activity fails the cast, and a null one fails it too; neither
        // is caught here.
        LoginManager.getInstance().logInWithReadPermissions(context as Activity, Arrays.asList("email", "public_profile"))
    }
    /**
     * A null ctx leaves dialog null, so nothing is shown and the listener is not called. A
     * non-Activity ctx fails the cast, and the catch reports it through listener.onError. When
     * ShareDialog.canShow is false for link content, nothing happens.
     */
    fun postFacebook(contentLink: String?, ctx: Context?, listener: OnPostFacebookListener?) {
        try {
            mFbCallBackManager = CallbackManager.Factory.create()
            val activity = ctx as Activity?
            val dialog = if (activity != null) ShareDialog(activity) else null
            dialog?.registerCallback(mFbCallBackManager!!,
                PostFacebookCallback(listener)
            )
            if (ShareDialog.canShow(ShareLinkContent::class.java)) {
                val content: ShareContent<*, *> = ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(contentLink))
                    .build()
                dialog?.show(content)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception " + e.message)
            listener?.onError("Exception " + e.message)
        }
    }

    /**
     * The in-game button fragment opens only when the stored ingameButton preference is true and a
     * serviceId other than SERVICEID_DEFAULT is set. Any other case falls through to the error
     * log.
     */
    fun showIngameButtonActivity() {
        logger!!.debug(TAG, "showIngameButtonActivity")
        Log.i(TAG, "showIngameButtonActivity")
        if (defaultInstance!!.preferenceHelper!!.ingameButton) {
            if (defaultInstance!!.preferenceHelper!!.serviceId != SERVICEID_DEFAULT) {
                showDialogFragment("frag_show_ingame_button")
                return
            }
        }
        Log.e(
            TAG,
            "showIngameButtonActivity - ingameButton = " + defaultInstance!!.preferenceHelper!!.ingameButton
        )
    }

    /**
     * Arms the banner flow for login popups. type_banner and isShowDiaLog live in the companion
     * and are read by onSuccessTinTuc when the banner response arrives.
     */
    fun showImageActivityWhenLogin() {
        Log.i(TAG, "showImageActivityWhenLogin")
        if (defaultInstance!!.preferenceHelper!!.serviceId != SERVICEID_DEFAULT) {
            type_banner = "popup"
            isShowDiaLog = true
            Log.i(TAG, "showImageActivityWhenLogin - 2")
            requestDataBanner()
        }
    }

    /**
     * Same as showImageActivityWhenLogin but selects trigger-banner entries, which end in the
     * frag_show_image_call fragment.
     */
    fun showImageActivityWhenCall() {
        Log.i(TAG, "showImageActivityWhenCall")
        if (defaultInstance!!.preferenceHelper!!.serviceId != SERVICEID_DEFAULT) {
            type_banner = "trigger-banner"
            isShowDiaLog = true
            Log.i(TAG, "showImageActivityWhenCall - 2")
            requestDataBanner()
        }
    }

    /**
     * Needs network and a stored userName, which is read with !!. The user-info response decides
     * in onCheckInfoSuccess which delete screen opens.
     */
    fun deleteUser() {
        if (Utils.isNetworkAvailable(appContext)) {
            Log.i(TAG, "deleteUser")
            nwHelper!!.checkUserInfo(TAG,  preferenceHelper!!.userName!!,
                onCheckInfoSuccess(), onCheckInfoError())
        } else {
            Toast.makeText(appContext, appContext!!.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Only records an analytics event. If the cause has a message, the event uses the message
     * after Utils.standardizeLog. Otherwise it uses the fixed connection_error label.
     */
    fun onCheckInfoError(): Response.ErrorListener {
        return Response.ErrorListener { error ->
            if (error.cause != null && !TextUtils.isEmpty(
                    error.cause!!.message
                )
            ) {
                val splitResult = Utils.standardizeLog(
                    error.cause!!.message
                )!!
                AnalyticsHelper.sendEvent(
                    "api_delete_user",
                    "connection_error", splitResult
                )
            } else {
                AnalyticsHelper.sendEvent(
                    "api_delete_user",
                    "connection_error", "connection_error"
                )
            }
        }
    }

    private fun requestDataBanner() {
        Log.i(TAG, "requestDataBanner")
        defaultInstance!!.nwHelper!!.requestDataBanner(preferenceHelper!!.serviceId,  onSuccessTinTuc(), onFailedTinTuc())
    }

    /**
     * isShowDiaLog is cleared on the first response, so an extra response cannot open a second
     * dialog until one of the show methods arms it again.
     */
    private fun onSuccessTinTuc(): Response.Listener<JSONObject> {
        return Response.Listener { response: JSONObject ->
            Log.i(TAG, "onSuccessTinTuc = $response")
            if (isShowDiaLog) {
                isShowDiaLog = false
                Log.i(TAG, "type_banner - $type_banner")
                val listUrlThongBao =
                    SplayHelper.parseJsonObjectListUrlShowImage(type_banner, response)
                if (listUrlThongBao.size > 0) {
                    Log.i(TAG, "listUrlThongBao = " + listUrlThongBao.size)
                    val listItem: MutableList<Banner> = ArrayList()
                    // Per-user daily reset. The stored date under userId_KEY_TIMER is compared
                    // with today's Utils.getDate value. When they differ, the date is updated and
                    // every banner counter in the list is set back to 0.
                    if (!TextUtils.equals(
                            SharedPrefHelper.readString(
                                appContext,
                                preferenceHelper!!.userId + "_KEY_TIMER", ""
                            ),
                            Utils.getDate(Utils.getLocalTime())
                        )
                    ) {
                        SharedPrefHelper.writeString(
                            appContext!!,
                            preferenceHelper!!.userId + "_KEY_TIMER",
                            Utils.getDate(Utils.getLocalTime())
                        )
                        // Reset again when over time
                        for (banner in listUrlThongBao) {
                            SharedPrefHelper.writeInteger(
                                appContext!!, preferenceHelper!!.userId + "_" + banner.id,
                                0
                            )
                        }
                    }

                    // Keys have the form userId_bannerId. For example, user 42 and banner 7 give
                    // 42_7. Only banners whose counter reads 0 are collected. This method never
                    // raises a counter.
                    for (banner in listUrlThongBao) {
                        Log.i(
                            TAG,
                            "vao 1 " + preferenceHelper!!.userId + "_" + banner.id
                        )
                        if (SharedPrefHelper.readInteger(
                                appContext, preferenceHelper!!.userId + "_" + banner.id,
                                0
                            ) == 0
                        ) {
                            // Show dialog when this is the first time
                            listItem.add(banner)
                            Log.i(TAG, "vao 2 ")
                        }
                    }
                    Log.i(TAG, "listItem = " + listItem.size)
                    // The fragment name depends on type_banner. A type other than trigger-banner
                    // or popup opens nothing, even when banners qualify.
                    if (listItem.size != 0) {
                        if (type_banner == "trigger-banner") {
                            showDialogFragment("frag_show_image_call")
                        } else if (type_banner == "popup") {
                            showDialogFragment("frag_show_image_login")
                        }
                    } else {
                        Log.i(TAG, "---------------------")
                    }
                }
            }
        }
    }

    private fun onFailedTinTuc(): Response.ErrorListener {
        return Response.ErrorListener { error: VolleyError ->
            Log.e(
                TAG,
                "onFailedTinTuc = $error"
            )
        }
    }

    /**
     * Every SDK screen is a fragment hosted by AuthenActivity and chosen by the fragment_name
     * extra. Starting the activity from the stored Activity means no NEW_TASK flag is needed.
     */
    private fun showDialogFragment(value: String) {
        val intent = Intent(appContext, AuthenActivity::class.java)
        val bundle = Bundle()
        bundle.putString("fragment_name", "frag_dialog")
        bundle.putString("type_dialog_frag", value)
        intent.putExtras(bundle)
        appContext!!.startActivity(intent)
    }

    private fun showDialogKOLFragment() {
        val intent = Intent(appContext, AuthenActivity::class.java)
        val bundle = Bundle()
        bundle.putString("fragment_name", "frag_dialog_kol")
        intent.putExtras(bundle)
        appContext!!.startActivity(intent)
    }
    /**
     * Opens the webview fragment and passes linkUrl under WEBVIEW_LINK.
     */
    fun showDialogWebviewFragment(linkUrl: String) {
        val intent = Intent(appContext, AuthenActivity::class.java)
        val bundle = Bundle()
        bundle.putString("fragment_name", "frag_dialog_webview")
        bundle.putString("WEBVIEW_LINK", linkUrl)
        intent.putExtras(bundle)
        appContext!!.startActivity(intent)
    }

    /**
     * Show dialog update information
     */
    fun showDialogUpdateInformationFragment() {
        Log.i(TAG, "showDialogUpdateInformationFragment")
        val intent = Intent(appContext, AuthenActivity::class.java)

        val bundle = Bundle()
        bundle.putString("fragment_name", "frag_update_information")
        intent.putExtras(bundle)
        appContext!!.startActivity(intent)
    }

    /**
     * Filter bad words from text
     * @param input Original text to filter
     * @return Filtered text
     */
    fun filterBadWords(input: String?): String {
        // A null input returns an empty string. A blank input is returned unchanged without
        // reaching BadWordFilter.
        if (input.isNullOrBlank()) {
            return input ?: ""
        }

        return BadWordFilter.filter(input)
    }

    /**
     * Validate character/role name
     * @param valueName Name to validate
     * @return true if name is valid, false if invalid or empty
     */
    fun validateName(valueName: String?): Boolean {
        // The name is trimmed first, so a name made only of spaces is rejected as empty. The
        // bad-word check runs on the trimmed text.
        val trimmedName = valueName?.trim()

        if (trimmedName.isNullOrEmpty()) {
            Log.e(TAG, "Tên nhân vật không được để trống")
            return false
        }

        if (BadWordFilter.isInvalidName(trimmedName)) {
            Log.e(TAG, "Tên nhân vật không hợp lệ")
            return false
        }

        return true
    }

    /**
     * Uses elapsedRealtime, which is not affected by wall-clock changes. For example, an accepted
     * click at 10000 followed by one at 12500 gives a gap of 2500 ms, below 3000, so the toast
     * shows. accountType 1 gets the guest payment dialog. Every other type opens the payment
     * fragment with the order and product ids.
     */
    fun buyInAppItem(productId: String, orderId: String) {
        logger!!.error("IAP", "$productId--$orderId")
        val currentTime = SystemClock.elapsedRealtime()
        if (currentTime - mLastClickTime >= 3000) {
            mLastClickTime = SystemClock.elapsedRealtime()
            if (preferenceHelper!!.accountType == 1) {
                DialogManager.showGuestLoginPaymentDialog(appContext!!, BuyInAppItemDialogOnClick())
            } else {
                val intent = Intent(appContext, AuthenActivity::class.java)
                val bundle = Bundle()
                bundle.putString("fragment_name", "frag_payment")
                bundle.putString("order_id", orderId)
                bundle.putString("product_id", productId)
                intent.putExtras(bundle)
                appContext!!.startActivity(intent)
            }
        } else {
            Toast.makeText(
                appContext,
                appContext!!.getString(R.string.message_click_too_fast),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * With no network, configuration stays null and the load-error event is recorded. A later
     * showLoginForm then falls into its deferred branch.
     */
    private fun config() {
        Log.i(TAG, "#getConfig")
        if (Utils.isNetworkAvailable(appContext)) {
            try {
                nwHelper!!.getRemoteConfiguration(onGetConfigSuccess(), onGetConfigError())
            } catch (e: Exception) {
                Log.e(TAG, "Exception:config " + e.message)
            }
        } else {
            Log.i(TAG, "Network error")
            Toast.makeText(
                appContext,
                appContext!!.getString(R.string.network_error_message),
                Toast.LENGTH_SHORT
            ).show()
            trackLoadSdkError()
        }
    }

    /**
     * Only status true together with error_code 0 counts as success. The raw response is stored
     * encrypted under config.sdk so that onGetConfigError can rebuild the configuration offline.
     * The keys, log flag, serviceId, client IP and bad words are then applied, and tracking info
     * and the in-game button are requested.
     */
    private fun onGetConfigSuccess(): Response.Listener<JSONObject> {
        return object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                Log.i(TAG, "onGetConfigSuccess = $response")
                logger!!.info(TAG, response.toString())
                closeDialog()
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                if (status && errorCode == 0) {
                    if (!TextUtils.isEmpty(response.toString())) {
                        Utils.encrypt(response.toString(), "config.sdk", appContext)
                        AnalyticsHelper.sendEvent(
                            "api_get_config",
                            "success",
                            "success"
                        )
                        configuration =
                            SplayConfig.parseConfiguration(response, appContext!!)
                        Log.i(TAG, "configuration!!.minVersionAndroid = " + configuration!!.minVersionAndroid)
                        Log.i(TAG, "BuildConfig.VERSION_CODE = " + Utils.getAppVersionCode(appContext!!))

                        setApiKeyPreference(apiKey)
                        setSandboxApiKeyPreference(sandboxApiKey)
                        setEnableLog(configuration!!.isShowLog)
                        setServiceIDPreference(configuration!!.serviceId)
                        setClientIp(configuration!!.clientIp)
                        setBadWord()
                        if (Utils.checkEventThinkingData(appContext!!)) {
                            Log.i(TAG, "call trackingInfo")
                            trackingInfo()
                        } else {
                            Log.i(TAG, "thinking data not exist")
                        }
                        setStatusIngameButton()

                        // Runs only on the first successful load, guarded by the
                        // firstOpenScreenLogin marker. Later loads keep whatever language the
                        // player has chosen.
                        if (TextUtils.isEmpty(defaultInstance!!.preferenceHelper!!.firstOpenScreenLogin)) {
                            defaultInstance!!.preferenceHelper!!.firstOpenScreenLogin = "firstOpenScreenLogin"
                            // The server sends languages separated by pipes. split always returns
                            // at least one element, so defaultLang becomes the first entry. For
                            // example, with vi|en|th and a device in fr, the device language is
                            // not listed, so en is chosen. With vi|th and fr, vi is chosen. With
                            // th, th is kept.
                            val langArray = configuration!!.lang.split("|")
                            var defLang = Locale.getDefault().language
                            var defaultLang = "en"
                            if (langArray.isNotEmpty()) {
                                defaultLang = langArray[0]
                            }
                            if (!langArray.contains(defLang)) {
                                defLang = if (langArray.contains("en")) "en" else defaultLang
                            }
                            Log.i(TAG, "default_lang = $defLang")
                            LocaleManager.setNewLocale(
                                appContext!!, defLang
                            )
                            setLanguage()
                        }

                        trackLoadSdk()

                        // Completes a showLoginForm call that was deferred because the
                        // configuration was missing when it was made.
                        if (SHOW_LOGIN_FROM) {
                            showLoginForm()
                        }
                    } else {
                        Log.i(TAG, "response.toString() is null")
                        trackLoadSdkError()
                    }
                } else {
                    // A missing message gives an empty string from optString.
                    // Utils.standardizeLog's result is read with !!.
                    val message = response.optString("message")
                    Log.i(TAG, "onGetConfigError = $message")
                    val mess = Utils.standardizeLog(message)
                    AnalyticsHelper.sendEvent(
                        "api_get_config",
                        "error",
                        mess!!
                    )
                    trackLoadSdkError()
                }
            }
        }
    }

    /**
     * The load-error event is recorded first. The handler then tries to rebuild the configuration
     * from the encrypted config.sdk copy. If there is no copy, it builds a default SplayConfig
     * that allows only LOGIN_SCOIN. A parse failure is caught and leaves configuration unchanged.
     */
    private fun onGetConfigError(): Response.ErrorListener {
        return object: Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {
                Log.i(TAG, "onGetConfigError")
                trackLoadSdkError()
                if (error.cause != null) {
                    if (!TextUtils.isEmpty(error.cause!!.message)) {
                        val message = Utils.standardizeLog("" + error.cause!!.message)
                        AnalyticsHelper.sendEvent(
                            "api_get_config",
                            "connection_error",
                            message!!
                        )
                    } else {
                        AnalyticsHelper.sendEvent(
                            "api_get_config",
                            "connection_error",
                            "connection_error"
                        )
                    }
                } else {
                    AnalyticsHelper.sendEvent(
                        "api_get_config",
                        "connection_error",
                        "connection_error"
                    )
                }
                closeDialog()
                try {
                    val dataDecrypt: String? = Utils.decrypt("config.sdk", appContext)
                    if (!TextUtils.isEmpty(dataDecrypt) && dataDecrypt != null) {
                        val jsonObject = JSONObject(dataDecrypt)
                        configuration = SplayConfig.parseConfiguration(jsonObject, appContext!!)
                        setApiKeyPreference(apiKey)
                        setSandboxApiKeyPreference(sandboxApiKey)
                    } else {
                        configuration = SplayConfig()
                        val list = ArrayList<String>()
                        list.add("LOGIN_SCOIN")
                        configuration!!.setLoginMethods(list)
                        setApiKeyPreference(apiKey)
                        setSandboxApiKeyPreference(sandboxApiKey)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Exception:onGetConfigError " + e.message)
                }
            }
        }
    }

    /**
     * Facebook logout runs on a new single-thread executor. Google sign-out is started without
     * waiting. The server logout is sent with the cached userId. Preferences are cleared only in
     * logoutSuccess or logoutError, not here.
     */
    fun logout(isShowLogin: Boolean) {
        Log.i(TAG, "isShowLogin = $isShowLogin")
        Log.i(TAG, "preferenceHelper!!.userId = " + preferenceHelper!!.userId)
        try {
            val cacheUsername = preferenceHelper!!.userId
            Executors.newSingleThreadExecutor().execute {
                LoginManager.getInstance().logOut()
            }
            val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build()
            val client = GoogleSignIn.getClient(appContext!!, options)
            client.signOut()
            nwHelper!!.logout(
                cacheUsername,
                logoutSuccess(isShowLogin, appContext!!),
                logoutError()
            )
        } catch (e: Exception) {
            Log.e(TAG, "logout#Exception =" + e.message)
        }
    }

    /**
     * Turns on Crashlytics collection and logs any exception instead of throwing.
     */
    fun initCrashlytic(context: Context?) {
        try {
            val firebaseCrash = FirebaseCrashlytics.getInstance()
            firebaseCrash.isCrashlyticsCollectionEnabled = true
        } catch (e: Exception) {
            Log.e(TAG, "Crashlytic Init: " + e.message)
        }
    }

    /**
     * Track facebook install
     */
    private fun trackFBInstall(context: Context?) {
        var application: Application? = null
        try {
            var targetContext = context?.applicationContext
            
            // Nếu context truyền vào là null, cố gắng lấy từ appContext
            if (targetContext == null) {
                targetContext = appContext?.applicationContext
            }
            
            // Nếu vẫn null, bỏ qua tracking này
            if (targetContext == null) {
                Log.e(TAG, "trackFBInstall: context is null")
                return
            }
            
            // Khởi tạo FacebookSdk nếu chưa được khởi tạo
            if (!FacebookSdk.isInitialized()) {
                FacebookSdk.sdkInitialize(targetContext)
            }
            
            // Kiểm tra lại sau khi initialize
            if (!FacebookSdk.isInitialized()) {
                Log.e(TAG, "trackFBInstall: FacebookSdk still not initialized")
                return
            }
            
            trackFacebookApplicationId(targetContext)
            
            // Đảm bảo context là Application instance
            if (targetContext is Application) {
                application = targetContext
            } else {
                // Nếu không phải Application, lấy từ appContext
                application = appContext?.application
            }
            
            // Chỉ gọi activateApp nếu application không null
            if (application != null) {
                AppEventsLogger.activateApp(application)
            } else {
                Log.e(TAG, "trackFBInstall: application is null, skip activateApp")
            }
            
            trackGoogleAds(targetContext)
            useGTM(targetContext)
        } catch (e: Exception) {
            Log.e(TAG, "trackFBInstall failed: " + e.message, e)
        }
    }

    /**
     * Reads com.facebook.sdk.ApplicationId from the application meta-data and stores it only when
     * it is non-empty. Missing meta-data is logged, not thrown.
     */
    private fun trackFacebookApplicationId(context: Context?) {
        try {
            val applicationInfo = context!!.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            val bundle = applicationInfo.metaData
            if (bundle != null) {
                val fbAppId = bundle.getString("com.facebook.sdk.ApplicationId")
                if (!TextUtils.isEmpty(fbAppId)) {
                    Log.i(TAG, "" + fbAppId)
                    defaultInstance!!.preferenceHelper!!.setFacebookApplicationId(fbAppId)
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "Cant load meta-data, NameNotFound: " + e.message)
        } catch (e: NullPointerException) {
            Log.e(TAG, "Cant to load meta-data, NullPointer: " + e.message)
        }
    }

    private fun onFailedRequestIngameButton(): Response.ErrorListener {
        return OnFailedRequestIngameButtonListener()
    }

    /**
     * Passes the in-game button configuration to SplayHelper.parseJsonGetConfig. A parse failure
     * is only logged.
     */
    private fun onSuccessRequestIngameButton(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            Log.i(TAG, "onSuccessRequestIngameButton = $response")
            try {
                SplayHelper.parseJsonGetConfig(appContext!!, response)
            } catch (e: Exception) {
                Log.e(TAG, "onSuccessRequestIngameButton - Exception = " + e.message)
            }
        }
    }

    /**
     * Bundle.getBoolean returns false for a missing key, so an app without useGTM meta-data uses
     * the non-GTM branches everywhere.
     */
    private fun useGTM(context: Context?) {
        try {
            val ai = context!!.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            val bundle = ai.metaData
            if (bundle != null) {
                val useGTM = bundle.getBoolean("useGTM")
                defaultInstance!!.preferenceHelper!!.setUseGTM(useGTM)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "Cant load meta-data, NameNotFound: " + e.message)
        } catch (e: NullPointerException) {
            Log.e(TAG, "Cant to load meta-data, NullPointer: " + e.message)
        }

    }

    /**
     * Stores the ad application id from meta-data. A missing key stores null.
     */
    private fun trackGoogleAds(context: Context?) {
        try {
            val ai = context!!.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            val bundle = ai.metaData
            if (bundle != null) {
                val googleId = bundle.getString("com.google.android.gms.ads.APPLICATION_ID")
                defaultInstance!!.preferenceHelper!!.setGoogleAds(googleId)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "Cant load meta-data, NameNotFound: " + e.message)
        } catch (e: NullPointerException) {
            Log.e(TAG, "Cant to load meta-data, NullPointer: " + e.message)
        }

    }


    /**
     * Without a configuration it broadcasts com.splay.login.error, shows a toast and records the
     * load-error event. With one it asks the server to check the device session. If anything in
     * the try throws, the catch shows the progress dialog when the Activity is not finishing, then
     * makes the checkDevice request again.
     */
    private fun savedUserServer() {
        Log.i(TAG, "#getSavedUserServer")
        try {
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
            if (!appContext!!.isFinishing) {
                dialog = ProgressDialog(appContext!!)
                dialog!!.setMessage(appContext!!.getString(R.string.loading))
                appContext!!.runOnUiThread { dialog!!.show() }
            }

            nwHelper!!.checkDevice(checkDeviceSuccessListener(), checkDeviceErrorListener())
        }

    }

    /**
     * @return listener that handles the device's informations from server
     */
    private fun checkDeviceSuccessListener(): Response.Listener<JSONObject> {
        // The minimum-version check comes before status is read, so an outdated build gets only
        // the forced-update dialog. For example, minVersionAndroid 120 with version code 118 means
        // no session is stored.
        return Response.Listener { response ->
            if (BuildConfig.DEBUG) Log.i(TAG, "checkDeviceSuccessListener-response = $response")
            logger!!.info(TAG, response.toString())
            closeDialog()
            try {
                val status = response.optBoolean("status")
                val error_code = response.optInt("error_code")
                Log.i(TAG, "configuration!!.minVersionAndroid = " + configuration!!.minVersionAndroid)
                Log.i(TAG, "BuildConfig.VERSION_CODE = " + Utils.getAppVersionCode(appContext!!))
                if (configuration!!.minVersionAndroid > Utils.getAppVersionCode(appContext!!)) {
                    //bắt cập nhật
                    DialogManager.showPositiveDialog(appContext!!, appContext!!.resources.getString(R.string.title_register_err),
                            appContext!!.resources.getString(R.string.message_error_update),
                            UpdateDialogClickListener())
                } else if (status && error_code == 0) {
                    AnalyticsHelper.sendEvent("api_check_device", "success", "success")
                    // On success the session is stored before getWebPurchase, because that request
                    // reads accessToken from preferences.
                    val user = SplaySession.deserialize(response)!!
                    if (user != null) {
                        preferenceHelper!!.setSession(user)
                        nwHelper!!.getWebPurchase(TAG, preferenceHelper!!.accessToken, onGetPurchaseSuccess(), onGetPurchaseError())

                        // accountType 0 broadcasts login success straight away, with the email
                        // blanked in the parcelled session. Any other type shows the guest
                        // reminder dialog instead.
                        if (user.accountType == 0) {
                            //send local broadcast
                            val intent = Intent("com.splay.login.success")
                            val bundle = Bundle()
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
                } else if (error_code == Constants.ERROR_CODE_LOCKED_ACCOUNT) {
                    //account is locked
                    AnalyticsHelper.sendEvent("api_check_device", "error", "error: -48")
                    // A locked account or a required info update both clear the stored session
                    // before their dialog appears.
                    preferenceHelper!!.clear()
                    //display dialog
                    DialogManager.showLockedAccountDialog(appContext, response.optString("message"), LockedAccountClickListener(this@SplayGameSDK))
                } else if (error_code == Constants.ERROR_CODE_UPDATE_INFO_ACCOUNT) {
                    AnalyticsHelper.sendEvent("api_check_device", "error", "error: 234")
                    preferenceHelper!!.clear()
                    DialogManager.showPositiveDialog(appContext!!, appContext!!.resources.getString(R.string.title_register_err),
                            response.optString("message"), ErrorDialogClickListener(this@SplayGameSDK))
                } else {
                    // Any other error code clears the session and opens AuthenActivity for
                    // RC_REQUEST_LOGIN. handleActivityResult receives that result and broadcasts
                    // com.splay.login.cancel when the user backs out.
                    AnalyticsHelper.sendEvent("api_check_device", "error", "error: $error_code")
                    preferenceHelper!!.clear()
                    val intent = Intent(appContext, AuthenActivity::class.java)
                    val bundle = Bundle()
                    // loginMethods must not be null at runtime. Otherwise the
                    // exception lands in the catch below and the login screen is not opened.
                    bundle.putStringArrayList("com.valraren.gamesdk.login.methods", configuration!!.loginMethods!!)
                    intent.putExtras(bundle)
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    appContext!!.startActivityForResult(intent, Constants.RC_REQUEST_LOGIN)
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
        // A network failure is treated like an unknown error code: the session is cleared and the
        // login screen opens with the configured methods. This path also adds NEW_TASK to the
        // intent flags.
        return Response.ErrorListener { error ->
            try {
                Log.i(TAG, "checkDeviceErrorListener")
                Log.i(TAG, "checkDeviceErrorListener - error.cause!!.message " + error.cause?.message)
                Log.i(TAG, "checkDeviceErrorListener - error.cause!!.message " + error.message)
                closeDialog()
                if (error.cause != null && !TextUtils.isEmpty(error.cause!!.message)) {
                    AnalyticsHelper.sendEvent("api_check_device", "connection_error", Utils.standardizeLog(error.cause!!.message)!!)
                } else {
                    AnalyticsHelper.sendEvent("api_check_device", "connection_error", "connection_error")
                }

                preferenceHelper!!.clear()
                val intent = Intent(appContext, AuthenActivity::class.java)
                val bundle = Bundle()
                bundle.putStringArrayList("com.valraren.gamesdk.login.methods", configuration!!.loginMethods!!)
                intent.putExtras(bundle)
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                appContext!!.startActivityForResult(intent, Constants.RC_REQUEST_LOGIN)
            } catch (e: Exception) {
                Log.e(TAG, "Exception - checkDeviceErrorListener =" + e.message)
            }
        }
    }

    /**
     * On success the mobile number is stored. The update-info dialog is shown when the phone is
     * empty, or when all three emails are empty. For example, a phone with only facebook_email set
     * skips the dialog and broadcasts login success. The session-expired code sends no analytics
     * event.
     */
    fun onGetUserInfoSuccess(user: SplaySession): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            closeDialog()
            try {
                val status = response.optBoolean("status")
                val error_code = response.optInt("error_code")
                if (status && error_code == 0) {
                    AnalyticsHelper.sendEvent("api_user_info", "success", "success")
                    // optJSONObject returns null when data is missing. The optString call then
                    // throws, and the catch handles it.
                    val data = response.optJSONObject("data")
                    val phoneNumber = data.optString("mobile")
                    preferenceHelper!!.mobile = phoneNumber
                    val email = data.optString("email")
                    val facebookEmail = data.optString("facebook_email")
                    val googleEmail = data.optString("google_email")
                    if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(email) && TextUtils.isEmpty(facebookEmail) && TextUtils.isEmpty(googleEmail)) {
                        showDialog(user)
                    } else {

                        //send local broadcast
                        val intent = Intent("com.splay.login.success")
                        val bundle = Bundle()
                        user.email = ""
                        bundle.putParcelable("com.valraren.gamesdk.user", user)
                        intent.putExtras(bundle)
                        LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(intent)
                        Utils.showWelcomeMessage(appContext, user.userName)
                    }

                } else if (error_code != Constants.ERROR_CODE_SESSION_EXPIRED) {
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


    /**
     * A failed user-info request still broadcasts login success with the given session and shows
     * the welcome message. Here the session's email is not blanked first.
     */
    fun onGetUserInfoError(user: SplaySession): Response.ErrorListener {
        return Response.ErrorListener { error ->
            closeDialog()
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
     * Success requires the string _code to equal 1. The handler then clears the session and update
     * info, logs out of ThinkingData if it is in use, opens the login screen when asked, and
     * broadcasts com.splay.logout.success. Any other code only shows the server message. A missing
     * _code throws and broadcasts com.splay.logout.error.
     */
    private fun logoutSuccess(isShowLogin: Boolean, context: Context): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            Log.i(TAG, "logoutSuccess = $isShowLogin")
            Log.i(TAG, "logoutSuccess - response.toString()= $response")
            closeDialog()
            try {
                val errorCode = response.getString("_code")
                if ("1" == errorCode) {
                    AnalyticsHelper.sendEvent(
                        "api_log_out",
                        "success", "success"
                    )
                    Log.e("Locale", "" + LocaleManager.getLanguage(context))
                    Toast.makeText(context, R.string.logout_success, Toast.LENGTH_LONG).show()
                    this@SplayGameSDK.preferenceHelper!!.clear()
                    this@SplayGameSDK.preferenceHelper!!.clear_update_info()
                    if (Utils.checkEventThinkingData(appContext!!)) {
                        Log.i(TAG, "call trackingInfo")
                        TDAnalytics.logout()
                    } else {
                        Log.i(TAG, "thinking data not exist")
                    }
                    if (isShowLogin) {
                        val intent = Intent(context, AuthenActivity::class.java)
                        val bundle = Bundle()
                        bundle.putStringArrayList(
                            "com.valraren.gamesdk.login.methods",
                            this@SplayGameSDK.configuration!!.loginMethods!!
                        )
                        intent.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                                    or Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        )
                        intent.putExtras(bundle)
                        (context as Activity).startActivityForResult(intent, Constants.RC_REQUEST_LOGIN)
                    }

                    //Broadcast your success response
                    val logOutSuccess = Intent("com.splay.logout.success")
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
                val logOutError = Intent("com.splay.logout.error")
                val b = Bundle()
                b.putString("com.splay.gamesdk.error", "Server_Error: " + e.message)
                logOutError.putExtras(b)
                LocalBroadcastManager.getInstance(context).sendBroadcast(logOutError)
                Log.e(TAG, "logoutSuccess - Exception = " + e.message)
            }
        }
    }


    /**
     * Even on a network error the local session is cleared. Listeners receive
     * com.splay.logout.error with Network_Error.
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
            val logOutError = Intent("com.splay.logout.error")
            val b = Bundle()
            b.putString("com.splay.gamesdk.error", "Network_Error")
            logOutError.putExtras(b)
            LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(logOutError)
        }
    }


    /**
     * Both buttons end in a login-success broadcast and clear the update-info state. Confirm first
     * broadcasts UPDATE_ACCOUNT_INFO_ALERT, so that alert reaches receivers before the
     * login-success broadcast.
     */
    fun showDialog(user: SplaySession) {
        AnalyticsHelper.sendEvent(
            "update_account_dialog",
            "click", "show"
        )
        DialogManager.showUpdateInfoDialog(appContext, object : DialogManager.CustomDialogOnClick {
            // Only btn_ok confirms. A click on any other view counts as a dismissal.
            override fun onClick(v: View) = if (v.id == R.id.btn_ok) onConfirm() else onDismiss()

            fun onDismiss() {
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

            fun onConfirm() {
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

    /**
     * Any code of 0 or above counts as success. Each returned purchase is logged through
     * AnalyticsHelper. Then only the last transaction_id in the list is saved back to the server.
     * For example, purchases t1, t2 and t3 are all logged, and only t3 is saved. An empty list
     * saves nothing.
     */
    fun onGetPurchaseSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.debug(TAG, response.toString())
            Log.i(TAG, "response.toString() = $response")
            try {
                val errorCode = response.optInt("code")
                Log.i(TAG, "errorCode - onGetPurchaseSuccess = $errorCode")
                if (errorCode >= 0) {
                    AnalyticsHelper.sendEvent(
                        "api_get_w_purchases",
                        "success", "success"
                    )
                    val listPurchaseAppsFlyer = PurchaseModel.getList(response)!!

                    Log.i(TAG, "errorCode - onGetPurchaseSuccess = $errorCode")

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

    /**
     * A code of 0 or above records success. A negative code records the number in the error event.
     */
    fun onSavePurchaseSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.debug(TAG, response.toString())
            Log.i(TAG, "response - onSavePurchaseSuccess = $response")
            try {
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
     * Returns an empty string until both helpers exist, so it can be read before init without
     * throwing.
     */
    val avatarLink: String
        get() = if (preferenceHelper != null && nwHelper != null) nwHelper!!.getAvatarLink(preferenceHelper!!.userId) else ""

    /**
     * The upload needs both helpers and uses the stored accessToken. Without them an
     * invalid-session toast is shown and the callback is never called.
     */
    fun uploadImage(base64Image: String?, callback: OnUploadImageListener) {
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
            // The isFinishing check avoids dismissing against an Activity whose window is closing.
            // Any remaining exception is swallowed, so callers never fail here.
            if (!appContext!!.isFinishing && dialog != null && dialog!!.isShowing) {
                dialog!!.dismiss()
            }
        } catch (e: Exception) {
        }

    }

    /**
     * Sent only in GTM mode. The screen name goes into the bundle that Utils.getBundelAppsFlyer
     * builds.
     */
    fun sendEventScreen(screenName: String) {
        if (defaultInstance!!.preferenceHelper!!.useGTM) {
            Log.i(TAG, "sendEventScreen")
            defaultInstance!!.mFirebaseAnalytics!!.logEvent(
                "vtc_event_screen",
                Utils.getBundelAppsFlyer(appContext!!, "vtc_event_screen", screenName)
            )
        }
    }

    /**
     * Turns notification extras into a dialog, and only for security alerts. The title and message
     * come from the first non-null extra, in the order written. JSON in custom_data can override
     * the type, title and message. For example, extras with title A and custom_data of type
     * SECURITY_ALERT with message M give a dialog with title A and message M. Invalid JSON leaves
     * the type empty.
     */
    fun showNotifyWarringWhenLogin(data: Intent?) {
        Log.i(TAG, "showNotifyWarringWhenLogin")
        val bundle: Bundle? = data?.extras
        if (bundle == null) {
            Log.i(TAG, "bundle is null")
            return
        }
        Log.i(TAG, "bundle = $bundle")
        for (key in bundle.keySet()) {
            Log.i(TAG, "key=" + key + " value=" + bundle.get(key))
        }

        val customData = bundle.getString("custom_data")
        var notifyType = ""

        var title = bundle.getString("title_dialog") ?: bundle.getString("title") ?: bundle.getString("gcm.notification.title") ?: "Thông báo"
        var message = bundle.getString("message_dialog") ?: bundle.getString("body") ?: bundle.getString("message") ?: bundle.getString("gcm.notification.body") ?: ""

        if (!customData.isNullOrEmpty()) {
            try {
                val jsonObject = JSONObject(customData)
                notifyType = jsonObject.optString("type", "")
                title = jsonObject.optString("title", title)
                message = jsonObject.optString("message", message)
                Log.i(TAG, "custom_data = $customData")
                Log.i(TAG, "type from custom_data = $notifyType")
            } catch (e: Exception) {
                Log.e(TAG, "parse custom_data error", e)
            }
        } else {
            Log.i(TAG, "custom_data is null")

            if (bundle.getString("fragment_name") == "popup_notify_app") {
                notifyType = "SECURITY_ALERT"
            }
        }

        Log.i(TAG, "type = $notifyType")
        Log.i(TAG, "title = $title")
        Log.i(TAG, "message = $message")

        // fragment_name popup_notify_app passes this gate even when custom_data set a different
        // type.
        if (notifyType != "SECURITY_ALERT" && bundle.getString("fragment_name") != "popup_notify_app") {
            Log.i(TAG, "not security alert, ignore")
            return
        }

        if (message.isEmpty()) {
            Log.i(TAG, "message is empty, ignore show dialog")
            return
        }

        val activity = appContext
        if (activity == null) {
            Log.i(TAG, "appContext is null")
            return
        }

        DialogManager.showPositiveDialog(activity, title, message, DialogInterface.OnClickListener { _, _ -> })
    }

    /**
     * Reports only in GTM mode and only when time is at least 100. For example, time 80 sends
     * nothing. The four values are joined into one string.
     */
    fun ping_info(sourceIP: String, destinationIP: String, time: Int, data: String) {
        Log.i(TAG,"ping_info")
        if (defaultInstance!!.preferenceHelper!!.useGTM&&time>=100) {
            defaultInstance!!.mFirebaseAnalytics!!.logEvent("vtc_ping",Utils.getBundelAppsFlyer(appContext!!,"vtc_ping","sourceIP:" + sourceIP + "-destinationIP:" + destinationIP + "-time:" + time + "-data:" + data))
        }
    }

    /**
     * On success the mobile and email are stored. hasPassword picks the next screen: the
     * password-entry fragment when true, the delete-info fragment when false. Any other status
     * shows the account-not-exist toast.
     */
    private fun onCheckInfoSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response!!.toString())
            Log.i(TAG,"onCheckInfoSuccess")
            try {
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_user_info", "success", "success")
                    val userInfo = SplayUserInfo.deserialize(response)
                    preferenceHelper!!.mobile = userInfo!!.mobile
                    preferenceHelper!!.email = userInfo.email
                    if (userInfo.hasPassword!!) {
                        Log.i(TAG,"hasPassword = ${userInfo.hasPassword}")
                        val intent = Intent(appContext, AuthenActivity::class.java)
                        intent.putExtras(Bundle().apply { putString("fragment_name", "frag_delete_user_input_password") })
                        appContext!!.startActivity(intent)
                    } else {
                        Log.i(TAG,"hasPassword = ${userInfo.hasPassword}")
                        val intent = Intent(appContext, AuthenActivity::class.java);
                        intent.putExtras(Bundle().apply { putString("fragment_name", "frag_delete_user_info") })
                        appContext!!.startActivity(intent)
                    }
                } else {
                    AnalyticsHelper.sendEvent("api_user_info", "error", "Không tồn tại user")
                    Toast.makeText(appContext, appContext!!.getString(R.string.account_not_exist), Toast.LENGTH_SHORT).show()
                }
            } catch (ex: Exception) {
                AnalyticsHelper.sendEvent("api_user_info", "error", "error")
                ex.printStackTrace()
            }
        }
    }

    private fun trackIngameButton(context: Context) {
    }

    fun setUseSDKButton(isUseFloatButton: Boolean) {
    }

    companion object {
        private val TAG = "SplayGameSDK"
        /**
         * Volatile so a singleton assigned on one thread is seen by others.
         * sendEventScreen reads its helpers through this field rather than through the receiver.
         */
        @Volatile
        private var defaultInstance: SplayGameSDK? = null
        /**
         * Replaced on every inviteFacebook or postFacebook call. Only the latest manager receives
         * activity results.
         */
        private var mFbCallBackManager: CallbackManager? = null

        private const val VTC_EVENT_SCREEN = "vtc_event_screen"
        /**
         * trackEvent compares incoming names against this constant and four others below it.
         * sentEventToServer then uses the name as its de-duplication key.
         */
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
        /**
         * A stored serviceId equal to this value makes the banner and in-game button paths do
         * nothing.
         */
        private val SERVICEID_DEFAULT = 0L
        /**
         * Holds popup or trigger-banner. Written by the show methods and read when the banner
         * response arrives.
         */
        private var type_banner: String? = null
        private var local = 4
        /**
         * Held as an Activity. Methods that read it with !! throw if it has not been set.
         * An Activity rather than an application context. It is needed to start AuthenActivity and
         * show dialogs, and only this class can assign it.
         * A process-wide Activity reference. Callbacks use it for broadcasts, toasts and dialogs,
         * and most dereference it with !!, so it must be set before any request completes.
         */
        private var appContext: Activity? = null
        /**
         * Armed by showImageActivityWhenLogin and showImageActivityWhenCall, and cleared by the
         * first banner response.
         */
        private var isShowDiaLog = false

        @JvmStatic
        fun getAppContext(): Activity? = appContext

        /**
         * Logs first and then throws on the !! when init has never run, so callers get an
         * exception rather than null.
         */
        @Synchronized
        fun getInstance(): SplayGameSDK {
            if (defaultInstance == null) Log.d(TAG, "SDK Instance is null")
            return defaultInstance!!
        }

        @JvmStatic
        @Synchronized
        fun init(context: Activity,apiKey:String?,sandboxApiKey:String?): SplayGameSDK {
            Log.i(TAG, "init")
            if (defaultInstance == null) defaultInstance = SplayGameSDK()
            appContext = context
            defaultInstance!!.preferenceHelper = SplayPrefHelper.getInstance(context)
            defaultInstance!!.initCrashlytic(context)
            // Only creates the dialog. savedUserServer shows it, and the response handlers dismiss
            // it.
            defaultInstance!!.openDialog()
            defaultInstance!!.trackFBInstall(context)
            defaultInstance!!.nwHelper=SplayNetworkHelper.getInstance()!!.init(appContext,apiKey,sandboxApiKey)
            AnalyticsHelper.prepareAnalytics(appContext)

            try {
                val appCtx = appContext?.applicationContext
                if (appCtx != null) {
                    if (!FacebookSdk.isInitialized()) {
                        FacebookSdk.sdkInitialize(appCtx)
                    }
                    if (FacebookSdk.isInitialized()) {
                        defaultInstance!!.fbLogger = AppEventsLogger.newLogger(appCtx)
                    } else {
                        Log.e(TAG, "FacebookSdk init failed, skip AppEventsLogger.newLogger")
                    }
                } else {
                    Log.e(TAG, "appContext is null, skip Facebook logger")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Init Facebook logger failed: ${e.message}", e)
            }

            defaultInstance!!.mFirebaseAnalytics = FirebaseAnalytics.getInstance(appContext!!)
            defaultInstance!!.logger = SplayLogHelper(appContext)
            defaultInstance!!.mAppsFlyerLib = AppsFlyerLib.getInstance()
            VolleyHelper.getInstance(context)
            defaultInstance!!.setApiKey(apiKey)
            defaultInstance!!.setSandboxApiKey(sandboxApiKey)
            defaultInstance!!.setApiKeyPreference(apiKey)
            defaultInstance!!.setSandboxApiKeyPreference(sandboxApiKey)
            setLanguage()
            trackAppFlyerInstall(context)

            defaultInstance!!.preferenceHelper!!.packageName = context.packageName
            Log.i(TAG,"packageName = ${context.packageName}")

            CompanionInit(context).execute()
            defaultInstance!!.config()
            // LocalBroadcastManager ignores unregistering a receiver that is not registered, so
            // unregistering first means repeated init calls leave exactly one registration for the
            // login and logout actions.
            LocalBroadcastManager.getInstance(context).run {
                unregisterReceiver(sessionReceiver)
                registerReceiver(sessionReceiver, IntentFilter("com.splay.login.success").apply { addAction("com.splay.logout.success") })
            }

            trackFirstOpen()

            return defaultInstance!!
        }

        /**
         * One-shot under the firstOpen marker. In GTM mode only Firebase gets the GTM bundle.
         * Otherwise Facebook, Firebase and the server endpoint each get the bare event. AppsFlyer
         * is sent the event in both cases.
         */
        private fun trackFirstOpen() {
            Log.i(TAG,"trackFirstOpen")
            if (TextUtils.isEmpty(defaultInstance!!.preferenceHelper!!.firstOpen)) {
                Log.i(TAG,"get first open")
                AppsFlyerLib.getInstance().logEvent(appContext, "vtc_complete_first_open", null)
                Log.i(TAG,"trackFirstOpen_1")
                if (defaultInstance!!.preferenceHelper!!.useGTM) {
                    defaultInstance!!.mFirebaseAnalytics!!.logEvent("vtc_complete_first_open", Utils.getBundelAppsFlyer(appContext, "vtc_complete_first_open", ""))
                } else {
                    defaultInstance!!.fbLogger!!.logEvent("vtc_complete_first_open", null)
                    defaultInstance!!.mFirebaseAnalytics!!.logEvent("vtc_complete_first_open", null)
                    defaultInstance!!.nwHelper!!.sendDataToVTCServer("vtc_complete_first_open",onLoginSuccess(),onLoginError(),true,null)
                }
                defaultInstance!!.preferenceHelper!!.firstOpen = "first_open"
            }
        }

        /**
         * Called only from onGetConfigSuccess. The loadSdk marker keeps it to one report per
         * install, including the server and ThinkingData calls in the non-GTM branch.
         */
        private fun trackLoadSdk() {
            Log.i(TAG, "trackLoadSdk")
            if (TextUtils.isEmpty(defaultInstance!!.preferenceHelper!!.loadSdk)) {
                Log.i(TAG, "sent event load sdk success")
                AppsFlyerLib.getInstance().logEvent(getAppContext(), "vtc_complete_load_sdk", null)
                if (defaultInstance!!.preferenceHelper!!.useGTM) {
                    defaultInstance!!.mFirebaseAnalytics!!.logEvent(
                        "vtc_complete_load_sdk",
                        Utils.getBundelAppsFlyer(getAppContext(), "vtc_complete_load_sdk", "")
                    )
                } else {
                    defaultInstance!!.fbLogger!!.logEvent("vtc_complete_load_sdk", null)
                    defaultInstance!!.mFirebaseAnalytics!!.logEvent("vtc_complete_load_sdk", null)
                    defaultInstance!!.nwHelper!!.sendDataToVTCServer(
                        "vtc_complete_load_sdk",
                        onLoginSuccess(),
                        onLoginError(),
                        true,
                        null
                    )

                    val data = JSONObject()
                    defaultInstance!!.nwHelper!!.sendEventThinkingData(
                        "vtc_complete_load_sdk",
                        data,
                        getAppContext()
                    )
                }

                defaultInstance!!.preferenceHelper!!.loadSdk = "loadSdk"
            } else {
                Log.i(TAG, "sent event load sdk failed")
            }
        }

        /**
         * Reports only when neither the error marker nor the success marker is set. An install
         * that has logged a successful load never reports a load error, and a second failure is
         * not reported again.
         */
        private fun trackLoadSdkError() {
            Log.i(TAG, "trackLoadSdkError")
            if (TextUtils.isEmpty(defaultInstance!!.preferenceHelper!!.loadSdkError) && TextUtils.isEmpty(
                    defaultInstance!!.preferenceHelper!!.loadSdk
                )
            ) {
                Log.i(TAG, "sent event load sdk success")
                AppsFlyerLib.getInstance().logEvent(getAppContext(), "vtc_load_sdk_error", null)
                if (defaultInstance!!.preferenceHelper!!.useGTM) {
                    defaultInstance!!.mFirebaseAnalytics!!.logEvent(
                        "vtc_load_sdk_error", Utils.getBundelAppsFlyer(
                            getAppContext(),
                            "vtc_load_sdk_error",
                            ""
                        )
                    )
                } else {
                    defaultInstance!!.fbLogger!!.logEvent("vtc_load_sdk_error", null)
                    defaultInstance!!.mFirebaseAnalytics!!.logEvent("vtc_load_sdk_error", null)
                    defaultInstance!!.nwHelper!!.sendDataToVTCServer(
                        "vtc_load_sdk_error",
                        onLoginSuccess(),
                        onLoginError(),
                        true,
                        null
                    )

                    val data = JSONObject()
                    defaultInstance!!.nwHelper!!.sendEventThinkingData(
                        "vtc_load_sdk_error",
                        data,
                        getAppContext()
                    )
                }
                defaultInstance!!.preferenceHelper!!.loadSdkError = "loadSdkError"
            } else {
                Log.i(TAG, "sent event load sdk error failed")
            }
        }

        /**
         * Reads appflyer.key from manifest meta-data. A missing key makes getString return null,
         * which throws on the !!, and the NullPointerException catch logs it. With a key,
         * AppsFlyer is initialised, IMEI collection is turned off, and tracking starts. The
         * AppsFlyer UID and the key are then stored in preferences.
         */
        private fun trackAppFlyerInstall(context: Activity?) {
            val conversionDataListener = object : AppsFlyerConversionListener {
                override fun onConversionDataSuccess(conversionData: Map<String, Any>?) {
                    Log.i(TAG, "onConversionDataSuccess")
                }

                override fun onConversionDataFail(errorMessage: String?) {
                    Log.e(TAG, "onConversionDataFail: $errorMessage")
                }

                override fun onAppOpenAttribution(attributionData: Map<String, String>?) {
                    Log.i(TAG, "onAppOpenAttribution")
                }

                override fun onAttributionFailure(errorMessage: String?) {
                    Log.e(TAG, "onAttributionFailure: $errorMessage")
                }
            }
            try {
                val ai = context!!.packageManager.getApplicationInfo(
                    context.packageName,
                    PackageManager.GET_META_DATA
                )
                val bundle = ai.metaData
                if (bundle != null) {
                    val key = bundle.getString("appflyer.key")!!
                    if (key != null && !TextUtils.isEmpty(key)) {
                        AppsFlyerLib.getInstance().init(
                            key,
                            conversionDataListener,
                            getAppContext()!!
                        )
                        AppsFlyerLib.getInstance().setCollectIMEI(false)
                        AppsFlyerLib.getInstance().start(getAppContext()!!)
                        val appsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(context)
                        Log.i(TAG, "appsFlyerId = $appsFlyerId")
                        defaultInstance!!.preferenceHelper!!.appsFlyerId = appsFlyerId
                        defaultInstance!!.preferenceHelper!!.appFlyerKey = key
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                Log.e(TAG, "Cant load meta-data, NameNotFound: " + e.message)
            } catch (e: NullPointerException) {
                Log.e(TAG, "Cant to load meta-data, NullPointer: " + e.message)
            }
        }

        private fun trackAdbrixInstall(context: Activity) {}

        /**
         * The login request code is handled fully here. A canceled result broadcasts
         * com.splay.login.cancel, and any other login result is only returned from. All other
         * request codes go to the current Facebook CallbackManager, if one exists.
         */
        @JvmStatic
        fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            if (requestCode == Constants.RC_REQUEST_LOGIN) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    // Login screen was canceled: notify listeners through a local broadcast
                    val ctx = getAppContext()
                    if (ctx == null) {
                        Log.e("SplayGameSDK", "appContext is null when login canceled")
                    } else {
                        val intent = Intent("com.splay.login.cancel")
                        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent)
                    }
                }
                return
            }
            try {
                if (mFbCallBackManager != null) {
                    mFbCallBackManager?.onActivityResult(requestCode, resultCode, data)
                } else {
                    Log.e("SplayGameSDK", "mFbCallBackManager is null")
                }
            } catch (e: Exception) {
                Log.e("SplayGameSDK", "handleActivityResult error", e)
            }
        }

        /**
         * Like the log wrappers below it, this prepares AnalyticsHelper on first use, so it can be
         * called without init, and then logs through it.
         */
        fun logStartUpdateResourceEvent(context: Context, userId: String?, success: Boolean) {
            if (!AnalyticsHelper.isInitialized()) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logStartUpdateResourceEvent(userId, success)
        }

        fun logCompletedUpdateResourceEvent(context: Context, userId: String?, success: Boolean) {
            if (!AnalyticsHelper.isInitialized()) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logCompletedUpdateResourceEvent(userId, success)
        }

        fun logStartTutorialEvent(context: Context, userId: String?, success: Boolean) {
            if (!AnalyticsHelper.isInitialized()) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logStartTutorialEvent(userId, success)
        }

        fun logCompletedTutorialEvent(context: Context, userId: String?, success: Boolean) {
            if (!AnalyticsHelper.isInitialized()) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logCompletedTutorialEvent(userId, success)
        }

        @Suppress("unused")
        fun logInitiatedCheckoutEvent(context: Context, productId: String, paymentType: String) {
            if (!AnalyticsHelper.isInitialized()) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logInitiatedCheckoutEvent(productId, paymentType)
        }

        fun logPurchaseEvent(
            context: Context,
            productId: String,
            paymentType: String,
            purchaseAmount: Double
        ) {
            if (!AnalyticsHelper.isInitialized()) {
                AnalyticsHelper.prepareAnalytics(context)
            }
        }

        fun logAchievedLevelEvent(context: Context, level: Long, userId: String?) {
            if (!AnalyticsHelper.isInitialized()) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logAchievedLevelEvent(level, userId)
        }

        @Suppress("unused")
        fun logSpentCreditsEvent(
            context: Context, itemId: String,
            virtualCurrencyName: String,
            totalValue: Double
        ) {
            if (!AnalyticsHelper.isInitialized()) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logSpentCreditsEvent(itemId, virtualCurrencyName, totalValue)
        }

        /**
         * Applies the language saved by LocaleManager as the default Locale and as the stored
         * Activity's base resources configuration. An empty saved language leaves both unchanged.
         */
        private fun setLanguage() {
            val lan = LocaleManager.getLanguage(getAppContext())
            Log.i(TAG, "setLanguage-lan = $lan")
            if (!TextUtils.isEmpty(lan)) {
                val locale = Locale(lan.toString())
                Locale.setDefault(locale)

                val configuration = Configuration()
                configuration.locale = locale
                getAppContext()!!.baseContext.resources.updateConfiguration(
                    configuration,
                    getAppContext()!!.baseContext.resources.displayMetrics
                )
            }
        }

        /**
         * Every login passes here: the deep-link payload is confirmed, the play-time loop starts
         * with a partner token and the OneSignal email tags are sent. A logout, or the next
         * login, stops the running play-time loop.
         */
        private val sessionReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val app = appContext!!.application as SplayApplication
                // Runs for both actions before the action filter. A logout stops the loop, and a
                // new login clears any loop left from the previous session before a new one
                // starts.
                stopPlayTime(app)
                if (intent.action != "com.splay.login.success") return
                val nwHelper = defaultInstance!!.nwHelper!!
                // The deep-link confirmation is sent only when the app was opened through a deep
                // link.
                if (app.isOpenAppByDeeplink) nwHelper.confirmLogin(onLoginSuccess(), onLoginError())
                val pref = defaultInstance!!.preferenceHelper!!
                // A null sign from Utils.getSign is sent as an empty string. The token in the
                // response starts the play-time loop.
                nwHelper.getPartnerLogin(Utils.getSign(pref.userId, app).orEmpty(), pref.userId, onPartnerLoginSuccess(app), PartnerLoginErrorListener())
                // Sends 1 or 0 for whether an email and a mobile number are stored. An empty
                // string counts as missing.
                RequestDataOnesignalEmailTask(app, if (pref.email.isNullOrEmpty()) 0 else 1, if (pref.mobile.isNullOrEmpty()) 0 else 1).execute()
            }
        }
        /**
         * Lazy, so the main-looper Handler is created on first use. The play-time runnable is
         * posted to it and removed from it.
         */
        private val playTimeHandler by lazy { Handler(Looper.getMainLooper()) }
        /**
         * Pairs the running flag with the runnable it controls. It is null whenever no play-time
         * loop exists.
         */
        private var playTime: Pair<AtomicBoolean, SendDataTimePlayerRunnable>? = null

        /**
         * Sets the flag to false first, so a run already in progress sees the stop. Pending posts
         * are then removed and the foreground listener detached, so a later foreground change
         * cannot restart the old loop.
         */
        private fun stopPlayTime(app: SplayApplication) {
            playTime?.let { (running, runnable) ->
                running.set(false)
                playTimeHandler.removeCallbacks(runnable)
            }
            playTime = null
            app.setAppStateListener(null)
        }

        /** Counts play time every 60 s and reports it every 300 s while the game is in the foreground. */
        private fun onPartnerLoginSuccess(app: SplayApplication): Response.Listener<JSONObject> = Response.Listener { response ->
            try {
                val token = response.getJSONObject("data").getString("token")
                // The partner-login response can arrive after another loop has started, so any
                // existing loop is stopped before the new one is built.
                stopPlayTime(app)
                // The flag starts false and is set true below only if the app is in the foreground
                // now. The listener gets the same flag, handler, runnable and counter.
                val running = AtomicBoolean()
                val total = AtomicInteger()
                val runnable = SendDataTimePlayerRunnable(running, total, 60, 300, token, appContext!!, playTimeHandler)
                playTime = running to runnable
                app.setAppStateListener(SendDataTimePlayerListener(token, appContext!!, running, playTimeHandler, runnable, total))
                if (app.isAppInForeground()) {
                    running.set(true)
                    playTimeHandler.post(runnable)
                }
            } catch (e: JSONException) {
                Log.e(TAG, "JSONException " + e.message)
            }
        }

        /**
         * The OneSignal tasks use these handlers for logging only. A failure is not retried.
         */
        private fun onSendDataOneSignalSuccess(): Response.Listener<JSONObject> {
            return Response.Listener { _: JSONObject? ->
                try {
                    Log.i(TAG, "onSendDataOneSignalSuccess")
                } catch (e: JSONException) {
                    Log.e(TAG, "JSONException " + e.message)
                }
            }
        }

        private fun onSendDataOneSignalError(): Response.ErrorListener {
            return Response.ErrorListener { _: VolleyError? ->
                Log.i(TAG, "onSendDataOneSignalError")
            }
        }

        /**
         * A shared logging-only listener for the event calls sent without waiting for a result. A
         * missing code, message or data field is caught and logged.
         */
        private fun onLoginSuccess(): Response.Listener<JSONObject> {
            return Response.Listener { response: JSONObject? ->
                try {
                    val code = response!!.getInt("code")
                    val message = response.getString("message")
                    val data = response.getString("data")
                    Log.i(TAG, "code = $code")
                    Log.i(TAG, "message = $message")
                    Log.i(TAG, "data = $data")
                    Log.i(TAG, "onResponse")
                } catch (e: JSONException) {
                    Log.e(TAG, "JSONException " + e.message)
                }
            }
        }

        private fun onLoginError(): Response.ErrorListener {
            return Response.ErrorListener { _: VolleyError? ->
                Log.i(TAG, "onErrorResponse")
            }
        }

        /**
         * Makes a blocking network read, so it must run off the main thread. ExternalIP calls it
         * from doInBackground. It returns the first line of the response. No network, or any
         * failure, gives an empty string, and the reader is closed on both the success and failure
         * paths.
         */
        private fun getExternalIpAddress(): String? {

            if (Utils.isNetworkAvailable(getAppContext())) {
                try {
                    val url = URL(SplayNetworkHelper.local("https://checkip.amazonaws.com"))
                    var reader: BufferedReader? = null
                    val ip: String? = try {
                        reader = BufferedReader(InputStreamReader(url.openStream()))
                        reader.readLine()
                    } catch (e: Throwable) {
                        try {
                            reader?.close()
                        } catch (e1: IOException) {
                            Log.e(TAG, "IOException " + e1.message)
                        }
                        throw e
                    }
                    try {
                        reader!!.close()
                    } catch (e: IOException) {
                        Log.e(TAG, "IOException " + e.message)
                    }
                    return ip
                } catch (e: Exception) {
                    Log.e(TAG, "Exception " + e.message)
                    return ""
                }
            } else {
                return ""
            }
        }
    }

    /**
     * Runs getExternalIpAddress on a background thread and passes the result to the listener in
     * onPostExecute, which AsyncTask runs on the main thread.
     */
    private class ExternalIP(listener: ExternalIpInterface) : AsyncTask<Void?, Void?, String>() {
        private val listener: ExternalIpInterface
        override fun doInBackground(vararg params: Void?): String? {
            return getExternalIpAddress()
        }

        override fun onPostExecute(externalIp: String?) {
            listener.callback(externalIp)
        }

        init {
            this.listener = listener
        }
    }

    /**
     * Receives the external address, or an empty string, from ExternalIP.
     */
    private interface ExternalIpInterface {
        fun callback(externalIp: String?)
    }
}
