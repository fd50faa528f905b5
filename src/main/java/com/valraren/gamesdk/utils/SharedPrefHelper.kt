/*
 * Wraps one private SharedPreferences file with typed read and write helpers, looking the file up
 * by PREF_NAME on every call. Writes use commit, so they block until the value is saved and return
 * whether saving succeeded. The key constants are names that callers pass in.
 */
package com.valraren.gamesdk.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.util.Log

@SuppressLint("UseKtx")
object SharedPrefHelper {

    const val MODE = Context.MODE_PRIVATE
    const val PREF_NAME = "VALRAREN_SDK_PREFERENCES"

    const val FIRST_OPEN = "FIRST_OPEN"
    const val FIRST_UPDATE = "FIRST_UPDATE"
    const val COMPLETE_TUTORIAL = "COMPLETE_TUTORIAL"
    const val COMPLETE_OVER_TUTORIAL = "COMPLETE_OVER_TUTORIAL"
    const val FIRST_COMPLETE_LEVEL = "FIRST_COMPLETE_LEVEL"
    const val DEVICE_ID = "DEVICE_ID"

    private val TAG = "SharedPrefHelper"

    /**
     * A null context is only logged; the !! below then throws NullPointerException, so every read
     * and write needs a non-null context.
     */
    private fun getPreferences(context: Context?): SharedPreferences {
        if (context == null) {
            Log.e(TAG, "Context must not be null")
        }

        return context!!.getSharedPreferences(PREF_NAME, MODE)
    }

    private fun getEditor(context: Context?): SharedPreferences.Editor {

        return getPreferences(context).edit()
    }

    fun writeInteger(context: Context, key: String, value: Int): Boolean {
        return getEditor(context).putInt(key, value).commit()
    }

    fun readInteger(context: Context?, key: String?, defValue: Int): Int {
        return getPreferences(context).getInt(key, defValue)
    }

    fun writeLong(context: Context, key: String, value: Long): Boolean {
        return getEditor(context).putLong(key, value).commit()
    }

    fun readLong(context: Context?, key: String?, defValue: Long): Long {
        return getPreferences(context).getLong(key, defValue)
    }

    /**
     * A null value throws at the !! instead of storing or removing anything.
     */
    fun writeBoolean(context: Context, key: String?, value: Boolean?): Boolean {
        return getEditor(context).putBoolean(key, value!!).commit()
    }

    fun readBoolean(context: Context?, key: String?, defValue: Boolean): Boolean {
        return getPreferences(context).getBoolean(key, defValue)
    }


    fun writeString(context: Context, key: String?, value: String?): Boolean {
        return getEditor(context).putString(key, value).commit()
    }

    /**
     * Reads the raw map so that a key stored as a Boolean or a number comes back as text; for
     * example, an Int 5 gives "5". A missing key or another type, such as a string set, yields
     * defValue, or an empty string if defValue is null.
     */
    fun readString(context: Context?, key: String?, defValue: String?): String {
        val v = getPreferences(context).all[key]
        return if (v is String) {
            v
        } else if (v is Boolean) {
            v.toString()
        } else if (v is Number) {
            v.toString()
        } else (defValue ?: "").toString()
    }

}
