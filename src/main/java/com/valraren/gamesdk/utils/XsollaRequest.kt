/*
 * Posts a JSON body with OkHttp to the Xsolla token URL, after passing that URL through
 * SplayNetworkHelper.local. The asynchronous reply goes to XsollaResponseCallback, which receives
 * shopUrl so it can build the page to open. The method returns at once, and the result arrives
 * later on an OkHttp background thread.
 */
package com.valraren.gamesdk.utils

import android.content.Context
import android.util.Log
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class XsollaRequest {
    companion object {
        protected var preferenceHelper: SplayPrefHelper? = null

        @Throws(KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
        fun requestDataToXsolla(context: Context, shopUrl: String, body: JSONObject) {
            // A new OkHttpClient is built on every call, so requests share no connection pool or
            // dispatcher.
            val client = OkHttpClient()
            preferenceHelper = SplayPrefHelper.getInstance(context)

            val mediaType = "application/json".toMediaTypeOrNull()
            Log.i(TAG, "body = $body")

            val requestBody = body.toString().toRequestBody(mediaType)
            val request = Request.Builder()
                .url(SplayNetworkHelper.local("https://sb-user-id-service.xsolla.com/api/v1/user-id/token"))
                .post(requestBody)
                .addHeader("accept", "*/*")
                .addHeader("Content-Type", "application/json")
                .build()

            Log.i(TAG, "request.toString = $request")
            Log.i(TAG, "➡️ Request Method = ${request.method}")
            Log.i(TAG, "➡️ Request URL = ${request.url}")
            Log.i(TAG, "➡️ Request Headers = ${request.headers}")

            // enqueue returns immediately. Network failures go to onFailure, and every HTTP
            // status, error codes included, goes to onResponse.
            client.newCall(request).enqueue(XsollaResponseCallback(shopUrl))
        }

        internal const val TAG = "XsollaRequest"
    }
}
