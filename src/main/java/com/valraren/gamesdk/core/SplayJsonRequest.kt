/*
 * Builds Volley requests that expect a JSON object reply and shape their headers and body by a
 * mode that the chosen constructor fixes. The constructors store the flags, params and
 * credentials. Volley later calls getUrl, getHeaders and getBody, which read those fields to
 * choose form or JSON encoding and to add a signature, a bearer token or an apiKey header. Replies
 * are decoded as UTF-8 JSON in parseNetworkResponse, paired with a cache entry built from the
 * response headers, and passed to the listener by deliverResponse. The fields are written only in
 * the constructors, so a request's mode never changes after it is created.
 */
package com.valraren.gamesdk.core

import android.content.Context
import android.text.TextUtils
import android.util.Log

import com.android.volley.AuthFailureError
import com.android.volley.Cache
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.utils.NativeKeys
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.BuildConfig

import java.io.UnsupportedEncodingException
import kotlin.text.Charsets

import org.json.JSONException
import org.json.JSONObject

class SplayJsonRequest : Request<JSONObject> {
    private var jsonBody  = ""
    private var app_id = ""
    /**
     * Only the first constructor sets these form fields; getParams returns them, so Volley
     * form-encodes them in getBody's fallback path.
     */
    private var params: Map<String, String>? = null
    /**
     * The other three constructors store the JSON body source here; encodeParameters drops its
     * null values when it writes the body.
     */
    private var paramsVTC: Map<String, Any?>? = null
    private var listener: Response.Listener<JSONObject>
    private var mContext: Context? = null
    private var mApiKey: String? = null

    /**
     * Only the last constructor sets these KOL flags and the token, and they steer the middle
     * branch of getHeaders.
     */
    private var isDataFromServerKOL = false
    private var isUseDataKOL = false
    private var isUseSendDataToVTCServer = false
    private var tokenDataVTC  = ""

    constructor(
        requestMethod: Int,
        url: String?,
        params: Map<String, String?>,
        responseListener: Response.Listener<JSONObject>,
        errorListener: Response.ErrorListener?
    ) : super(requestMethod, url, errorListener) {
        jsonBody = ""
        isUseSendDataToVTCServer = false
        // Entries whose value is null are dropped, so {"a":"1","b":null} leaves only a=1 to be
        // form-encoded.
        this.params = params.filterValues { it != null } as Map<String, String>
        listener = responseListener

        // The first try gets 10000 ms and there is one retry; with backoff 1.0 the retry timeout
        // grows by 10000 × 1.0, to 20000 ms.
        retryPolicy = DefaultRetryPolicy(10000, 1, 1.0f)
    }

    constructor(
        requestMethod: Int,
        url: String?,
        params: Map<String, Any?>?,
        apiKey: String?,
        responseListener: Response.Listener<JSONObject>,
        errorListener: Response.ErrorListener?
    ) : super(requestMethod, url, errorListener) {
        jsonBody = ""
        // This flag makes getHeaders add a JSON Content-Type and the apiKey header, so apiKey must
        // be non-null here. It also makes getBody send paramsVTC as JSON.
        isUseSendDataToVTCServer = true
        paramsVTC = params
        listener = responseListener
        mApiKey = apiKey
        retryPolicy = DefaultRetryPolicy(10000, 1, 1.0f)
    }

    constructor(
        requestMethod: Int,
        url: String?,
        params: Map<String, Any?>?,
        appId: String,
        jsonbody: String,
        context: Context,
        responseListener: Response.Listener<JSONObject>,
        errorListener: Response.ErrorListener?
    ) : super(requestMethod, url, errorListener) {
        isUseSendDataToVTCServer = false
        this.app_id = appId
        // A non-empty jsonbody selects the signed branch of getHeaders, which also needs the
        // context stored below; with an empty one the request falls through to the default
        // headers.
        this.jsonBody = jsonbody
        paramsVTC = params
        this.mContext = context
        listener = responseListener

        retryPolicy = DefaultRetryPolicy(10000, 1, 1.0f)
    }

