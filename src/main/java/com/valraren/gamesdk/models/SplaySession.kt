/*
 * The signed-in account as read from a server answer, written to preferences by
 * SplayPrefHelper.setSession and passed between components as a Parcelable.
 */
package com.valraren.gamesdk.models

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

class SplaySession(
    val userId: String?,
    val userName: String?,
    val accessToken: String?,
    val accountType: Int,
    var email: String?,
    val loginMethod: String?,
    val age: Int
) : Parcelable {

    /**
     * Reads in exactly the order writeToParcel writes: three strings, an int, two strings, an int.
     * Changing one side alone shifts every later field.
     */
    private constructor(p: Parcel) : this(
        p.readString(), p.readString(), p.readString(), p.readInt(), p.readString(), p.readString(), p.readInt()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(userId)
        dest.writeString(userName)
        dest.writeString(accessToken)
        dest.writeInt(accountType)
        dest.writeString(email)
        dest.writeString(loginMethod)
        dest.writeInt(age)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SplaySession> {
            override fun createFromParcel(source: Parcel) = SplaySession(source)
            override fun newArray(size: Int) = arrayOfNulls<SplaySession>(size)
        }

        /** The session is the "data" object of a login/check-device answer; null without one. */
        @JvmStatic
        fun deserialize(response: JSONObject): SplaySession? {
            // Inside "data", missing strings become "" and a missing account_type or age becomes
            // 0, so only a missing "data" object yields null.
            val d = response.optJSONObject("data") ?: return null
            return SplaySession(
                d.optString("user_id"), d.optString("user_name"), d.optString("access_token"),
                d.optInt("account_type"), d.optString("email"), d.optString("login_method"), d.optInt("age")
            )
        }
    }
}
