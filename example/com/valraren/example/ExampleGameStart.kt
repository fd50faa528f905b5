/*
 * Runs the example end to end under Robolectric. It starts the backend stub on port 18080, builds
 * the game activity, waits for the encrypted "config.sdk" cache to fill, calls showLoginForm, and
 * builds AuthenActivity from the intent the game started. It then prints the screen's visible
 * texts, fills in and submits the login form, and waits for the first broadcast. The result of
 * pumpUntil is not checked, so a wait that runs out just lets the next step run, and finally stops
 * the stub even if a step throws.
 */
package com.valraren.example

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.valraren.gamesdk.AuthenActivity
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R
import com.valraren.stubs.server.BackendStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The start (README): the backend stand-in up, the example game run under Robolectric with the real
 * SplayApplication and manifest, printing what the SDK shows and broadcasts.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleGameStart {
    @Test
    fun run() {
        val server = BackendStub.start(18080)
        try {
            val game = Robolectric.buildActivity(ExampleGameActivity::class.java).setup().get()
            println("[game] SplayGameSDK.init(activity, apiKey, sandboxApiKey)")
            // Polls until the decrypted config cache is non-empty, meaning the configuration reply
            // has been stored.
            pumpUntil { Utils.decrypt("config.sdk", game).isNotEmpty() }
            println("[sdk] config from the stand-in: " + Utils.decrypt("config.sdk", game))
            println("[game] SplayGameSDK.getInstance().showLoginForm()")
            SplayGameSDK.getInstance().showLoginForm()
            var started: android.content.Intent? = null
            // Robolectric does not launch started activities, so the intent is captured from the
            // shadow inside the condition and used to build the screen by hand.
            pumpUntil { shadowOf(game).nextStartedActivity?.also { started = it } != null }
            val screen = Robolectric.buildActivity(AuthenActivity::class.java, started).setup().get()
            // The condition never holds, so this only pumps the main looper for the full second.
            pumpUntil(1000) { false }
            println("[sdk] shows ${screen.javaClass.simpleName}:")
            texts(screen.window.decorView).forEach { println("    | $it") }
            println("[player] logs in as player01 on the login screen")
            // Advances the simulated clock by two seconds, running anything the screen scheduled
            // within that time before the form is filled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            screen.findViewById<EditText>(R.id.edt_username).setText("player01")
            screen.findViewById<EditText>(R.id.edt_password).setText("abc12345")
            screen.findViewById<View>(R.id.btn_login).performClick()
            // Waits for the first broadcast, which the game's receiver appends on the main looper.
            pumpUntil { game.broadcasts.isNotEmpty() }
            println("[game] broadcasts received: ${game.broadcasts.map { "${it.action} ${it.extras?.keySet()?.toList()}" }}")
            pumpUntil(2000) { false } // the SDK's own work on login (play time, OneSignal tags) reaches the stand-in
        } finally {
            server.stop()
        }
    }

    /**
     * Depth-first walk that skips invisible views together with their children. EditText is
     * matched before TextView because it is a TextView subclass; for example, hint "Username" with
     * text "player01" gives "[Username: player01]", while blank TextViews are dropped.
     */
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is EditText -> listOf("[${v.hint ?: ""}: ${v.text}]")
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
