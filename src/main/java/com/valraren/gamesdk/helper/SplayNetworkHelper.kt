/*
 * Builds and queues the SDK's HTTP calls to the account, billing, analytics, content and
 * time-tracking backends through a Volley RequestQueue held in the companion object. A caller
 * takes the shared instance from getInstance, calls init once with a context and the production
 * and sandbox keys, and only then calls request methods. init reads manifest meta-data to choose
 * key and domain, resolves the agency ids and stores the queue. Each request method formats an
 * endpoint from apiDomain or a fixed URL, gets a map from a private params builder fed by its
 * arguments, SplayPrefHelper and Utils, and wraps both in a SplayJsonRequest with a retry policy.
 * It then adds that request to the queue, and the caller's listeners receive the result.
 * getRemoteConfiguration first probes the domain on a background AsyncTask and may overwrite
 * apiDomain, which every later domain-based call then uses.
 */
package com.valraren.gamesdk.helper

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import cn.thinkingdata.analytics.TDAnalytics
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.valraren.gamesdk.core.SplayHelper
import com.valraren.gamesdk.core.SplayJsonRequest
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.LocaleManager
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.BuildConfig
import com.valraren.splay.R
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.util.HashMap

/**
 * Holds the per-instance configuration that init fills in; until init has run, context, apiKey and
 * apiDomain are null, and the methods that assert the queue or context with !! throw instead of
 * sending anything.
 */
class SplayNetworkHelper {
    /**
     * Context given to init; the params builders read the device id, app version and carrier
     * through it, and several methods assert it non-null, so it must be set before any request is
     * built.
     */
    private var context: Context? = null
    /**
     * Base URL for the account and billing endpoints: init sets it by sandbox mode, the manifest
     * override can replace it, and the domain probe in getRemoteConfiguration overwrites it for
     * all later calls on this instance.
     */
    private var apiDomain: String? = null
    private var apiBetaDomain: String? = null
    /**
     * Read from the boolean meta-data key sandbox, which Bundle.getBoolean reports as false when
     * the key is absent; it decides which key and host init picks and whether getApiDomain may try
     * its fallback host.
     */
    private var isSandboxMode: Boolean = false
    /**
     * Production or sandbox key from init, chosen to match the domain; it goes into most endpoint
     * query strings and is an input to the signatures that Utils builds, several of which assert
     * it non-null.
     */
    private var apiKey: String? = null
    private var language: String? = null
    /**
     * Sent as agency_id; init keeps a non-empty value across repeated calls and only otherwise
     * takes it from preferences, then from Utils.getAgencyId.
     */
    private var splayAgencyId: String? = null
    /**
     * Sent as local_agency_id; unlike splayAgencyId it is recomputed from Utils.getAgencyId on
     * every init that finds meta-data.
     */
    private var clientAgencyId: String? = null
    /**
     * Initial per-attempt timeout in milliseconds for most requests; with Volley's default of one
     * retry and backoff multiplier 1, the first attempt waits 10000 ms and the retry 10000 + 10000
     * × 1 = 20000 ms.
     */
    private val MY_SOCKET_TIMEOUT_MS = 10000
    /**
     * Source of stored tokens, user id and name, advertising id, push token and service id for the
     * params builders; most builders assert it with !!, so init must have created it.
     */
    private var splayPreferenceHelper: SplayPrefHelper? = null

    /**
     * Must run before any request method, because it sets the context, preference helper, language
     * and shared queue they all dereference; returning this lets the call be chained after
     * getInstance.
     */
    fun init(
        context: Context?,
        apiKey: String?,
        sandboxApiKey: String?
    ): SplayNetworkHelper {
        this.context = context
        splayPreferenceHelper = SplayPrefHelper.getInstance(context)
        language = LocaleManager.getLanguage(context)

        apiBetaDomain = "http://beta.graph.portal-a.example"
        // VolleyHelper.getInstance is called for its side effect of preparing the queue that
        // getRequestQueue then returns; the result lands in the companion field, so it is shared
        // by every instance of this class.
        VolleyHelper.getInstance(context)
        requestQueue = VolleyHelper.getRequestQueue()
        try {
            // The whole meta-data block sits inside one try, so an unknown package name or a null
            // context only logs and leaves apiKey, apiDomain and the agency ids as they were
            // before this call.
            val metaData = context!!.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            ).metaData

            // Without meta-data, neither key nor domain is assigned here, so on a first call they
            // stay null and later endpoints are formatted from those null values.
            if (metaData != null) {
                isSandboxMode = metaData.getBoolean("sandbox")

                // A value already resolved on this instance wins; otherwise the stored preference
                // is used, and if that is also empty the value Utils derives from the context. For
                // example, an empty field plus an empty preference falls through to
                // Utils.getAgencyId.
                if (splayAgencyId == null || TextUtils.isEmpty(splayAgencyId)) {
                    splayAgencyId = splayPreferenceHelper!!.agencyId
                    if (TextUtils.isEmpty(splayAgencyId)) {
                        splayAgencyId = Utils.getAgencyId(context)
                    }
                }
                clientAgencyId = Utils.getAgencyId(context)

                // Each branch sets key and host together, sandbox key with sandbox host and
                // production key with production host, so init never pairs one mode's key with the
                // other mode's host.
                if (isSandboxMode) {
                    this.apiKey = sandboxApiKey
                    apiDomain = "https://sandbox.graph.portal-b.example"
                } else {

                    this.apiKey = apiKey
                    apiDomain = "https://graph.portal-b.example"
                }
                // Bundle.getString gives null for a missing key, so let skips everything; when
                // splay.api_domain is present it replaces apiDomain and apiBetaDomain and is kept
                // in the companion localDomain for local() to rewrite hosts.
                metaData.getString("splay.api_domain")?.let { localDomain = it; apiDomain = it; apiBetaDomain = it }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "Cant load meta-data, NameNotFound: " + e.message)
        } catch (e: NullPointerException) {
            Log.e(TAG, "Cant to load meta-data, NullPointer: " + e.message)
        }

