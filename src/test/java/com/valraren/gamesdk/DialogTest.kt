/*
 * Drives the SDK's banner, in-game button, web view and KOL screens end to end under Robolectric,
 * against the backend stub reached through server. Each test starts the example game and calls an
 * SDK entry point. It then takes the AuthenActivity intent the SDK fired from the game and builds
 * that activity itself, because Robolectric records started activities instead of launching them.
 * Fragments, adapters and lists fill in asynchronously, so lookups go through find and pumpUntil,
 * which poll until a fragment has its view or a condition holds. Preferences are read and written
 * directly, both to check the SDK's once-a-day and config logic and to steer it.
 */
package com.valraren.gamesdk

import android.Manifest.permission.CALL_PHONE
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.android.volley.NetworkResponse
import com.android.volley.VolleyError
import com.valraren.example.ExampleGameActivity
import com.valraren.example.pumpUntil
import com.valraren.gamesdk.adapter.CustomPagerAdapter
import com.valraren.gamesdk.core.LoginKolSuccessDialogOnClick
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.models.Banner
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.SharedPrefHelper
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Banners (10), in-game button and web view (11), KOL (12), from the game's calls to what the player sees. */
@RunWith(RobolectricTestRunner::class)
class DialogTest : SdkTestBase() {
    /**
     * A getter rather than a stored value, so each use fetches the singleton as it is at that
     * moment instead of one captured when the test object was built.
     */
    private val sdk get() = SplayGameSDK.getInstance()
    /**
     * Set by login() or directly by each test; using uid or screen() before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var game: ExampleGameActivity
    /**
     * Read from preferences on every use, so after setSession installs another session it yields
     * the new account's id.
     */
    private val uid get() = SplayPrefHelper.getInstance(game).userId

