package com.valraren.gamesdk

import com.valraren.example.ExampleGameActivity
import com.valraren.example.pumpUntil
import com.valraren.stubs.server.BackendStub
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the backend stand-in on a free port that the manifest's setting is pointed at, and the example game as a player would. */
abstract class SdkTestBase {
    lateinit var server: BackendStub

    @Before
    fun startServer() {
        server = BackendStub.start(0)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData
            .putString("splay.api_domain", "http://127.0.0.1:${server.port()}")
    }

    @After
    fun stopServer() = server.stop()

    fun requested(path: String) = synchronized(server) { server.requests.any { it.contains(path) } }

    fun startGame(): ExampleGameActivity {
        val game = Robolectric.buildActivity(ExampleGameActivity::class.java).setup().get()
        pumpUntil { requested("appconfig") }
        pumpUntil(1500) { false }
        return game
    }
}
