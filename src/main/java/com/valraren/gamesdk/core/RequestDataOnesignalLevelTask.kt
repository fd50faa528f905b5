package com.valraren.gamesdk.core

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import com.valraren.gamesdk.utils.OneSignalCustom

/** Sends the role level as a OneSignal tag off the main thread. */
class RequestDataOnesignalLevelTask(private val context: Context, private val level: Int) : AsyncTask<Void, Void, Unit>() {
    override fun doInBackground(vararg params: Void) {
        try {
            OneSignalCustom.requestDataOnesignalLevel(context, level)
        } catch (e: Exception) {
            Log.e("RequestDataOnesignal", "level: ${e.message}")
        }
    }
}
