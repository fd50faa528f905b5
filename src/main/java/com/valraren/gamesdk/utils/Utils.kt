/*
 * Shared helpers on a companion object: date formatting, device, app and network facts, and a
 * device id cached in SharedPrefHelper. It encrypts values kept on the device with AES-GCM,
 * decrypts hybrid RSA/AES server data using NativeKeys, and builds request signatures. Those
 * signatures are either RSA over text or lowercase-hex MD5 over account fields read from
 * SplayPrefHelper. The play-time listener and the shop, news and Facebook helpers pass work on to
 * SplayGameSDK, DialogManager and other classes. isShowDialogTime and mLastClickTime are mutable
 * and shared across the process.
 */
package com.valraren.gamesdk.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Base64
import android.util.Log
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import com.android.volley.Response
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.widgets.DetailTinTucDialog
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R
import org.json.JSONArray
import org.json.JSONObject
import java.security.KeyFactory
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class Utils {
    companion object {
        const val TAG = "Utils"
        /**
         * Set when the time-limit dialog first appears and never reset in this class, so later
         * zero answers show no further dialog.
         */
        var isShowDialogTime = false
        var mLastClickTime: Long = 0

        fun getLocalTime(): Long = System.currentTimeMillis()
        /**
         * Integer division drops the remainder: 1999 ms gives 1.
         */
        val localTimeSecond: Long get() = getLocalTime() / 1000

        /**
         * A new formatter is built per call with the device's default locale and time zone, so
         * none is shared between threads. getTimeSuKien multiplies by 1000 first, so 90 seconds
         * becomes 90000 ms.
         */
        private fun format(pattern: String, ms: Long) = SimpleDateFormat(pattern, Locale.getDefault()).format(Date(ms))
        fun getDate(ms: Long): String = format("yyyy-MM-dd", ms)
        fun getDateForDetail(ms: Long): String = format("dd/MM/yyyy", ms)
        /** Event time, given in seconds. */
        fun getTimeSuKien(seconds: Long): String = format("HH:mm dd/MM/yyyy", seconds * 1000)

        /** Stable id: ANDROID_ID, or a random one, kept in SharedPrefHelper.DEVICE_ID. */
        fun getDeviceId(context: Context?): String {
            // With no context there is nothing to read or store.
            if (context == null) return ""
            // A stored id wins, so ANDROID_ID is consulted only until one is saved; an empty
            // stored value counts as none.
            SharedPrefHelper.readString(context, SharedPrefHelper.DEVICE_ID, "").let { if (!it.isNullOrEmpty()) return it }
            // A null or empty ANDROID_ID falls back to a random UUID, which is saved so later
            // calls return the same value.
            val id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                ?.takeIf { it.isNotEmpty() } ?: UUID.randomUUID().toString()
            SharedPrefHelper.writeString(context, SharedPrefHelper.DEVICE_ID, id)
            return id
        }

        fun getAppVersionName(context: Context?): String? =
            context?.let { it.packageManager.getPackageInfo(it.packageName, 0).versionName }

        @Suppress("DEPRECATION")
        fun getAppVersionCode(context: Context): Int = context.packageManager.getPackageInfo(context.packageName, 0).versionCode

        private fun telephony(context: Context?) = context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        fun getCarrier(context: Context?): String? = telephony(context)?.simOperatorName
        fun getOperatorName(context: Context?): String? = telephony(context)?.networkOperatorName

        /**
         * Both network checks answer false when the service, the active network or its details are
         * missing.
         */
        private fun connectivity(context: Context?) = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        @Suppress("DEPRECATION")
        fun isNetworkAvailable(context: Context?): Boolean = connectivity(context)?.activeNetworkInfo?.isConnected == true
        fun isWifiConnected(context: Context?): Boolean = connectivity(context)?.let {
            it.getNetworkCapabilities(it.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        } == true

        /** Agency id shipped in res/raw/agency; null when absent. */
        fun getAgencyId(context: Context?): String? = try {
            // The file text is trimmed; any failure, such as a missing resource, is logged and
            // gives null.
            context?.resources?.openRawResource(R.raw.agency)?.bufferedReader()?.use { it.readText().trim() }
        } catch (e: Exception) {
            Log.e(TAG, "getAgencyId: ${e.message}"); null
        }

        fun getScreenOrientation(activity: Activity): Int = activity.resources.configuration.orientation

        /** Analytics label from an error text: one line, at most 100 characters. */
        fun standardizeLog(message: String?): String = (message ?: "").trim().replace(Regex("\\s+"), " ").take(100)

        /**
         * A null context shows nothing, and a null name leaves the greeting followed by a space.
         */
        fun showWelcomeMessage(context: Context?, userName: String?) {
            if (context != null) Toast.makeText(context, context.getString(R.string.welcome_back_msg) + " " + (userName ?: ""), Toast.LENGTH_SHORT).show()
        }

        /** The still-encoded value of operationPayload= or payload= in a deep link, or null. */
        fun extractOperationPayloadRaw(uri: String): String? =
            Regex("[?&](?:operationPayload|payload)=([^&#]*)").find(uri)?.groupValues?.get(1)

        fun getBundelAppsFlyer(context: Context?, eventName: String, value: String): Bundle {
            // The bundle carries whatever the preferences hold at call time, such as an empty
            // account id before sign-in.
            val p = SplayPrefHelper.getInstance(context)
            return Bundle().apply {
                putString("event_name", eventName)
                putString("event_value", value)
                putString("account_id", p.userId)
                putString("account_name", p.userName)
                putString("server_id", p.serverID)
                putString("role_id", p.roleID)
                putString("role_name", p.roleName)
                putString("appsflyer_id", p.appsFlyerId)
                putString("advertising_id", p.googleAdvertising)
                // May create and store a device id on first use.
                putString("device_id", getDeviceId(context))
                putString("platform", "android")
            }
        }

        /** KOL popup only while no code was entered for the signed-in account. */
        fun checkShowPopupKol(context: Context): Boolean = SplayPrefHelper.getInstance(context).inputCode.isNullOrEmpty()

        /** ThinkingData is on when the config's tracking_partners lists it. */
        fun checkEventThinkingData(context: Context): Boolean =
            SplayPrefHelper.getInstance(context).tracking_partners?.contains(Constants.KEY_THINKING_DATA) == true

        /** Sends the retention event of day 1, 3, 7 or 30 (once per install). */
        fun check_user_retention(context: Context, day: Int) {
            // Only days 1, 3, 7 and 30 map to an event; any other day returns without sending.
            val event = when (day) {
                1 -> Constants.VTC_USER_RETENTION_R1
                3 -> Constants.VTC_USER_RETENTION_R3
                7 -> Constants.VTC_USER_RETENTION_R7
                30 -> Constants.VTC_USER_RETENTION_R30
                else -> return
            }
            // Sending is handed to SplayGameSDK with the given context.
            SplayGameSDK.getInstance().sentEventToServer(context, event)
        }

        // Values kept on the device: AES-GCM, key = SHA-256 of the given key, stored as Base64(iv + data).
        private fun aes(mode: Int, key: String, iv: ByteArray) = Cipher.getInstance("AES/GCM/NoPadding").apply {
            // SHA-256 turns a key of any length into 32 bytes, so the cipher is AES-256 with a
            // 128-bit GCM tag. The same string also serves as the preference key in encrypt and
            // decrypt.
            init(mode, SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.toByteArray()), "AES"), GCMParameterSpec(128, iv))
        }

        fun encrypt(plain: String, key: String, context: Context?) {
            try {
                // A fresh random 12-byte IV is drawn on every call, because GCM must not reuse an
                // IV under one key.
                val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
                // The stored layout is 12 IV bytes, then the ciphertext and 16 tag bytes: a 5-byte
                // value gives 33 bytes, or 44 Base64 characters.
                val data = iv + aes(Cipher.ENCRYPT_MODE, key, iv).doFinal(plain.toByteArray())
                // A null context throws here and lands in the catch, so nothing is stored.
                SharedPrefHelper.writeString(context!!, key, Base64.encodeToString(data, Base64.NO_WRAP))
            } catch (e: Exception) {
                // Failures are only logged, and the caller is not told.
                Log.e(TAG, "encrypt: ${e.message}")
            }
        }

        /** What encrypt stored under key, or "" when absent or unreadable. */
        fun decrypt(key: String, context: Context?): String = try {
            // A missing value decodes to zero bytes and returns "" through the size check.
            val data = Base64.decode(SharedPrefHelper.readString(context, key, ""), Base64.NO_WRAP)
            // The first 12 bytes are the IV and the rest is ciphertext plus tag. A wrong key or
            // altered data fails the tag check and ends in the catch.
            if (data.size <= 12) "" else String(aes(Cipher.DECRYPT_MODE, key, data.copyOf(12)).doFinal(data, 12, data.size - 12))
        } catch (e: Exception) {
            Log.e(TAG, "decrypt: ${e.message}"); ""
        }

        /**
         * Server data as "rsaKey:iv:data" (Base64 each): the AES key is RSA-encrypted for the SDK
         * certificate (res/raw/sdk_cert_key, PKCS12, password and alias from NativeKeys), the data
         * is AES-GCM. A missing native library becomes an exception.
         */
        fun decryptHybrid(data: String, context: Context): String {
            // At least three colon-separated parts are needed, or the destructuring throws; parts
            // after the third are ignored.
            val (k, iv, c) = data.split(":").map { Base64.decode(it, Base64.DEFAULT) }
            val key = try {
                val pass = NativeKeys.getP12Password(context).toCharArray()
                KeyStore.getInstance("PKCS12").run {
                    context.resources.openRawResource(R.raw.sdk_cert_key).use { load(it, pass) }
                    getKey(NativeKeys.getP12Alias(context), pass) as PrivateKey
                }
            } catch (e: UnsatisfiedLinkError) {
                // Only a missing native library becomes IllegalStateException; keystore and key
                // errors propagate unchanged.
                throw IllegalStateException("native keys unavailable", e)
            }
            // OAEP with SHA-1 recovers the raw AES key bytes. The data part is then decrypted with
            // the given IV and a 128-bit tag, and a mismatched tag throws.
            val aesKey = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding").run { init(Cipher.DECRYPT_MODE, key); doFinal(k) }
            return String(Cipher.getInstance("AES/GCM/NoPadding").run {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(aesKey, "AES"), GCMParameterSpec(128, iv)); doFinal(c)
            })
        }

        /** JSON text with the keys of every object in alphabetical order. */
        fun sortJsonFieldsAlphabetically(json: String): String = sorted(JSONObject(json)).toString()

        /**
         * Rebuilds each object with its keys inserted in sorted order, relying on JSONObject
         * keeping insertion order as Android's does; arrays keep their element order. For example,
         * {"b":1,"a":{"d":2,"c":3}} becomes {"a":{"c":3,"d":2},"b":1}.
         */
        private fun sorted(v: Any?): Any? = when (v) {
            is JSONObject -> JSONObject().also { o -> v.keys().asSequence().sorted().forEach { o.put(it, sorted(v.get(it))) } }
            is JSONArray -> JSONArray().also { a -> for (i in 0 until v.length()) a.put(sorted(v.get(i))) }
            else -> v
        }

        /** MD5withRSA signature (Base64) with the SDK private key from NativeKeys; null if unavailable. */
        fun getSign(text: String, context: Context): String? = try {
            // Removes the PEM header and footer lines and all whitespace, leaving the Base64
            // PKCS#8 body.
            val pem = NativeKeys.getPrivateKey(context).replace(Regex("-----[^-]+-----|\\s"), "")
            val key = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.decode(pem, Base64.DEFAULT)))
            Base64.encodeToString(Signature.getInstance("MD5withRSA").run { initSign(key); update(text.toByteArray()); sign() }, Base64.NO_WRAP)
        } catch (e: Throwable) {
            // Throwable is caught, so a missing native library also gives null.
            Log.e(TAG, "getSign: ${e.message}"); null
        }

        /**
         * Signs "userId|userName|requestTime", for example "12|abc|5". Returns null when
         * SplayGameSDK has no application context or signing fails.
         */
        fun getSignatureKOLToServerVTC(userId: String, userName: String, requestTime: Long): Any? =
            SplayGameSDK.getAppContext()?.let { getSign("$userId|$userName|$requestTime", it) }

        /**
         * Null parts count as empty and parts join with no separator, so ("ab", null, "c") hashes
         * "abc"; the result is 32 lowercase hex digits.
         */
        private fun md5(vararg parts: String?): String =
            MessageDigest.getInstance("MD5").digest(parts.joinToString("") { it ?: "" }.toByteArray()).joinToString("") { "%02x".format(it) }

        /** Account requests: MD5 of user name, account id, device id, access token, the extra fields and the api key. */
        private fun accountSign(context: Context?, apiKey: String, vararg extra: String): String {
            val p = SplayPrefHelper.getInstance(context)
            // The order must match the server's check: user name, account id, device id, access
            // token, the extras in call order, and the api key last.
            return md5(p.userName, p.userId, getDeviceId(context), p.accessToken, *extra, apiKey)
        }

        /**
         * This one reads no account fields from the preferences and hashes device id, user name,
         * request id and api key in that order.
         */
        fun getSignDevice(context: Context?, apiKey: String, requestId: String, username: String): String? =
            md5(getDeviceId(context), username, requestId, apiKey)
        /**
         * These three differ only in the extras: none, the mobile, or the OTP followed by the
         * request id.
         */
        fun getSignUpdateInfo(context: Context?, apiKey: String): String? = accountSign(context, apiKey)
        fun getSignUserInfo(context: Context?, apiKey: String, mobile: String): String? = accountSign(context, apiKey, mobile)
        fun getSignAuthenOTP(context: Context?, apiKey: String, otp: String, requestId: String): String? =
            accountSign(context, apiKey, otp, requestId)

        /** Play-time answer: when "data.remainingTime" is 0 (limit reached) the time-limit dialog (once) logs the player out. */
        fun onSendDataTimePlayerSuccess(context: Context): Response.Listener<JSONObject> = Response.Listener { response ->
            Log.i(TAG + "_onSendDataTimePlayerSuccess", "response = $response")
            // Reads "data" when present, otherwise the answer itself. A missing remainingTime
            // defaults to -1 and shows nothing, so only an exact 0 opens the dialog.
            val d = response.optJSONObject("data") ?: response
            if (d.optInt("remainingTime", -1) == 0 && !isShowDialogTime) {
                // The flag is set before the dialog opens, so repeated zero answers while it is up
                // do not stack dialogs.
                isShowDialogTime = true
                DialogManager.showDialogForUserPlayGame(context, context.getString(R.string.notice),
                    d.optString("message").ifEmpty { context.getString(R.string.message_error_play_game_end) }, DismissDialogListener())
            }
        }

        fun onSendDataTimePlayerError(): Response.ErrorListener = SendDataTimePlayerErrorListener()

        /** otherConfig: {"url": web shop, "project_id", "merchant_id"}; the shop opens with a token for userRef. */
        fun sendEventToXsolla(otherConfig: String, context: Context, userRef: String) {
            try {
                // otherConfig must be valid JSON with a "url"; otherwise the exception is logged
                // and no request is made.
                val c = JSONObject(otherConfig)
                // opt returns null for a missing project_id or merchant_id, and put with null
                // leaves that key out of settings.
                val body = JSONObject()
                    .put("settings", JSONObject().put("project_id", c.opt("project_id")).put("merchant_id", c.opt("merchant_id")))
                    .put("user", JSONObject().put("id", userRef))
                XsollaRequest.requestDataToXsolla(context, c.getString("url"), body)
            } catch (e: Exception) {
                Log.e(TAG, "sendEventToXsolla: ${e.message}")
            }
        }

        fun showDialogDetail(id: Int, link: String, context: Context, fm: FragmentManager) {
            // Only id and link reach the dialog, which is shown in the given manager under
            // TAG_DETAIL_DIALOG.
            DetailTinTucDialog.newInstance(id, link).show(fm, Constants.TAG_DETAIL_DIALOG)
        }

        /** Facebook-app form of a page link; the caller falls back to the plain link. */
        fun getFacebookPageURL(url: String?): String = "fb://facewebmodal/f?href=$url"

        fun startFBbyLink(url: String?, activity: Activity) {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getFacebookPageURL(url))))
            } catch (e: Exception) {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        }
    }
}
