package com.valraren.gamesdk.core

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import com.android.volley.Response
import com.android.volley.VolleyError
import com.facebook.CallbackManager
import com.facebook.login.LoginManager
import com.facebook.share.model.ShareContent
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.valraren.gamesdk.AuthenActivity
import com.valraren.gamesdk.callback.OnInviteFacebookListener
import com.valraren.gamesdk.callback.OnPostFacebookListener
import com.valraren.gamesdk.callback.OnrateappListener
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.helper.BadWordFilter
import com.valraren.gamesdk.helper.SplayLogHelper
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.models.Banner
import com.valraren.gamesdk.utils.SharedPrefHelper
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R
import org.json.JSONObject
import java.util.ArrayList
import java.util.Arrays

/**
 * Per-instance helpers are reached through defaultInstance. The companion holds process-wide
 * state, including the current Activity.
 */
class SplayGameSDK {
    private var configuration: SplayConfig? = null
    private var preferenceHelper: SplayPrefHelper? = null
    private var nwHelper: SplayNetworkHelper? = null
    private var dialog: ProgressDialog? = null
    private var SHOW_LOGIN_FROM = false
    private var logger: SplayLogHelper? = null

    companion object {
        lateinit var TAG: String
        @SuppressLint("StaticFieldLeak")
        @Volatile
        var defaultInstance: SplayGameSDK? = null
        @SuppressLint("StaticFieldLeak")
        private var appContext: Activity? = null
        private var isShowDiaLog = false
        private val SERVICEID_DEFAULT: Long = 0
        private var type_banner: String? = null
        var mFbCallBackManager: CallbackManager? = null

    }

