package com.valraren.gamesdk.helper

import android.content.Context
import android.util.Log
import com.valraren.splay.BuildConfig

/** android.util.Log, on in debug builds or when the remote config turns logging on. */
class SplayLogHelper(context: Context?) {
    private val pref = context?.let { SplayPrefHelper.getInstance(it) }

    private fun enabled() = BuildConfig.DEBUG || pref?.enableLogging == true

    fun debug(tag: String, msg: String) {
        if (enabled()) Log.d(tag, msg)
    }

    fun info(tag: String, msg: String) {
        if (enabled()) Log.i(tag, msg)
    }

    fun error(tag: String, msg: String) {
        if (enabled()) Log.e(tag, msg)
    }
}
