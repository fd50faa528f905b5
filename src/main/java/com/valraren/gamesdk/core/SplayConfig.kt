/*
 * Holds remote settings. parseConfiguration fills a fresh instance and also writes the privacy and
 * terms links, tracking partners and agency id into SplayPrefHelper, so stored preferences change
 * even if the returned object is discarded. Missing keys fall back to the optX defaults: 0, false
 * and the empty string, with "en" for lang.
 */
package com.valraren.gamesdk.core

import android.content.Context
import com.valraren.gamesdk.helper.SplayPrefHelper
import org.json.JSONObject

/** Remote configuration from the appconfig answer (also cached as "config.sdk"). */
class SplayConfig {
    /**
     * Set only by setLoginMethods or parseConfiguration; it stays null on an instance built by
     * hand.
     */
    var loginMethods: ArrayList<String>? = null
        private set
    var lang = "en"
    var minVersionAndroid = 0
    var serviceId = 0L
    var clientIp = ""
    var isShowLog = false
    var enableITOXI = 0

    fun setLoginMethods(list: ArrayList<String>) {
        loginMethods = list
    }

    companion object {
        /** Reads the fields from "data" (or the object itself); the web page links go to SplayPrefHelper. */
        @JvmStatic
        fun parseConfiguration(json: JSONObject, context: Context): SplayConfig {
            val d = json.optJSONObject("data") ?: json
            val c = SplayConfig()
            val m = d.optJSONArray("login_methods")
            // A missing array gives an empty list, not null; its length counts as 0, so m!! is
            // never reached.
            c.loginMethods = ArrayList((0 until (m?.length() ?: 0)).map { m!!.optString(it) })
            c.lang = d.optString("lang", "en")
            c.minVersionAndroid = d.optInt("min_version_android")
            c.serviceId = d.optLong("service_id")
            c.clientIp = d.optString("client_ip")
            c.isShowLog = d.optBoolean("show_log")
            c.enableITOXI = d.optInt("enable_itoxi")
            val pref = SplayPrefHelper.getInstance(context)
            for (k in listOf("privacy_url_en", "privacy_url_vi", "privacy_url_km", "tos_url_en", "tos_url_vi", "tos_url_km"))
                // Absent links are stored as empty strings and overwrite earlier values.
                pref.put(k, d.optString(k))
            // Stored as null when the array is absent.
            pref.tracking_partners = d.optJSONArray("tracking_partners")?.toString()
            // An empty or missing agency id leaves the stored one unchanged, unlike the links
            // above.
            if (d.optString("agency_id").isNotEmpty()) pref.agencyId = d.optString("agency_id")
            return c
        }
    }
}
