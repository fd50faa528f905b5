package com.valraren.gamesdk.core

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import com.appsflyer.AppsFlyerLib
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.utils.SharedPrefHelper
import com.valraren.gamesdk.utils.Utils
import org.json.JSONException
import org.json.JSONObject

class SplayGameSDK {
    private var nwHelper: SplayNetworkHelper? = null
    private var preferenceHelper: SplayPrefHelper? = null
    private var mAppsFlyerLib: AppsFlyerLib? = null
    private var fbLogger: AppEventsLogger? = null
    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Needs appContext and defaultInstance with its helpers and loggers set. Otherwise the "!!"
     * calls throw, and nothing here catches them.
     */
    fun trackLevelAchieved(af_level: Int?) {
        Log.i(TAG, "trackRoleLogin")
        // A null level is reported as 0 to every backend.
        val level = af_level ?: 0
        // Runs before any analytics call, so a missing appContext fails here before anything is
        // logged.
        requestDataOnesignalLevelTask(appContext!!, level)

        // AppsFlyer
        val mEventValue = HashMap<String, Any>()
        mEventValue.put("role_level", level)
        // Server, role id and role name are read from preferences at call time, so they reflect
        // the role most recently stored.
        mEventValue.put("server_id", defaultInstance!!.preferenceHelper!!.getServerID())
        mEventValue.put("role_id", defaultInstance!!.preferenceHelper!!.getRoleID())
        mEventValue.put("role_name", defaultInstance!!.preferenceHelper!!.getRoleName())

        AppsFlyerLib.getInstance().logEvent(appContext, "vtc_level_achieved", mEventValue)

        // AppsFlyer gets both the custom vtc_ event and the standard af_ event, each with its own
        // keys.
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

        // "== true" treats a null flag like false. With GTM on, Firebase gets the bundle built by
        // Utils, and nothing goes to the server or to ThinkingData. With it off, all three receive
        // the event.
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
     * Declared because JSONObject.put is declared to throw JSONException. The exception propagates
     * to the caller.
     */
    @Throws(JSONException::class)
    fun trackSpentVirtualCurrency(af_price: Int, af_content: String?) {
        Log.i(TAG, "trackSpentVirtualCurrency")
        // Null or empty content becomes "", so the maps and bundles always get a non-null string.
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
        // The price goes under Facebook's _valueToSum key so it is summed as the event's value.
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
        val bundle = Bundle()
        if (dataHashMap != null) {
            for ((key, value) in dataHashMap.entries) {
                bundle.putString(key, value.toString())
            }
        }
        return bundle
    }

    fun sentEventToServer(context: Context?, eventName: String) {
        Log.i(TAG, "sentEventToServer_eventName: $eventName")
        try {
            // Each event is sent at most once per install: the event name is its own preference
            // key, and any non-empty stored value means it was already sent. A null context also
            // takes this branch, so nothing is sent.
            if (context == null || !TextUtils.isEmpty(SharedPrefHelper.readString(context, eventName, ""))) {
                Log.i(TAG, "$eventName have been called one time")
                Log.i(TAG, "value_event = " + SharedPrefHelper.readString(context, eventName, ""))
            } else {
                // The marker is written before any logging, so if a later step throws, the event
                // still counts as sent and is never retried.
                SharedPrefHelper.writeString(context, eventName, eventName)

                // AppsFlyer
                var mEventValue = HashMap<String, Any>()
                mEventValue.put("account_id", SplayPrefHelper.getInstance(context!!)!!.getUserId())
                // Only these three events carry account_id. Others go to AppsFlyer with no values.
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
            // Every exception is logged and swallowed, so callers never see a failed send.
            Log.e(TAG, "sentEventToServer-Exception: " + e.message)
        }
    }

    companion object {
        val TAG = SplayGameSDK::class.java.simpleName
        private var appContext: Activity? = null

        /**
         * Volatile so a write from one thread is visible to readers on other threads.
         */
        @Volatile
        private var defaultInstance: SplayGameSDK? = null
    }
}
