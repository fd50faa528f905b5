/*
 * A Volley error listener that only logs the failure message under the SplayGameSDK tag; nothing
 * is retried or shown.
 */
package com.valraren.gamesdk.core

import android.util.Log
import com.android.volley.Response
import com.android.volley.VolleyError

class OnFailedRequestIngameButtonListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        Log.e("SplayGameSDK", "onFailedRequestIngameButton = " + error.message)
    }
}
