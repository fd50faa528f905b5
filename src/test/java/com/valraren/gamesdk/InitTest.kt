/*
 * Checks what the SDK does when the example game starts: the application class, the one-shot
 * first-open and load events sent to AppsFlyer, Firebase and the stub server, and the config
 * request. The fallback test swaps the stub for a plain HttpServer on the same port that answers
 * "/" with 200 and every other path with 500, then puts a new stub back. The login methods the SDK
 * passes to its login screen show which config it fell back on.
 */
package com.valraren.gamesdk

import com.appsflyer.AppsFlyerLib
import com.google.firebase.analytics.FirebaseAnalytics
import com.sun.net.httpserver.HttpServer
import com.valraren.example.ExampleGameActivity
import com.valraren.example.pumpUntil
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.helper.BadWordFilter
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.SharedPrefHelper
import com.valraren.gamesdk.utils.Utils
import com.valraren.stubs.server.BackendStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class InitTest : CoreBase() {
    @Test
    fun initSetsHelpersAndSendsFirstOpenOnce() {
        // The test application is the SDK's own SplayApplication.
        assertTrue(RuntimeEnvironment.getApplication() is SplayApplication)
        val game = startGame()
        val sdk = SplayGameSDK.getInstance()
        assertNotNull(sdk.getPreferenceHelper())
        assertTrue(AppsFlyerLib.events.any { it.name == "vtc_complete_first_open" })
        assertTrue(FirebaseAnalytics.events.any { it.name == "vtc_complete_first_open" })
        assertTrue(requested("appconfig"))
        // The config is cached in preferences encrypted, and once decrypted it lists LOGIN_FAST.
        assertTrue(Utils.decrypt("config.sdk", game).contains("LOGIN_FAST"))
        assertTrue(pumpUntil { serverEvents().containsAll(listOf("vtc_complete_first_open", "vtc_complete_load_sdk")) })
        assertTrue(pumpUntil { SplayPrefHelper.getInstance(game).ingameButton && BadWordFilter.isLoaded() && requested("/trackinginfo") })
        assertTrue(SharedPrefHelper.readString(game, Constants.WEBSITE_URL, "").endsWith("/page/website"))
    }

    @Test
    fun secondStartSendsNoOneShotEventAgain() {
        startGame()
        startGame()
        // Waits for any late sends from the second start before counting.
        pumpUntil(500) { false }
        for (e in listOf("vtc_complete_first_open", "vtc_complete_load_sdk")) {
            // Each one-shot event is counted exactly once across two starts, both in the library
            // and on the server.
            assertEquals(e, 1, AppsFlyerLib.events.count { it.name == e })
            assertEquals(e, 1, serverEvents().count { it == e })
        }
        assertTrue(AppsFlyerLib.events.none { it.name == "vtc_load_sdk_error" })
    }

    /**
     * A synchronized list, because the HttpServer's threads add paths while the test thread reads
     * them.
     */
    private val hits = Collections.synchronizedList(ArrayList<String>())

    /** The game restarts while the config request fails (the server answers the probe, then 500); returns its login methods. */
    private fun methodsWhenConfigFails(): List<String> {
        val port = server.port()
        // The stub is stopped first so the failing server can bind the same port.
        server.stop()
        val down = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        down.createContext("/") { ex -> hits.add(ex.requestURI.path); ex.sendResponseHeaders(if (ex.requestURI.path == "/") 200 else 500, -1); ex.close() }
        down.start()
        try {
            hits.clear()
            val game = Robolectric.buildActivity(ExampleGameActivity::class.java).setup().get()
            assertTrue(pumpUntil { hits.any { it.contains("appconfig") } })
            // Gives the SDK time to settle on its fallback after the 500.
            pumpUntil(1000) { false }
            return loginScreen(game).getStringArrayListExtra(Constants.SPLAY_LOGIN_METHODS)!!
        } finally {
            // The finally block always restores a stub on the same port and reassigns server, so
            // later steps reach it even if an assertion fails.
            down.stop(0)
            server = BackendStub.start(port)
        }
    }

    @Test
    fun failedConfigFallsBackToCachedConfigElseAccountLoginOnly() {
        val game = startGame()
        val cached = SharedPrefHelper.readString(game, "config.sdk", "")
        // Writing null clears the cached config, leaving the SDK with nothing but its built-in
        // account login.
        SharedPrefHelper.writeString(game, "config.sdk", null)
        assertEquals(listOf("LOGIN_SCOIN"), methodsWhenConfigFails())
        SharedPrefHelper.writeString(game, "config.sdk", cached)
        // With the cached config restored, the failed request falls back to all four methods.
        assertEquals(listOf("LOGIN_SCOIN", "LOGIN_FAST", "LOGIN_GG", "LOGIN_FB"), methodsWhenConfigFails())
        // Neither fallback counts as a load error.
        assertTrue(AppsFlyerLib.events.none { it.name == "vtc_load_sdk_error" })
    }
}
