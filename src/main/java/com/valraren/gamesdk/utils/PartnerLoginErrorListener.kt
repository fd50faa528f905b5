/*
 * Logs a failed partner-login Volley request at error level as three entries: the message, the
 * localized message and the network time. It neither retries nor notifies anyone.
 */
package com.valraren.gamesdk.utils

import android.util.Log
import com.android.volley.Response
import com.android.volley.VolleyError

class PartnerLoginErrorListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        Log.e(Utils.TAG + "_onGetPartnerLoginError", "onResponse message" + error.message)
        Log.e(Utils.TAG + "_onGetPartnerLoginError", "onResponse localizedMessage" + error.localizedMessage)
        Log.e(Utils.TAG + "_onGetPartnerLoginError", "onResponse networkTimeMs" + error.networkTimeMs)
    }
}
