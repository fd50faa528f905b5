/*
 * Sets tags on the current user of a OneSignal app over its REST API. Each of the four methods
 * reads onesignal_key and userId from SplayPrefHelper, builds the same users URL, and sends a JSON
 * tag object in a blocking PUT through a new OkHttpClient. It then logs the status and closes the
 * response. Every call overwrites the companion's shared preferenceHelper. Because execute()
 * blocks, the methods must run off the main thread, where Android throws
 * NetworkOnMainThreadException. Network errors reach the caller as IOException, while non-2xx
 * statuses are only logged.
 */
package com.valraren.gamesdk.utils

import android.content.Context
import android.util.Log
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import java.io.IOException
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException

class OneSignalCustom {

    companion object {
        private var apiDomainBaseOauth: String = ""
        private const val TAG = "OneSignalCustom"
        protected var preferenceHelper: SplayPrefHelper? = null

        @Throws(IOException::class, KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
        fun requestDataOnesignalLogin(context: Context) {
            val client = OkHttpClient()
            preferenceHelper = SplayPrefHelper.getInstance(context)
            // getInstance must return non-null here, because !! turns a null into a
            // NullPointerException.
            val prefs = preferenceHelper!!

            // The positional specifiers fill onesignal_key and then userId, so abc and 42 give
            // .../apps/abc/users/42; a null value is printed as the text null.
            val requestUrl = String.format(
                "https://onesignal.com/api/v1/apps/%1\$s/users/%2\$s",
                prefs.onesignal_key, prefs.userId
            )
            val mediaType = "application/json".toMediaTypeOrNull()
            // quote() escapes the values so they stay valid JSON strings
            val body: RequestBody = RequestBody.create(
                mediaType, "{\"tags\":{\"role_name\":"
                        + JSONObject.quote(prefs.roleName.toString()) + ",\"server_id\":"
                        + JSONObject.quote(prefs.serverID.toString()) + ",\"account_id\":"
                        + JSONObject.quote(prefs.userId.toString()) +
                        ",\"login_method\":" + JSONObject.quote(prefs.login_method.toString()) + "}}"
            )
            val request: Request = Request.Builder()
                .url(SplayNetworkHelper.local(requestUrl))
                .put(body)
                .addHeader("accept", "text/plain")
                .addHeader("Content-Type", "application/json")
                .build()
            // execute() blocks until the server answers. A connection failure throws IOException
            // before the logs and close() run, and an error status is not treated as a failure.
            val response = client.newCall(request).execute()
            Log.i(TAG, "response = " + response.code)
            Log.i(TAG, "response = " + response.message)
            // Closing releases the connection for reuse; the body is never read.
            response.close()
        }

        @Throws(IOException::class, KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
        fun requestDataOnesignalLevel(context: Context,level: Int) {
            val client = OkHttpClient()
            preferenceHelper = SplayPrefHelper.getInstance(context)
            val prefs = preferenceHelper!!

            val requestUrl = String.format(
                "https://onesignal.com/api/v1/apps/%1\$s/users/%2\$s",
                prefs.onesignal_key, prefs.userId
            )
            val mediaType = "application/json".toMediaTypeOrNull()
            // level is placed inside quotes, so it is sent as a string: level 15 gives
            // {"tags":{"role_level":"15"}}.
            val body: RequestBody = RequestBody.create(
                mediaType, "{\"tags\":{\"role_level\":\""
                        + level +"\"}}"
            )
            val request: Request = Request.Builder()
                .url(SplayNetworkHelper.local(requestUrl))
                .put(body)
                .addHeader("accept", "text/plain")
                .addHeader("Content-Type", "application/json")
                .build()
            // Same blocking call and status-only handling as requestDataOnesignalLogin.
            val response = client.newCall(request).execute()
            Log.i(TAG, "response = " + response.code)
            Log.i(TAG, "response = " + response.message)
            response.close()
        }
        @Throws(IOException::class, KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
        fun requestDataOnesignalTotalMoney(context: Context,
                                           totalMoney: Long ,
                                           last_paid: Long) {
            val client = OkHttpClient()
            preferenceHelper = SplayPrefHelper.getInstance(context)
            val prefs = preferenceHelper!!

            val requestUrl = String.format(
                "https://onesignal.com/api/v1/apps/%1\$s/users/%2\$s",
                prefs.onesignal_key, prefs.userId
            )
            val mediaType = "application/json".toMediaTypeOrNull()
            // Both values are sent as strings: totalMoney 50000 and last_paid 123 give
            // {"tags":{"purchase":"50000","last_paid":"123"}}.
            val body: RequestBody = RequestBody.create(
                mediaType, "{\"tags\":{\"purchase\":\""
                        + totalMoney +"\",\"last_paid\":\""
                        + last_paid +"\"}}"
            )
            val request: Request = Request.Builder()
                .url(SplayNetworkHelper.local(requestUrl))
                .put(body)
                .addHeader("accept", "text/plain")
                .addHeader("Content-Type", "application/json")
                .build()
            val response = client.newCall(request).execute()
            Log.i(TAG, "response = " + response.code)
            Log.i(TAG, "response = " + response.message)
            response.close()
        }
        @Throws(IOException::class, KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
        fun requestDataOnesignalEmail(context: Context,hasEmail: Int , hasPhone: Int) {
            val client = OkHttpClient()
            preferenceHelper = SplayPrefHelper.getInstance(context)
            val prefs = preferenceHelper!!

            val requestUrl = String.format(
                "https://onesignal.com/api/v1/apps/%1\$s/users/%2\$s",
                prefs.onesignal_key, prefs.userId
            )
            val mediaType = "application/json".toMediaTypeOrNull()
            // hasEmail 1 and hasPhone 0 give {"tags":{"user_email":"1","user_phone":"0"}}, so the
            // integers are sent as strings, not booleans.
            val body: RequestBody = RequestBody.create(
                mediaType, "{\"tags\":{\"user_email\":\""
                        + hasEmail +"\",\"user_phone\":\""
                        + hasPhone +"\"}}"
            )
            val request: Request = Request.Builder()
                .url(SplayNetworkHelper.local(requestUrl))
                .put(body)
                .addHeader("accept", "text/plain")
                .addHeader("Content-Type", "application/json")
                .build()
            val response = client.newCall(request).execute()
            Log.i(TAG, "response = " + response.code)
            Log.i(TAG, "response = " + response.message)
            response.close()
        }
    }
}