    constructor(
        requestMethod: Int,
        url: String?,
        params: Map<String, Any?>?,
        isDataKOL: Boolean,
        isGetDataFromKOL: Boolean,
        tokenVtcSentData: String,
        responseListener: Response.Listener<JSONObject>,
        errorListener: Response.ErrorListener?
    ) : super(requestMethod, url, errorListener) {
        paramsVTC = params
        isUseSendDataToVTCServer = false
        listener = responseListener

        this.isDataFromServerKOL = isGetDataFromKOL
        this.tokenDataVTC = tokenVtcSentData
        // With isDataKOL false these KOL values have no effect, and the request takes the default
        // header branch.
        this.isUseDataKOL = isDataKOL
        retryPolicy = DefaultRetryPolicy(10000, 1, 1.0f)
    }


    /**
     * Volley calls this off the main thread. A reply body that is not a JSON object, such as an
     * array or an empty body, throws JSONException and reaches the error listener as a ParseError.
     */
    override fun parseNetworkResponse(response: NetworkResponse): Response<JSONObject> {
        try {
            Log.i(TAG, "parseNetworkResponse1 = ")
            var cacheEntry = HttpHeaderParser.parseCacheHeaders(response)
            Log.i(TAG, "parseNetworkResponse2 = ")
            if (cacheEntry == null) {
                // A reply without usable cache headers still gets an entry; its lifetimes are 0,
                // so it is never served from the cache.
                cacheEntry = Cache.Entry()
            }
            Log.i(TAG, "parseNetworkResponse3 = ")

            Log.i(TAG, "parseNetworkResponse4 = ")
            // The server's own cache times (Cache-Control, Expires) decide how long the entry is
            // served, so a reply is never reused past them or for another body to the same URL.
            Log.d(TAG, "response.data = " + response.data)
            cacheEntry.data = response.data
            if (BuildConfig.DEBUG) {
                Log.d(TAG, "response.data2 = " + response.data)
            }
            // Date and Last-Modified, when present, are parsed again and written onto the entry.
            val dateHeader = response.headers?.get("Date")
            if (dateHeader != null) {
                cacheEntry.serverDate = HttpHeaderParser.parseDateAsEpoch(dateHeader)
            }
            val lastModifiedHeader = response.headers?.get("Last-Modified")
            Log.d(TAG, "response.data3 = " + response.data)
            if (lastModifiedHeader != null) {
                cacheEntry.lastModified = HttpHeaderParser.parseDateAsEpoch(lastModifiedHeader)
            }
            cacheEntry.responseHeaders = response.headers
            if (BuildConfig.DEBUG) {
                Log.d(TAG, "response.data4 = " + response.data)
            }

            // The body is decoded as UTF-8 whatever charset the Content-Type header names.
            val jsonString = String(
                response.data, Charsets.UTF_8
            )
            if (BuildConfig.DEBUG) {
                Log.d(TAG, "jsonString = $jsonString")
            }
            return Response.success(
                JSONObject(jsonString),
                cacheEntry
            )
        } catch (e: UnsupportedEncodingException) {
            Log.e(TAG, "UnsupportedEncodingException-parseNetworkResponse  = " + e.message)
            return Response.error(ParseError(e))
        } catch (e: JSONException) {
            Log.e(TAG, "JSONException-parseNetworkResponse = " + e.message)
            return Response.error(ParseError(e))
        }
    }

