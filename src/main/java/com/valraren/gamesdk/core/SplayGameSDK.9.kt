package com.valraren.gamesdk.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.AsyncTask
import android.text.TextUtils
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.volley.Response
import com.android.volley.VolleyError
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.facebook.CallbackManager
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.helper.SplayLogHelper
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.utils.LocaleManager
import com.valraren.gamesdk.utils.Utils

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL
import java.util.Locale
import kotlin.jvm.JvmStatic

import org.json.JSONException
import org.json.JSONObject

class SplayGameSDK {

    companion object {
        val TAG: String = SplayGameSDK::class.java.simpleName

        @Volatile
        private var defaultInstance: SplayGameSDK? = null
        private var appContext: Activity? = null
        private var mFbCallBackManager: CallbackManager? = null

        private fun trackLoadSdk() {
            Log.i(TAG, "trackLoadSdk")
            // The load event is sent at most once per install. The pref stays empty until the
            // marker below is stored, and after that every call only logs the "failed" line.
            // defaultInstance and its preferenceHelper must already be set, or the !! throws.
            if (TextUtils.isEmpty(defaultInstance!!.preferenceHelper!!.loadSdk)) {
                Log.i(TAG, "sent event load sdk success")
                AppsFlyerLib.getInstance().logEvent(getAppContext(), "vtc_complete_load_sdk", null)
                // With useGTM, only Firebase receives the event, carrying the AppsFlyer-style
                // bundle. Facebook, the VTC server and ThinkingData are reached only in the other
                // branch. AppsFlyer gets the event in both branches.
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

                // The marker is stored as soon as the calls are issued, whatever the callbacks
                // later report, so a failed send is never repeated by a later call.
                defaultInstance!!.preferenceHelper!!.loadSdk = "loadSdk"
            } else {
                Log.i(TAG, "sent event load sdk failed")
            }
        }

        private fun trackLoadSdkError() {
            Log.i(TAG, "trackLoadSdkError")
            // The error event fires only when neither the error marker nor the success marker is
            // stored. An install that has already loaded never reports an error, and the error is
            // reported at most once.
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
                // A null context and a missing "appflyer.key" entry both throw at a !!. The
                // NullPointerException catch below handles both cases, so AppsFlyer is silently
                // left uninitialised and only a log line remains.
                val ai = context!!.packageManager.getApplicationInfo(
                    context.packageName,
                    PackageManager.GET_META_DATA
                )
                val bundle = ai.metaData
                if (bundle != null) {
                    val key = bundle.getString("appflyer.key")!!
                    if (key != null && !TextUtils.isEmpty(key)) {
                        // Init and start use getAppContext() rather than the context argument, so
                        // both must be non-null. The UID is read only after start and is stored in
                        // prefs together with the key.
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

        @JvmStatic
        fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            // Request code 10024 is consumed here and never reaches the Facebook callback manager.
            // Only RESULT_CANCELED produces the broadcast; other result codes for it are dropped.
            if (requestCode == 10024) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    // Login screen was canceled: notify listeners through a local broadcast
                    val ctx = getAppContext()
                    if (ctx == null) {
                        Log.e("SplayGameSDK", "appContext is null when login canceled")
                    } else {
                        val intent = Intent("com.splay.login.cancel")
                        // The broadcast stays inside this app's process. Receivers must register
                        // through LocalBroadcastManager for the action "com.splay.login.cancel".
                        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent)
                    }
                }
                return
            }
            try {
                // Every other request code goes to the Facebook callback manager when one is set.
                // Its exceptions are logged and never reach the host activity.
                if (mFbCallBackManager != null) {
                    mFbCallBackManager?.onActivityResult(requestCode, resultCode, data)
                } else {
                    Log.e("SplayGameSDK", "mFbCallBackManager is null")
                }
            } catch (e: java.lang.Exception) {
                Log.e("SplayGameSDK", "handleActivityResult error", e)
            }
        }

        fun logStartUpdateResourceEvent(context: Context, userId: String?, success: Boolean) {
            // Each logging entry point prepares AnalyticsHelper lazily with the given context, so
            // games may log before any explicit setup.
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

        private fun setLanguage() {
            val lan = LocaleManager.getLanguage(getAppContext())
            Log.i(TAG, "setLanguage-lan = $lan")
            if (!TextUtils.isEmpty(lan)) {
                // The Locale is built from the language code alone, with no country. setDefault
                // changes the default for the whole process, not just this activity.
                val locale = Locale(lan.toString())
                Locale.setDefault(locale)

                // The fresh Configuration carries only the locale. It is applied to the base
                // context's resources using the current display metrics.
                val configuration = Configuration()
                configuration.locale = locale
                getAppContext()!!.baseContext.resources.updateConfiguration(
                    configuration,
                    getAppContext()!!.baseContext.resources.displayMetrics
                )
            }
        }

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

        private fun onLoginSuccess(): Response.Listener<JSONObject> {
            return Response.Listener { response: JSONObject? ->
                try {
                    // A success body must contain "code", "message" and "data". A missing key
                    // throws JSONException, which is logged. A null response throws at the !!, and
                    // that is not caught here.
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
         * This does network I/O, so it has to run off the main thread; ExternalIP calls it from
         * doInBackground. It returns "" when offline or on any exception, null when the response
         * body is empty, and otherwise only the first line.
         */
        private fun getExternalIpAddress(): String? {

            if (Utils.isNetworkAvailable(getAppContext())) {
                try {
                    val url = URL("https://checkip.amazonaws.com")
                    var `in`: BufferedReader? = null
                    val ip: String? = try {
                        `in` = BufferedReader(InputStreamReader(url.openStream()))
                        `in`.readLine()
                    } catch (e: Throwable) {
                        try {
                            `in`?.close()
                        } catch (e1: IOException) {
                            Log.e(TAG, "IOException " + e1.message)
                        }
                        throw e
                    }
                    try {
                        `in`!!.close()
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

    private var configuration: SplayConfig? = null
    private var preferenceHelper: SplayPrefHelper? = null
    private var nwHelper: SplayNetworkHelper? = null
    private var logger: SplayLogHelper? = null
    private var fbLogger: AppEventsLogger? = null
    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    /**
     * getExternalIpAddress runs on a worker thread, and the result is handed to the listener in
     * onPostExecute on the main thread.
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

    private interface ExternalIpInterface {
        fun callback(externalIp: String?)
    }
}
