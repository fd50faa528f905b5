/*
 * Checks the SDK's per-login side work and the game's other calls against the backend stub:
 * OneSignal tags, push messages, deep-link payload confirmation, the play-time loop and its age
 * limit, the Xsolla shop and the in-game button config. login() fires the lifecycle's foreground
 * callback itself, then fills in the SDK's login form. srv wraps each read of the stub's maps and
 * lists in synchronized(server), because the stub's handler threads write them. play() advances
 * the main looper's clock so the SDK's timed reports fall due, then waits for them to reach the
 * stub.
 */
package com.valraren.gamesdk

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import com.google.firebase.messaging.RemoteMessage
import com.valraren.example.ExampleGameActivity
import com.valraren.example.pumpUntil
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.utils.MyNewFirebaseManager
import com.valraren.gamesdk.utils.SharedPrefHelper
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R
import com.valraren.stubs.server.BackendStub
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The parts the SDK starts on each login (OneSignal tags, deep-link confirm, play time) and the game's other calls: push, Xsolla shop, in-game button flags. */
@RunWith(RobolectricTestRunner::class)
class JoinPartsTest : SdkTestBase() {
    @Before
    fun reset() {
        // A static flag that would otherwise carry the time-limit dialog state from one test into
        // the next.
        Utils.isShowDialogTime = false
    }

    private fun <T> srv(f: BackendStub.() -> T) = synchronized(server) { server.f() }

    private fun start(intent: Intent? = null): ExampleGameActivity {
        // Without an intent this is the plain startGame path.
        if (intent == null) return startGame()
        // With an intent the game is built with it, so the SDK sees it as the launch intent.
        val game = Robolectric.buildActivity(ExampleGameActivity::class.java, intent).setup().get()
        pumpUntil { requested("appconfig") }
        // Lets the other start-up requests finish before the test continues.
        pumpUntil(1500) { false }
        return game
    }

    /** The player logs in on the SDK's login screen; returns the account id. */
    private fun login(game: ExampleGameActivity): String {
        // The process lifecycle's ON_START: Robolectric installs no manifest provider, so ProcessLifecycleOwner never sends it.
        (game.application as SplayApplication).appLifecycleObserver.onForeground()
        SplayGameSDK.getInstance().showLoginForm()
        var i: Intent? = null
        assertTrue(pumpUntil { shadowOf(game).nextStartedActivity?.also { i = it } != null })
        val s = Robolectric.buildActivity(AuthenActivity::class.java, i).setup().get()
        // Two seconds of main-looper time so the form is ready before it is filled in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        s.findViewById<EditText>(R.id.edt_username).setText("player01")
        s.findViewById<EditText>(R.id.edt_password).setText("abc12345")
        s.findViewById<View>(R.id.btn_login).performClick()
        assertTrue(pumpUntil { game.broadcasts.any { it.action == "com.splay.login.success" } })
        return SplayPrefHelper.getInstance(game).userId
    }

    @Test
    fun loginRoleLevelAndPurchaseReachOneSignalTags() {
        val game = start()
        val id = login(game)
        // Login tags arrive together, so waiting for one of them is enough before reading the
        // rest.
        assertTrue(pumpUntil { srv { oneSignalTags[id]?.has("user_phone") == true } })
        // The stub holds every tag value as a string.
        assertEquals("1", srv { oneSignalTags[id]!!.getString("user_email") })
        assertEquals("0", srv { oneSignalTags[id]!!.getString("user_phone") })
        val sdk = SplayGameSDK.getInstance()
        sdk.trackRoleLogin("2", "r21", "Hunter")
        assertTrue(pumpUntil { srv { oneSignalTags[id]!!.has("role_name") } })
        // A role login adds the role name, server id, account id and login method.
        for ((k, v) in listOf("role_name" to "Hunter", "server_id" to "2", "account_id" to id, "login_method" to "splay_account"))
            assertEquals(v, srv { oneSignalTags[id]!!.getString(k) })
        sdk.trackLevelAchieved(42)
        sdk.sendTotalMoneyPurchaseOfUser(150000)
        assertTrue(pumpUntil { srv { oneSignalTags[id]?.has("purchase") == true } })
        val tags = srv { JSONObject(oneSignalTags[id].toString()) }
        assertEquals("42", tags.getString("role_level"))
        assertEquals("150000", tags.getString("purchase"))
        // last_paid is in seconds, within a minute of now.
        assertTrue(Math.abs(tags.getString("last_paid").toLong() - System.currentTimeMillis() / 1000) < 60)
        sdk.trackLevelAchieved(null)
        // A null level is sent as "0".
        assertTrue(pumpUntil { srv { oneSignalTags[id]!!.getString("role_level") == "0" } })
    }