    /**
     * Volley runs this on its delivery thread, by default the main thread, with the object from
     * parseNetworkResponse.
     */
    override fun deliverResponse(response: JSONObject) {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "deliverResponse = $response")
        }
        if (listener != null) {
            listener.onResponse(response)
        }
    }

    /**
     * Every read of the URL goes through SplayNetworkHelper.local, including Volley's reads for
     * the connection and the cache key.
     */
    override fun getUrl(): String = SplayNetworkHelper.local(super.getUrl())

    /**
     * This stays null for every constructor but the first.
     */
    override fun getParams(): Map<String, String>? {
        return params
    }

    @Throws(AuthFailureError::class)
    override fun getHeaders(): Map<String, String?> {
        Log.i(TAG, "getHeaders")
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "appId = " + app_id + " jsonbody = " + jsonBody)
        }
        val headers: MutableMap<String, String?> = HashMap()
        var sign: String?
        if (!TextUtils.isEmpty(jsonBody)) {
            Log.d(TAG, "vao day")
            val sortedJson = Utils.sortJsonFieldsAlphabetically(jsonBody)

            val jsonObject = JSONObject(sortedJson)
            val timeStamp = Utils.localTimeSecond
            // The signed string is appId|timestamp|JSON. For appId a, timestamp 100 and body
            // {"x":1} it is a|100|{"x":1}, which Utils.getSign turns into the Signature value.
            // Each call reads a new timestamp, and the Timestamp header carries the same value
            // that was signed.
            sign = app_id + "|" + timeStamp + "|" + jsonObject

            if (BuildConfig.DEBUG) {
                Log.d(TAG, "sign = $sign")
            }
            sign = Utils.getSign(sign, this.mContext!!)
            if (BuildConfig.DEBUG) {
                Log.d(TAG, "sign_md5 = $sign")
            }
            headers["Signature"] = sign
            headers["App-ID"] = app_id
            headers["Timestamp"] = timeStamp.toString()
            headers["Content-Type"] = "application/json"
        } else if (this.isUseDataKOL) {
            headers["Content-Type"] = "application/json"
            if (this.isDataFromServerKOL) {
                Log.i(TAG, "isDataFromServerKOL")
                headers["Authorization"] = "Bearer " + NativeKeys.getKolToken(mContext!!)
            }
            // This check runs after the KOL token is set, so a non-empty tokenDataVTC replaces
            // that Authorization value.
            if (!TextUtils.isEmpty(this.tokenDataVTC)) {
                Log.i(TAG, "sendDataToServerVTC")
                if (BuildConfig.DEBUG) {
                    Log.d(TAG, "tokenDataVTC = $tokenDataVTC")
                }
                headers["Authorization"] = "Bearer $tokenDataVTC"
            }
        } else {
            headers["User-agent"] = "SplaySDK"
            if (this.isUseSendDataToVTCServer) {
                headers["Content-Type"] = "application/json"
                // mApiKey must be non-null in this mode, because !! throws otherwise.
                headers["apiKey"] = mApiKey!!
            }
        }
        return headers
    }

    override fun getBody(): ByteArray? {
        Log.i(TAG, "getBody")

        // JSON goes out only in a JSON mode with at least one param. Otherwise Volley form-encodes
        // getParams(), and sends no body when those are null or empty.
        if ((isUseSendDataToVTCServer || isUseDataKOL || !TextUtils.isEmpty(this.jsonBody)) && paramsVTC != null && paramsVTC!!.size > 0) {
            // getParamsEncoding defaults to UTF-8 in Volley, so the JSON text is sent as UTF-8
            // bytes.
            return encodeParameters(paramsVTC!!, getParamsEncoding())
        } else {
            try {
                if (BuildConfig.DEBUG) {
                    Log.d(
                        TAG,
                        "super.getBody() = " + super.getBody()?.let { String(it, Charsets.UTF_8) }
                    )
                }
                return super.getBody()
            } catch (authFailureError: AuthFailureError) {
                Log.e(TAG, "AuthFailureError " + authFailureError.message)
                // If the form params cannot be built, an empty body is sent instead of failing the
                // request.
                return ByteArray(0)
            }
        }
    }


    /**
     * Writes the non-null entries into one JSON object, so {"a":1,"b":null} becomes {"a":1}. A
     * JSONException, such as from a NaN or infinite number, yields an empty body instead of an
     * error.
     */
    private fun encodeParameters(params: Map<String, Any?>, paramsEncoding: String): ByteArray {
        val json = JSONObject()

        try {
            for ((key, value) in params) {
                Log.d(TAG, "entry.getKey() = $key")
                Log.d(TAG, "entry.getValue() = $value")

                if (value != null) {
                    json.put(key, value)
                }
            }
            Log.d(TAG, "jsonBody = $json")
            return json.toString().toByteArray(charset(paramsEncoding))
        } catch (e: UnsupportedEncodingException) {
            Log.e(TAG, "UnsupportedEncodingException " + e.message)
        } catch (e: JSONException) {
            Log.e(TAG, "JSONException " + e.message)
        }
        return ByteArray(0)
    }

    companion object {
        private val TAG: String = SplayJsonRequest::class.java.getSimpleName()
    }
}
