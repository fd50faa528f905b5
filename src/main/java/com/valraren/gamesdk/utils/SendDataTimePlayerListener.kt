/*
 * Starts and stops play-time tracking as the app moves between foreground and background. It
 * shares a running flag, a seconds counter, a Handler and the runnable with the code that creates
 * it. Going to the foreground sends a zero-minute report and posts the runnable once. Going to the
 * background stops the runnable and flushes whole minutes.
 */
package com.valraren.gamesdk.utils

import android.content.Context
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import com.valraren.gamesdk.callback.AppStateListener
import com.valraren.gamesdk.helper.SplayNetworkHelper
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class SendDataTimePlayerListener(private val token: String, private val context: Context, private val isRunning: AtomicBoolean, private val handler: Handler, private val runnable: SendDataTimePlayerRunnable, private val totalPlayTimeInSeconds: AtomicInteger) : AppStateListener {
    override fun onAppGoesForeground() {
        // Both transitions read and write Utils.mLastClickTime, so any transition within 1000 ms
        // of the previous one is ignored; a fast background-then-foreground flip loses its second
        // event.
        if (SystemClock.elapsedRealtime() - Utils.mLastClickTime < 1000) {
            return
        }

        Utils.mLastClickTime = SystemClock.elapsedRealtime()

        Log.d("MainActivity", "App vào FOREGROUND")
        SplayNetworkHelper.getInstance()?.sendTimeUserPlay(0, token, Utils.onSendDataTimePlayerSuccess(context), Utils.onSendDataTimePlayerError())
        // Without this check, a second post would start a parallel loop that also adds seconds to
        // the shared counter.
        if (isRunning.get()) return
        isRunning.set(true)
        handler.post(runnable)
        Log.d("MainActivity", "handler post")
    }

    override fun onAppGoesBackground() {
        if (SystemClock.elapsedRealtime() - Utils.mLastClickTime < 1000) {
            return
        }

        Utils.mLastClickTime = SystemClock.elapsedRealtime()

        Log.d("MainActivity", "App vào BACKGROUND")
        isRunning.set(false)
        handler.removeCallbacks(runnable)

        // Khi app vào background
        if (totalPlayTimeInSeconds.get() > 0) {
            // Chỉ gửi phần dư nếu có ít nhất 1 phút
            val remainingMinutes = totalPlayTimeInSeconds.get() / 60
            // Integer division keeps only whole minutes: 150 seconds sends 2, and the leftover 30
            // seconds are lost when the counter is reset below.
            if (remainingMinutes > 0) {
                Log.d("MainActivity", "Gửi phần dư: $remainingMinutes phút")
                SplayNetworkHelper.getInstance()?.sendTimeUserPlay(remainingMinutes, token, Utils.onSendDataTimePlayerSuccess(context), Utils.onSendDataTimePlayerError())
            }

            totalPlayTimeInSeconds.set(0)  // Reset về 0
        }
    }
}
