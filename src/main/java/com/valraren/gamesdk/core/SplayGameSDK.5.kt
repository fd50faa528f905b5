package com.valraren.gamesdk.core

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import com.android.volley.Response
import com.android.volley.VolleyError
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.valraren.gamesdk.AuthenActivity
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.helper.BadWordFilter
import com.valraren.gamesdk.helper.SplayLogHelper
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.utils.LocaleManager
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.Executors

class SplayGameSDK {

    private var SHOW_LOGIN_FROM: Boolean = false
    private var nwHelper: SplayNetworkHelper? = null
    var preferenceHelper: SplayPrefHelper? = null
        private set
    var configuration: SplayConfig? = null
    var logger: SplayLogHelper? = null
        private set
    private var mLastClickTime: Long = 0

    /**
     * Show dialog update information
     */
    fun showDialogUpdateInformationFragment() {
        Log.i(TAG, "showDialogUpdateInformationFragment")
        // AuthenActivity receives the screen key in the "fragment_name" extra. The same pattern is
        // used for payment below.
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
        // Null becomes an empty string. Blank input is returned unchanged, without filtering.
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
        // The name is trimmed first, so whitespace-only names are rejected as empty.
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

    fun buyInAppItem(productId: String, orderId: String) {
        logger!!.error("IAP", "$productId--$orderId")
        val currentTime = SystemClock.elapsedRealtime()
        // Debounce window of 3000 ms, measured with elapsedRealtime so that wall-clock changes
        // cannot shorten it. Example: last accepted call at 10000 and a new one at 12500 gives
        // 2500, which is under 3000, so only the toast is shown.
        if (currentTime - mLastClickTime >= 3000) {
            mLastClickTime = SystemClock.elapsedRealtime()
            // Account type 1 gets the guest payment dialog instead of the payment screen.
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

    private fun config() {
        Log.i(TAG, "#getConfig")
        // Without a network no request is made. The user gets a toast and the load error is
        // tracked.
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

    private fun onGetConfigSuccess(): Response.Listener<JSONObject> {
        return object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                Log.i(TAG, "onGetConfigSuccess = $response")
                logger!!.info(TAG, response.toString())
                // The dialog is closed before the status check, so it closes on both the success
                // and the error branch.
                closeDialog()
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                // Both fields must agree. A missing error_code reads as 0, but a missing status
                // reads as false, which is treated as an error.
                if (status && errorCode == 0) {
                    if (!TextUtils.isEmpty(response.toString())) {
                        // The raw response is cached encrypted under "config.sdk".
                        // onGetConfigError reads it back as a fallback when the request fails.
                        Utils.encrypt(response.toString(), "config.sdk", appContext)
                        AnalyticsHelper.sendEvent(
                            "api_get_config",
                            "success",
                            "success"
                        )
                        // configuration must be assigned before the setters below, which read its
                        // fields.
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

                        // This block runs only once. The marker written next stops the language
                        // from being picked again on later config loads.
                        if (TextUtils.isEmpty(defaultInstance!!.preferenceHelper!!.firstOpenScreenLogin)) {
                            defaultInstance!!.preferenceHelper!!.firstOpenScreenLogin = "firstOpenScreenLogin"
                            // The device language is kept if the server's "|" list contains it.
                            // Otherwise "en" is used if listed, else the first entry. Example:
                            // list "vi|en" on a "fr" device gives "en"; "vi|ja" gives "vi".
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

                        // A login request made before the config arrived is served here, once the
                        // configuration is ready.
                        if (SHOW_LOGIN_FROM) {
                            showLoginForm()
                        }
                    } else {
                        Log.i(TAG, "response.toString() is null")
                        trackLoadSdkError()
                    }
                } else {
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

    private fun onGetConfigError(): Response.ErrorListener {
        return object: Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {
                Log.i(TAG, "onGetConfigError")
                // The load error is tracked even when a cached configuration is restored below.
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
                    // Fallback order: the config cached by the last successful load, else a bare
                    // default that offers only the LOGIN_SCOIN login method.
                    val dataDecrypt: String? = Utils.decrypt("config.sdk", appContext)
                    if (!TextUtils.isEmpty(dataDecrypt) && dataDecrypt != null) {
                        val jsonObject = JSONObject(dataDecrypt)
                        configuration = SplayConfig.parseConfiguration(jsonObject, appContext!!)
                        setApiKeyPreference(apiKey)
                        setSandboxApiKeyPreference(sandboxApiKey)
                    } else {
                        configuration = SplayConfig()
                        val list = java.util.ArrayList<String>()
                        list.add("LOGIN_SCOIN")
                        configuration!!.setLoginMethods(list)
                        setApiKeyPreference(apiKey)
                        setSandboxApiKeyPreference(sandboxApiKey)
                    }
                } catch (e: java.lang.Exception) {
                    Log.e(TAG, "Exception:onGetConfigError " + e.message)
                }
            }
        }
    }

    fun logout(isShowLogin: Boolean) {
        Log.i(TAG, "isShowLogin = $isShowLogin")
        Log.i(TAG, "preferenceHelper!!.userId = " + preferenceHelper!!.userId)
        try {
            // The user id is captured before the provider sign-outs, and it is this cached value
            // that is sent to the server logout.
            val cacheUsername = preferenceHelper!!.userId
            // The Facebook logout runs on its own single-thread executor, so it does not block
            // this call.
            Executors.newSingleThreadExecutor().execute {
                LoginManager.getInstance().logOut()
            }
            val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build()
            val client = GoogleSignIn.getClient(appContext!!, options)
            // Google sign-out is started here and not awaited before the server logout.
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

    fun initCrashlytic(context: Context?) {
        try {
            val firebaseCrash = FirebaseCrashlytics.getInstance()
            // Enables collection. Any failure is only logged.
            firebaseCrash.isCrashlyticsCollectionEnabled = true
        } catch (e: java.lang.Exception) {
            Log.e(TAG, "Crashlytic Init: " + e.message)
        }
    }

    /**
     * Track facebook install
     */
    private fun trackFBInstall(context: Context?) {
        var application: Application? = null
        try {
            // Context fallback order: the given context's application context, then appContext's.
            // With neither, nothing is tracked.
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
        } catch (e: java.lang.Exception) {
            Log.e(TAG, "trackFBInstall failed: " + e.message, e)
        }
    }

    private fun trackFacebookApplicationId(context: Context?) {
        try {
            // A null context throws a NullPointerException here, which the second catch handles.
            val applicationInfo = context!!.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            val bundle = applicationInfo.metaData
            if (bundle != null) {
                // This reads the Facebook app id from the manifest meta-data. It is stored only
                // when non-empty.
                val fbAppId = bundle.getString("com.facebook.sdk.ApplicationId")
                if (!TextUtils.isEmpty(fbAppId)) {
                    Log.i(TAG, "" + fbAppId)
                    defaultInstance!!.preferenceHelper!!.setFacebookApplicationId(fbAppId)
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "Cant load meta-data, NameNotFound: " + e.message)
        } catch (e: java.lang.NullPointerException) {
            Log.e(TAG, "Cant to load meta-data, NullPointer: " + e.message)
        }
    }

    private fun onFailedRequestIngameButton(): Response.ErrorListener {
        return OnFailedRequestIngameButtonListener()
    }

    private fun onSuccessRequestIngameButton(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            Log.i(TAG, "onSuccessRequestIngameButton = $response")
            try {
                // A malformed in-game button config is logged and not rethrown.
                SplayHelper.parseJsonGetConfig(appContext!!, response)
            } catch (e: Exception) {
                Log.e(TAG, "onSuccessRequestIngameButton - Exception = " + e.message)
            }
        }
    }

    companion object {
        private val TAG = SplayGameSDK::class.java.simpleName

        /**
         * Volatile, so an instance assigned on one thread is visible to the others.
         */
        @Volatile
        var defaultInstance: SplayGameSDK? = null

        /**
         * An Activity rather than an application context. It is needed to start AuthenActivity and
         * show dialogs, and only this class can assign it.
         */
        var appContext: Activity? = null
            private set
    }
}
