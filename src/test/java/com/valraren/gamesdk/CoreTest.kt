/*
 * Runs the SDK's core paths under Robolectric against a local HTTP backend. CoreBase clears the
 * analytics records before each test and opens the login screen through showLoginForm, building it
 * as AuthenActivity. It also logs player01 in through that screen, checking the saved name and
 * token. CoreTest builds on these helpers to cover the end-of-playtime dialog, logout with the
 * server down, the cancelled login and Facebook screens, avatar upload, device id and rating. It
 * also covers request caching and the parsers, which it feeds with live server answers fetched
 * through post.
 */
package com.valraren.gamesdk

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.EditText
import cn.thinkingdata.analytics.TDAnalytics
import com.appsflyer.AppsFlyerLib
import com.google.firebase.analytics.FirebaseAnalytics
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.facebook.FacebookOperationCanceledException
import com.facebook.internal.NativeProtocol
import com.valraren.example.ExampleGameActivity
import com.valraren.example.pumpUntil
import com.valraren.gamesdk.callback.OnInviteFacebookListener
import com.valraren.gamesdk.callback.OnPostFacebookListener
import com.valraren.gamesdk.callback.OnUploadImageListener
import com.valraren.gamesdk.callback.OnrateappListener
import com.valraren.gamesdk.core.SplayConfig
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.core.SplayHelper
import com.valraren.gamesdk.core.SplayJsonRequest
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Constants
import com.valraren.splay.R
import com.valraren.stubs.server.BackendStub
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** Shared by the core, tracking, bad-word and language tests: the game's start, its login screen and a player login. */
abstract class CoreBase : SdkTestBase() {
    /**
     * Read on every use, because the SDK is one instance for the whole process.
     */
    val sdk get() = SplayGameSDK.getInstance()

    @Before
    fun clearEvents() {
        // These analytics classes keep their events in lists shared across tests, so the lists are
        // cleared first and counts stay per test.
        AppsFlyerLib.events.clear(); FirebaseAnalytics.events.clear(); TDAnalytics.events.clear()
    }

    fun ExampleGameActivity.has(action: String) = broadcasts.any { it.action == action }

    /**
     * Names of the events the server has received, read under the server's lock.
     */
    fun serverEvents() = synchronized(server) { server.events.map { it.optString("eventName") } }

    /** The login screen showLoginForm opens for the game (no saved session). */
    fun loginScreen(game: ExampleGameActivity): Intent {
        sdk.showLoginForm()
        // peek waits without consuming; the next line then takes the intent, so it is not seen
        // again.
        assertTrue(pumpUntil { shadowOf(game).peekNextStartedActivityForResult() != null })
        return shadowOf(game).nextStartedActivityForResult.intent
    }

    fun open(i: Intent): AuthenActivity = Robolectric.buildActivity(AuthenActivity::class.java, i).setup().get()

    /** The player logs in as player01 on the SDK's login screen. */
    fun login(): ExampleGameActivity {
        val game = startGame()
        val screen = open(loginScreen(game))
        screen.findViewById<EditText>(R.id.edt_username).setText("player01")
        screen.findViewById<EditText>(R.id.edt_password).setText("abc12345")
        // 1.1 seconds of main-looper time pass before the click, so the screen's pending work runs
        // first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        screen.findViewById<View>(R.id.btn_login).performClick()
        assertTrue(pumpUntil { game.has("com.splay.login.success") })
        assertEquals("player01", SplayPrefHelper.getInstance(game).userName)
        // A login counts only when the success broadcast arrives and the prefs hold the name and a
        // non-empty token.
        assertFalse(SplayPrefHelper.getInstance(game).accessToken.isNullOrEmpty())
        return game
    }

    /**
     * Sends the body to the local server's port and parses the reply as JSON; with doOutput set,
     * HttpURLConnection sends the request as a POST.
     */
    fun post(path: String, body: String = "") = (URL("http://127.0.0.1:${server.port()}$path").openConnection() as HttpURLConnection).run {
        doOutput = true
        outputStream.write(body.toByteArray())
        JSONObject(inputStream.bufferedReader().readText())
    }
}

