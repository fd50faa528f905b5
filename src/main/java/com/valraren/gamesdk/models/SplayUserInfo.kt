/*
 * Account contact details read from the "data" object of a server answer, or null without that
 * object; a missing has_password reads as false.
 */
package com.valraren.gamesdk.models

import org.json.JSONObject

class SplayUserInfo(val mobile: String?, val email: String?, val hasPassword: Boolean?) {
    companion object {
        @JvmStatic
        fun deserialize(response: JSONObject): SplayUserInfo? {
            val d = response.optJSONObject("data") ?: return null
            return SplayUserInfo(d.optString("mobile"), d.optString("email"), d.optBoolean("has_password"))
        }
    }
}