        return this
    }

    /**
     * Blocking probe that must run on a background thread; it returns the given domain when it
     * answers HTTP 200, otherwise the local()-rewritten fallback host when that answers, otherwise
     * an empty string. The same local() result is both probed and returned, so the caller gets
     * exactly the host that answered.
     */
    private fun getApiDomain(defaultApiDomain: String?): String? {
        var defaultApiDomain = defaultApiDomain
        Log.i(TAG, "getApiDomain")
        if (!isReachable(context, defaultApiDomain)) {
            // The fallback host is probed only after the primary fails, and never in sandbox mode,
            // where it would pair the sandbox key with a production host. The method returns
            // directly with "" when no domain answers, skipping the log below.
            defaultApiDomain = if (!isSandboxMode && isReachable(context, local("https://graph.portal-c.example"))) {
                local("https://graph.portal-c.example")
            } else {
                return ""
            }
        }

        Log.i(TAG, "defaultApiDomain = $defaultApiDomain")
        return defaultApiDomain
    }

    /**
     * Returns true only when a connected network exists and a connection to domain returns status
     * 200 within 3000 ms to connect and 3000 ms to read; no network, any other status, or any
     * thrown exception gives false.
     */
    private fun isReachable(context: Context?, domain: String?): Boolean {
        // activeNetworkInfo is null when there is no default network, which skips the probe and
        // leaves the result false; context is asserted, so a missing context throws before the
        // probe.
        val networkInfo = (context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        var isReachable = false

        if (networkInfo != null && networkInfo.isConnected) {
            try {
                // A null, empty or malformed domain ends in one of the catch blocks below, so an
                // unset apiDomain makes the probe report false instead of propagating an
                // exception.
                val urlc = URL(domain).openConnection() as HttpURLConnection
                urlc.setRequestProperty("User-Agent", "Android Application")
                urlc.connectTimeout = 3000
                urlc.readTimeout = 3000
                // On the main thread Android throws NetworkOnMainThreadException here, which the
                // final catch turns into false, so this probe only gives real answers when called
                // from apiDomainTask's background step.
                urlc.connect()
                // Only status 200 counts; a 204, 301 or 500 reply makes the host count as
                // unreachable just like a timeout does.
                isReachable = urlc.responseCode == HttpURLConnection.HTTP_OK
                urlc.disconnect()
            } catch (e: IOException) {
                Log.e(TAG, "IOException " + e.message)
            } catch (e: NullPointerException) {
                Log.e(TAG, "NullPointerException " + e.message)
            } catch (e: IllegalStateException) {
                Log.e(TAG, "IllegalStateException " + e.message)
            } catch (e: Exception) {
                Log.e(TAG, "Exception " + e.message)
            }

        }

        return isReachable
    }

    /**
     * Callback given to apiDomainTask; it is invoked on the main thread with the chosen domain,
     * and only when that domain is non-empty.
     */
    private interface ApiDomainInterface {
        fun callback(defaultApiDomain: String?)
    }

    /**
     * Get Remote Configuration
     */
    fun getRemoteConfiguration(
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        // The configuration request is built only after the domain probe completes; if no host
        // answers, the task skips the callback and neither the success nor the error listener is
        // ever called.
        Log.i(TAG, "getRemoteConfiguration")

        // call api_domain first to get new api domain
        val apiDomainCallback = object : ApiDomainInterface {
            override fun callback(defaultApiDomain: String?) {
                // Writing the probe result into the field moves every later domain-based request
                // of this instance to that host, not just this configuration call.
                apiDomain = defaultApiDomain
                val endpoint = String.format(
                    "%1\$s/appconfig/default.aspx?api_key=%2\$s",
                    apiDomain,
                    apiKey
                )
                Log.i(TAG, "endpoint = $endpoint")
                // The body comes from getRemoteConfigurationParams, so it carries the agency ids
                // and language captured when init ran.
                val postJson = SplayJsonRequest(Request.Method.POST, endpoint, getRemoteConfigurationParams(), success, error)
                postJson.retryPolicy = DefaultRetryPolicy(
                    MY_SOCKET_TIMEOUT_MS,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
                postJson.setShouldCache(false)
                // Runs on the main thread from onPostExecute; the queue must have been set by
                // init, since it is asserted.
                requestQueue!!.add(postJson)
            }
        }

        // execute() uses AsyncTask's serial executor, so this probe queues behind other serially
        // executed tasks; in the worst case it takes about 3 s connect plus 3 s read per host,
        // roughly 12 s for primary and fallback together.
        apiDomainTask(apiDomainCallback, apiDomain).execute()

    }

    /**
     * Inner class so its background step can call getApiDomain with this instance's context and
     * sandbox flag; the starting domain is captured at construction, so changes to apiDomain
     * during the probe do not affect it.
     */
    private inner class apiDomainTask(
        private val listener: ApiDomainInterface,

        private val defaultDomain: String?
    ) : AsyncTask<Void, Void, String>() {

        override fun doInBackground(vararg params: Void): String? {
            // Runs off the main thread, where the blocking connections in isReachable are
            // permitted.
            return getApiDomain(defaultDomain)
        }

        /**
         * Delivered on the main thread; a null or empty result means no host answered, and the
         * listener is then skipped with only a log line.
         */
        override fun onPostExecute(result: String?) {
            Log.i(TAG, "result = $result")
            if (!TextUtils.isEmpty(result)) {
                Log.i(TAG, "request callback ")
                // Call the listener to signal the end of the task
                listener.callback(result)
            }
        }

    }

    /**
     * Get The in-app product information
     * @param success
     * @param error
     */
    fun getInAppProduct(
        accessToken: String?,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        // accessToken and the agency id go into the query string while the body reuses the
        // remote-configuration params, so a non-empty agency id is sent in both places.
        Log.i(TAG, "getInAppProduct")
        val endpoint = String.format(
            "%1\$s/billingapi/server/get_inapp_product.aspx?api_key=%2\$s&access_token=%3\$s&agency_id=%4\$s",
            apiDomain,
            apiKey,
            accessToken,
            splayAgencyId
        )
        // The endpoint contains the access token, so it is logged only when BuildConfig.DEBUG is
        // true.
        if (BuildConfig.DEBUG) {
            Log.i(TAG, "endpoint- getInAppProduct = $endpoint")
        }
        val postJson =
            SplayJsonRequest(Request.Method.POST, endpoint, getRemoteConfigurationParams(), success, error)
        postJson.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        postJson.setShouldCache(false)
        // Uses ?. rather than !!, so with no queue this request is simply not added and neither
        // listener runs, where most other methods here throw instead.
        requestQueue?.add(postJson)

    }

    /**
     * Common body for the configuration and product calls: client_version, device_os and
     * tracking_id are put every time (tracking_id possibly null), device_id only when a context
     * exists, and the agency ids and lang only when non-empty.
     */
    private fun getRemoteConfigurationParams(): Map<String, String?> {
        val params = HashMap<String, String?>()
        params["client_version"] = Utils.getAppVersionName(context)

        if (context != null) {
            params["device_id"] = Utils.getDeviceId(context)
        }

        params["device_os"] = "android"
        params["tracking_id"] = splayPreferenceHelper?.googleAdvertising
        if (!TextUtils.isEmpty(splayAgencyId)) {
            Log.i(TAG, "splayAgencyId = $splayAgencyId")
            params["agency_id"] = splayAgencyId
        }
        if (!TextUtils.isEmpty(clientAgencyId)) {
            params["local_agency_id"] = clientAgencyId
        }
        if (!TextUtils.isEmpty(language)) {
            params["lang"] = language
        }

        return params
    }

    /**
     * Check if this device is registered as guest or not
     * @param success
     */
    fun checkDevice(success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        Log.d(TAG, "checkDevice")
        val endpoint = String.format(
            "%1\$s/accountapiv4/server/check_device.aspx?api_key=%2\$s",
            apiDomain,
            apiKey
        )

        if (BuildConfig.DEBUG) {
            Log.d(TAG, "checkDevice_endpoint = $endpoint")
        }
        // The body includes a signature over the key, a time-based request id and the stored
        // username, assembled in getCheckDeviceParams.
        val postJson = SplayJsonRequest(
            Request.Method.POST, endpoint, getCheckDeviceParams(), success, error
        )
        postJson.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        postJson.setShouldCache(false)
        requestQueue!!.add(postJson)
    }

    /**
     * Reads the stored username twice, once for the field and once for the signature; the
     * signature input is asserted non-null, so without a stored username this builder throws
     * before any request is queued.
     */
    private fun getCheckDeviceParams(): Map<String, String?> {
        val params = HashMap<String, String?>()

        Log.i(TAG, "Utils.Companion.getDeviceId(context) = " + Utils.getDeviceId(context))
        params["device_id"] = Utils.getDeviceId(context)
        params["client_version"] = Utils.getAppVersionName(context)
        // The SDK version is the literal 102 here, as in the login and confirm-login builders,
        // while trackingInfoParams reads it from a string resource instead.
        params["sdk_version"] = "102"

        val prefs = SplayPrefHelper.getInstance(context)!!
        params["username"] = prefs.userName
        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising

        // The request id is computed once and reused for the request_id field and the signature,
        // so both carry the identical value for this call.
        val requestId = Utils.getLocalTime().toString()
        val username = SplayPrefHelper.getInstance(context)!!.userName
        params["request_id"] = requestId
        params["sign"] = Utils.getSignDevice(context, apiKey!!, requestId, username!!)

        if (!TextUtils.isEmpty(splayAgencyId)) {
            params["agency_id"] = splayAgencyId
        }
        if (!TextUtils.isEmpty(clientAgencyId)) {
            params["local_agency_id"] = clientAgencyId
        }

        if (!TextUtils.isEmpty(language)) {
            params["lang"] = language
        }

        // Put even when the stored push token is null, unlike the agency and language fields,
        // which are guarded by emptiness checks.
        params["fcm_token"] = splayPreferenceHelper!!.tokenFirebase

        return params
    }

    // Login
    fun login(
        tag: String?,
        username: String,
        password: String,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        // Password login posts to a path without the .aspx suffix that guest login uses; the tag
        // lets cancelRequests drop an in-flight login, for example when the login screen closes.
        val endpoint = String.format(
            "%1\$s/accountapiv4/server/login?api_key=%2\$s",
            apiDomain,
            apiKey
        )
        Log.i(TAG, "endpoint - login$endpoint")
        val postJson =
            SplayJsonRequest(Request.Method.POST, endpoint, getLoginParams(username, password), success, error)
        postJson.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        postJson.setTag(tag)
        postJson.setShouldCache(false)
        requestQueue!!.add(postJson)
    }

    /**
     * Shared by login and guestLogin; guestLogin passes empty strings, so username is sent empty,
     * the signature is computed over an empty username, and password is left out by the isEmpty
     * check.
     */
    private fun getLoginParams(username: String, password: String?): Map<String, String?> {
        val params = HashMap<String, String?>()
        // context is asserted here and in the package_name line, so this builder throws if init
        // has not supplied a context.
        Log.i(TAG, "context!!.packageName = " + context!!.packageName)
        params["device_id"] = Utils.getDeviceId(context)
        params["client_version"] = Utils.getAppVersionName(context)
        params["package_name"] = context!!.packageName
        params["username"] = username
        params["sdk_version"] = "102"
        // tracking_id is added only when the preference helper exists, whereas fcm_token further
        // down asserts it.
        if (splayPreferenceHelper != null) {
            params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising
        }

        val requestId = Utils.getLocalTime().toString()
        // Keyed requestId here but request_id in getCheckDeviceParams; renaming either changes
        // what its own endpoint receives.
        params["requestId"] = requestId
        params["sign"] = Utils.getSignDevice(context, apiKey!!, requestId, username)

        if (!TextUtils.isEmpty(password)) {
            params["password"] = password
        }
        params["device_os"] = "android"
        params["device_os_version"] = Constants.OS_VERSION
        params["carrier"] = Utils.getCarrier(context)

        if (!TextUtils.isEmpty(splayAgencyId)) {
            params["agency_id"] = splayAgencyId
        }
        if (!TextUtils.isEmpty(clientAgencyId)) {
            params["local_agency_id"] = clientAgencyId
        }
        if (!TextUtils.isEmpty(language)) {
            params["lang"] = language
        }
        params["fcm_token"] = splayPreferenceHelper!!.tokenFirebase

        return params
    }

    // Guest Login
    fun guestLogin(
        tag: String?,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        // Any exception while building the params or queuing, including an absent queue or
        // context, is logged and swallowed, so in that case neither listener is called.
        try {
            val endpoint = String.format(
                "%1\$s/accountapiv4/server/fast_login.aspx?api_key=%2\$s",
                apiDomain,
                apiKey
            )
            Log.i(TAG, "endpoint - guestLogin$endpoint")
            val postJson =
                SplayJsonRequest(Request.Method.POST, endpoint, getLoginParams("", ""), success, error)
            postJson.retryPolicy = DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
            postJson.setTag(tag)
            postJson.setShouldCache(false)
            requestQueue!!.add(postJson)
        } catch (e: Exception) {
            Log.e(TAG, "guestLogin - Exception = " + e.message)
        }

    }

    /**
     * Facebook Login
     */
    fun loginFacebook(
        tag: String?,
        facebookId: String,
        email: String,
        facebookUserName: String,
        facebookName: String,
        facebookGender: String,
        tokenBusiness: String,
        userToken: String,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        // Only the seven profile and token values vary per call; the device, agency, language and
        // push-token fields come from the same sources as the other login builders.
        val endpoint = String.format(
            "%1\$s/accountapiv4/server/oauth_facebook.aspx?api_key=%2\$s",
            apiDomain,
            apiKey
        )
        val postJson = SplayJsonRequest(
            Request.Method.POST, endpoint,
            getLoginFBParams(
                facebookId,
                email,
                facebookUserName,
                facebookName,
                facebookGender,
                tokenBusiness,
                userToken
            ), success, error
        )
        postJson.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        postJson.setTag(tag)
        postJson.setShouldCache(false)
        requestQueue!!.add(postJson)
    }

    /**
     * Each profile field is added only when non-empty, except facebookName, which falls back to
     * facebookUserName: an empty name with user name abc sends facebookName=abc, and with both
     * empty an empty facebookName is sent.
     */
    private fun getLoginFBParams(facebookId: String, email: String, facebookUserName: String, facebookName: String, facebookGender: String, tokenBusiness: String, userToken: String): Map<String, String?> {
        val params = HashMap<String, String?>()
        if (!TextUtils.isEmpty(facebookId)) {
            params["facebookId"] = facebookId
        }
        if (!TextUtils.isEmpty(email)) {
            params["email"] = email
        }
        if (!TextUtils.isEmpty(facebookUserName)) {
            params["facebookUserName"] = facebookUserName
        }
        if (!TextUtils.isEmpty(facebookName)) {
            params["facebookName"] = facebookName
        } else {
            params["facebookName"] = facebookUserName
        }
        if (!TextUtils.isEmpty(facebookGender)) {
            params["facebookGender"] = facebookGender
        }
        if (!TextUtils.isEmpty(tokenBusiness)) {
            // The business token is sent under the key facebookToken, while userToken always goes
            // separately as user_token.
            params["facebookToken"] = tokenBusiness
        }
        params["device_id"] = Utils.getDeviceId(context)
        params["device_os"] = "android"
        params["device_os_version"] = Constants.OS_VERSION
        params["carrier"] = Utils.getCarrier(context)
        params["client_version"] = Utils.getAppVersionName(context)

        if (!TextUtils.isEmpty(splayAgencyId)) {
            params["agency_id"] = splayAgencyId
        }
        if (!TextUtils.isEmpty(clientAgencyId)) {
            params["local_agency_id"] = clientAgencyId
        }
        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising
        if (!TextUtils.isEmpty(language)) {
            params["lang"] = language
        }
        params["fcm_token"] = splayPreferenceHelper!!.tokenFirebase
        params["user_token"] = userToken
        return params
    }

    /**
     * Google Login
     */
    fun loginGoogle(
        tag: String?,
        googleId: String,
        email: String,
        userName: String,
        gender: String,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        // Checks connectivity before building anything; when offline, or when no queue can be
        // obtained, a toast is shown instead of calling either listener, and any exception is
        // logged and swallowed.
        try {
            if (Utils.isNetworkAvailable(context)) {
                val endpoint = String.format(
                    "%1\$s/accountapiv4/server/create_info_google?api_key=%2\$s",
                    apiDomain,
                    apiKey
                )

                Log.i(TAG, "loginGoogle - endpoint = $endpoint")
                val postJson = SplayJsonRequest(
                    Request.Method.POST, endpoint,
                    getLoginGGParams(googleId, email, userName, gender), success, error
                )
                postJson.retryPolicy = DefaultRetryPolicy(
                    MY_SOCKET_TIMEOUT_MS,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
                postJson.setTag(tag)
                postJson.setShouldCache(false)
                // Fetches the queue again when init never set it; the assignment updates the
                // companion field, so every instance sees the new queue.
                if (requestQueue == null) {
                    requestQueue = VolleyHelper.getRequestQueue()
                }
                if (requestQueue != null) {
                    requestQueue?.add(postJson)
                } else {
                    Toast.makeText(context, context!!.getString(R.string.maintain_error_message), Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(context, context!!.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Log.e(TAG, "loginGoogle - Exception = " + e.message)
        }

    }

    /**
     * The Google values are sent under the keys googleId, googleEmail and googleName, each only
     * when non-empty, followed by the same device, agency, language and push-token fields as the
     * other login builders.
     */
    private fun getLoginGGParams(googleId: String, email: String, userName: String, gender: String): Map<String, String?> {
        val params = HashMap<String, String?>()
        if (!TextUtils.isEmpty(googleId)) {
            params["googleId"] = googleId
        }
        if (!TextUtils.isEmpty(email)) {
            params["googleEmail"] = email
        }
        if (!TextUtils.isEmpty(userName)) {
            params["googleName"] = userName
        }
        params["device_id"] = Utils.getDeviceId(context)
        params["device_os"] = "android"
        params["device_os_version"] = Constants.OS_VERSION
        params["carrier"] = Utils.getCarrier(context)
        params["client_version"] = Utils.getAppVersionName(context)

        if (!TextUtils.isEmpty(splayAgencyId)) {
            params["agency_id"] = splayAgencyId
        }
        if (!TextUtils.isEmpty(clientAgencyId)) {
            params["local_agency_id"] = clientAgencyId
        }
        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising
        if (!TextUtils.isEmpty(language)) {
            params["lang"] = language
        }

        params["fcm_token"] = splayPreferenceHelper!!.tokenFirebase

        return params
    }

    // Register a new account
    fun registerByUsername(
        tag: String?,
        username: String,
        password: String,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        // Exceptions, including an absent queue, are logged and swallowed, so neither listener is
        // called in that case.
        try {
            val endpoint = String.format(
                "%1\$s/accountapiv4/server/register?api_key=%2\$s",
                apiDomain,
                apiKey
            )
            Log.i(TAG, "endpoint = $endpoint")

            val postJson =
                SplayJsonRequest(Request.Method.POST, endpoint,
                    getRegisterParams(username, password), success, error
                )
            postJson.retryPolicy = DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
            postJson.setShouldCache(false)
            postJson.setTag(tag)
            postJson.setShouldCache(false)
            requestQueue!!.add(postJson)
        } catch (e: Exception) {
            Log.e(TAG, "registerByUsername - Exception = " + e.message)
        }

    }

    /**
     * Username and password are put even when empty, unlike getLoginParams, which drops an empty
     * password; no client_version or carrier is sent for registration.
     */
    private fun getRegisterParams(username: String, password: String): Map<String, String?> {
        val params = HashMap<String, String?>()
        params["username"] = username
        params["password"] = password
        params["device_id"] = Utils.getDeviceId(context)

        Log.i(TAG, "device_id = " + Utils.getDeviceId(context))
        params["device_os"] = "android"
        params["device_os_version"] = Constants.OS_VERSION
        if (!TextUtils.isEmpty(splayAgencyId)) {
            params["agency_id"] = splayAgencyId
            Log.i(TAG, "splayAgencyId = $splayAgencyId")
        }
        if (!TextUtils.isEmpty(clientAgencyId)) {
            params["local_agency_id"] = clientAgencyId
            Log.i(TAG, "clientAgencyId = $clientAgencyId")
        }
        if (splayPreferenceHelper != null) {
            params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising
        }

        if (!TextUtils.isEmpty(language)) {
            params["lang"] = language
        }

        params["fcm_token"] = splayPreferenceHelper!!.tokenFirebase

        return params
    }

    fun registerByMobile(
        tag: String?,
        username: String,
        password: String,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        try {
            // Offline devices get a network toast and no request; the mobile number arrives
            // through the username parameter and is sent as mobile by getRegisterMobileParams.
            if (Utils.isNetworkAvailable(context)) {
                val endpoint = String.format(
                    "%1\$s/accountapiv4/server/register_mobile.aspx?api_key=%2\$s",
                    apiDomain,
                    apiKey
                )

                val postJson =
                    SplayJsonRequest(Request.Method.POST, endpoint,
                        getRegisterMobileParams(username, password), success, error
                    )
                postJson.retryPolicy = DefaultRetryPolicy(
                    MY_SOCKET_TIMEOUT_MS,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
                postJson.setTag(tag)
                postJson.setShouldCache(false)
                requestQueue!!.add(postJson)
            } else {
                Toast.makeText(context, context!!.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Log.e(TAG, "registerByMobile - Exception = " + e.message)
        }

    }

    /**
     * Get Register Mobile Params
     */
    private fun getRegisterMobileParams(mobile: String, password: String): Map<String, String?> {
        val params = HashMap<String, String?>()
        params["mobile"] = mobile
        params["password"] = password
        params["device_id"] = Utils.getDeviceId(context)
        params["device_os"] = "android"
        params["device_os_version"] = Constants.OS_VERSION

        if (!TextUtils.isEmpty(splayAgencyId)) {
            params["agency_id"] = splayAgencyId
        }
        if (!TextUtils.isEmpty(clientAgencyId)) {
            params["local_agency_id"] = clientAgencyId
        }
        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising
        if (!TextUtils.isEmpty(language)) {
            params["lang"] = language
        }

        params["fcm_token"] = splayPreferenceHelper!!.tokenFirebase

        return params
    }

    /**
     * Active Register Mobile
     */
    fun activeMobileRegister(
        tag: String?,
        username: String,
        password: String,
        countryCode: String,
        otp: String,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        // Completes mobile registration by posting the OTP together with the mobile number and
        // password to the activation endpoint; no connectivity check is done here.
        val endpoint = String.format(
            "%1\$s/accountapiv4/server/register_mobile_active.aspx?api_key=%2\$s",
            apiDomain,
            apiKey
        )

        val postJson =
            SplayJsonRequest(Request.Method.POST, endpoint,
                getActiveMobileRegisterParams(username, password, countryCode, otp), success, error
            )
        postJson.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        postJson.setTag(tag)
        postJson.setShouldCache(false)
        requestQueue!!.add(postJson)
    }


    private fun getActiveMobileRegisterParams(mobile: String, password: String, countryCode: String, otp: String): Map<String, String?> {
        val params = HashMap<String, String?>()
        params["mobile"] = mobile
        params["password"] = password
        params["device_id"] = Utils.getDeviceId(context)
        params["device_os"] = "android"
        params["device_os_version"] = Constants.OS_VERSION
        params["otp"] = otp

        if (!TextUtils.isEmpty(splayAgencyId)) {
            params["agency_id"] = splayAgencyId
        }
        if (!TextUtils.isEmpty(clientAgencyId)) {
            params["local_agency_id"] = clientAgencyId
        }
        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising
        if (!TextUtils.isEmpty(language)) {
            params["lang"] = language
        }

        params["fcm_token"] = splayPreferenceHelper!!.tokenFirebase

        return params
    }

    /**
     * Logout the current user
     */
    fun logout(userId: String?, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        // Untagged, so cancelRequests cannot target it; the body identifies the session by user_id
        // and device.
        val endpoint = String.format(
            "%1\$s/accountapiv4/server/logout?api_key=%2\$s",
            apiDomain,
            apiKey
        )
        val postJson =
            SplayJsonRequest(Request.Method.POST, endpoint,
                getLogoutParams(userId), success, error
            )
        postJson.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        postJson.setShouldCache(false)
        requestQueue!!.add(postJson)
    }

    /**
     * Get Logout Params
     */
    fun getLogoutParams(userId: String?): Map<String, String?> {
        val params = HashMap<String, String?>()
        params["user_id"] = userId
        params["device_id"] = Utils.getDeviceId(context)

        if (!TextUtils.isEmpty(splayAgencyId)) {
            params["agency_id"] = splayAgencyId
        }
        if (!TextUtils.isEmpty(clientAgencyId)) {
            params["local_agency_id"] = clientAgencyId
        }
        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising
        if (!TextUtils.isEmpty(language)) {
            params["lang"] = language
        }

        return params
    }

    // Get User Info
    fun getUserInfo(
        tag: String?,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        // The access token comes from preferences rather than a parameter, and caching is left at
        // Volley's default, so a response whose headers allow caching may be served from the
        // cache.
        val endpoint = String.format(
            "%1\$s/accountapiv4/server/get_user_info.aspx?access_token=%2\$s&api_key=%3\$s",
            apiDomain,
            splayPreferenceHelper!!.accessToken,
            apiKey
        )

        if (BuildConfig.DEBUG) {
            Log.i(TAG, "endpoint = $endpoint")
        }
        val postJson =
            SplayJsonRequest(Request.Method.POST, endpoint, getUserInfoParams(), success, error)
        postJson.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        postJson.setTag(tag)
        requestQueue!!.add(postJson)
    }


    /**
     * Get User Info
     */
    private fun getUserInfoParams(): Map<String, String?> {
        val params = HashMap<String, String?>()
        if (!TextUtils.isEmpty(splayAgencyId)) {
            params["agency_id"] = splayAgencyId
        }
        if (!TextUtils.isEmpty(clientAgencyId)) {
            params["local_agency_id"] = clientAgencyId
        }
        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising
        if (!TextUtils.isEmpty(language)) {
            params["lang"] = language
        }

        return params
    }

    /**
     * Bind account
     */

    fun bindAccount(
        tag: String?,
        userId: String,
        userName: String,
        password: String,
        email: String,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        // Posts account details for userId to update_profile; getUpdateQuickLoginParams leaves out
        // any of the four values that is empty.
        val endpoint = String.format(
            "%1\$s/accountapiv4/server/update_profile.aspx?api_key=%2\$s",
            apiDomain,
            apiKey
        )
        Log.i(TAG, "endpoint = $endpoint")

        val postJson =
            SplayJsonRequest(Request.Method.POST, endpoint,
                getUpdateQuickLoginParams(userId, userName, password, email), success, error
            )
        postJson.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        postJson.setTag(tag)
        postJson.setShouldCache(false)
        requestQueue!!.add(postJson)
    }

    /**
     * The user id, username, password and email are each added only when non-empty; the device,
     * carrier, agency, language and push-token fields follow in every case.
     */
    private fun getUpdateQuickLoginParams(
        userid: String,
        username: String,
        password: String,
        email: String
    ): Map<String, String?> {
        val params = HashMap<String, String?>()
        if (!TextUtils.isEmpty(userid)) {
            params["user_id"] = userid
        }
        if (!TextUtils.isEmpty(username)) {
            params["username"] = username
        }
        if (!TextUtils.isEmpty(password)) {
            params["password"] = password
        }
        if (!TextUtils.isEmpty(email)) {
            params["email"] = email
        }
        params["device_id"] = Utils.getDeviceId(context)
        params["device_os"] = "android"
        params["device_os_version"] = Constants.OS_VERSION
        params["carrier"] = Utils.getCarrier(context)
        if (!TextUtils.isEmpty(splayAgencyId)) {
            params["agency_id"] = splayAgencyId
        }
        if (!TextUtils.isEmpty(clientAgencyId)) {
            params["local_agency_id"] = clientAgencyId
        }
        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising
        if (!TextUtils.isEmpty(language)) {
            params["lang"] = language
        }
        params["fcm_token"] = splayPreferenceHelper!!.tokenFirebase

        return params
    }

    /**
     * Log InAppPurchase
     */
    fun logInAppPurchase(
        tag: String?,
        accessToken: String?,
        partnerInfo: String,
        amount: String,
        transactionId: String,
        description: String,
        verificationInfo: String,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        // Reports a completed in-app purchase; when offline a toast replaces the request and
        // neither listener runs, so the purchase is not reported by this call.
        if (Utils.isNetworkAvailable(context)) {
            val endpoint = String.format(
                "%1\$s/billingapiv4/server/from_inapp.aspx?access_token=%2\$s&api_key=%3\$s",
                apiDomain,
                accessToken,
                apiKey
            )

            val postJson = SplayJsonRequest(
                Request.Method.POST, endpoint,
                getLogInAppPurchaseParams(amount, partnerInfo, transactionId, description, verificationInfo),
                success, error
            )
            postJson.retryPolicy = DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
            postJson.setTag(tag)
            postJson.setShouldCache(false)
            requestQueue!!.add(postJson)
        } else {
            Toast.makeText(context, context!!.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Amount, transaction id, description, verification info and partner info are sent exactly as
     * given, with no emptiness checks.
     */
    private fun getLogInAppPurchaseParams(amount: String, partnerInfo: String, transactionId: String, description: String, verificationInfo: String): Map<String, String?> {
        val params = HashMap<String, String?>()

        params["amount"] = amount
        params["transaction_id"] = transactionId
        params["description"] = description
        params["device_os"] = "android"
        params["verification_info"] = verificationInfo
        params["device_id"] = Utils.getDeviceId(context)
        params["partner_info"] = partnerInfo

        if (!TextUtils.isEmpty(splayAgencyId)) {
            params["agency_id"] = splayAgencyId
        }
        if (!TextUtils.isEmpty(clientAgencyId)) {
            params["local_agency_id"] = clientAgencyId
        }
        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising
        if (!TextUtils.isEmpty(language)) {
            params["lang"] = language
        }

        return params
    }

    /**
     * Build avatar link
     */
    fun getAvatarLink(userId: String?): String {
        // Builds a sharded avatar path from the numeric id: userId 123456789 gives 123456789 /
        // 1000000 = 123 and 123456789 / 1000 = 123456, so the path after the base is
        // 123/123456/123456789/ followed by 123456789.png.200.200.cache.
        var link = "http://mobile.portal-d.example/avatar/account/"

        val bigID: BigInteger
        // A null, empty or non-numeric userId makes the BigInteger constructor throw, and the
        // method then returns an empty string.
        try {
            bigID = BigInteger(userId)
        } catch (e: Exception) {
            return ""
        }

        try {
            val divide: BigInteger
            val divide2: BigInteger
            // BigInteger.divide truncates toward zero, so any id below 1000 gives 0 for both
            // segments; for example 42 produces the segments 0/0/42.
            divide = bigID.divide(BigInteger("1000000"))
            divide2 = bigID.divide(BigInteger("1000"))
            // Only this rebuilt URL passes through local(), so the manifest domain override moves
            // avatar links to its host while keeping the path.
            link = local("http://mobile.portal-d.example/avatar/account/$divide/$divide2/$bigID/")
            link += "$bigID.png.200.200.cache"
            return link
        } catch (e: Exception) {
        }

        // Reached only if building the path throws; the caller then receives the bare base URL.
        return link
    }

    /**
     * Check user information
     */
    fun checkUserInfo(
        tag: String?,
        username: String,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        // Looks up an account by name; getCheckInfoParams omits the username field when it is
        // empty.
        val endpoint = String.format(
            "%1\$s/accountapiv4/server/get_user_info_by_name.aspx?api_key=%2\$s",
            apiDomain,
            apiKey
        )
        Log.i(TAG, "endpoint = $endpoint")

        val postJson =
            SplayJsonRequest(Request.Method.POST, endpoint, getCheckInfoParams(username), success, error)
        postJson.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        postJson.setTag(tag)
        postJson.setShouldCache(false)
        requestQueue!!.add(postJson)
    }

    private fun getCheckInfoParams(username: String): Map<String, String?> {
        val params = HashMap<String, String?>()

        if (!TextUtils.isEmpty(username)) {
            params["username"] = username
        }

        if (!TextUtils.isEmpty(splayAgencyId)) {
            params["agency_id"] = splayAgencyId
        }
        if (!TextUtils.isEmpty(clientAgencyId)) {
            params["local_agency_id"] = clientAgencyId
        }
        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising
        if (!TextUtils.isEmpty(language)) {
            params["lang"] = language
        }

        return params
    }

    /**
     * Check Last Digits Mobile
     */
    fun checkLastDigitsMobile(
        tag: String?,
        username: String,
        lastDigit: String,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        // First of three calls that share forgot_by_mobile: this one sends the username and the
        // phone digits entered, then checkOTPInResetPass sends step 2 with the OTP and
        // resetPassByMobile sends step 3 with the new password.
        val endpoint = String.format(
            "%1\$s/accountapiv4/server/forgot_by_mobile.aspx?api_key=%2\$s",
            apiDomain,
            apiKey
        )

        val postJson =
            SplayJsonRequest(Request.Method.POST, endpoint,
                getCheckLastDigitsMobileParams(username, lastDigit), success, error
            )
        postJson.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        postJson.setTag(tag)
        postJson.setShouldCache(false)
        requestQueue!!.add(postJson)
    }

    private fun getCheckLastDigitsMobileParams(username: String, lastDigit: String): Map<String, String?> {
        val params = HashMap<String, String?>()

        params["username"] = username
        // The step field is the only value that tells the three calls on this endpoint apart.
        params["step"] = "1"

        params["hidemobile"] = lastDigit

        if (!TextUtils.isEmpty(splayAgencyId)) {
            params["agency_id"] = splayAgencyId
        }
        if (!TextUtils.isEmpty(clientAgencyId)) {
            params["local_agency_id"] = clientAgencyId
        }
        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising
        if (!TextUtils.isEmpty(language)) {
            params["lang"] = language
        }

        return params
    }

    /**
     * Reset Password By Email
     */
    fun resetPassByEmail(
        tag: String?,
        username: String,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        // Email-based reset needs only the username; the agency ids, tracking id and language
        // follow the usual rules.
        val endpoint = String.format(
            "%1\$s/accountapiv4/server/forgot_by_email.aspx?api_key=%2\$s",
            apiDomain,
            apiKey
        )

        val postJson =
            SplayJsonRequest(Request.Method.POST, endpoint, getResetPassByEmailParams(username), success, error)
        postJson.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        postJson.setTag(tag)
        postJson.setShouldCache(false)
        requestQueue!!.add(postJson)
    }

    private fun getResetPassByEmailParams(username: String): Map<String, String?> {
        val params = HashMap<String, String?>()

        params["username"] = username

        if (!TextUtils.isEmpty(splayAgencyId)) {
            params["agency_id"] = splayAgencyId
        }
        if (!TextUtils.isEmpty(clientAgencyId)) {
            params["local_agency_id"] = clientAgencyId
        }
        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising
        if (!TextUtils.isEmpty(language)) {
            params["lang"] = language
        }

        return params
    }

    /**
     * Check OTP In Reset Pass
     */
    fun checkOTPInResetPass(
        tag: String?,
        username: String,
        otp: String,
        lastDigits: String,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        // Step two of the mobile reset; the three-argument builder overload adds step 2 and the
        // OTP, together with the same hidemobile digits used in step one.
        val endpoint = String.format(
            "%1\$s/accountapiv4/server/forgot_by_mobile.aspx?api_key=%2\$s",
            apiDomain,
            apiKey
        )

        val postJson = SplayJsonRequest(
            Request.Method.POST, endpoint, getCheckOTPInResetPassParams(username, otp, lastDigits),
            success, error
        )
        postJson.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        postJson.setTag(tag)
        postJson.setShouldCache(false)
        requestQueue!!.add(postJson)
    }

    /**
     * Chosen by its three parameters; the four-parameter overload of the same name builds step 3.
     */
    private fun getCheckOTPInResetPassParams(username: String, otp: String, lastDigits: String): Map<String, String?> {
        val params = HashMap<String, String?>()

        params["username"] = username

        params["step"] = "2"
        params["otp"] = otp
        params["hidemobile"] = lastDigits


        if (!TextUtils.isEmpty(splayAgencyId)) {
            params["agency_id"] = splayAgencyId
        }
        if (!TextUtils.isEmpty(clientAgencyId)) {
            params["local_agency_id"] = clientAgencyId
        }
        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising
        if (!TextUtils.isEmpty(language)) {
            params["lang"] = language
        }
        return params
    }


    /**
     * Reset Password By Mobile
     */
    fun resetPassByMobile(
        tag: String?,
        username: String,
        otp: String,
        lastDigits: String,
        newPassword: String,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        // Passing newPassword selects the four-argument builder, which sets step 3 and
        // new_password alongside the OTP and digits.
        val endpoint = String.format(
            "%1\$s/accountapiv4/server/forgot_by_mobile.aspx?api_key=%2\$s",
            apiDomain,
            apiKey
        )

        val postJson = SplayJsonRequest(
            Request.Method.POST, endpoint,
            getCheckOTPInResetPassParams(username, otp, lastDigits, newPassword), success, error
        )
        postJson.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        postJson.setTag(tag)
        postJson.setShouldCache(false)
        requestQueue!!.add(postJson)
    }

    private fun getCheckOTPInResetPassParams(username: String, otp: String, lastDigits: String, newPassword: String): Map<String, String?> {
        val params = HashMap<String, String?>()

        params["username"] = username

        params["step"] = "3"
        params["otp"] = otp
        params["hidemobile"] = lastDigits
        params["new_password"] = newPassword

        if (!TextUtils.isEmpty(splayAgencyId)) {
            params["agency_id"] = splayAgencyId
        }
        if (!TextUtils.isEmpty(clientAgencyId)) {
            params["local_agency_id"] = clientAgencyId
        }
        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising
        if (!TextUtils.isEmpty(language)) {
            params["lang"] = language
        }
        return params
    }

    /**
     * Update Info
     */
    fun updatePassport(
        tag: String?,
        accessToken: String?,
        passport: String,
        oldPassport: String,
        email: String,
        mobile: String,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        // The access token goes in the query string; the request is tagged but caching is left at
        // Volley's default.
        val endpoint = String.format(
            "%1\$s/accountapiv4/server/change_passport.aspx?access_token=%2\$s&api_key=%3\$s",
            apiDomain, accessToken, apiKey
        )

        val postJson = SplayJsonRequest(
            Request.Method.POST, endpoint,
            getUpdatePassportParams(passport, oldPassport, email, mobile), success, error
        )
        postJson.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        postJson.setTag(tag)
        requestQueue!!.add(postJson)
    }

    /**
     * Passport, old passport, email and mobile are each sent only when non-empty, followed by the
     * usual device, agency and language fields.
     */
    private fun getUpdatePassportParams(passport: String, oldPassport: String, email: String, mobile: String): Map<String, String?> {
        val params = HashMap<String, String?>()

        if (!TextUtils.isEmpty(passport)) {
            params["passport"] = passport
        }
        if (!TextUtils.isEmpty(oldPassport)) {
            params["old_passport"] = oldPassport
        }
        if (!TextUtils.isEmpty(email)) {
            params["email"] = email
        }

        if (!TextUtils.isEmpty(mobile)) {
            params["mobile"] = mobile
        }
        params["device_id"] = Utils.getDeviceId(context)
        params["device_os"] = "android"
        params["device_os_version"] = Constants.OS_VERSION
        params["carrier"] = Utils.getCarrier(context)
        params["client_version"] = Utils.getAppVersionName(context)

        if (!TextUtils.isEmpty(splayAgencyId)) {
            params["agency_id"] = splayAgencyId
        }
        if (!TextUtils.isEmpty(clientAgencyId)) {
            params["local_agency_id"] = clientAgencyId
        }
        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising
        if (!TextUtils.isEmpty(language)) {
            params["lang"] = language
        }

        return params
    }

    fun uploadImage(
        accessToken: String?,
        image: String?,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        // The image travels as a base64 string in the body, so the initial timeout is raised to
        // 30000 ms; with one retry at multiplier 1 the second attempt waits 30000 + 30000 = 60000
        // ms.
        if (Utils.isNetworkAvailable(context)) {
            val endpoint = String.format(
                "%1\$s/accountapiv4/server/upload_image.aspx?api_key=%2\$s&access_token=%3\$s",
                apiDomain,
                apiKey,
                accessToken
            )

            val postJson = SplayJsonRequest(
                Request.Method.POST, endpoint,
                getUploadImageParams(image, accessToken), success, error
            )
            postJson.retryPolicy = DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
            postJson.setShouldCache(false)
            requestQueue!!.add(postJson)
        } else {
            Toast.makeText(context, context!!.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The key and token are sent in the body as well as in the query string built by uploadImage.
     */
    private fun getUploadImageParams(stringBase64: String?, token: String?): Map<String, String?> {
        val params = HashMap<String, String?>()

        params["api_key"] = apiKey
        params["access_token"] = token
        params["ibase64"] = stringBase64

        return params
    }

    /**
     * Get web purchase link
     */
    fun getWebPurchase(
        tag: String?,
        accessToken: String?,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        // Uses a fixed host rather than apiDomain or local(), so neither the sandbox choice nor
        // the manifest override changes it; it is a GET with an empty parameter map.
        val endpoint = String.format(

            "https://s.portal-e.example/ads/v1/lpm?api_key=%1\$s&access_token=%2\$s",
            apiKey, accessToken
        )

        val postJson = SplayJsonRequest(
            Request.Method.GET, endpoint, HashMap(),
            success, error
        )
        postJson.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        postJson.setTag(tag)
        postJson.setShouldCache(false)
        requestQueue!!.add(postJson)
    }

    fun savePurchase(
        tag: String?,
        accessToken: String?,
        transactionId: String?,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        // The transaction id is sent twice, as lastTransactionId in the query and as
        // transaction_id in the body, with the same 30000 ms initial timeout as uploads.
        val endpoint = String.format(

            "https://s.portal-e.example/ads/v1/lpm?api_key=%1\$s&access_token=%2\$s&lastTransactionId=%3\$s",
            apiKey,
            accessToken,
            transactionId
        )

        if (BuildConfig.DEBUG) {
            Log.i(TAG, "endpoint - savePurchase $endpoint")
        }
        val postJson = SplayJsonRequest(
            Request.Method.POST, endpoint,
            getSavePurchaseParams(accessToken, transactionId), success, error
        )
        postJson.retryPolicy = DefaultRetryPolicy(
            30000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        postJson.setTag(tag)
        postJson.setShouldCache(false)
        requestQueue!!.add(postJson)
    }

    private fun getSavePurchaseParams(accessToken: String?, transactionId: String?): Map<String, String?> {
        val params = HashMap<String, String?>()
        params["api_key"] = apiKey
        params["transaction_id"] = transactionId
        params["access_token"] = accessToken

        params["device_id"] = Utils.getDeviceId(context)
        params["device_os"] = "android"
        if (!TextUtils.isEmpty(splayAgencyId)) {
            params["agency_id"] = splayAgencyId
        }
        if (!TextUtils.isEmpty(clientAgencyId)) {
            params["local_agency_id"] = clientAgencyId
        }
        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising

        return params
    }

    /**
     * Send event data to the tracking server
     */
    fun sendDataToVTCServer(eventName: String, success: Response.Listener<JSONObject>, error: Response.ErrorListener?, isFirstLogin: Boolean, param: Map<String, Any>?) {
        // Posts an analytics event to a fixed log URL using the SplayJsonRequest overload that
        // also takes apiKey; the map mixes strings with a Boolean and a JSONObject value.
        Log.i(TAG, "sendDataToVTCServer")
        val endpoint = "https://s.portal-e.example/ads/v1/log"
        val postJson =
            SplayJsonRequest(Request.Method.POST, endpoint,
                getDataToVTCServerParams("https://s.portal-e.example/ads/v1/log", eventName, isFirstLogin, param), apiKey, success, error
            )
        postJson.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        postJson.body
        postJson.setShouldCache(false)
        requestQueue!!.add(postJson)
    }
    /**
     * Send Event ThinkingData
     */

    fun sendEventThinkingData(
        eventName: String,
        jsonData: JSONObject,
        context: Context?
    ) {
        Log.i(TAG, "sendEventThinkingData-eventName =$eventName")
        Log.i(TAG, "sendEventThinkingData-jsonData =$jsonData")
        // Tracks the event with ThinkingData only when its name is in the allowlist decrypted from
        // stored settings, using the context argument rather than the field set by init; a blank
        // store returns early, and any exception is logged so the caller never sees a failure.
        try {
            // Lấy dữ liệu tracking
            val trackingData = Utils.decrypt("KEY_TRACKING_DATA", context)

            // Kiểm tra trackingData có giá trị không
            if (trackingData.isBlank()) {
                Log.w(TAG, "Tracking data is blank or not found")
                return
            }

            // Phân tích để lấy danh sách event tracking
            val listEventSettingTracking = SplayHelper.parseListEventFromDataServer(trackingData)

            // Kiểm tra event có trong danh sách tracking không
            if (listEventSettingTracking.contains(eventName)) {
                // Thực hiện tracking vì eventName được cho phép
                TDAnalytics.track(eventName, jsonData)
                Log.d(TAG, "Event tracked: $eventName")
            } else {
                Log.d(TAG, "Event '$eventName' is not in allowed tracking list")
            }
        } catch (e: Exception) {
            Log.e(TAG, "sendEventThinkingData= ${e.message}")
        }
    }


    /**
     * Builds the event payload: eventValue is the caller's map wrapped as a JSONObject and omitted
     * when null, and accountId and accountName are left out whenever isFirstLogin is true.
     */
    private fun getDataToVTCServerParams(
        url: String, eventName: String,
        isFirstLogin: Boolean,
        param: Map<String, Any>?
    ): Map<String, Any?> {
        val params = HashMap<String, Any?>()
        params["clientIp"] = splayPreferenceHelper?.clientIp ?: "" // IP người dùng
        params["platform"] = "android" // nền tảng HĐH
        if (param != null) {
            params["eventValue"] = JSONObject(param) // 	body đính kèm
        }
        params["wifi"] = Utils.isWifiConnected(context) // có sử dụng wifi hay không
        params["operatorName"] = Utils.getOperatorName(context) // nhà mạng
        params["carrier"] = Utils.getCarrier(context) // nhà mạng
        params["orignalUrl"] = url
        params["app_instance_id"] = splayPreferenceHelper!!.instanceId
        params["deviceType"] = Build.MODEL // device_type
        params["osVersion"] = Build.VERSION.RELEASE // system_version
        params["userAgent"] = System.getProperty("http.agent") // user-agent
        params["httpReferrer"] = ""
        params["advertisingId"] = splayPreferenceHelper!!.googleAdvertising // định danh
        if (!isFirstLogin) {
            params["accountId"] = splayPreferenceHelper!!.userId // user_id
            params["accountName"] = splayPreferenceHelper!!.userName
        }

        if (!TextUtils.isEmpty(splayAgencyId)) {
            params["agency_id"] = splayAgencyId
        }
        params["deepLink"] = ""
        params["eventName"] = eventName
        params["appflyersId"] = splayPreferenceHelper!!.appsFlyerId // appflyer id
        params["packageName"] = splayPreferenceHelper!!.packageName
        return params
    }

    /**
     * Request Config App
     */
    fun requestConfigApp(
        serviceId: Long,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        // This and the content and ranking calls below use fixed URLs keyed by serviceId and are
        // untagged, so cancelRequests cannot target them; all but requestDataBXHServer keep
        // Volley's default caching.
        val endpoint = String.format(
            "https://s.portal-e.example/spa/button/appinfo?serviceId=%1\$s",
            serviceId
        )
        Log.i(TAG, "requestConfigApp = $endpoint")

        val postJson = SplayJsonRequest(
            Request.Method.GET, endpoint, HashMap<String, String?>(),
            success, error
        )
        postJson.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue!!.add(postJson)
    }


    /**
     * GetRequestDataBanner
     */
    fun requestDataBanner(
        serviceId: Long,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        try {
            // serviceId is narrowed with toInt(), which keeps the low 32 bits, so for example
            // 4294967297 becomes 1; the stored user id fills scoin_id, and any exception is logged
            // and swallowed.
            val endpoint = String.format(
                "https://crm-ads.portal-a.example/api/dynamic-advertising/contents?service_id=%s&scoin_id=%s",
                serviceId.toInt(),
                splayPreferenceHelper!!.userId
            )

            Log.i(TAG, "requestDatareviewTinTuc = $endpoint")
            val postJson =
                SplayJsonRequest(Request.Method.GET, endpoint, HashMap(), success, error)
            postJson.retryPolicy = DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )

            requestQueue!!.add(postJson)
        } catch (e: Exception) {
            Log.e(TAG, "requestDataBanner#Exception" + e.message)
        }

    }

    /**
     * Request Data Tin TUc
     */
    fun requestDataTinTuc(
        serviceId: Long,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        // Requests the first page of 15 news items with contentType -1, the same fixed query each
        // time.
        val endpoint = String.format(

            "https://s.portal-e.example/spa/content/news?serviceId=%1\$s&contentType=-1&pageindex=1&pagesize=15",
            serviceId
        )
        Log.i(TAG, "requestDataTinTuc = $endpoint")
        val postJson =
            SplayJsonRequest(Request.Method.GET, endpoint, HashMap(), success, error)
        postJson.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        requestQueue!!.add(postJson)
    }

    /**
     * requestDataSukien
     */
    fun requestDataSukien(
        serviceId: Long,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        // Formats the same news URL with the same paging and content type as requestDataTinTuc.
        val endpoint = String.format(

            "https://s.portal-e.example/spa/content/news?serviceId=%1\$s&contentType=-1&pageindex=1&pagesize=15",
            serviceId
        )
        Log.i(TAG, "requestDataTinTuc = $endpoint")
        val postJson =
            SplayJsonRequest(Request.Method.GET, endpoint, HashMap(), success, error)
        postJson.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        requestQueue!!.add(postJson)
    }

    /**
     * RequestDataBXHLucChien
     */
    fun requestDataBXHLucChien(
        type: Int,
        serverID: Int,
        serviceId: Long,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        // Positional specifiers reorder the arguments: type 1, serverID 5 and serviceId 100 give
        // serviceId=100&serverId=5&type=1.
        val endpoint = String.format(

            "https://s.portal-e.example/spa/ranking/role?serviceId=%3\$s&serverId=%2\$s&type=%1\$s",
            type,
            serverID,
            serviceId
        )
        Log.i("dev_user", "requestDataTinTuc = $endpoint")
        val postJson =
            SplayJsonRequest(Request.Method.GET, endpoint, HashMap(), success, error)
        postJson.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        requestQueue!!.add(postJson)
    }

    /**
     * RequestDataBXHBangHoi
     */
    fun requestDataBXHBangHoi(
        serverID: Int,
        serviceId: Long,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        // %2 takes serviceId and %1 serverID, so serverID 5 with serviceId 100 gives
        // serviceId=100&serverId=5.
        val endpoint = String.format(

            "https://s.portal-e.example/spa/ranking/group?serviceId=%2\$s&serverId=%1\$s",
            serverID,
            serviceId
        )
        Log.i(TAG, "requestDataTinTuc = $endpoint")
        val postJson =
            SplayJsonRequest(Request.Method.GET, endpoint, HashMap(), success, error)
        postJson.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        requestQueue!!.add(postJson)
    }

    /**
     * ReqquestDataBXHServer
     */
    fun requestDataBXHServer(
        serviceId: Long,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        val endpoint =
            String.format("https://s.portal-e.example/spa/ranking/servers?serviceId=%1\$s", serviceId)
        Log.i(TAG, "requestDataBXHServer = $endpoint")

        val postJson =
            SplayJsonRequest(Request.Method.GET, endpoint, HashMap(), success, error)
        postJson.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        // The only ranking or content request here that turns caching off.
        postJson.setShouldCache(false)
        requestQueue!!.add(postJson)
    }

    /**
     * RequestDetailTinTuc
     */
    fun requestDetailTinTuc(
        id: Int,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        // Fetches a single news item by id from the fixed content host.
        val endpoint =
            String.format("https://s.portal-e.example/spa/content/newsdetail?id=%1\$s", id)
        Log.i(TAG, "requestDataTinTuc = $endpoint")

        val postJson =
            SplayJsonRequest(Request.Method.GET, endpoint, HashMap(), success, error)
        postJson.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        requestQueue!!.add(postJson)
    }


    /**
     * Delete User By Email
     */
    fun deleteUserByEmail(
        tag: String?,
        access_token: String,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        // Deletion sends the access token in the body rather than the query; agency_id and lang
        // are added when set, and no local_agency_id or tracking_id is sent.
        val endpoint = String.format(
            "%1\$s/accountapiv4/server/delete_by_email.aspx?api_key=%2\$s",
            apiDomain,
            apiKey
        )

        val postJson = SplayJsonRequest(
            Request.Method.POST, endpoint,
            getDeleteUserByEmailParams(access_token), success, error
        )
        postJson.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        postJson.setTag(tag)
        postJson.setShouldCache(false)
        requestQueue!!.add(postJson)
    }


    private fun getDeleteUserByEmailParams(access_token: String): Map<String, String?> {
        val params = HashMap<String, String?>()

        if (!TextUtils.isEmpty(splayAgencyId)) {
            params["agency_id"] = splayAgencyId
        }

        params["access_token"] = access_token

        params["device_id"] = Utils.getDeviceId(context)
        params["device_os"] = "android"

        if (!TextUtils.isEmpty(language)) {
            params["lang"] = language
        }

        return params
    }


    /**
     * Delete User By Mobile
     */
    fun deleteUserByMobile(
        tag: String?,
        access_token: String,
        otp: String,
        lastDigits: String,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        // Sends step 2 with the OTP and phone digits to delete_by_mobile, mirroring the
        // reset-password step 2 fields but with the access token in place of a username.
        val endpoint = String.format(
            "%1\$s/accountapiv4/server/delete_by_mobile.aspx?api_key=%2\$s",
            apiDomain,
            apiKey
        )

        val postJson = SplayJsonRequest(
            Request.Method.POST, endpoint,
            getDeleteUserByMobileParams(access_token, otp, lastDigits), success, error
        )
        postJson.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        postJson.setTag(tag)
        postJson.setShouldCache(false)
        requestQueue!!.add(postJson)
    }


    private fun getDeleteUserByMobileParams(access_token: String, otp: String, lastDigits: String): Map<String, String?> {
        val params = HashMap<String, String?>()

        params["access_token"] = access_token
        params["step"] = "2"
        params["otp"] = otp
        params["hidemobile"] = lastDigits

        if (!TextUtils.isEmpty(splayAgencyId)) {
            params["agency_id"] = splayAgencyId
        }
        if (!TextUtils.isEmpty(clientAgencyId)) {
            params["local_agency_id"] = clientAgencyId
        }
        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising
        if (!TextUtils.isEmpty(language)) {
            params["lang"] = language
        }

        return params
    }

    /**
     * Delete User
     */
    fun deleteUser(
        tag: String?,
        access_token: String,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        // Same body shape as the email variant, posted to delete.aspx.
        val endpoint = String.format(
            "%1\$s/accountapiv4/server/delete.aspx?api_key=%2\$s",
            apiDomain,
            apiKey
        )

        val postJson = SplayJsonRequest(
            Request.Method.POST, endpoint,
            getDeleteUserParams(access_token), success, error
        )
        postJson.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        postJson.setTag(tag)
        postJson.setShouldCache(false)
        requestQueue!!.add(postJson)
    }

    private fun getDeleteUserParams(access_token: String): Map<String, String?> {
        val params = HashMap<String, String?>()

        if (!TextUtils.isEmpty(splayAgencyId)) {
            params["agency_id"] = splayAgencyId
        }
        params["access_token"] = access_token
        params["device_id"] = Utils.getDeviceId(context)
        params["device_os"] = "android"

        if (!TextUtils.isEmpty(language)) {
            params["lang"] = language
        }

        return params
    }

    // request data from service = KOL

    /**
     * Check KOL data
     */
    fun checkRequestDataKOL(
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        // Game abbreviation and account come from preferences, and no api_key is put in the URL;
        // this eight-argument SplayJsonRequest overload is called with both flags true and an
        // empty token string.
        val gameAbbr = splayPreferenceHelper!!.serviceId
        val gameAccount = splayPreferenceHelper!!.userId
        val endpoint = String.format(
            "%1\$s/accountapiv4/server/sponsor_newinfo.aspx?gameAbbr=%2\$s&gameAccount=%3\$s",
            apiDomain, gameAbbr, gameAccount
        )
        Log.i(TAG, "checkRequestDataKOL - endpoint = $endpoint")
        val postJson = SplayJsonRequest(
            Request.Method.GET,
            endpoint,
            HashMap(),
            true,
            true,
            "",
            success,
            error
        )
        postJson.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        postJson.setShouldCache(false)
        requestQueue!!.add(postJson)
    }

    /**
     * requestDataWithCodeKOL
     */
    fun requestDataWithCodeKOL(
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        // Posts the stored sponsor code using the same overload and flags as checkRequestDataKOL.
        val endpoint = String.format(

            "%1\$s/accountapiv4/server/sponsor_start.aspx", apiDomain
        )
        Log.i(TAG, "requestDataWithCodeKOL - endpoint = $endpoint")
        val postJson = SplayJsonRequest(
            Request.Method.POST,
            endpoint,
            dataKOLParams(),
            true,
            true,
            "",
            success,
            error
        )
        postJson.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        postJson.setShouldCache(false)
        requestQueue!!.add(postJson)
    }

    /**
     * DataKOLParams
     */
    private fun dataKOLParams(): Map<String, String?> {
        // gameAccount and gamePotUid both carry the stored user id; eventUnixTime comes from
        // Utils.getLocalTime, converted to text.
        val params = HashMap<String, String?>()
        params["gameUid"] = splayPreferenceHelper!!.serviceId.toString()
        params["gameAccount"] = splayPreferenceHelper!!.userId
        params["gamePotUid"] = splayPreferenceHelper!!.userId
        params["sponsorCode"] = SplayPrefHelper.getInstance(context)!!.inputCode
        params["eventUnixTime"] = Utils.getLocalTime().toString()
        return params
    }

    /**
     * Authen token SDK
     */
    fun authenTokenSdk(success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        // Calls the eight-argument overload with the first flag true and the second false, unlike
        // the KOL calls, and an empty token; the body is signed in dataAuthenTokenSdk.
        val endpoint = String.format("%1\$s", "https://s.portal-e.example/inf/Users/authenTokenSdk")
        Log.i(TAG, "authenTokenSdk - endpoint = $endpoint")
        val postJson = SplayJsonRequest(
            Request.Method.POST,
            endpoint,
            dataAuthenTokenSdk(),
            true,
            false,
            "",
            success,
            error
        )
        postJson.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        postJson.setShouldCache(false)
        requestQueue!!.add(postJson)
    }

    /**
     * Data Authen Token Sdk
     */
    private fun dataAuthenTokenSdk(): Map<String, Any?> {
        val params = HashMap<String, Any?>()
        params["user_id"] = splayPreferenceHelper!!.userId
        params["user_name"] = splayPreferenceHelper!!.userName
        // The request time is read once and used both for request_time and inside the signature;
        // the stored user name is asserted non-null for the signature call.
        val requestTime = Utils.getLocalTime()
        params["request_time"] = requestTime

        val userId = splayPreferenceHelper!!.userId
        val userName = splayPreferenceHelper!!.userName
        params["sign"] = Utils.getSignatureKOLToServerVTC(userId, userName!!, requestTime)
        return params
    }

    /**
     * submitSupport
     */
    fun submitSupport(token: String, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        // Passes the caller's token to the request overload and sends the stored sponsor code and
        // service id with type 1.
        val endpoint = String.format("%1\$s", "https://s.portal-e.example/inf/support/submitSupport")
        Log.i(TAG, "authenTokenSdk - endpoint = $endpoint")
        val postJson = SplayJsonRequest(
            Request.Method.POST,
            endpoint,
            dataSubmitSupport(),
            true,
            false,
            token,
            success,
            error
        )
        postJson.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        postJson.setShouldCache(false)
        requestQueue!!.add(postJson)
    }

    /**
     * Data Submit Support
     */
    private fun dataSubmitSupport(): Map<String, Any?> {
        val params = HashMap<String, Any?>()
        params["code"] = splayPreferenceHelper!!.inputCode
        params["serviceId"] = splayPreferenceHelper!!.serviceId
        params["type"] = 1
        return params
    }

    /**
     * Check Have character
     */
    fun checkHaveCharacter(success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        // Asks whether a character exists, sending the stored service id as gameUID and the stored
        // user id as roleId.
        val endpoint = String.format("%1\$s/accountapiv4/server/query_role_exist.aspx", apiDomain)
        Log.i(TAG, "endpoint = $endpoint")

        val postJson =
            SplayJsonRequest(Request.Method.POST, endpoint, dataCharacter(), success, error)
        postJson.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        postJson.setShouldCache(false)
        requestQueue!!.add(postJson)
    }


    /**
     * Data Character
     */
    private fun dataCharacter(): Map<String, String?> {
        val params = HashMap<String, String?>()
        params["gameUID"] = splayPreferenceHelper!!.serviceId.toString()
        params["roleId"] = splayPreferenceHelper!!.userId
        return params
    }

    /**
     * get user info update
     */
    fun getUserInfoUpdate(tag: String?, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        // The user name, account id, device id and access token travel in the body rather than the
        // query string, together with a signature from Utils.getSignUpdateInfo.
        val endpoint = String.format("%1\$s/accountapiv4/server/check_updateinfo.aspx", apiDomain)
        Log.i(TAG, "endpoint = $endpoint")
        val postJson =
            SplayJsonRequest(Request.Method.POST, endpoint, userInfoUpdateParams(), success, error)
        postJson.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        postJson.setTag(tag)
        postJson.setShouldCache(false)
        requestQueue!!.add(postJson)
    }

    /**
     * User Info Update Params
     */
    private fun userInfoUpdateParams(): Map<String, String?> {
        val params = HashMap<String, String?>()
        params["user_name"] = splayPreferenceHelper!!.userName
        params["account_id"] = splayPreferenceHelper!!.userId
        params["device_id"] = Utils.getDeviceId(context).toString()
        params["access_token"] = splayPreferenceHelper!!.accessToken
        params["api_key"] = apiKey
        // apiKey is asserted for the signature, so this builder throws if init has not set a key.
        params["sign"] = Utils.getSignUpdateInfo(context, apiKey!!)

        if (!TextUtils.isEmpty(language)) {
            params["lang"] = language
        }
        return params
    }


    /**
     * Update Info User
     */
    fun updateInfoUser(
        tag: String?,
        full_name: String,
        mobile: String,
        birthday: String,
        guardian_name: String,
        guardian_mobile: String,
        guardian_birthday: String,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener?
    ) {
        // Sends personal and guardian details; updateInfoUserParams signs over the key and the
        // mobile number.
        val endpoint = String.format("%1\$s/accountapiv4/server/update_infomation.aspx", apiDomain)
        Log.i(TAG, "endpoint = $endpoint")
        val postJson = SplayJsonRequest(
            Request.Method.POST, endpoint,
            updateInfoUserParams(full_name, mobile, birthday, guardian_name, guardian_mobile, guardian_birthday),
            success, error
        )
        postJson.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        postJson.setTag(tag)
        postJson.setShouldCache(false)
        requestQueue!!.add(postJson)
    }

    /**
     * Update Info User Params
     */
    private fun updateInfoUserParams(
        full_name: String,
        mobile: String,
        birthday: String, guardian_name: String,
        guardian_mobile: String,
        guardian_birthday: String
    ): Map<String, String?> {
        val params = HashMap<String, String?>()
        params["api_key"] = apiKey
        params["user_name"] = splayPreferenceHelper!!.userName
        params["account_id"] = splayPreferenceHelper!!.userId
        params["device_id"] = Utils.getDeviceId(context).toString()
        params["access_token"] = splayPreferenceHelper!!.accessToken
        params["full_name"] = full_name
        params["mobile"] = mobile
        params["birthday"] = birthday
        params["guardian_name"] = guardian_name
        params["guardian_mobile"] = guardian_mobile
        params["guardian_birthday"] = guardian_birthday
        params["sign"] = Utils.getSignUserInfo(context, apiKey!!, mobile)
        if (!TextUtils.isEmpty(language)) {
            params["lang"] = language
        }
        return params
    }

    /**
     * auth otp
     */
    fun authenOTP(tag: String?, otp: String, request_id: String, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        // Submits an OTP together with its request id; authenOTPParams adds the stored account
        // fields and a signature.
        val endpoint = String.format("%1\$s/accountapiv4/server/authen_otp_myvtc.aspx", apiDomain)
        Log.i(TAG, "endpoint = $endpoint")
        val postJson = SplayJsonRequest(
            Request.Method.POST, endpoint, authenOTPParams(otp, request_id), success, error
        )
        postJson.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        postJson.setTag(tag)
        postJson.setShouldCache(false)
        requestQueue!!.add(postJson)
    }

    private fun authenOTPParams(otp: String, request_id: String): Map<String, String?> {
        val params = HashMap<String, String?>()
        params["api_key"] = apiKey
        params["user_name"] = splayPreferenceHelper!!.userName
        params["account_id"] = splayPreferenceHelper!!.userId
        params["device_id"] = Utils.getDeviceId(context).toString()
        params["access_token"] = splayPreferenceHelper!!.accessToken
        params["otp"] = otp
        params["request_id"] = request_id
        // The OTP and request id given to the signature are the same values placed in the otp and
        // request_id fields.
        params["sign"] = Utils.getSignAuthenOTP(context, apiKey!!, otp, request_id)

        if (!TextUtils.isEmpty(language)) {
            params["lang"] = language
        }
        return params
    }


    /**
     * tracking info
     */
    fun trackingInfo(context: Context?, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        // Uses the overload that takes the app version, a JSON string of the params and a non-null
        // context; trackingInfoParams is called twice, once for the map and once for the JSON
        // text.
        val endpoint = "https://s.portal-e.example/spa/Button/trackinginfo"
        Log.i(TAG, "endpoint = $endpoint")
        val params = trackingInfoParams()
        val app_version = Utils.getAppVersionName(context)!!
        val data = JSONObject(trackingInfoParams()).toString()

        val postJson = SplayJsonRequest(
            Request.Method.POST, endpoint,
            params,
            app_version,
            data,
            context!!,
            success,
            error
        )
        postJson.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )


        postJson.setShouldCache(false)
        requestQueue!!.add(postJson)
    }

    /**
     * Tracking Info Params
     */
    private fun trackingInfoParams(): Map<String, Any?> {
        val params = HashMap<String, Any?>()
        params["service_id"] = splayPreferenceHelper!!.serviceId
        params["platform"] = "android"
        params["client_version"] = Utils.getAppVersionName(context)
        params["sdk_version"] = context!!.getString(R.string.sdk_version)

        // The stored tracking_partners value must be JSON array text, otherwise the JSONArray
        // constructor throws JSONException, which trackingInfo does not catch, and nothing is
        // queued.
        val strListTrackingPartners = splayPreferenceHelper!!.tracking_partners
        params["tracking_partners"] = JSONArray(strListTrackingPartners)

        return params
    }

    /**
     * partner login
     */
    fun getPartnerLogin(sign: String, clientId: String, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        // Posts the caller's sign and client id to a fixed time-tracking host, passing an empty
        // string to the request overload.
        val endpoint = "https://timetracking.portal-a.example/api/v1/auth/partner_login"
        Log.i(TAG, "endpoint = $endpoint")
        val postJson = SplayJsonRequest(
            Request.Method.POST, endpoint, getPartnerLoginParams(sign, clientId),
            "", success, error
        )
        postJson.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        postJson.setShouldCache(false)
        requestQueue!!.add(postJson)
    }

    /**
     * Get partner login params
     */
    private fun getPartnerLoginParams(sign: String, clientId: String): Map<String, Any> {
        val params = HashMap<String, Any>()
        params["clientId"] = clientId
        params["deviceOs"] = "android"
        params["sign"] = sign
        return params
    }

    /**
     * Send time user play
     */

    fun sendTimeUserPlay(timePlayUser: Int, token: String, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        // Reports played time to the fixed time-tracking host with the caller's token in the
        // request overload.
        val endpoint = "https://timetracking.portal-a.example/api/v1/time/update"
        Log.i(TAG, "endpoint = $endpoint")
        val postJson = SplayJsonRequest(
            Request.Method.POST, endpoint,
            sendTimeUserPlayParams(timePlayUser),
            true,
            false,
            token,
            success,
            error
        )
        postJson.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        postJson.setShouldCache(false)
        requestQueue!!.add(postJson)
    }

    /**
     * Send Time UserPlay Params
     */
    private fun sendTimeUserPlayParams(timePlayUser: Int): Map<String, Any?> {
        val params = HashMap<String, Any?>()

        // serviceId is sent as text, timePlayed as the Int given, and age as stored in
        // preferences.
        params["serviceId"] = splayPreferenceHelper!!.serviceId.toString()

        params["timePlayed"] = timePlayUser
        params["age"] = splayPreferenceHelper!!.ageUserPlay
        return params
    }

    /*
        Confirm Login
         */
    fun confirmLogin(success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        // Uses a fixed beta URL that is neither derived from apiBetaDomain nor passed through
        // local(), so the manifest override does not move it.
        val endpoint = "https://beta.graph.portal-a.example/accountapiv4/login/ConfirmDeeplink"
        Log.i(TAG, "endpoint = $endpoint")
        val params = confirmLoginParams()
        val app_version = Utils.getAppVersionName(context)!!
        val data = JSONObject(confirmLoginParams()).toString()

        val postJson = SplayJsonRequest(
            Request.Method.POST, endpoint,
            params,
            app_version,
            data,
            context!!,
            success,
            error
        )
        postJson.retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        postJson.setShouldCache(false)
        requestQueue!!.add(postJson)
    }

    /**
     * Confirm Login Params
     */
    private fun confirmLoginParams(): Map<String, Any?> {
        val params = HashMap<String, Any?>()
        // The stored payload is converted with toString, so a null payload would be sent as the
        // text null.
        params["payload"] = splayPreferenceHelper!!.vtcPayload.toString()
        params["access_token"] = splayPreferenceHelper!!.accessToken
        params["platform"] = "android"
        params["client_version"] = Utils.getAppVersionName(context)
        params["sdk_version"] = "102"
        return params
    }

    /**
     * Cancels every queued or in-flight request whose tag equals the argument; Volley rejects a
     * null tag with IllegalArgumentException, so pass the same non-null tag used when sending.
     */
    fun cancelRequests(tag: Any?) {
        if (requestQueue != null) {
            requestQueue!!.cancelAll(tag)
        }
    }

    companion object {
        private val TAG = "SplayNetworkHelper"

        /**
         * Shared by all instances and writable only from inside this class, where init and
         * loginGoogle assign it from VolleyHelper.
         */
        var requestQueue: RequestQueue? = null
            protected set
        const val maxAttempt = 10
        /** Manifest meta-data splay.api_domain (a local stand-in backend): when set, every fixed URL goes to it. */
        var localDomain: String? = null

        /**
         * Replaces the scheme and host, everything before the first slash, question mark or hash,
         * with localDomain and keeps the path and query; with localDomain null the URL comes back
         * unchanged. In this class it is applied to the fallback probe host and avatar links only.
         */
        @JvmStatic fun local(url: String): String = localDomain?.let { url.replace(Regex("^https?://[^/?#]+"), it) } ?: url
        private var defaultInstance: SplayNetworkHelper? = null

        /**
         * Lazily creates one shared instance with double-checked locking on the class object; the
         * new instance has no configuration, so init must still be called on it before any
         * request.
         */
        @JvmStatic fun getInstance(): SplayNetworkHelper? {
                if (defaultInstance == null) {
                    synchronized(SplayNetworkHelper::class.java) {
                        if (defaultInstance == null) {
                            defaultInstance = SplayNetworkHelper()
                        }
                    }
                }
                return defaultInstance
            }
    }
}
