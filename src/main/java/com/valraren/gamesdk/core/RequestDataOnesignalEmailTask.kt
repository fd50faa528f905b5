package com.valraren.gamesdk.core

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import com.valraren.gamesdk.utils.OneSignalCustom

/** Sends whether the account has an email and a mobile as OneSignal tags off the main thread. */
class RequestDataOnesignalEmailTask(private val context: Context, private val hasEmail: Int, private val hasPhone: Int) : AsyncTask<Void, Void, Unit>() {
    override fun doInBackground(vararg params: Void) {
        try {
            OneSignalCustom.requestDataOnesignalEmail(context, hasEmail, hasPhone)
        } catch (e: Exception) {
            Log.e("RequestDataOnesignal", "email: ${e.message}")
        }
    }
}
