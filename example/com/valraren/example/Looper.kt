package com.valraren.example

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds (the SDK's Volley replies arrive on it) or [ms] pass. */
fun pumpUntil(ms: Long = 10000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(20)
    }
    return done()
}
