/*
 * Drives the SDK's login screens end to end the way a player would: the game is started,
 * showLoginForm opens the AuthenActivity screen, and the helpers type, tap, wait on the main
 * looper and read back broadcasts, dialogs and toasts. LoginBase holds the shared game and reaches
 * the SDK singleton and the preferences through it, so loginScreen must run, or game must be set,
 * before sdk, prefs or session are used. Results are checked in three places: the login-success
 * broadcast's SplaySession, the saved preferences, and the requests and accounts the server
 * records under its own lock.
 */
package com.valraren.gamesdk

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import com.valraren.example.ExampleGameActivity
import com.valraren.example.pumpUntil
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.fragmentsimport.*
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.LocaleManager
import com.valraren.splay.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The game's start, showLoginForm, then the player's clicks on the SDK's login screens. */
abstract class LoginBase : SdkTestBase() {
    /**
     * Set by loginScreen on first use or directly by a test; later loginScreen calls reuse it, so
     * the saved session and preferences carry over within one test.
     */
    lateinit var game: ExampleGameActivity
    val sdk: SplayGameSDK get() = SplayGameSDK.getInstance()
    val prefs: SplayPrefHelper get() = SplayPrefHelper.getInstance(game)

    /** showLoginForm on a started game; returns the login screen it opens. */
    fun loginScreen(): AuthenActivity {
        // Only the first call starts the game, so a second loginScreen in the same test runs
        // showLoginForm on the game that already holds any saved session.
        if (!::game.isInitialized) game = startGame()
        sdk.showLoginForm()
        val g = shadowOf(game)
        // Fails the test if showLoginForm never starts an activity for result, for example when it
        // logs in from a saved session or shows a dialog instead.
        assertTrue(pumpUntil { g.peekNextStartedActivityForResult() != null })
        val i = g.nextStartedActivityForResult.intent
        // Robolectric records startActivityForResult in the plain started-activity queue as well,
        // so this pops that entry and later nextStartedActivity checks see only new starts.
        g.nextStartedActivity
        return open(i)
    }

    /**
     * setup runs the activity through create, start, resume and visible, so the intent's fragment
     * is in the container when this returns.
     */
    fun open(i: Intent): AuthenActivity = Robolectric.buildActivity(AuthenActivity::class.java, i).setup().get()

    fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /** A tap a second after the last one (the screens drop taps within a second). */
    fun Activity.click(id: Int) {
        // Advancing the looper clock also runs any work due in that time, such as pending
        // responses, before the tap lands.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        findViewById<View>(id).performClick()
    }

    /**
     * The fragment now in the container; tests check its class with "is" or its identity with
     * "!==" to see that the screen changed.
     */
    fun AuthenActivity.screen() = supportFragmentManager.findFragmentById(R.id.container)

    fun AuthenActivity.login(user: String, pw: String) {
        type(R.id.edt_username, user)
        type(R.id.edt_password, pw)
        click(R.id.btn_login)
    }

    /** The session of the next login-success broadcast (waits for it). */
    fun session(): SplaySession {
        // Waits until at least one success broadcast is in the game's list.
        assertTrue(pumpUntil { game.broadcasts.any { it.action == "com.splay.login.success" } })
        val i = game.broadcasts.first { it.action == "com.splay.login.success" }
        // Removing the consumed broadcast makes the next session call wait for a new login rather
        // than return this one again.
        game.broadcasts.remove(i)
        return i.getParcelableExtra(Constants.SPLAY_USER_SESSION)!!
    }

