/*
 * Embeds the SDK in a host activity: onCreate registers a local receiver for the SDK's login and
 * logout actions and then calls SplayGameSDK.init, activity results are passed on to
 * SplayGameSDK.handleActivityResult, and onDestroy unregisters the receiver. Every intent received
 * is appended to broadcasts, which the Robolectric start run polls to see that login finished.
 */
package com.valraren.example

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.valraren.gamesdk.core.SplayGameSDK

/**
 * The host's part only, as a game embeds the SDK: init, onActivityResult handed on, the SDK's
 * local broadcasts logged.
 */
class ExampleGameActivity : AppCompatActivity() {
    /**
     * Filled on the main thread by receiver and never cleared, so it holds every broadcast since
     * the activity was created.
     */
    val broadcasts = ArrayList<Intent>()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            broadcasts.add(intent)
            Log.i("ExampleGame", "broadcast ${intent.action} ${intent.extras?.keySet() ?: ""}")
            println("[game] broadcast ${intent.action}")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val filter = IntentFilter()
        // Only these five actions reach the receiver.
        ACTIONS.forEach { filter.addAction(it) }
        // Registered before init, so any of these actions the SDK broadcasts from init onward
        // reaches the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter)
        SplayGameSDK.init(this, "example-api-key", "example-sandbox-key")
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        SplayGameSDK.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        super.onDestroy()
    }

    companion object {
        val ACTIONS = listOf(
            "com.splay.login.success", "com.splay.login.cancel", "com.splay.login.error",
            "com.splay.logout.success", "com.splay.logout.error"
        )
    }
}
