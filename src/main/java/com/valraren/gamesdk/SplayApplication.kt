/*
 * Sets up the process when the app starts and turns incoming deep links into stored payloads.
 * onCreate first reads the push notification app id from manifest meta-data. It then registers the
 * process lifecycle observer, loads the bad-word filter and hooks activity callbacks, then starts
 * Firebase with Play Integrity App Check. Each activity creation, and each resume until a link is
 * handled, passes the activity's launch intent to handleDeepLink. handleDeepLink writes the link
 * payload to SplayPrefHelper under one of two keys, using hasHandledDeeplink and lastDeepLink to
 * skip repeats. The locale from LocaleManager is applied when the base context is attached and
 * again on every configuration change.
 */
package com.valraren.gamesdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDexApplication
import com.facebook.FacebookSdk
import com.google.firebase.FirebaseApp
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory
import com.onesignal.OneSignal
import com.valraren.gamesdk.callback.AppStateListener
import com.valraren.gamesdk.helper.BadWordFilter
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.utils.AppLifecycleObserver
import com.valraren.gamesdk.utils.LocaleManager
import com.valraren.gamesdk.utils.Utils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SplayApplication : MultiDexApplication() {
    private val TAG = SplayApplication::class.java.simpleName

    /**
     * Registered with ProcessLifecycleOwner in onCreate; setAppStateListener and isAppInForeground
     * only delegate to it.
     */
    val appLifecycleObserver = AppLifecycleObserver()
    /**
     * Set to true once a deep link with a non-empty payload has been stored; nothing in this class
     * sets it back to false.
     */
    var isOpenAppByDeeplink = false


    /**
     * Together with lastDeepLink, this lets a created activity skip a Uri equal to the last stored
     * one, while resumed activities skip every link once any link has been handled.
     */
    private var hasHandledDeeplink = false
    private var lastDeepLink: android.net.Uri? = null

    /**
     * Returns early, changing no state, when the intent has no data, when the same Uri was already
     * handled, or when no payload can be extracted; only a link with a non-empty payload updates
     * the flags and preferences.
     */
    private fun handleDeepLink(intent: Intent?, activity: Activity, fromCreate: Boolean) {
        val deepLink = intent?.data
        Log.i(TAG, "deeplink: $deepLink")
        if (deepLink == null) {
            Log.i(TAG, "App opened normally, no deeplink found")
            return
        }
        if (hasHandledDeeplink && lastDeepLink == deepLink) {
            Log.i(TAG, "Deeplink already handled, skip")
            return
        }

        val strPayload = Utils.extractOperationPayloadRaw(deepLink.toString())
        if (strPayload.isNullOrEmpty()) {
            Log.i(TAG, "operationPayload null or empty")
            return
        }
        // The link is marked handled only after a payload is found, so a link without one can
        // still be tried again on a later resume.
        lastDeepLink = deepLink
        hasHandledDeeplink = true
        // Có data hợp lệ
        isOpenAppByDeeplink = true
        // Both keys are cleared first, so after each handled link only one of them holds a
        // payload.
        SplayPrefHelper.getInstance(applicationContext)?.setVtcPayload("")
        SplayPrefHelper.getInstance(applicationContext)?.setOperationPayload("")
        // The test looks at the whole Uri string, so "operationPayload" anywhere in it, even
        // inside a value, sends the payload to the operation key; otherwise it goes to the VTC
        // key.
        if (deepLink.toString().contains("operationPayload")) {
            Log.i(TAG, "operationPayload = $strPayload")
            SplayPrefHelper.getInstance(applicationContext)?.setOperationPayload(strPayload)
        } else {
            Log.i(TAG, "payload = $strPayload")
            SplayPrefHelper.getInstance(applicationContext)?.setVtcPayload(strPayload)
        }
    }

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "SplayApplication")

        setUpOneSignalAppId()

        FacebookSdk.isInitialized()
        ProcessLifecycleOwner.get().lifecycle.addObserver(appLifecycleObserver)
        BadWordFilter.init(applicationContext)

        // Starts each process with no handled link, so the first activity can act on its launch
        // intent.
        hasHandledDeeplink = false
        lastDeepLink = null

        registerCallBack()
        // The default FirebaseApp must exist before FirebaseAppCheck.getInstance() is called on
        // the next line.
        FirebaseApp.initializeApp(this)
        val firebaseAppCheck = FirebaseAppCheck.getInstance()
        firebaseAppCheck.installAppCheckProviderFactory(
            PlayIntegrityAppCheckProviderFactory.getInstance()
        )
    }

    private fun registerCallBack() {
        Log.i(TAG, "registerCallBack")

        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                Log.i(TAG, "onActivityCreated")
                handleDeepLink(activity.intent, activity, true)
            }

            override fun onActivityResumed(activity: Activity) {
                Log.i(TAG, "onActivityResumed")
                if (!hasHandledDeeplink) {
                    handleDeepLink(activity.intent, activity, false)
                } else {
                    Log.i(TAG, "Deeplink already handled, skip onActivityResumed")
                }
            }

            override fun onActivityDestroyed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
        })
    }


    override fun attachBaseContext(base: Context) {
        // Wraps the base context so app resources use the LocaleManager locale from the start.
        super.attachBaseContext(LocaleManager.setLocale(base))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Reapplied because a configuration change can bring back the system locale.
        LocaleManager.setLocale(this)
        Log.d(TAG, "onConfigurationChanged: ${newConfig.locale.language}")
    }

    fun setAppStateListener(listener: AppStateListener?) {
        appLifecycleObserver.setListener(listener)
    }

    fun isAppInForeground(): Boolean {
        return appLifecycleObserver.isAppInForeground()
    }


    /**
     * A missing meta-data bundle or a missing key leaves appId empty, which only logs an error and
     * skips OneSignal setup.
     */
    private fun setUpOneSignalAppId() {
        // Read meta-data from AndroidManifest.xml
        var appId = ""
        try {
            val ai = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            val bundle: Bundle? = ai.metaData
            if (bundle != null) {
                // If the key is absent, !! throws a NullPointerException, which the catch below
                // handles; appId then stays empty.
                appId = bundle.getString("onesignal_app_id")!!
                SplayPrefHelper.getInstance(applicationContext)!!.setOnesignal_key(appId)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "Cant load meta-data, NameNotFound: ${e.message}")
        } catch (e: NullPointerException) {
            Log.e(TAG, "Cant to load meta-data, NullPointer: ${e.message}")
        }
        Log.i(TAG, "onesignal_app_id = $appId")

        //Initialize SDK
        if (TextUtils.isEmpty(appId)) {
            Log.e(TAG, "onesignal_app_id not exist")
        } else {
            OneSignal.initWithContext(this, appId)
            // requestPermission is a suspend call, so it runs in a new coroutine on the IO
            // dispatcher; the scope is not kept, so nothing here cancels it.
            CoroutineScope(Dispatchers.IO).launch {
                OneSignal.notifications.requestPermission(false)
            }
        }
    }
}
