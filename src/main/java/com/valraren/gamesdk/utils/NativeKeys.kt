/*
 * Loads the splay_native_keys library once, when the object is first used, and exposes its five
 * native string getters as JVM statics. A load failure is only logged, and every later call to
 * these methods then throws UnsatisfiedLinkError.
 */
package com.valraren.gamesdk.utils

import android.content.Context
import android.util.Log

object NativeKeys {
    private const val TAG = "NativeKeys"

    init {
        try {
            System.loadLibrary("splay_native_keys")
        } catch (e: UnsatisfiedLinkError) {
            Log.e(TAG, "Failed to load native library: ${e.message}")
        }
    }

    @JvmStatic
    external fun getPrivateKey(context: Context): String

    @JvmStatic
    external fun getP12Password(context: Context): String

    @JvmStatic
    external fun getP12Alias(context: Context): String

    @JvmStatic
    external fun getKolToken(context: Context): String
    @JvmStatic
    external fun getPbkdf2Pass(context: Context): String
}
