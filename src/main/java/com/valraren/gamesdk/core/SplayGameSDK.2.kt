package com.valraren.gamesdk.core

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log

import cn.thinkingdata.analytics.TDAnalytics

import com.android.volley.Response
import com.appsflyer.AppsFlyerLib
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import java.util.HashMap
import java.util.LinkedHashMap

import org.json.JSONException
import org.json.JSONObject

/**
 * SDK đảm nhiệm các chức năng:
 * - logData: gửi data lên các dịch vụ thống kê
 * - login, gửi dữ liệu. Fb, Appflyer, Firebase...
 */

class SplayGameSDK {

    companion object {
        @Volatile
        private var defaultInstance: SplayGameSDK? = null

        /**
         * Must be assigned before any method logs, otherwise reading it throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var TAG: String

        private var appContext: Activity? = null
    }

    private var fbLogger: AppEventsLogger? = null
    private var nwHelper: SplayNetworkHelper? = null
    private var preferenceHelper: SplayPrefHelper? = null
    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    private fun onCheckCharacterSuccess(): Response.Listener<JSONObject> = Response.Listener { response ->
        try {
            Log.i(TAG, "onCheckCharacterSuccess - response= $response")
            val result = response.optBoolean("result")
            val num_id = response.optInt("exist")
            // optInt returns 0 when "exist" is missing or not a number, so the dialog opens only
            // on an explicit 1.
            if (num_id == 1) {
                showDialogKOLFragment()
            }
        } catch (ex: Exception) {
            Log.e(TAG, "JSONException " + ex.message)
        }
    }

    private fun onCheckCharactertError(): Response.ErrorListener = Response.ErrorListener { error ->
        try {
            Log.i(TAG, "onCheckCharactertError = " + error.message)
        } catch (ex: NullPointerException) {
            Log.e(TAG, "onCheckCharactertError-NullPointerException = " + ex.message)
        }
    }

    private fun onSubmitSupportSuccess(): Response.Listener<JSONObject> = Response.Listener { response ->
        try {
            // getInt and getString throw JSONException if a key is absent, and the remaining logs
            // are then skipped.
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
        val listEvent: List<String> =
            SplayHelper.parseListEventFromDataServer(data_tracking)
        Log.i(TAG, "sendEventAutoTrack-listEvent= $listEvent")
        val mapEvent: Map<String, Int> = Constants.ta_map
        val result: MutableMap<String, Int> = LinkedHashMap()
        // Only entries of Constants.ta_map whose key appears in the server list are kept, in the
        // map's own iteration order. Unknown names from the server are ignored.
        for ((key, value) in mapEvent) {
            if (listEvent.contains(key)) {
                result[key] = value
            }
        }
        val listAutoTrackValue = result.values.toList()
        if (listAutoTrackValue.isNotEmpty()) {
            // reduce throws on an empty list, so the isNotEmpty check must stay before it. The
            // matched values are OR-ed into one mask; for example, matched entries holding 1 and 4
            // give 5.
            val autoTrackMask = listAutoTrackValue.reduce { a, b -> a or b }
            Log.i(TAG, "sendEventAutoTrack-autoTrackMask= $autoTrackMask")
            TDAnalytics.enableAutoTrack(autoTrackMask)
        } else {
            Log.i(TAG, "sendEventAutoTrack: No matched auto-track events")
        }
    }

    fun testEventRetention(valueday: Int) {
        // appContext must be set before this call, otherwise !! throws.
        Utils.check_user_retention(appContext!!, valueday)
    }

    fun trackingInfo() {
        Log.i(TAG, "trackingInfo")
        defaultInstance!!.nwHelper!!.trackingInfo(appContext, onTrackingInfoSuccess(), onTrackingInfoError())
    }

    fun sentEventToServerCustom(eventName: String, eventParam: HashMap<String, Any>?) {

        Log.i(TAG, "sentEventToServerCustom")

        // When eventParam is non-null, apply adds the account and role keys to the caller's own
        // map. AppsFlyer then receives those keys too. When it is null, AppsFlyer gets null while
        // Facebook and Firebase get the new map.
        val infoHashMap = (eventParam ?: HashMap<String, Any>()).apply {
            put("account_id", SplayPrefHelper.getInstance(appContext)!!.userId)
            // serverID, roleID and roleName must already be stored (see trackRoleLogin), otherwise
            // !! throws NullPointerException.
            put("server_id", SplayPrefHelper.getInstance(appContext)!!.serverID!!)
            put("role_id", SplayPrefHelper.getInstance(appContext)!!.roleID!!)
            put("role_name", SplayPrefHelper.getInstance(appContext)!!.roleName!!)
        }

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
            val obj = JSONObject()
            SplayNetworkHelper.getInstance()!!.sendEventThinkingData(eventName, obj, appContext)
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
        setServerIDPreference(serverID)
        setRoleIDPreference(roleID)
        setRoleNamePreference(roleName)
        // The values are read back from preferences after being stored above, so every service
        // receives the stored values.
        val infoHashMap = HashMap<String, Any?>().apply {
            put("server_id", defaultInstance!!.preferenceHelper!!.serverID)
            put("role_id", defaultInstance!!.preferenceHelper!!.roleID)
            put("role_name", defaultInstance!!.preferenceHelper!!.roleName)
        }
        AppsFlyerLib.getInstance().logEvent(appContext, "vtc_role_login", infoHashMap)

        // Facebook and Firebase each get their own Bundle, with identical content.
        val infoBundle = Bundle()
        val firebaseBundle = Bundle()
        infoBundle.putString("server_id", defaultInstance!!.preferenceHelper!!.serverID)
        infoBundle.putString("role_id", defaultInstance!!.preferenceHelper!!.roleID)
        infoBundle.putString("role_name", defaultInstance!!.preferenceHelper!!.roleName)
        firebaseBundle.putString("server_id", defaultInstance!!.preferenceHelper!!.serverID)
        firebaseBundle.putString("role_id", defaultInstance!!.preferenceHelper!!.roleID)
        firebaseBundle.putString("role_name", defaultInstance!!.preferenceHelper!!.roleName)

        defaultInstance!!.fbLogger!!.logEvent("vtc_role_login", infoBundle)

        if (defaultInstance!!.preferenceHelper!!.useGTM) {
            defaultInstance!!.mFirebaseAnalytics!!.logEvent("vtc_role_login", Utils.getBundelAppsFlyer(appContext, "vtc_role_login", ""))
        } else {
            defaultInstance!!.mFirebaseAnalytics!!.logEvent("vtc_role_login", firebaseBundle)
            //Server Log Event:
            defaultInstance!!.nwHelper!!.sendDataToVTCServer("vtc_role_login", onLoginSuccess(), onLoginError(), false, infoHashMap)

            val infoJson = JSONObject()
            infoJson.put("server_id", defaultInstance!!.preferenceHelper!!.serverID)
            infoJson.put("role_id", defaultInstance!!.preferenceHelper!!.roleID)
            infoJson.put("role_name", defaultInstance!!.preferenceHelper!!.roleName)
            SplayNetworkHelper.getInstance()!!.sendEventThinkingData("vtc_role_login", infoJson, appContext)
        }
    }

    private fun requestDataOnesignalLevelTask(context: Context, level: Int) {
        RequestDataOnesignalLevelTask(context, level).execute()
    }

    private fun requestDataOnesignalTotalMoneyTask(context: Context, totalMoney: Long, last_paid: Long) {
        RequestDataOnesignalTotalMoneyTask(context, totalMoney, last_paid).execute()
    }

    fun sendTotalMoneyPurchaseOfUser(totalMoney: Long) {
        Log.i(TAG, "sendTotalMoneyPurchaseOfUser")
        // Integer division by 1000 drops the remainder; for example, 5500 becomes 5.
        val time_now = Utils.getLocalTime() / 1000
        requestDataOnesignalTotalMoneyTask(appContext!!, totalMoney, time_now)
    }
}
