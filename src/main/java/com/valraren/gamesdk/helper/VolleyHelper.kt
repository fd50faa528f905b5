package com.valraren.gamesdk.helper

import android.content.Context
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/** The one Volley queue of the process, created from the application context on first getInstance. */
object VolleyHelper {
    private var requestQueue: RequestQueue? = null

    @JvmStatic
    @Synchronized
    fun getInstance(context: Context?): VolleyHelper {
        if (requestQueue == null && context != null) requestQueue = Volley.newRequestQueue(context.applicationContext ?: context)
        return this
    }

    @JvmStatic
    fun getRequestQueue(): RequestQueue? = requestQueue
}
