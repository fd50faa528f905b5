/*
 * Sends a blocking, bearer-authorized GET for one game account to a fixed host and only logs what
 * comes back. It also carries three OneSignal tag updates that match those in OneSignalCustom
 * request for request, logged under this class's tag. Every method builds its own OkHttpClient,
 * overwrites the companion's preferenceHelper, and must run off the main thread because execute()
 * blocks. Failures reach the caller as IOException, while HTTP error statuses are only logged.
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
import java.io.IOException
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException

class RequestKOL {

    companion object {
        private var apiDomainBaseOauth: String = ""
        private const val TAG = "RequestKOL"
        protected var preferenceHelper: SplayPrefHelper? = null

        @Throws(IOException::class, KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
        fun requestDataKOL(context: Context,gameAbbr: String,gameAccount: String) {
            val client = OkHttpClient()
            preferenceHelper = SplayPrefHelper.getInstance(context)
            val base_url = "https://qa-vn-mw.inflinker.io"
            // With gameAbbr abc and gameAccount u1, the path under base_url is
            // /sponsor/abc/newinfo/u1.
            val requestUrl = String.format(
                "%1\$s/sponsor/%2\$s/newinfo/%3\$s",
                base_url,gameAbbr,gameAccount
            )
            // GET requests must not carry a body
            val request = Request.Builder()
                .method("GET", null)
                .url(SplayNetworkHelper.local(requestUrl))
                .addHeader("Authorization", "Bearer " + NativeKeys.getKolToken(context))
                .addHeader("Content-Type", "application/json")
                .build()
            // The token comes from NativeKeys.getKolToken, which throws UnsatisfiedLinkError if
            // the native library failed to load. execute() itself blocks and throws IOException on
            // network failure.
            val response = client.newCall(request).execute()
            Log.i(TAG,"response.code = " + response.code)
            // This logs the ResponseBody object's toString(), not its content.
            Log.i(TAG,"response.body = " + response.body)
            // peekBody copies at most 1000 bytes of the body without consuming it, so the body
            // stays readable.
            Log.i(TAG,"response.peekBody = " + response.peekBody(1000))
            // priorResponse is non-null only when OkHttp followed a redirect or an authentication
            // retry to reach this response.
            Log.i(TAG,"response.priorResponse = " + response.priorResponse)
            Log.i(TAG,"response.message = " + response.message)
            // Closing frees the connection; the body content is not otherwise read.
            response.close()
        }

        @Throws(IOException::class, KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
        fun requestDataOnesignalLevel(context: Context,level: Int) {
            val client = OkHttpClient()
            preferenceHelper = SplayPrefHelper.getInstance(context)
            // Same precondition as in OneSignalCustom: getInstance must not return null, or !!
            // throws NullPointerException.
            val prefs = preferenceHelper!!

            val requestUrl = String.format(
                "https://onesignal.com/api/v1/apps/%1\$s/users/%2\$s",
                prefs.onesignal_key, prefs.userId
            )
            val mediaType = "application/json".toMediaTypeOrNull()
            // level 7 gives {"tags":{"role_level":"7"}}, with the number sent as a string.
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
            // Only the status code and message are logged; a 4xx or 5xx answer returns normally.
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
            // totalMoney 200 and last_paid 5 give {"tags":{"purchase":"200","last_paid":"5"}}.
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
            // hasEmail 0 and hasPhone 1 give {"tags":{"user_email":"0","user_phone":"1"}}.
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
            // As in the other methods, an IOException escapes before close() when the request
            // cannot be sent.
            val response = client.newCall(request).execute()
            Log.i(TAG, "response = " + response.code)
            Log.i(TAG, "response = " + response.message)
            response.close()
        }
    }
}