    /**
     * This will call Google Play Store.
     *
     */
    fun rateApp(context: Context?, onrateappListener: OnrateappListener) {
        Log.i(TAG, "rateApp")
        // A null context throws here before any listener is called.
        val reviewManager = ReviewManagerFactory.create(context!!)
        val request = reviewManager.requestReviewFlow()
        request.addOnCompleteListener { task: Task<ReviewInfo> ->
            if (task.isSuccessful) {
                // We can get the ReviewInfo object
                val reviewInfo = task.result
                // The flow is launched on the stored activity, not on the passed context, so
                // appContext must be set or this throws.
                val flow = reviewManager.launchReviewFlow(appContext!!, reviewInfo)
                // This runs whenever the flow completes, including when no review dialog was
                // shown, so onSuccess does not mean the user rated the app.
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

    fun getDeviceID(context: Context?): String {
        // A null context yields an empty id instead of throwing.
        return if (context != null) Utils.getDeviceId(context) else ""
    }

    fun setEnableLog(enableLog: Boolean) {
        preferenceHelper!!.setEnableLogging(enableLog)
    }

    /**
     * A null key is stored as "", which clears any earlier value instead of keeping it.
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

    fun setServerIDPreference(serverID: String) {
        // Empty input is stored as "", so an earlier value is replaced rather than kept.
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

    fun setClientIp(clientIp: String) {
        Log.i(TAG, "setClientIp = $clientIp")
        // This setter only logs when preferences are missing; the other setters throw on the !!.
        if (preferenceHelper != null) {
            preferenceHelper!!.setClientIp(clientIp)
        } else {
            Log.e(TAG, "preferenceHelper null")
        }
    }
    fun setBadWord() {
        // Loading is asynchronous. The callback receives null on success and the exception on
        // failure.
        BadWordFilter.loadFromCDN("https://cdn.example/sdkres/badwords.txt") { e: Exception? ->
            if (e == null) {
                Log.d("Game", "Bad words loaded thành công")
            } else {
                Log.e("Game", "Load thất bại: " + e.message)
            }
        }
    }
    private fun setStatusIngameButton() {
        // The request uses the shared instance's network helper but this instance's service id.
        defaultInstance!!.nwHelper!!.requestConfigApp(preferenceHelper!!.serviceId,
            onSuccessRequestIngameButton(),
            onFailedRequestIngameButton()
        )
    }
    fun showLoginForm() {
        Log.i(TAG, "#showLoginForm")
        if (Utils.isNetworkAvailable(appContext)) {
            if (configuration == null) {
                Log.i(TAG, "call again method init")
                // No form is shown while configuration is missing; savedUserServer runs only once
                // configuration exists.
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
        // The callback manager is static and replaced on every invite or post, so only the latest
        // call's callbacks are kept.
        mFbCallBackManager = CallbackManager.Factory.create()
        // Logging out first makes each invite start a new Facebook login instead of reusing a
        // session.
        LoginManager.getInstance().logOut()
        LoginManager.getInstance().registerCallback(mFbCallBackManager,
            InviteFacebookCallback(context, listener))
        // A context that is not an Activity fails the cast, and a null one fails the !!; neither
        // is caught here.
        LoginManager.getInstance().logInWithReadPermissions((context as Activity?)!!, Arrays.asList("email", "public_profile"))
    }
    fun postFacebook(contentLink: String?, ctx: Context?, listener: OnPostFacebookListener?) {
        try {
            mFbCallBackManager = CallbackManager.Factory.create()
            // A non-Activity ctx throws ClassCastException, which the catch below reports to the
            // listener. A null ctx leaves no dialog, so nothing is shown and no callback fires.
            val activity = ctx as Activity?
            val dialog = if (activity != null) ShareDialog(activity) else null
            dialog?.registerCallback(mFbCallBackManager!!,
                PostFacebookCallback(listener)
            )
            // When the link content cannot be shown, the call returns without notifying the
            // listener.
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

    fun showIngameButtonActivity() {
        logger!!.debug(TAG, "showIngameButtonActivity")
        Log.i(TAG, "showIngameButtonActivity")
        if (defaultInstance!!.preferenceHelper!!.ingameButton) {
            // A service id of 0 counts as unset. The button is shown only when the ingameButton
            // preference is on and a service id exists; otherwise only the error log runs.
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

    fun showImageActivityWhenLogin() {
        Log.i(TAG, "showImageActivityWhenLogin")
        // No banner request is made until a non-zero service id has been set.
        if (defaultInstance!!.preferenceHelper!!.serviceId != SERVICEID_DEFAULT) {
            // type_banner and isShowDiaLog are static and are read later by onSuccessTinTuc, so
            // they must be set before the request starts.
            type_banner = "popup"
            isShowDiaLog = true
            Log.i(TAG, "showImageActivityWhenLogin - 2")
            requestDataBanner()
        }
    }

    fun showImageActivityWhenCall() {
        Log.i(TAG, "showImageActivityWhenCall")
        if (defaultInstance!!.preferenceHelper!!.serviceId != SERVICEID_DEFAULT) {
            type_banner = "trigger-banner"
            isShowDiaLog = true
            Log.i(TAG, "showImageActivityWhenCall - 2")
            requestDataBanner()
        }
    }

    fun deleteUser() {
        if (Utils.isNetworkAvailable(appContext)) {
            Log.i(TAG, "deleteUser")
            // A missing stored userName throws here.
            nwHelper!!.checkUserInfo(TAG,  preferenceHelper!!.userName!!,
                onCheckInfoSuccess(), onCheckInfoError())
        } else {
            Toast.makeText(appContext, appContext!!.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
        }
    }

    fun onCheckInfoError(): Response.ErrorListener {
        return Response.ErrorListener { error ->
            if (error.cause != null && !TextUtils.isEmpty(
                    error.cause!!.message
                )
            ) {
                // The cause message is standardized before being sent as the event label. Without
                // a message, a fixed label is sent instead.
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

    private fun onSuccessTinTuc(): Response.Listener<JSONObject> {
        return Response.Listener { response: JSONObject ->
            Log.i(TAG, "onSuccessTinTuc = $response")
            // The flag is cleared on the first response, so only one banner request shows a
            // dialog. If both show methods run before it arrives, the later type_banner is used
            // and one dialog at most appears.
            if (isShowDiaLog) {
                isShowDiaLog = false
                Log.i(TAG, "type_banner - $type_banner")
                val listUrlThongBao =
                    SplayHelper.parseJsonObjectListUrlShowImage(type_banner, response)
                if (listUrlThongBao.size > 0) {
                    Log.i(TAG, "listUrlThongBao = " + listUrlThongBao.size)
                    val listItem: MutableList<Banner> = ArrayList()
                    // When the stored date differs from today's date, today's date is written and
                    // every listed banner's counter is set back to 0.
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
                            "KEY_TIMER",
                            Utils.getDate(Utils.getLocalTime())
                        )
                        // Reset again when over time
                        for (banner in listUrlThongBao) {
                            SharedPrefHelper.writeInteger(
                                appContext!!, "" + banner.id,
                                0
                            )
                        }
                    }

                    for (banner in listUrlThongBao) {
                        Log.i(
                            TAG,
                            "vao 1 " + preferenceHelper!!.userId + "_" + banner.id
                        )
                        // Only banners whose counter is still 0 are offered. For userId "42" and
                        // banner id 7 the key read is "42_7".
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
     * The fragment to show travels in the extras and is picked by the receiving activity. Starting
     * from an Activity context needs no NEW_TASK flag, but appContext must not be null.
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
    fun showDialogWebviewFragment(linkUrl: String) {
        val intent = Intent(appContext, AuthenActivity::class.java)
        val bundle = Bundle()
        bundle.putString("fragment_name", "frag_dialog_webview")
        bundle.putString("WEBVIEW_LINK", linkUrl)
        intent.putExtras(bundle)
        appContext!!.startActivity(intent)
    }

}
