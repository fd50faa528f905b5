package com.valraren.gamesdk.core

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import com.android.volley.Response
import com.appsflyer.AppsFlyerLib
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import com.valraren.gamesdk.AuthenActivity
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.helper.SplayLogHelper
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.helper.VolleyHelper
import com.valraren.gamesdk.models.SplayUserInfo
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R
import org.json.JSONObject

class SplayGameSDK protected constructor() {

    companion object {
        var appContext: Activity? = null
            protected set
        private val TAG = SplayGameSDK::class.java.simpleName
        @JvmStatic
        @Volatile
        private var defaultInstance: SplayGameSDK? = null

        @Synchronized
        fun getInstance(): SplayGameSDK {
            // init must run first; otherwise the !! below throws NullPointerException after this
            // log line.
            if (defaultInstance == null) Log.d(TAG, "SDK Instance is null")
            return defaultInstance!!
        }

        @JvmStatic
        @Synchronized
        fun init(context: Activity,apiKey:String?,sandboxApiKey:String?): SplayGameSDK {
            Log.i(TAG, "init")
            // The instance is created once; later init calls reuse it but rebind appContext and
            // rerun every setup step below.
            if (defaultInstance == null) defaultInstance = SplayGameSDK()
            // Assigned before the helpers below, which read appContext instead of the context
            // parameter.
            appContext = context
            defaultInstance!!.preferenceHelper = SplayPrefHelper.getInstance(context)
            defaultInstance!!.initCrashlytic(context)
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
                    // Checked again after sdkInitialize; if the SDK is still not initialized,
                    // fbLogger stays null.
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

            // Runs last because it reads preferenceHelper, fbLogger, mFirebaseAnalytics and
            // nwHelper, which are all assigned above.
            trackFirstOpen()

            return defaultInstance!!
        }

        private fun trackFirstOpen() {
            Log.i(TAG,"trackFirstOpen")
            // An empty firstOpen value means the first-open event has not been recorded yet on
            // this install.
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
                // Stored after the events are sent, so later launches skip this block and the
                // event fires only once.
                defaultInstance!!.preferenceHelper!!.firstOpen = "first_open"
            }
        }
    }

    private var fbLogger: AppEventsLogger? = null
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    var preferenceHelper: SplayPrefHelper? = null
    var logger: SplayLogHelper? = null
    var nwHelper: SplayNetworkHelper? = null
    private var mAppsFlyerLib: AppsFlyerLib? = null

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

        // Dialog-specific keys win over generic ones, then the FCM notification key, then the
        // default title.
        var title = bundle.getString("title_dialog") ?: bundle.getString("title") ?: bundle.getString("gcm.notification.title") ?: "Thông báo"
        var message = bundle.getString("message_dialog") ?: bundle.getString("body") ?: bundle.getString("message") ?: bundle.getString("gcm.notification.body") ?: ""

        if (!customData.isNullOrEmpty()) {
            try {
                val jsonObject = JSONObject(customData)
                notifyType = jsonObject.optString("type", "")
                // optString falls back to the bundle value, so custom_data only overrides keys it
                // actually contains.
                title = jsonObject.optString("title", title)
                message = jsonObject.optString("message", message)
                Log.i(TAG, "custom_data = $customData")
                Log.i(TAG, "type from custom_data = $notifyType")
            } catch (e: Exception) {
                // On bad JSON the bundle title and message stay, and notifyType stays empty, so
                // the dialog shows only for the popup_notify_app fragment.
                Log.e(TAG, "parse custom_data error", e)
            }
        } else {
            Log.i(TAG, "custom_data is null")

            // Without custom_data, the popup_notify_app fragment alone marks the notification as a
            // security alert.
            if (bundle.getString("fragment_name") == "popup_notify_app") {
                notifyType = "SECURITY_ALERT"
            }
        }

        Log.i(TAG, "type = $notifyType")
        Log.i(TAG, "title = $title")
        Log.i(TAG, "message = $message")

        // Only security alerts reach the dialog; any other push is dropped here.
        if (notifyType != "SECURITY_ALERT" && notifyType != "SECURITY_ALERT" && bundle.getString("fragment_name") != "popup_notify_app") {
            Log.i(TAG, "not security alert, ignore")
            return
        }

        // An alert with no message shows nothing rather than an empty dialog.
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

    fun ping_info(sourceIP: String, destinationIP: String, time: Int, data: String) {
        Log.i(TAG,"ping_info")
        // Only slow pings are logged, and only when GTM is on: time 100 is sent, time 99 is
        // dropped.
        if (defaultInstance!!.preferenceHelper!!.useGTM&&time>=100) {
            defaultInstance!!.mFirebaseAnalytics!!.logEvent("vtc_ping",Utils.getBundelAppsFlyer(appContext!!,"vtc_ping","sourceIP:" + sourceIP + "-destinationIP:" + destinationIP + "-time:" + time + "-data:" + data))
        }
    }

    private fun onCheckInfoSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response!!.toString())
            Log.i(TAG,"onCheckInfoSuccess")
            try {
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                // Both must hold; a missing status reads as false and a missing error_code reads
                // as 0.
                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_user_info", "success", "success")
                    val userInfo = SplayUserInfo.deserialize(response)
                    preferenceHelper!!.mobile = userInfo!!.mobile
                    preferenceHelper!!.email = userInfo.email
                    // With a password the user must re-enter it before deletion; otherwise the
                    // info screen opens directly.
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
}
