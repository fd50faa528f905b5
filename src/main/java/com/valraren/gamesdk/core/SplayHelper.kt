/*
 * Turns portal JSON replies into model lists through items(). items() accepts "data" as an array
 * or as a single object, drops entries that are not objects, and returns an empty list when "data"
 * is missing. The ThinkingData helpers parse a raw string and look under the thinkingdata key,
 * falling back to the top level. parseJsonGetConfig returns nothing and writes to two stores,
 * SplayPrefHelper and SharedPrefHelper.
 */
package com.valraren.gamesdk.core

import android.content.Context
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.models.BXH
import com.valraren.gamesdk.models.BXHBangHoi
import com.valraren.gamesdk.models.Banner
import com.valraren.gamesdk.models.DetailTinTuc
import com.valraren.gamesdk.models.Server
import com.valraren.gamesdk.models.Tintuc
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.SharedPrefHelper
import org.json.JSONArray
import org.json.JSONObject

/** Parsers for the portal answers: the items are the "data" array (or a single "data" object). */
object SplayHelper {

    private fun <T> items(response: JSONObject, f: (JSONObject) -> T): ArrayList<T> {
        // For example, {"data":{"id":1}} becomes a one-element array, and in {"data":[{"id":1},5]}
        // the 5 is dropped by mapNotNull.
        val a = response.optJSONArray("data") ?: JSONArray().apply { response.optJSONObject("data")?.let { put(it) } }
        return ArrayList((0 until a.length()).mapNotNull { a.optJSONObject(it) }.map(f))
    }

    /** The ThinkingData settings, under "thinkingdata" or at the top of the tracking data. */
    private fun thinkingData(data: String): JSONObject =
        JSONObject(data).let { it.optJSONObject(Constants.KEY_THINKING_DATA) ?: it }

    /**
     * JSONObject throws JSONException when data is not valid JSON; a missing key gives "".
     */
    fun parseThinkingDataFromDataServer(data: String, key: String): String = thinkingData(data).optString(key)

    fun parseListEventFromDataServer(data: String): List<String> {
        // A missing events array gives an empty list.
        val a = thinkingData(data).optJSONArray("events") ?: return emptyList()
        return (0 until a.length()).map { a.optString(it) }
    }

    fun parseJsonObjectListUrlShowImage(type: String?, response: JSONObject): ArrayList<Banner> =
        ArrayList(items(response) {
            // A missing "type" reads as "", and a null type never equals a string, so it yields an
            // empty list.
            if (it.optString("type") == type)
                Banner(it.optInt("id"), it.optString("url"), it.optString("link"), it.optString("url_open_type"))
            else null
        }.filterNotNull())

    /** In-game button config: the button flag and the ranking tabs and support links it shows. */
    fun parseJsonGetConfig(context: Context, response: JSONObject) {
        val d = response.optJSONObject("data") ?: response
        // A missing key writes false or "", overwriting the earlier value.
        SplayPrefHelper.getInstance(context).ingameButton = d.optBoolean("ingameButton")
        for (k in listOf(Constants.HAS_RANKING, Constants.RANK_POWER, Constants.RANK_GROUP, Constants.RANK_LEVEL))
            SharedPrefHelper.writeBoolean(context, k, d.optBoolean(k))
        for (k in listOf(Constants.WEBSITE_URL, Constants.FANPAGE_URL, Constants.GROUP_URL, Constants.MESSAGER_URL, Constants.MOBILE, Constants.URL_LINK_KOL))
            SharedPrefHelper.writeString(context, k, d.optString(k))
    }

    fun parseJsonObjectBXH(response: JSONObject): ArrayList<BXH>? = items(response) {
        // Missing fields default to 0 or "".
        BXH(
            it.optInt("rank"), it.optString("roleId"), it.optString("roleName"), it.optLong("power"),
            it.optInt("level"), it.optInt("vip"), it.optString("serverName")
        )
    }

    fun parseJsonObjectBXHBangHoi(response: JSONObject): ArrayList<BXHBangHoi> =
        items(response) { BXHBangHoi(it.optInt("rank"), it.optString("leaderName"), it.optString("groupName")) }

    fun parseJsonObjectBXHServer(response: JSONObject): ArrayList<Server> =
        items(response) { Server(it.optInt("serverId"), it.optString("serverName")) }

    fun parseJsonObjectTinTuc(response: JSONObject): ArrayList<Tintuc> =
        items(response) { Tintuc(it.optInt("id"), it.optString("title"), it.optString("image"), it.optLong("eventEndDate")) }

    fun parseJsonObjectDetailTinTuc(response: JSONObject): ArrayList<DetailTinTuc> = items(response) {
        DetailTinTuc(
            it.optString("title"), it.optString("content"), it.optBoolean("isEvent"),
            it.optLong("publishDate"), it.optLong("eventEndDate")
        )
    }
}