/** Logout, the login screen's result, the SDK's account helpers, and the parsers on the stand-in server's answers. */
@RunWith(RobolectricTestRunner::class)
class CoreTest : CoreBase() {
    @Test
    fun timePlayEndDialogLogsOutAndShowsLogin() {
        val game = login()
        // With a player logged in, this shows an alert whose positive button logs the player out.
        sdk.checkShowDialogTimePlayGameEnd()
        val d = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(game.getString(R.string.message_error_play_game_end), shadowOf(d).message.toString())
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(pumpUntil { game.has("com.splay.logout.success") })
        assertTrue(requested("/server/logout"))
        val p = SplayPrefHelper.getInstance(game)
        // The logout empties both the token and the user id.
        assertTrue(p.accessToken.isNullOrEmpty() && p.userId.isEmpty())
        // The login screen opens again for a result, with the request code and the four login
        // methods the test expects.
        val next = shadowOf(game).nextStartedActivityForResult
        assertEquals(10024, next.requestCode)
        assertEquals(AuthenActivity::class.java.name, next.intent.component!!.className)
        assertEquals(4, next.intent.getStringArrayListExtra(Constants.SPLAY_LOGIN_METHODS)!!.size)
        // One-shot events stay sent after a logout.
        AppsFlyerLib.events.clear()
        // Starting the game again must not resend the first-open and SDK-loaded events.
        startGame()
        assertTrue(AppsFlyerLib.events.none { it.name == "vtc_complete_first_open" || it.name == "vtc_complete_load_sdk" })
    }

    @Test
    fun logoutWithoutServerStillClearsSession() {
        val game = login()
        val port = server.port()
        // With the server stopped, the logout call fails with a network error.
        server.stop()
        sdk.logout(false)
        assertTrue(pumpUntil { game.has("com.splay.logout.error") })
        assertEquals("Network_Error", game.broadcasts.last().getStringExtra("com.splay.gamesdk.error"))
        // The token is cleared anyway, and no login screen is opened.
        assertTrue(SplayPrefHelper.getInstance(game).accessToken.isNullOrEmpty())
        assertNull(shadowOf(game).peekNextStartedActivityForResult())
        // Restarted on the same port for the tests that follow.
        server = BackendStub.start(port)
    }

    @Test
    fun closedLoginScreenAndFacebookResultsReachTheGame() {
        val game = startGame()
        val intent = loginScreen(game)
        val screen = open(intent)
        // Back closes the login screen with RESULT_CANCELED.
        screen.onBackPressedDispatcher.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
        // Both an OK result with no data and the cancel are delivered; exactly one cancel
        // broadcast follows.
        shadowOf(game).receiveResult(intent, Activity.RESULT_OK, null)
        shadowOf(game).receiveResult(intent, shadowOf(screen).resultCode, null)
        pumpUntil(500) { false }
        assertEquals(1, game.broadcasts.count { it.action == "com.splay.login.cancel" })

        // Facebook invite and post: the player cancels the Facebook screen, the game's listener hears it.
        shadowOf(game.application).grantPermissions(android.Manifest.permission.INTERNET) // granted at install on a device
        val got = ArrayList<String>()
        val listener = object : OnInviteFacebookListener, OnPostFacebookListener {
            override fun onSuccess(message: String) { got.add("ok $message") }
            override fun onError(message: String) { got.add(message) }
        }
        // Each Facebook call starts an activity for a result; handing back RESULT_CANCELED makes
        // the listener's onError receive cancel.
        sdk.inviteFacebook(game, listener)
        val invite = shadowOf(game).nextStartedActivityForResult
        shadowOf(game).receiveResult(invite.intent, Activity.RESULT_CANCELED, null)
        sdk.postFacebook("https://example.com/game", game, listener)
        val post = shadowOf(game).nextStartedActivityForResult
        // what Facebook's share screen hands back when the player closes it
        shadowOf(game).receiveResult(post.intent, Activity.RESULT_CANCELED,
            NativeProtocol.createProtocolResultIntent(post.intent, null, FacebookOperationCanceledException()))
        // Both the invite and the post report cancel through onError.
        assertEquals(listOf("cancel", "cancel"), got)
    }

    @Test
    fun avatarUploadDeviceIdAndRating() {
        val game = login()
        // The bytes are uploaded as unwrapped Base64; the link the upload returns must equal
        // avatarLink and serve exactly those bytes.
        val png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=", 0)
        var link: String? = null
        sdk.uploadImage(Base64.encodeToString(png, Base64.NO_WRAP), object : OnUploadImageListener {
            override fun onSuccess(message: String) { link = message }
            override fun onError() { link = "error" }
        })
        assertTrue(pumpUntil { link != null })
        assertEquals(sdk.avatarLink, link)
        assertArrayEquals(png, URL(link).readBytes())

        // The device id is non-empty and stays the same across calls; a null context gives an
        // empty string.
        val id = sdk.getDeviceID(game)
        assertTrue(id.isNotEmpty() && id == sdk.getDeviceID(game))
        assertEquals("", sdk.getDeviceID(null))

        var rated: String? = null
        sdk.rateApp(game, object : OnrateappListener {
            override fun onSuccess(message: String) { rated = message }
            override fun onError(message: String) { rated = message }
        })
        assertTrue(pumpUntil { rated != null })
        // With no store app present, the listener receives the failure message.
        assertEquals("rateApp failed", rated) // no Play Store here
    }