    /** Message of a new plain dialog (waits for it). */
    fun alert(after: AlertDialog? = null): String {
        // ProgressDialog is itself an AlertDialog, so it is skipped to avoid reading a loading
        // spinner; passing the previous dialog as after forces a newly shown one.
        assertTrue(pumpUntil { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== after && it !is ProgressDialog && it.isShowing } })
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
    }

    /** Taps OK on the latest plain dialog. */
    fun ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the work the button queued, such as a screen change or finish, before the test
        // checks it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Text of a new custom-view dialog (locked account, guest reminder), waits for it. */
    fun customDialog(after: android.app.Dialog? = null): android.app.Dialog {
        // Looks at every Dialog, not just AlertDialog, with the same spinner and after filter as
        // alert.
        assertTrue(pumpUntil { ShadowDialog.getLatestDialog().let { it != null && it !== after && it !is ProgressDialog && it.isShowing } })
        return ShadowDialog.getLatestDialog()
    }

    /**
     * An empty string when no toast was shown keeps endsWith and equals checks as plain failures
     * instead of null errors.
     */
    fun toast() = ShadowToast.getTextOfLatestToast()?.toString() ?: ""
}

/**
 * Each test begins with the server's seeded account player01 with password abc12345, and with no
 * saved session.
 */
@RunWith(RobolectricTestRunner::class)
class LoginFlowTest : LoginBase() {
    @Test
    fun savedSessionLogsInWithoutScreen_noSessionOpensLogin() {
        // The first pass logs in through the screen and saves a session, which the second
        // showLoginForm then uses.
        val a = loginScreen()
        assertTrue(requested("check_device.aspx"))
        assertTrue(a.screen() is LoginFragment)
        a.login("player01", "abc12345")
        session()
        // Clearing under the server's lock means the check_device request seen next can only come
        // from the second showLoginForm.
        synchronized(server) { server.requests.clear() }
        sdk.showLoginForm()
        val s = session()
        assertTrue(requested("check_device.aspx"))
        assertEquals("player01", s.userName)
        assertEquals("", s.email)
        assertEquals(s.accessToken, prefs.accessToken)
        // Null because loginScreen already took the first screen's start, so no login screen was
        // opened for the saved session.
        assertNull(shadowOf(game).nextStartedActivityForResult)
    }

    @Test
    fun accountLoginWrongThenRightPassword() {
        val a = loginScreen()
        a.login("player01", "wrong123")
        // The message shown is the server's own text, and the screen stays open so the player can
        // try again.
        assertEquals("Wrong password", alert())
        assertFalse(a.isFinishing)
        assertTrue(game.broadcasts.none { it.action == "com.splay.login.success" })
        a.login("player01", "abc12345")
        val s = session()
        assertEquals("player01", s.userName)
        // Account logins report type 0, while guest logins report 1.
        assertEquals(0, s.accountType)
        assertEquals("player01", prefs.userName)
        assertTrue(prefs.accessToken!!.startsWith("tk"))
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        // The welcome toast ends with the user name.
        assertTrue(toast().endsWith("player01"))
    }

    @Test
    fun guestFastLogin() {
        val a = loginScreen()
        a.click(R.id.btn_guest_login)
        val s = session()
        assertEquals(1, s.accountType)
        assertTrue(s.userName!!.startsWith("guest"))
        assertEquals(s.userId, prefs.userId)
        assertEquals(1, prefs.accountType)
        assertTrue(a.isFinishing)
    }

    @Test
    fun facebookAndGoogleButtonsStartTheirSignIn() {
        val a = loginScreen()
        a.click(R.id.btn_fb)
        val fb = shadowOf(a).nextStartedActivityForResult
        // Only the started intent's target is checked; the sign-in is not carried further.
        assertEquals("com.facebook.FacebookActivity", fb.intent.component?.className)
        a.click(R.id.btn_gg)
        val gg = shadowOf(a).nextStartedActivityForResult
        // Matched with contains because the hub activity's class name carries a package prefix.
        assertTrue(gg.intent.component?.className.orEmpty().contains("SignInHubActivity"))
    }