    @Test
    fun pushTokenStoredAndSecurityAlertLeadsToPopup() {
        val game = start()
        val app = game.application
        val launcher = ComponentName(app, ExampleGameActivity::class.java)
        // Registers the game as the launcher activity so a notification's tap intent can resolve
        // to it.
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(launcher)
            addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        val fcm = Robolectric.buildService(MyNewFirebaseManager::class.java).create().get()
        fcm.onNewToken("fcm-token-1")
        assertEquals("fcm-token-1", SplayPrefHelper.getInstance(app).tokenFirebase)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Sends a message with custom_data of the form {"type": type}, or none when type is null,
        // then returns the tap intent of the one notification it added, or null if none was added.
        fun push(type: String?, customData: String? = type?.let { JSONObject().put("type", it).toString() }): Intent? {
            val before = nm.allNotifications
            Thread.sleep(3)
            fcm.onMessageReceived(RemoteMessage(Bundle().apply {
                putString("gcm.notification.title", "Security")
                putString("gcm.notification.body", "New login from another device")
                if (customData != null) putString("custom_data", customData)
            }))
            return nm.allNotifications.minus(before.toSet()).singleOrNull()?.let { shadowOf(it.contentIntent).savedIntent }
        }
        assertEquals(launcher, push(null)!!.component)
        // custom_data that is not JSON still gives a notification, just without a fragment_name
        // extra.
        assertEquals(null, push(null, "not json")!!.getStringExtra("fragment_name"))
        val promo = push("PROMO")!!
        val alert = push("SECURITY_ALERT")!!
        assertEquals(launcher, alert.component)
        val sdk = SplayGameSDK.getInstance()
        val shown = ShadowDialog.getLatestDialog()
        sdk.showNotifyWarringWhenLogin(promo)
        // A promo message opens no dialog.
        assertSame(shown, ShadowDialog.getLatestDialog())
        sdk.showNotifyWarringWhenLogin(alert)
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(d.isShowing)
        // A security alert shows the message body in an alert dialog.
        assertEquals("New login from another device", shadowOf(d).message.toString())
    }

    @Test // deep-link payload
    fun deepLinkedStartConfirmsPayloadOnLogin() {
        val game = start(Intent(Intent.ACTION_VIEW, Uri.parse("https://game.example/open?payload=abc123")))
        // The launch intent's URI marks the app as opened by deep link.
        assertTrue((game.application as SplayApplication).isOpenAppByDeeplink)
        login(game)
        assertTrue(pumpUntil { srv { confirmedPayloads.isNotEmpty() } })
        // The payload from the link is confirmed exactly once after login.
        assertEquals(listOf("abc123"), srv { ArrayList(confirmedPayloads) })
    }

