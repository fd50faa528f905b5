package com.valraren.gamesdk.core

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import com.valraren.gamesdk.utils.OneSignalCustom

/** Sends the role, server, account and login method as OneSignal tags off the main thread. */
class RequestDataOnesignalLoginTask(private val context: Context) : AsyncTask<Void, Void, Unit>() {
    override fun doInBackground(vararg params: Void) {
        try {
            OneSignalCustom.requestDataOnesignalLogin(context)
        } catch (e: Exception) {
            Log.e("RequestDataOnesignal", "login: ${e.message}")
        }
    }
}