    @Test
    fun forgotPasswordByEmailThenByMobileWithOtp() {
        val a = loginScreen()
        a.click(R.id.txt_forgot_pass)
        assertTrue(pumpUntil { a.screen() is ForgotPassFragment })
        a.type(R.id.edt_username, "player01")
        a.click(R.id.btn_next)
        // The email route shows a dialog naming the address the mail was sent to.
        assertTrue(alert().contains("player01@example.com"))
        assertTrue(server.lastMail.startsWith("player01@example.com"))
        ok()
        // OK on that dialog goes back to the login form.
        assertTrue(pumpUntil { a.screen() is LoginFragment })

        a.click(R.id.txt_forgot_pass)
        assertTrue(pumpUntil { a.screen() is ForgotPassFragment })
        a.type(R.id.edt_username, "player01")
        (a.findViewById<View>(R.id.radio_email).parent as RadioGroup).getChildAt(1).performClick()
        // The radio group holding radio_email is tapped at its second child, choosing the mobile
        // route, before Next.
        a.click(R.id.btn_next)
        assertTrue(pumpUntil { a.findViewById<View>(R.id.edt_last_digit) != null })
        // 4567 is the ending the server accepts for player01; LoginRulesTest shows 0000 being
        // refused.
        a.type(R.id.edt_last_digit, "4567")
        a.click(R.id.btn_next)
        assertTrue(pumpUntil { a.findViewById<View>(R.id.edt_otp_full) != null })
        // The code comes from the server's record of the last OTP it sent.
        a.type(R.id.edt_otp_full, server.lastOtp)
        a.click(R.id.btn_next)
        assertTrue(pumpUntil { a.findViewById<View>(R.id.btn_reset_pw) != null })
        a.type(R.id.edt_password, "newpass1")
        // The confirm field is reached through its TextInputLayout's editText.
        confirm(a, "newpass1")
        a.click(R.id.btn_reset_pw)
        assertTrue(pumpUntil { a.screen() is LoginFragment })
        assertEquals(a.getString(R.string.update_password_successfully), toast())
        // The new password is checked on the server, then used for a real login.
        assertEquals("newpass1", server.users["player01"]!!.password)
        a.login("player01", "newpass1")
        assertEquals("player01", session().userName)
    }

