/*
 * Tracks whether the app is in the foreground. Lifecycle start and stop events set a flag, log the
 * change and pass it to one optional listener.
 */
package com.valraren.gamesdk.utils

import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.valraren.gamesdk.callback.AppStateListener

class AppLifecycleObserver : LifecycleObserver {

    private var listener: AppStateListener? = null

    /**
     * Stays false until the first ON_START arrives, so any read before then reports background.
     */
    private var isInForeground = false

    fun setListener(listener: AppStateListener?) {
        this.listener = listener
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onForeground() {
        isInForeground = true
        Log.d("AppLifecycle", "App vào FOREGROUND")
        listener?.onAppGoesForeground()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onBackground() {
        isInForeground = false
        Log.d("AppLifecycle", "App vào BACKGROUND")
        listener?.onAppGoesBackground()
    }

    fun isAppInForeground(): Boolean {
        return isInForeground
    }
}
