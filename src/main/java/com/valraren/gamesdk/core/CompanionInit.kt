package com.valraren.gamesdk.core

import android.app.Activity
import android.os.AsyncTask
import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.valraren.gamesdk.helper.SplayPrefHelper

/** Reads the Google advertising id off the main thread and stores it as googleAdvertising (the requests' tracking_id). */
class CompanionInit(activity: Activity) : AsyncTask<Void, Void, Unit>() {
    private val context = activity.applicationContext

    override fun doInBackground(vararg params: Void) {
        try {
            SplayPrefHelper.getInstance(context).googleAdvertising = AdvertisingIdClient.getAdvertisingIdInfo(context).id
        } catch (e: Exception) {
            Log.e("CompanionInit", "advertising id: ${e.message}")
        }
    }
}