    /**
     * Sets the confirm-password field without needing an id for its EditText.
     */
    private fun confirm(a: Activity, pw: String) =
        (a.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.password_confirm_float_label)).editText!!.setText(pw)

    @Test
    fun inactiveAccountConfirmsMobileOtpThenLogsIn() {
        // The server's account data is changed under its lock, as everywhere in these tests, since
        // the server reads it while handling requests.
        synchronized(server) { server.users["player01"]!!.active = false }
        val a = loginScreen()
        a.login("player01", "abc12345")
        assertTrue(pumpUntil { a.screen() is ConfirmMobileFragment })
        // The OTP prompt names the account it is for.
        assertTrue(a.text(R.id.tv_text_otp).endsWith("player01"))
        a.type(R.id.edt_otp_full, server.lastOtp)
        a.click(R.id.btn_confirm)
        assertTrue(pumpUntil { a.screen() is LoginFragment })
        // After the right OTP the account is active on the server and a normal login succeeds.
        assertTrue(server.users["player01"]!!.active)
        a.login("player01", "abc12345")
        assertEquals("player01", session().userName)
    }

    @Test
    fun languageSpinnerSwitchesTheScreen() {
        val a = loginScreen()
        val before = a.screen()
        // Position 0 of the spinner is Vietnamese, per the asserts that follow.
        a.findViewById<Spinner>(R.id.language_spinner).setSelection(0)
        // An identity check: switching language rebuilds the screen with a new fragment instance.
        assertTrue(pumpUntil { a.screen() !== before })
        assertEquals("vi", LocaleManager.getLanguage(a))
        assertEquals("vi", a.getString(R.string.language))
    }

    @Test
    fun closeSendsLoginCancel() {
        val a = loginScreen()
        a.click(R.id.btn_close)
        assertTrue(pumpUntil { game.broadcasts.any { it.action == "com.splay.login.cancel" } })
        assertTrue(a.isFinishing)
        assertTrue(game.broadcasts.none { it.action == "com.splay.login.success" })
    }

    /**
     * A guest's next showLoginForm shows a reminder, and following it ends with the guest account
     * bound to a chosen name and password.
     */
    @Test
    fun guestReminderShowsInfoThenTermsThenBindsTheGuestAccount() {
        loginScreen().click(R.id.btn_guest_login)
        val guest = session()
        sdk.showLoginForm()
        // The reminder is a custom-view dialog, so customDialog is used rather than alert.
        val d = customDialog()
        assertEquals(game.getString(R.string.fast_login_account), (d.findViewById<TextView>(R.id.lbl_content)).text.toString())
        d.findViewById<View>(R.id.btn_ok).performClick()
        // OK starts AuthenActivity with a plain startActivity, read from the game's
        // started-activity queue and opened here.
        val a = open(shadowOf(game).nextStartedActivity)
        assertTrue(a.screen() is GuestUserInfoFragment)
        assertEquals(guest.userId, a.text(R.id.tv_user_id))
        assertEquals(guest.userName, a.text(R.id.tv_username))
        a.click(R.id.btn_finish)
        assertTrue(pumpUntil { a.screen() is RegisterGuestAccountFragment })
        val terms = a.findViewById<TextView>(R.id.chbox_tos).text as android.text.Spanned
        val links = terms.getSpans(0, terms.length, android.text.style.ClickableSpan::class.java)
        // The terms checkbox text carries exactly two clickable spans, in this order.
        assertEquals(listOf("Terms of service", "Privacy policy"), links.map { terms.subSequence(terms.getSpanStart(it), terms.getSpanEnd(it)).toString() })
        links[0].onClick(a.findViewById(R.id.chbox_tos))
        assertTrue(pumpUntil { a.screen() is WebFragment })
        val page = shadowOf(a.findViewById<android.webkit.WebView>(R.id.webview)).lastLoadedUrl
        // The page is loaded from the server's port with lang=en; the URL is passed as the failure
        // message.
        assertTrue(page, page.matches(Regex("http://127.0.0.1:${server.port()}/page/tos\\?lang=en")))
        // btn_close is looked up inside the web fragment's view so that no other view with the
        // same id in the activity is tapped.
        a.screen()!!.requireView().findViewById<View>(R.id.btn_close).performClick()
        assertTrue(pumpUntil { a.screen() is RegisterGuestAccountFragment })
        a.type(R.id.edt_username, "hero2024")
        a.type(R.id.edt_password, "secret12")
        confirm(a, "secret12")
        a.click(R.id.btn_register)
        assertTrue(alert().contains("hero2024"))
        ok()
        assertTrue(a.isFinishing)
        val u = server.users["hero2024"]!!
        // Binding keeps the guest's user id and turns the account into type 0.
        assertEquals(guest.userId, u.id)
        assertEquals(0, u.accountType)
    }

    /**
     * The same push intent first gives an alert on the game, then, when opened as AuthenActivity,
     * a PopUpNotifyAppFragment with its own alert.
     */
    @Test
    fun securityPushShowsAlertAndNotifyScreen() {
        game = startGame()
        val push = Intent(game, AuthenActivity::class.java).putExtra("fragment_name", "popup_notify_app")
            .putExtra("title_dialog", "Security alert").putExtra("message_dialog", "New login from another device")
        // Shows the push's title and message as an alert on the game.
        sdk.showNotifyWarringWhenLogin(push)
        val d = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("New login from another device", alert())
        assertEquals("Security alert", shadowOf(d).title.toString())
        val a = open(push)
        assertTrue(a.screen() is PopUpNotifyAppFragment)
        // Passing d requires a new dialog shown by the opened activity, not the game's earlier
        // one.
        assertEquals("New login from another device", alert(d))
        // The popup screen hides its root view, so only the dialog is visible.
        assertEquals(View.GONE, a.findViewById<View>(R.id.root_view).visibility)
        ok()
        assertTrue(a.isFinishing)
    }
}
