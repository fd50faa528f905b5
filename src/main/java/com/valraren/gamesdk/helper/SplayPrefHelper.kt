/*
 * Exposes the SharedPrefHelper file as typed properties, each stored under "splay_" plus the
 * property name through the str, bool and int delegates. setSession writes a signed-in account's
 * fields and clear removes them, while server, role and setting keys survive sign-out. getInstance
 * keeps one instance per application context.
 */
package com.valraren.gamesdk.helper

import android.content.Context
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.SharedPrefHelper
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * SDK session and settings, stored in the SharedPrefHelper file under "splay_<name>" keys.
 */
class SplayPrefHelper private constructor(private val ctx: Context) {

    private fun get(k: String): String? = SharedPrefHelper.readString(ctx, "splay_$k", "")
    /**
     * Because this is internal, other code in the module can also write keys that have only
     * getters here, such as the privacy and terms links.
     */
    internal fun put(k: String, v: String?) = SharedPrefHelper.writeString(ctx, "splay_$k", v)

    /**
     * The key comes from the Kotlin property name, so renaming a property moves it to a different
     * stored key.
     */
    private val str = object : ReadWriteProperty<Any?, String?> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) = get(property.name)
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) { put(property.name, value) }
    }
    private val bool = object : ReadWriteProperty<Any?, Boolean> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) =
            SharedPrefHelper.readBoolean(ctx, "splay_" + property.name, false)
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
            SharedPrefHelper.writeBoolean(ctx, "splay_" + property.name, value)
        }
    }
    private val int = object : ReadWriteProperty<Any?, Int> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) =
            SharedPrefHelper.readInteger(ctx, "splay_" + property.name, 0)
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Int) {
            SharedPrefHelper.writeInteger(ctx, "splay_" + property.name, value)
        }
    }

    /**
     * Renames the generated getter to avoid a JVM clash with getUserId(); the same pattern is used
     * for server, role, GTM and service id. This read never returns null.
     */
    @get:JvmName("userIdProp")
    val userId: String get() = get("userId") ?: ""
    fun getUserId() = userId
    val userName by str
    val accessToken by str
    val accountType by int
    val login_method by str
    var ageUserPlay by int

    @get:JvmName("serverIDProp")
    var serverID by str
    @get:JvmName("roleIDProp")
    var roleID by str
    @get:JvmName("roleNameProp")
    var roleName by str
    fun getServerID() = serverID ?: ""
    fun getRoleID() = roleID ?: ""
    fun getRoleName() = roleName ?: ""

    @get:JvmName("useGTMProp")
    val useGTM by bool
    fun getUseGTM() = useGTM
    /**
     * Writes the same "splay_useGTM" key that the useGTM delegate reads.
     */
    fun setUseGTM(v: Boolean) = SharedPrefHelper.writeBoolean(ctx, "splay_useGTM", v)

    @get:JvmName("serviceIdProp")
    val serviceId: Long get() = SharedPrefHelper.readLong(ctx, "splay_serviceId", 0L)
    fun getServiceId() = serviceId
    fun setServiceId(v: Long) = SharedPrefHelper.writeLong(ctx, "splay_serviceId", v)

    val clientIp by str
    fun setClientIp(v: String) = put("clientIp", v)
    val vtcPayload by str
    fun setVtcPayload(v: String) = put("vtcPayload", v)
    fun setOperationPayload(v: String) = put("operationPayload", v)
    val onesignal_key by str
    fun setOnesignal_key(v: String) = put("onesignal_key", v)
    val enableLogging by bool
    fun setEnableLogging(v: Boolean) = SharedPrefHelper.writeBoolean(ctx, "splay_enableLogging", v)
    fun setApiKey(v: String) = put("apiKey", v)
    fun setSandboxApiKey(v: String) = put("sandboxApiKey", v)
    fun setFacebookApplicationId(v: String?) = put("facebookApplicationId", v)
    fun setGoogleAds(v: String?) = put("googleAds", v)

    var ingameButton by bool
    var firstOpen by str
    var loadSdk by str
    var loadSdkError by str
    var firstOpenThinkingData by str
    var firstOpenScreenLogin by str
    var packageName by str
    var appsFlyerId by str
    var appFlyerKey by str
    var mobile by str
    var email by str
    var googleAdvertising by str
    var instanceId by str
    var tokenFirebase by str
    var agencyId by str
    var inputCode by str
    var tracking_partners by str

    fun getPrivacy_url_en() = get("privacy_url_en")
    fun getPrivacy_url_vi() = get("privacy_url_vi")
    fun getPrivacy_url_km() = get("privacy_url_km")
    fun getTos_url_en() = get("tos_url_en")
    fun getTos_url_vi() = get("tos_url_vi")
    fun getTos_url_km() = get("tos_url_km")

    fun setSession(user: SplaySession) {
        put("userId", user.userId)
        put("userName", user.userName)
        put("accessToken", user.accessToken)
        put("email", user.email)
        put("login_method", user.loginMethod)
        // Uses the same "splay_accountType" key that the accountType delegate reads.
        SharedPrefHelper.writeInteger(ctx, "splay_accountType", user.accountType)
        ageUserPlay = user.age
    }

    /** Forgets the signed-in account; one-shot markers and settings stay. */
    fun clear() {
        // Server and role ids, the GTM flag and the first-open markers are not listed, so they
        // outlive sign-out. inputCode is listed, so Utils.checkShowPopupKol passes again
        // afterwards.
        for (k in listOf("userId", "userName", "accessToken", "accountType", "email", "mobile", "login_method", "ageUserPlay", "inputCode"))
            put(k, null)
    }

    fun clear_update_info() {
        // These two keys go straight to SharedPrefHelper without the "splay_" prefix.
        SharedPrefHelper.writeString(ctx, Constants.USER_NAME_UPDATE, null)
        SharedPrefHelper.writeString(ctx, Constants.PHONE_NUMBER_UPDATE, null)
    }

    companion object {
        private var instance: SplayPrefHelper? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context?): SplayPrefHelper {
            // The application context is used whenever the given context has one.
            val app = context?.applicationContext ?: context
            // A new instance replaces the old one only when a different context arrives. A null
            // context returns the existing instance, or fails on app!! when none exists yet.
            if (instance == null || (app != null && instance!!.ctx !== app)) instance = SplayPrefHelper(app!!)
            return instance!!
        }
    }
}