    @Test
    fun jsonRequestKeepsTheServersCacheRulesAndSendsNoBodyWithoutParams() {
        // parseNetworkResponse is not public, so the test calls it through reflection.
        val parse = SplayJsonRequest::class.java.getDeclaredMethod("parseNetworkResponse", NetworkResponse::class.java).apply { isAccessible = true }
        val reply = parse.invoke(SplayJsonRequest(Request.Method.POST, "http://127.0.0.1/", mapOf("a" to "1"), {}, null), NetworkResponse("{}".toByteArray())) as Response<*>
        // The reply parses successfully, but the cache entry built from a response without headers
        // counts as expired.
        assertTrue(reply.isSuccess && reply.cacheEntry!!.isExpired)
        // Two constructors are checked, one given null params and one empty params; neither
        // produces a request body.
        assertNull(SplayJsonRequest(Request.Method.POST, "http://127.0.0.1/", null, "key", {}, null).body)
        assertNull(SplayJsonRequest(Request.Method.POST, "http://127.0.0.1/", HashMap(), true, false, "t", {}, null).body)
    }

    @Test
    fun parsersReadTheServersAnswers() {
        val game = startGame()
        val config = post("/appconfig/default.aspx?api_key=k")
        // parseConfiguration reads the login methods, language, service id and flags, and saves
        // the terms URL to prefs.
        val c = SplayConfig.parseConfiguration(config, game)
        assertEquals(listOf("LOGIN_SCOIN", "LOGIN_FAST", "LOGIN_GG", "LOGIN_FB"), c.loginMethods)
        assertEquals("vi|en", c.lang)
        assertEquals(1001L, c.serviceId)
        assertEquals(1, c.enableITOXI)
        assertTrue(c.isShowLog)
        assertTrue(SplayPrefHelper.getInstance(game).getTos_url_en()!!.endsWith("/page/tos?lang=en"))
        config.getJSONObject("data").apply { remove("login_methods"); remove("lang") }
        // When login_methods and lang are missing, the list is empty and the language falls back
        // to en.
        SplayConfig.parseConfiguration(config, game).let { assertEquals(emptyList<String>(), it.loginMethods); assertEquals("en", it.lang) }

        val ok = post("/accountapiv4/server/login", "username=player01&password=abc12345&device_id=d1")
        // deserialize maps a login reply to a session; a failed login gives null.
        val s = SplaySession.deserialize(ok)!!
        assertEquals(server.users["player01"]!!.id, s.userId)
        assertEquals("player01", s.userName)
        assertEquals(ok.getJSONObject("data").getString("access_token"), s.accessToken)
        assertEquals(0, s.accountType)
        assertEquals("splay_account", s.loginMethod)
        assertNull(SplaySession.deserialize(post("/accountapiv4/server/login", "username=player01&password=bad")))

        val banners = post("/dynamic-advertising/contents?service_id=1001")
        // Only banners of the requested type come back: popup gives id 1, and trigger-banner gives
        // its single image.
        assertEquals(listOf(1), SplayHelper.parseJsonObjectListUrlShowImage("popup", banners).map { it.id })
        assertTrue(SplayHelper.parseJsonObjectListUrlShowImage("trigger-banner", banners).single().url.endsWith("/img/banner2.png"))
        val roles = SplayHelper.parseJsonObjectBXH(post("/spa/ranking/role?serviceId=1001&serverId=1&type=1"))!!
        assertEquals(listOf("Valkyrie", "Ronin", "Mage"), roles.map { it.roleName })
        // Ranking entries keep the server's order, and power is read as a Long.
        assertEquals(98000L, roles[0].power)

        val td = post("/spa/Button/trackinginfo", "tracking_partners=thinkingdata&service_id=1001").getString("data")
        // The tracking string yields the ThinkingData app id and the event list; an entry without
        // events yields an empty list.
        assertEquals("td1001", SplayHelper.parseThinkingDataFromDataServer(td, "appId"))
        assertTrue(SplayHelper.parseListEventFromDataServer(td).contains("vtc_role_login"))
        assertEquals(emptyList<String>(), SplayHelper.parseListEventFromDataServer("{\"thinkingdata\":{\"appId\":\"x\"}}"))
    }
}
