/*
 * Handles the Xsolla token reply on OkHttp's callback thread. It reads the body once, takes the
 * token field, and opens shopUrl with that token through an ACTION_VIEW intent started from the
 * SDK's application context.
 */
package com.valraren.gamesdk.utils

import android.content.Intent
import android.net.Uri
import android.util.Log
import com.valraren.gamesdk.core.SplayGameSDK
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class XsollaResponseCallback(private val shopUrl: String) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Log.e(XsollaRequest.TAG, "Request failed", e)
    }

    override fun onResponse(call: Call, response: Response) {
        // string() consumes the body, so it can be read only once here; the result is null when
        // the response has no body.
        val body = response.body?.string()

        Log.i(XsollaRequest.TAG, "response = ${response.code}")
        Log.i(XsollaRequest.TAG, "body = ${response.message}")
        // The body carries the user token, so only its length is logged
        Log.i(XsollaRequest.TAG, "✅ Response Body length = ${body?.length}")

        body?.let {
            try {
                val json = JSONObject(it)
                // optString returns the empty default when the token key is absent, so a missing
                // token takes the warning branch.
                val token = json.optString("token", "")
                if (token.isNotEmpty()) {
                    // For shopUrl S and token abc, this yields S/?token=abc.
                    val finalUrl = "$shopUrl/?token=$token"
                    Log.i(XsollaRequest.TAG, "Final URL = $shopUrl/?token=***")

                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl))
                    SplayGameSDK.getAppContext()!!.startActivity(intent)
                } else {
                    Log.w(XsollaRequest.TAG, "Token not found in response")
                }
            } catch (e: JSONException) {
                Log.e(XsollaRequest.TAG, "Failed to parse JSON", e)
            }
        }
    }
}
