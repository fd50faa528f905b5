package com.valraren.gamesdk

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.valraren.example.ExampleGameActivity
import com.valraren.example.pumpUntil
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.SharedPrefHelper
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Banners (10), in-game button and web view (11), KOL (12), from the game's calls to what the player sees. */
@RunWith(RobolectricTestRunner::class)
class DialogTest : SdkTestBase() {
    private val sdk get() = SplayGameSDK.getInstance()
    private lateinit var game: ExampleGameActivity
    private val uid get() = SplayPrefHelper.getInstance(game).userId

    private fun idle(s: Long = 2) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))

    /** The game starts the SDK and the player logs in as player01 on its login screen. */
    private fun login() {
        game = startGame()
        sdk.showLoginForm()
        val s = screen()
        s.findViewById<EditText>(R.id.edt_username).setText("player01")
        s.findViewById<EditText>(R.id.edt_password).setText("abc12345")
        idle()
        s.findViewById<View>(R.id.btn_login).performClick()
        assertTrue(pumpUntil { game.broadcasts.any { it.action == "com.splay.login.success" } })
    }

    /** Runs the AuthenActivity the SDK started from the game. */
    private fun screen(): AuthenActivity {
        var i: Intent? = null
        assertTrue(pumpUntil { shadowOf(game).nextStartedActivity?.also { i = it } != null })
        return Robolectric.buildActivity(AuthenActivity::class.java, i).setup().get()
    }

    private fun started(ms: Long = 1500) = pumpUntil(ms) { shadowOf(game).peekNextStartedActivity() != null }
    private fun AuthenActivity.frag(tag: String): Fragment = supportFragmentManager.findFragmentByTag(tag)!!
    private fun Fragment.child(tag: String): Fragment = childFragmentManager.findFragmentByTag(tag)!!
    private fun <T : View> Fragment.v(id: Int): T = requireView().findViewById(id)
    private fun pager(s: AuthenActivity) = s.frag(Constants.TAG_DIALOG).v<ViewPager>(R.id.pager).also { p -> assertTrue(pumpUntil { p.adapter != null }) }

    @Test
    fun bannerShowsOnceADayPerUser() {
        login()
        sdk.showImageActivityWhenLogin()
        val p = pager(screen())
        assertEquals(1, p.adapter!!.count)
        assertEquals(1, SharedPrefHelper.readInteger(game, uid + "_1", 0))
        assertEquals(Utils.getDate(System.currentTimeMillis()), SharedPrefHelper.readString(game, uid + "_KEY_TIMER", ""))
        sdk.showImageActivityWhenLogin()
        assertFalse(started())
        SharedPrefHelper.writeString(game, uid + "_KEY_TIMER", "2000-01-01")
        sdk.showImageActivityWhenLogin()
        assertEquals(1, pager(screen()).adapter!!.count)
    }

    @Test
    fun ingameButtonRankingsNewsAndSupport() {
        game = startGame()
        sdk.showIngameButtonActivity()
        val s = screen()
        val d = s.frag(Constants.TAG_DIALOG)
        val bxh = d.childFragmentManager.findFragmentById(R.id.mainFragment)!!
        val lv = bxh.v<ListView>(R.id.lvBXH)
        val sp = bxh.v<Spinner>(R.id.spServer)
        fun names() = (0 until lv.adapter.count).map { (lv.adapter.getItem(it) as com.valraren.gamesdk.models.BXH).roleName }
        assertTrue(pumpUntil { lv.adapter != null })
        assertEquals(listOf("Valkyrie", "Ronin", "Mage"), names())
        sp.setSelection(1)
        assertTrue(pumpUntil { names() == listOf("Hunter", "Druid") })

        d.v<View>(R.id.txtTinTuc).performClick()
        val news = d.v<ListView>(R.id.lvTintuc)
        assertTrue(pumpUntil { news.adapter?.count == 3 })
        news.performItemClick(news.adapter.getView(1, null, news), 1, 0)
        val detail = s.frag(Constants.TAG_DETAIL_DIALOG).child("Fragment_Detail")
        assertTrue(pumpUntil { detail.v<TextView>(R.id.txtTitle).text == "Summer event" })

        d.v<View>(R.id.btn_trangchu).performClick()
        assertEquals("http://127.0.0.1:${server.port()}/page/website", shadowOf(s).nextStartedActivity.dataString)
        d.v<View>(R.id.btn_cskh).performClick()
        shadowOf(s).nextStartedActivity.let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:19001234", it.dataString) }
    }

    @Test
    fun webviewDialogLoadsTheLinkAndCloses() {
        game = startGame()
        val url = "http://127.0.0.1:${server.port()}/page/event1"
        sdk.showDialogWebviewFragment(url)
        val s = screen()
        val w = s.frag(Constants.TAG_DIALOG_WEBVIEW).child("WebviewFragment")
        assertEquals(url, shadowOf(w.v<WebView>(R.id.webview)).lastLoadedUrl)
        w.v<View>(R.id.btn_close).performClick()
        idle()
        assertTrue(s.isFinishing)
    }

    @Test
    fun kolCodeDialogAndListAfterRoleLogin() {
        login()
        sdk.checkShowPopupKOL()
        pumpUntil(1500) { false }
        println("DIALOG " + ShadowDialog.getLatestDialog())
        sdk.showListKOL()
        assertFalse(started())
        sdk.trackRoleLogin("1", "r11", "Valkyrie")
        assertTrue(pumpUntil { synchronized(server) { server.roles.containsKey(uid) } })
        sdk.showListKOL()
        val k = screen().frag(Constants.TAG_DETAIL_DIALOG_KOL)
        assertEquals("http://127.0.0.1:${server.port()}/page/kol", shadowOf(k.v<WebView>(R.id.webview_kol)).lastLoadedUrl)
    }
}