    /**
     * Advances the main looper's clock by s seconds (2 by default) and runs every task that falls
     * due in that window.
     */
    private fun idle(s: Long = 2) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))

    /** The game starts the SDK and the player logs in as player01 on its login screen. */
    private fun login() {
        game = startGame()
        // The SDK answers by starting AuthenActivity from the game; screen() picks up that intent.
        sdk.showLoginForm()
        val s = screen()
        s.findViewById<EditText>(R.id.edt_username).setText("player01")
        s.findViewById<EditText>(R.id.edt_password).setText("abc12345")
        // Lets delayed main-thread work on the login screen run before the click, so the click
        // lands on a settled form.
        idle()
        s.findViewById<View>(R.id.btn_login).performClick()
        // Success is judged by the broadcast the game recorded, not by anything on screen.
        assertTrue(pumpUntil { game.broadcasts.any { it.action == "com.splay.login.success" } })
    }

    /** Runs the AuthenActivity the SDK started from the game. */
    private fun screen(): AuthenActivity {
        var i: Intent? = null
        // nextStartedActivity consumes the recorded intent, so each call takes the next screen
        // only once; the assertion fails if the SDK starts nothing within pumpUntil's default
        // wait.
        assertTrue(pumpUntil { shadowOf(game).nextStartedActivity?.also { i = it } != null })
        // setup() runs the activity through create, start and resume with the SDK's own intent, so
        // it reads the same extras the SDK put there.
        return Robolectric.buildActivity(AuthenActivity::class.java, i).setup().get()
    }

    /**
     * Peeks without consuming the intent and only reports whether anything was started within ms;
     * tests use it to prove that nothing opened.
     */
    private fun started(ms: Long = 1500) = pumpUntil(ms) { shadowOf(game).peekNextStartedActivity() != null }
    /**
     * Looks up a fragment by tag on the activity's own manager; nested fragments go through child
     * instead.
     */
    private fun AuthenActivity.frag(tag: String): Fragment = find { supportFragmentManager.findFragmentByTag(tag) }
    private fun Fragment.child(tag: String): Fragment = find { childFragmentManager.findFragmentByTag(tag) }
    /**
     * Polls until the fragment exists and has created its view, then returns it, so a missing tag
     * fails the assertion instead of surfacing later as a null.
     */
    private fun find(f: () -> Fragment?): Fragment { assertTrue(pumpUntil { f()?.view != null }); return f()!! }
    /**
     * requireView throws if the fragment's view has been destroyed, so the call fails loudly after
     * a dismissal.
     */
    private fun <T : View> Fragment.v(id: Int): T = requireView().findViewById(id)
    /**
     * The pager's adapter is set only once the banners have loaded, so this waits for it before
     * any test reads the count or clicks a page.
     */
    private fun pager(s: AuthenActivity) = s.frag(Constants.TAG_DIALOG).v<ViewPager>(R.id.pager).also { p -> assertTrue(pumpUntil { p.adapter != null }) }

    /**
     * Dismisses the open detail dialog and idles the looper so the removal runs before the next
     * click opens a fresh detail; the cast fails if no detail dialog is showing.
     */
    private fun closeDetail(s: AuthenActivity) {
        (s.supportFragmentManager.findFragmentByTag(Constants.TAG_DETAIL_DIALOG) as DialogFragment).dismiss()
        shadowOf(Looper.getMainLooper()).idle()
    }
    /**
     * Root URL of the stub; links the SDK opens are checked against it.
     */
    private val base get() = "http://127.0.0.1:${server.port()}"
    /**
     * Builds every row through the adapter without a recycled view and reads its txtName, giving
     * the list's names in order. A null adapter gives an empty list, so pumpUntil can poll before
     * the list has loaded.
     */
    private fun names(lv: ListView) = (0 until (lv.adapter?.count ?: 0)).map { lv.adapter.getView(it, null, lv).findViewById<TextView>(R.id.txtName).text.toString() }
    /**
     * Reads one text view from the first row only.
     */
    private fun col(lv: ListView, id: Int) = lv.adapter.getView(0, null, lv).findViewById<TextView>(id).text.toString()

    @Test
    fun bannerShowsOnceADayPerUser() {
        login()
        sdk.showImageActivityWhenLogin()
        // Only the one banner of the login type reaches the pager.
        assertEquals(1, pager(screen()).adapter!!.count)
        // The counter kept under the user id plus "_1" is 1 after the first show.
        assertEquals(1, SharedPrefHelper.readInteger(game, uid + "_1", 0))
        // The last show is remembered per user as today's date string.
        assertEquals(Utils.getDate(System.currentTimeMillis()), SharedPrefHelper.readString(game, uid + "_KEY_TIMER", ""))
        sdk.showImageActivityWhenLogin()
        // A second call by the same user on the same day opens nothing.
        assertFalse(started())
        // Backdating the stored day makes the next call count as a new day.
        SharedPrefHelper.writeString(game, uid + "_KEY_TIMER", "2000-01-01")
        sdk.showImageActivityWhenLogin()
        assertEquals(1, pager(screen()).adapter!!.count)
        // Switching to another account (id 100999), which has no stored day yet, shows the banner
        // again on the same day, so the limit is kept per user.
        SplayPrefHelper.getInstance(game).setSession(SplaySession("100999", "player02", "tk", 0, "", "splay_account", 0))
        sdk.showImageActivityWhenLogin()
        assertEquals(1, pager(screen()).adapter!!.count)
    }

    @Test
    fun bannersFilteredByTypeOpenTheirLinkByKind() {
        game = startGame()
        // This entry point picks banners of a different type from the login one.
        sdk.showImageActivityWhenCall()
        val call = screen()
        val p = pager(call)
        assertEquals(1, p.adapter!!.count)
        p.findViewById<View>(R.id.ivBanner).performClick()
        // A banner of this open type leaves the app: its link goes to an external ACTION_VIEW
        // intent.
        shadowOf(call).nextStartedActivity.let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("$base/page/event2", it.dataString) }
        sdk.showImageActivityWhenLogin()
        val login = screen()
        pager(login).findViewById<View>(R.id.ivBanner).performClick()
        // The login banner's link opens instead in a WebviewFragment inside the detail dialog.
        val web = login.frag(Constants.TAG_DETAIL_DIALOG).child("WebviewFragment")
        assertEquals("$base/page/event1", shadowOf(web.v<WebView>(R.id.webview)).lastLoadedUrl)
        // A numeric link is a news id: its detail opens whatever the open type
        val page = CustomPagerAdapter(login, arrayListOf(Banner(9, "$base/img/b.png", "2", "web-view")), login.supportFragmentManager, 100, 100)
            .instantiateItem(FrameLayout(login), 0) as View
        // The earlier detail dialog is closed first, so the tag lookup finds the new one.
        closeDetail(login)
        page.findViewById<View>(R.id.ivBanner).performClick()
        val detail = login.frag(Constants.TAG_DETAIL_DIALOG).child("Fragment_Detail")
        // Id 2 is the stub's "Summer event", the same item the news list opens at position 1.
        assertTrue(pumpUntil { detail.v<TextView>(R.id.txtTitle).text == "Summer event" })
    }

    @Test
    fun ingameButtonRankingsNewsAndSupport() {
        game = startGame()
        sdk.showIngameButtonActivity()
        val s = screen()
        val d = s.frag(Constants.TAG_DIALOG)
        // The ranking fragment sits in the dialog's mainFragment container and loads the first
        // server's ranking by default.
        val bxh = d.childFragmentManager.findFragmentById(R.id.mainFragment)!!
        val lv = bxh.v<ListView>(R.id.lvBXH)
        assertTrue(pumpUntil { names(lv) == listOf("Valkyrie", "Ronin", "Mage") })
        bxh.v<Spinner>(R.id.spServer).setSelection(1)
        // Choosing the second server in the spinner reloads the list with that server's players.
        assertTrue(pumpUntil { names(lv) == listOf("Hunter", "Druid") })

        // Switches the dialog from rankings to the news list.
        d.v<View>(R.id.txtTinTuc).performClick()
        val news = d.v<ListView>(R.id.lvTintuc)
        assertTrue(pumpUntil { news.adapter?.count == 3 })
        // A plain item shows its publish date, an event its end time; an opened item is marked read
        for ((i, title) in listOf("Server S2 opens", "Summer event").withIndex()) {
            news.performItemClick(null, i, 0)
            // Opening an item stores its id under a key named by that id; position 0 is id 1, so
            // key "1" holds 1.
            assertEquals(i + 1, SharedPrefHelper.readInteger(game, "${i + 1}", 0))
            // The expected date comes from the stub's own detail JSON, fetched directly, so the
            // check follows whatever the stub serves.
            val item = JSONObject(URL("$base/spa/content/newsdetail?id=${i + 1}").readText()).getJSONObject("data")
            val detail = s.frag(Constants.TAG_DETAIL_DIALOG).child("Fragment_Detail")
            assertTrue(pumpUntil { detail.v<TextView>(R.id.txtTitle).text == title })
            // publishDate is in seconds and is multiplied by 1000 for getDateForDetail, while
            // eventEndDate is passed to getTimeSuKien as it is.
            assertEquals(if (i == 0) Utils.getDateForDetail(item.getLong("publishDate") * 1000) else Utils.getTimeSuKien(item.getLong("eventEndDate")),
                detail.v<TextView>(R.id.txtDate).text.toString())
            closeDetail(s)
        }

        d.v<View>(R.id.btn_trangchu).performClick()
        // The home-page button opens the website URL from the config.
        assertEquals("$base/page/website", shadowOf(s).nextStartedActivity.dataString)
        d.v<View>(R.id.btn_cskh).performClick()
        // ACTION_DIAL only fills in the dialer and needs no CALL_PHONE permission, so no
        // permission request comes first here.
        shadowOf(s).nextStartedActivity.let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:19001234", it.dataString) }
    }

    @Test
    fun guildRankingAnsweredAfterTheDialogClosed() {
        game = startGame()
        sdk.showIngameButtonActivity()
        val s = screen()
        val d = s.frag(Constants.TAG_DIALOG) as DialogFragment
        val bxh = d.childFragmentManager.findFragmentById(R.id.mainFragment)!!
        // Counts the stub's ranking/group requests under its lock, because the stub's handler
        // threads append to requests while the test reads it.
        val asked = { synchronized(server) { server.requests.count { it.contains("ranking/group") } } }
        // Baseline count, so only the request from the click below is waited for.
        val n = asked()
        bxh.v<View>(R.id.btnBangHoi).performClick()
        // The dialog is dismissed right after the request is sent, so the answer has to arrive
        // after the fragment has gone.
        d.dismiss()
        // Runs the dismissal now rather than on a later looper pass, so the fragment is detached
        // before the stub can answer.
        s.supportFragmentManager.executePendingTransactions()
        assertTrue(pumpUntil { asked() > n })
        // Gives the reply time to be delivered to the detached fragment; the test fails if
        // handling that reply throws.
        pumpUntil(1000) { false } // the answer reaches the closed screen
        // Confirms the reply found the fragment already detached.
        assertFalse(bxh.isAdded)
    }

    @Test
    fun newsUnreadCountDetailPageAndHotlineCall() {
        game = startGame()
        sdk.showIngameButtonActivity()
        val s = screen()
        val d = s.frag(Constants.TAG_DIALOG)
        d.v<View>(R.id.txtTinTuc).performClick()
        val news = d.v<ListView>(R.id.lvTintuc)
        assertTrue(pumpUntil { news.adapter?.count == 3 })
        // Binds each of the three rows twice more, as a list does when it lays itself out again.
        repeat(2) { for (i in 0 until 3) news.adapter.getView(i, null, news) } // the list laid out again
        // The unread count is still 3 after every row has been bound three times, so rebinding
        // does not raise it.
        assertEquals(3, SharedPrefHelper.readInteger(game, "count_sukien", 0))

        news.performItemClick(null, 2, 0)
        val detail = s.frag(Constants.TAG_DETAIL_DIALOG).child("Fragment_Detail")
        // Position 2 in the stub's list is the maintenance notice.
        assertTrue(pumpUntil { detail.v<TextView>(R.id.txtTitle).text == "Maintenance" })
        // The page as the web view reads loadData: base64, else a data URL cut at '#' and percent-decoded
        val page = shadowOf(detail.v<WebView>(R.id.txtDetail)).lastLoadData
            .let { if (it.encoding == "base64") String(Base64.decode(it.data, 0)) else Uri.decode(it.data.substringBefore('#')) }
        // The sentence holds both '%' and '#', the two characters a raw data URL would cut or
        // misread.
        assertTrue(page.contains("then 20% off in the #shop."))

        // This hotline button places the call directly with ACTION_CALL, which needs CALL_PHONE,
        // so a permission request comes first.
        detail.v<View>(R.id.btn_cskh).performClick()
        val asked = shadowOf(s).lastRequestedPermission
        assertEquals(CALL_PHONE, asked.requestedPermissions.single())
        // Takes the permission screen's intent off the queue, so the next started activity is the
        // call itself.
        shadowOf(s).nextStartedActivity // the system's permission screen
        // The permission is granted before the result is delivered, so a permission check in the
        // callback passes.
        shadowOf(s.application).grantPermissions(CALL_PHONE)
        // Robolectric does not answer permission requests, so the result is handed to the activity
        // by hand.
        s.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(s).nextStartedActivity.let { assertEquals(Intent.ACTION_CALL, it.action); assertEquals("tel:19001234", it.dataString) }
    }

    @Test
    fun rankingTabsFollowTheConfigAndSwitchType() {
        game = startGame()
        // Turning the power ranking off in the config hides its tab.
        SharedPrefHelper.writeBoolean(game, Constants.RANK_POWER, false)
        sdk.showIngameButtonActivity()
        val bxh = screen().frag(Constants.TAG_DIALOG).let { it.childFragmentManager.findFragmentById(R.id.mainFragment)!! }
        val lv = bxh.v<ListView>(R.id.lvBXH)
        assertEquals(View.GONE, bxh.v<View>(R.id.btnLucChien).visibility)
        // With power off, the default tab lists guilds by their leaders' names, ordered by guild
        // power.
        assertTrue(pumpUntil { names(lv) == listOf("Valkyrie", "Ronin") }) // guilds first: leaders, by guild power
        // txtVip in the first row holds that guild's name.
        assertEquals("Dawn", col(lv, R.id.txtVip))
        bxh.v<View>(R.id.btnCapDo).performClick()
        assertTrue(pumpUntil { names(lv) == listOf("Ronin", "Valkyrie", "Mage") }) // by level
        // On the level tab the power column of the first row shows the level, 90 for Ronin.
        assertEquals("90", col(lv, R.id.txtLucChien))
        // The header texts change with the tab, so each tab is checked against its own headers.
        assertEquals("Tên nhân vật", bxh.v<TextView>(R.id.tvTenNhanVat).text.toString())
        bxh.v<View>(R.id.btnBangHoi).performClick()
        assertTrue(pumpUntil { names(lv) == listOf("Valkyrie", "Ronin") })
        assertEquals("Bang chủ", bxh.v<TextView>(R.id.tvTenNhanVat).text.toString())
        assertEquals("Tên bang", bxh.v<TextView>(R.id.tvVip).text.toString())

        // With rankings off altogether, the in-game dialog opens straight onto the news list and
        // never adds a ranking fragment.
        SharedPrefHelper.writeBoolean(game, Constants.HAS_RANKING, false)
        sdk.showIngameButtonActivity()
        val d = screen().frag(Constants.TAG_DIALOG)
        assertEquals(View.GONE, d.v<View>(R.id.txtBXH).visibility)
        assertEquals(View.VISIBLE, d.v<View>(R.id.lvTintuc).visibility)
        assertNull(d.childFragmentManager.findFragmentById(R.id.mainFragment))
    }

    @Test
    fun webviewDialogLoadsTheLinkAndCloses() {
        game = startGame()
        sdk.showDialogWebviewFragment("$base/page/event1")
        val s = screen()
        val w = s.frag(Constants.TAG_DIALOG_WEBVIEW).child("WebviewFragment")
        assertEquals("$base/page/event1", shadowOf(w.v<WebView>(R.id.webview)).lastLoadedUrl)
        // Closing the web view finishes its host activity instead of only removing the fragment.
        w.v<View>(R.id.btn_close).performClick()
        idle()
        assertTrue(s.isFinishing)
        // An empty URL makes the new screen finish itself and show the invalid_url toast.
        sdk.showDialogWebviewFragment("")
        val empty = screen()
        assertTrue(pumpUntil { empty.isFinishing })
        assertEquals(game.getString(R.string.invalid_url), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun kolCodeCheckFailsWithoutNativeKeysAndListOpensAfterRoleLogin() {
        login()
        // Kept so the next steps can prove that no new alert replaced it.
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        sdk.checkShowPopupKOL()
        sdk.showListKOL()
        // Before any role has logged in, showListKOL starts no screen.
        assertFalse(started())
        assertSame(alert, ShadowAlertDialog.getLatestAlertDialog())
        // The KOL info request is never sent, while the role-exists query is.
        assertFalse(requested("sponsor_newinfo"))
        assertTrue(requested("query_role_exist"))
        sdk.trackRoleLogin("1", "r11", "Valkyrie")
        // Waits until the stub has stored the role for this account, so the next showListKOL sees
        // it.
        assertTrue(pumpUntil { synchronized(server) { server.roles.containsKey(uid) } })
        sdk.showListKOL()
        val k = screen().frag(Constants.TAG_DETAIL_DIALOG_KOL)
        // The KOL list loads the link stored in preferences.
        assertEquals("$base/page/kol", shadowOf(k.v<WebView>(R.id.webview_kol)).lastLoadedUrl)
        // Clearing the stored link makes the KOL screen finish itself and show the invalid_url
        // toast.
        SharedPrefHelper.writeString(game, Constants.URL_LINK_KOL, "")
        sdk.showListKOL()
        val none = screen()
        assertTrue(pumpUntil { none.isFinishing })
        assertEquals(game.getString(R.string.invalid_url), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun kolCodeDialogThenTokenAndSupport() {
        login()
        DialogManager.showInPutKOLDialog(game, LoginKolSuccessDialogOnClick(sdk))
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        idle()
        // Pressing OK with no code shows the inline error and sends nothing.
        dialog.findViewById<View>(R.id.btn_ok).performClick()
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.tv_code_invail).visibility)
        // Baseline toast count, used to show that the failed request adds no toast.
        val toasts = ShadowToast.shownToastCount()
        // The surrounding spaces are trimmed before the code is stored.
        dialog.findViewById<EditText>(R.id.edt_username_kol).setText(" KOL2024 ")
        dialog.findViewById<View>(R.id.btn_ok).performClick()
        assertEquals("KOL2024", SplayPrefHelper.getInstance(game).inputCode)
        // The code request needs the native KOL token: it fails before reaching the server, the dialog stays open
        pumpUntil(1500) { false }
        assertTrue(dialog.isShowing)
        assertFalse(requested("sponsor_start"))
        assertEquals(toasts, ShadowToast.shownToastCount())

        // The stub's real answer to a wrong code, fetched directly, because the SDK's own request
        // never leaves the device.
        val wrong = post("/accountapiv4/server/sponsor_start.aspx", JSONObject().put("gameAccount", uid).put("sponsorCode", "NOPE"))
        // That error body is handed to the SDK's error listener inside a 400 response; the dialog
        // stays open and shows the invalid-code toast.
        sdk.onSendDataKOLError(dialog).onErrorResponse(VolleyError(NetworkResponse(400, wrong.toByteArray(), false, 0, emptyList())))
        assertTrue(dialog.isShowing)
        assertEquals(game.getString(R.string.code_kol_invail), ShadowToast.getTextOfLatestToast())
        val ok = JSONObject(post("/accountapiv4/server/sponsor_start.aspx", JSONObject().put("gameAccount", uid).put("sponsorCode", "KOL2024")))
        // A successful answer closes the dialog, shows the success toast and sends a support
        // record to the stub.
        sdk.onSendDataKOLSuccess(dialog).onResponse(ok)
        assertFalse(dialog.isShowing)
        assertEquals(game.getString(R.string.code_kol_success), ShadowToast.getTextOfLatestToast())
        assertTrue(pumpUntil { synchronized(server) { server.supports.isNotEmpty() } })
        synchronized(server) { server.supports.single() }.let {
            // The record carries the account id, the code as entered after trimming, and service
            // id 1001.
            assertEquals(uid, it.getString("user_id")); assertEquals("KOL2024", it.getString("code")); assertEquals(1001, it.getInt("serviceId"))
        }
    }

    /**
     * Setting doOutput makes HttpURLConnection send a POST carrying the JSON body.
     */
    private fun post(path: String, body: JSONObject) = (URL(base + path).openConnection() as HttpURLConnection).run {
        doOutput = true
        outputStream.write(body.toString().toByteArray())
        (if (responseCode < 400) inputStream else errorStream).bufferedReader().readText()
    }
}
