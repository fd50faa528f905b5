/*
 * Checks that the SDK's tracking calls end up in AppsFlyer's and Firebase's recorded events, the
 * server's event and role records, OneSignal tags held by the server, and ThinkingData. Each test
 * calls the SDK, waits with pumpUntil for the server side to catch up, then inspects each
 * service's recorded events by name. The tests cover which events fire only once, which go to
 * Firebase only when the GTM setting is on, and how ThinkingData stays off until a tracking answer
 * is stored under KEY_TRACKING_DATA.
 */
package com.valraren.gamesdk

import cn.thinkingdata.analytics.TDAnalytics
import com.appsflyer.AppsFlyerLib
import com.google.firebase.analytics.FirebaseAnalytics
import com.valraren.example.pumpUntil
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.utils.Utils
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The game's tracking calls reaching AppsFlyer, Firebase, the event server, ThinkingData and OneSignal tags. */
@RunWith(RobolectricTestRunner::class)
class TrackingTest : CoreBase() {
    /**
     * AppsFlyer events recorded so far with this name.
     */
    private fun af(name: String) = AppsFlyerLib.events.filter { it.name == name }
    private fun fa(name: String) = FirebaseAnalytics.events.filter { it.name == name }
    /**
     * The OneSignal tags the server holds for the user id, or null if none have arrived.
     */
    private fun tags(id: String) = synchronized(server) { server.oneSignalTags[id] }

    @Test
    fun roleLevelSpendCustomAndMoneyReachEveryService() {
        val game = login()
        // The user id stored at login, used as the key for the server's roles and tags.
        val uid = SplayPrefHelper.getInstance(game).userId
        sdk.trackRoleLogin("1", "r11", "Valkyrie")
        sdk.trackLevelAchieved(85)
        sdk.trackSpentVirtualCurrency(100, "gem")
        sdk.sentEventToServerCustom("vtc_open_shop", hashMapOf("shop" to "main"))
        sdk.sendTotalMoneyPurchaseOfUser(150000)
        val sent = listOf("vtc_role_login", "vtc_level_achieved", "vtc_spent_virtual_currency", "vtc_open_shop")
        // Waits until the four custom events reach the server and the purchase and role_level tags
        // are set for this user.
        assertTrue(pumpUntil { serverEvents().containsAll(sent) && tags(uid)?.has("purchase") == true && tags(uid)?.has("role_level") == true })

        assertEquals("Valkyrie", af("vtc_role_login").single().values["role_name"])
        // The level event also carries the role id from the earlier role login.
        af("vtc_level_achieved").single().values.let { assertEquals(85, it["role_level"]); assertEquals("r11", it["role_id"]) }
        // Level and spend calls also log AppsFlyer's own af_ events next to the custom ones.
        assertEquals(85, af("af_level_achieved").single().values["af_level"])
        assertEquals(100, af("af_spent_credits").single().values["af_price"])
        // Custom events gain the account id next to the game's own fields.
        af("vtc_open_shop").single().values.let { assertEquals(uid, it["account_id"]); assertEquals("main", it["shop"]) }
        assertEquals("r11", fa("vtc_role_login").single().params.getString("role_id"))
        assertEquals(85, fa("level_up").single().params.getInt("level"))
        assertEquals(100, fa("spend_virtual_currency").single().params.getInt("price"))
        // Firebase's custom event also carries the role name from the role login.
        assertEquals("Valkyrie", fa("vtc_open_shop").single().params.getString("role_name"))
        synchronized(server) {
            assertEquals("Valkyrie", server.roles[uid]!!.getString("role_name"))
            assertEquals(85, server.events.first { it.optString("eventName") == "vtc_level_achieved" }.getJSONObject("eventValue").getInt("role_level"))
        }
        assertEquals("85", tags(uid)!!.getString("role_level"))
        // Tag values are strings: 85 becomes "85", 150000 becomes "150000".
        assertEquals("150000", tags(uid)!!.getString("purchase"))
        // last_paid is seconds since the epoch, allowed to be up to 60 seconds off.
        assertEquals(System.currentTimeMillis() / 1000.0, tags(uid)!!.getString("last_paid").toDouble(), 60.0)
    }

