/*
 * Logs a failed Volley request for the Xsolla data send at info level, with its message, localized
 * message and network time, and otherwise drops the error.
 */
package com.valraren.gamesdk.utils

import android.util.Log
import com.android.volley.Response
import com.android.volley.VolleyError

class SendDataToXsollaErrorListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        try {
            Log.i(Utils.TAG + "onSendDataToXsollaError", "onResponse message" + error.message)
            Log.i(Utils.TAG + "onSendDataToXsollaError", "onResponse localizedMessage" + error.localizedMessage)
            Log.i(Utils.TAG + "onSendDataToXsollaError", "onResponse networkTimeMs" + error.networkTimeMs)
        } catch (e: Exception) {
            // Reached only if building or writing the log entries above throws.
            Log.e(Utils.TAG, "onErrorResponse#onSendDataToXsollaError: ${e.message}")
        }
    }
}
