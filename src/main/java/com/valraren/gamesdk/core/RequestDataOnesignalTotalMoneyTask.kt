package com.valraren.gamesdk.core

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import com.valraren.gamesdk.utils.OneSignalCustom

/** Sends the total purchase and last payment time as OneSignal tags off the main thread. */
class RequestDataOnesignalTotalMoneyTask(private val context: Context, private val totalMoney: Long, private val last_paid: Long) :
    AsyncTask<Void, Void, Unit>() {
    override fun doInBackground(vararg params: Void) {
        try {
            OneSignalCustom.requestDataOnesignalTotalMoney(context, totalMoney, last_paid)
        } catch (e: Exception) {
            Log.e("RequestDataOnesignal", "totalMoney: ${e.message}")
        }
    }
}