    /** Moves the clock on by [s] seconds, then lets the play-time reports reach the stand-in. */
    private fun play(s: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))
        pumpUntil(1500) { false }
    }

    @Test // play time from the SDK's own loop, one loop at a time
    fun playTimeReportedEveryFiveMinutesByOneLoop() {
        val game = start()
        val id = login(game)
        // The loop starts after partner login, so the test waits for that request.
        assertTrue(pumpUntil { requested("partner_login") })
        pumpUntil(1000) { false }
        play(239)
        // After 239 more seconds no report has arrived yet.
        assertEquals(null, srv { playMinutes[id] })
        play(1)
        // One more second brings the first report, of 5 minutes.
        assertEquals(5, srv { playMinutes[id] })
        // Logging in again with the saved session must not start a second loop.
        SplayGameSDK.getInstance().showLoginForm() // the saved session logs in again
        assertTrue(pumpUntil { srv { requests.count { it.contains("partner_login") } } == 2 })
        pumpUntil(1000) { false }
        play(600)
        // 600 more seconds add two 5-minute reports, 5 + 10 = 15; two loops would have sent more.
        assertEquals(15, srv { playMinutes[id] })
        assertTrue(srv { confirmedPayloads.isEmpty() }) // a plain start has no payload to confirm
    }

    @Test // the time limit's dialog logs out, which stops the loop
    fun playTimeLimitShowsDialogOnceAndLogsOut() {
        // Makes the account 15 years old so the play-time limit applies.
        srv { users["player01"]!!.age = 15 }
        val game = start()
        val id = login(game)
        assertTrue(pumpUntil { requested("partner_login") })
        pumpUntil(1000) { false }
        // Starts the account at 175 minutes, one report short of the limit.
        srv { playMinutes[id] = 175 }
        play(240)
        // The report that reaches 180 minutes also brings the limit dialog.
        assertTrue(pumpUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true && srv { playMinutes[id] } == 180 })
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(game.getString(R.string.message_error_play_game_end), shadowOf(d).message.toString())
        play(300)
        assertEquals(185, srv { playMinutes[id] })
        // Another report adds 5 minutes but no second dialog.
        assertSame(d, ShadowDialog.getLatestDialog())
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(pumpUntil { game.broadcasts.any { it.action == "com.splay.logout.success" } })
        // Confirming logs out and clears the static dialog flag.
        assertFalse(Utils.isShowDialogTime)
        play(600)
        // After logout the loop is stopped, so 600 more seconds add nothing.
        assertEquals(185, srv { playMinutes[id] })
    }

    @Test
    fun serverPickOpensXsollaShopWithToken() {
        val game = start()
        val id = login(game)
        val shop = "http://127.0.0.1:${server.port()}/page/shop"
        val before = ShadowDialog.getLatestDialog()
        // The SDK takes the shop URL, project id and merchant id as one JSON string.
        SplayGameSDK.getInstance().showListServerXsolla(JSONObject().put("url", shop).put("project_id", 2001).put("merchant_id", 3001).toString())
        assertTrue(pumpUntil { ShadowDialog.getLatestDialog() !== before })
        val lv = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<ListView>(R.id.lvListServer)
        assertEquals("S2 Borealis", lv.adapter.getItem(1))
        // Picks the second server, "S2 Borealis".
        lv.performItemClick(lv.adapter.getView(1, null, lv), 1, 1)
        var opened: Intent? = null
        assertTrue(pumpUntil { shadowOf(game).nextStartedActivity?.also { opened = it } != null })
        assertEquals(Intent.ACTION_VIEW, opened!!.action)
        // The shop opens in a browser at the shop URL plus "/?token=" and the token from the stub.
        assertTrue(opened!!.dataString!!.matches(Regex(Regex.escape(shop) + "/\\?token=xs.+")))
        val sent = srv { xsolla.single() }
        // The user id sent to the stub joins the account id and the chosen server with a dash, for
        // example "<id>-2".
        assertEquals("$id-2", sent.getJSONObject("user").getString("id"))
        assertEquals(2001, sent.getJSONObject("settings").getInt("project_id"))
    }

    @Test // what FragmentBXH and Fragment_Detail read
    fun inGameButtonConfigWritesRankingFlagsAndFooterLinks() {
        val game = start()
        // rankLevel is written last among the flags checked here, so the test waits for it.
        assertTrue(pumpUntil { SharedPrefHelper.readBoolean(game, "rankLevel", false) })
        for (k in listOf("hasRanking", "rankPower", "rankGroup", "rankLevel")) assertTrue(k, SharedPrefHelper.readBoolean(game, k, false))
        for (k in listOf("website", "fanpage", "group", "messager"))
            // Each link is stored under its name plus "Url", for example "website" under
            // "websiteUrl".
            assertEquals("http://127.0.0.1:${server.port()}/page/$k", SharedPrefHelper.readString(game, k + "Url", ""))
        assertEquals("19001234", SharedPrefHelper.readString(game, "mobile", ""))
        assertTrue(SplayPrefHelper.getInstance(game).ingameButton)
    }
}