    @Test
    fun oneShotEventsFireOnceAndCompanionEventsAreLogged() {
        val game = startGame()
        // Each call is made twice so that the one-shot events can be shown to fire once.
        repeat(2) {
            sdk.trackEvent(game, "vtc_complete_create_role")
            sdk.trackEvent(game, "vtc_not_a_game_event")
            sdk.trackFirstCompleteLevel(game, "u1", true)
            sdk.trackCompleteTutorial(game, "u1", true)
            sdk.trackCompleteOverTutorial(game, "u1", true)
            sdk.testEventRetention(1)
            sdk.testEventRetention(2)
        }
        SplayGameSDK.logStartTutorialEvent(game, "u1", true)
        SplayGameSDK.logAchievedLevelEvent(game, 5, "u1")
        assertTrue(pumpUntil { serverEvents().containsAll(listOf("vtc_complete_create_role", "vtc_user_retention_r1")) })
        // Extra time lets any late duplicate reach the server before counting.
        pumpUntil(500) { false }
        for (e in listOf("vtc_complete_create_role", "vtc_complete_first_level", "vtc_complete_tutorial", "vtc_complete_over_tutorial", "vtc_user_retention_r1"))
            assertEquals(e, 1, af(e).size)
        assertEquals(1, fa("vtc_complete_create_role").size)
        // The unlisted event name is not sent to AppsFlyer, and no r3 retention event appears.
        assertTrue(af("vtc_not_a_game_event").isEmpty() && af("vtc_user_retention_r3").isEmpty())
        assertEquals(listOf(1, 1), listOf("vtc_complete_create_role", "vtc_user_retention_r1").map { e -> serverEvents().count { it == e } })
        assertEquals(1, af("vtc_start_tutorial").size)
        // The level arrives as a Long.
        assertEquals(5L, af("vtc_achieved_level").single().values["level"])
        assertEquals(1, fa("vtc_achieved_level").size)
    }

    @Test
    fun gtmSendsFirebaseOnlyWithItsBundle() {
        val game = startGame()
        val prefs = SplayPrefHelper.getInstance(game)
        // With GTM on, Firebase events carry an event_name parameter, and screen and ping events
        // go to Firebase.
        prefs.setUseGTM(true)
        sdk.trackRoleLogin("2", "r21", "Hunter")
        sdk.sendEventScreen("Shop")
        sdk.ping_info("10.0.0.1", "10.0.0.2", 100, "x")
        sdk.ping_info("10.0.0.1", "10.0.0.2", 99, "y")
        fa("vtc_role_login").single().params.let { assertEquals("vtc_role_login", it.getString("event_name")); assertEquals("r21", it.getString("role_id")) }
        assertEquals("Shop", fa("vtc_event_screen").single().params.getString("event_value"))
        // Of the two pings, only the one with 100 is logged.
        assertTrue(fa("vtc_ping").single().params.getString("event_value")!!.contains("time:100"))
        // AppsFlyer still gets the role login once while GTM is on.
        assertEquals(1, af("vtc_role_login").size)

        prefs.setUseGTM(false)
        // With GTM off, this screen and ping add no Firebase events.
        sdk.sendEventScreen("Bag")
        sdk.ping_info("10.0.0.1", "10.0.0.2", 500, "z")
        sdk.trackLevelAchieved(3)
        assertTrue(pumpUntil { serverEvents().contains("vtc_level_achieved") })
        // The role login sent while GTM was on never reached the server.
        assertFalse(serverEvents().contains("vtc_role_login"))
        assertEquals(1, fa("vtc_event_screen").size)
        assertEquals(1, fa("vtc_ping").size)
        // Firebase events sent with GTM off have no event_name parameter.
        assertNull(fa("vtc_level_achieved").single().params.getString("event_name"))
    }

    @Test
    fun trackingInfoAndThinkingDataGate() {
        val game = startGame()
        val asked = { synchronized(server) { server.requests.count { it.endsWith("/trackinginfo") } } }
        // The start sends one trackinginfo request, and trackingInfo sends another.
        assertTrue(pumpUntil { asked() == 1 })
        sdk.trackingInfo()
        assertTrue(pumpUntil { asked() == 2 })
        pumpUntil(500) { false }
        // The answer needs the native keys to decrypt: without them nothing is stored and ThinkingData stays off.
        assertEquals("", Utils.decrypt("KEY_TRACKING_DATA", game))
        assertTrue(TDAnalytics.events.isEmpty())

        // Stores the server's trackinginfo answer for ThinkingData encrypted under
        // KEY_TRACKING_DATA, which turns ThinkingData on.
        Utils.encrypt(post("/spa/Button/trackinginfo", "tracking_partners=thinkingdata&service_id=1001").getString("data"), "KEY_TRACKING_DATA", game)
        sdk.trackRoleLogin("1", "r12", "Ronin")
        sdk.trackLevelAchieved(7)
        // ThinkingData then receives the role login but not the level event.
        assertEquals(listOf("vtc_role_login"), TDAnalytics.events.map { it.name })
        assertEquals("Ronin", TDAnalytics.events[0].properties.getString("role_name"))
    }
}
