/*
 * Drives the SDK end to end under Robolectric. Each test starts the example game, logs in through
 * the SDK's own screens, then clicks through the delete-account, payment, web-purchase or
 * update-information flow. Along the way it checks the backend's user records, dialogs, toasts and
 * broadcasts. Screens the SDK launches are taken from the game's started intents and built as
 * AuthenActivity, one at a time and in order. Backend state is read and changed under a lock on
 * the server object. Store answers come from BillingHost, which is reset to an unpaid answer after
 * every test. Helpers wait with pumpUntil rather than fixed sleeps wherever an answer is
 * asynchronous.
 */
package com.valraren.gamesdk

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.appsflyer.AppsFlyerLib
import com.google.firebase.analytics.FirebaseAnalytics
import com.valraren.example.ExampleGameActivity
import com.valraren.example.pumpUntil
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.fragmentsimport.PaymentFragment
import com.valraren.gamesdk.fragmentsimport.GuestUserInfoFragment
import com.valraren.gamesdk.fragmentsimport.RemoveUserFragment
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R
import com.valraren.stubs.billing.BillingHost
import com.valraren.stubs.billing.PurchaseHost
import com.valraren.stubs.billing.PurchaseResult
import com.valraren.stubs.server.BackendStub
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Calendar

/** Delete account (13), payment and web purchases (14), update information (15): from the game's start and the player's clicks. */
@RunWith(RobolectricTestRunner::class)
class AccountTest : SdkTestBase() {
    /**
     * Set by login or startGame; the helpers below read its broadcasts and started activities.
     */
    lateinit var game: ExampleGameActivity
    /**
     * Read on every use, because the SDK is one process-wide instance shared by all tests.
     */
    val sdk: SplayGameSDK get() = SplayGameSDK.getInstance()
    /**
     * Transaction result and error broadcasts in arrival order, filled by the receiver that login
     * registers; the payment tests read index 0 for the first attempt and index 1 for the second.
     */
    val tx = ArrayList<Intent>()

    @After
    fun unpaid() {
        // Restores the refusing store, so a test that installs a paying host cannot make a later
        // test's purchase succeed.
        BillingHost.host = PurchaseHost { _, _ -> PurchaseResult(false) }
    }

    /**
     * Every test-side access to the backend's users, OTPs and purchases goes through this lock on
     * the server object.
     */
    private fun <T> srv(f: BackendStub.() -> T) = synchronized(server) { server.f() }
    /**
     * Advances the main looper's clock by s seconds and runs every task that falls due in that
     * span; used to pass the SDK's timing guards and dialog countdowns.
     */
    private fun idle(s: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))

    /** The game starts and the player logs in on the login screen (player01, or a guest). */
    private fun login(guest: Boolean = false) {
        game = startGame()
        // The SDK instance outlives a test, Robolectric's clock does not: forget the last purchase's time.
        SplayGameSDK::class.java.getDeclaredField("mLastClickTime").apply { isAccessible = true }.setLong(sdk, 0)
        // The filter takes both the result and the error action, so tx records failed purchases as
        // well as successful ones.
        LocalBroadcastManager.getInstance(game).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { tx.add(i) }
        }, IntentFilter(Constants.SPLAY_TRANSACTION_RESULT).apply { addAction(Constants.SPLAY_TRANSACTION_ERROR) })
        // With no saved session this opens the login screen, which next picks up.
        sdk.showLoginForm()
        val a = next()
        // A guest logs in with the guest button and no typed credentials; otherwise the username
        // and password fields are filled before clicking login.
        if (guest) a.click(R.id.btn_guest_login) else {
            a.type(R.id.edt_username, "player01")
            a.type(R.id.edt_password, "abc12345")
            a.click(R.id.btn_login)
        }
        // Cleared so that later checks count only broadcasts sent after the login; confirmRemoved,
        // for example, expects exactly one logout.
        assertTrue(pumpUntil { game.broadcasts.any { it.action == "com.splay.login.success" } })
        game.broadcasts.clear()
    }

    /** Runs the next screen the SDK starts. */
    private fun next(): AuthenActivity {
        // The lambda stores the intent here; Robolectric's nextStartedActivity removes it from the
        // queue, so each call handles exactly one launched screen.
        var i: Intent? = null
        assertTrue(pumpUntil { shadowOf(game).nextStartedActivity?.also { i = it } != null })
        // setup takes the activity through create, start and resume, so its fragment is in place
        // before any check.
        return Robolectric.buildActivity(AuthenActivity::class.java, i).setup().get()
    }

    /**
     * The fragment in the container shows which screen the SDK chose to open.
     */
    private fun AuthenActivity.screen() = supportFragmentManager.findFragmentById(R.id.container)
    private fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Idling two seconds before each click lets posted and delayed work run, and gets the click
     * past any time-based guard.
     */
    private fun Activity.click(id: Int) {
        idle(2)
        findViewById<View>(id).performClick()
    }

    /** A new dialog (not the loading one), waited for. */
    private fun dialog(after: Dialog? = null): Dialog {
        // Accepts only a showing dialog that is neither a ProgressDialog nor the given earlier
        // dialog, so a loading spinner or the previous alert is never taken for the answer.
        assertTrue(pumpUntil { ShadowDialog.getLatestDialog().let { it != null && it !== after && it !is ProgressDialog && it.isShowing } })
        return ShadowDialog.getLatestDialog()
    }

    /**
     * The cast fails the test if the new dialog is not an AlertDialog; the returned value is the
     * message the SDK shows.
     */
    private fun alert(after: Dialog? = null) = shadowOf(dialog(after) as AlertDialog).message.toString()
    private fun Dialog.content() = findViewById<TextView>(R.id.lbl_content).text.toString()
    private fun exists(name: String) = srv { users.containsKey(name) }

    /** Confirms the remove-user dialog; the game gets one logout and the login screen. */
    private fun confirmRemoved(a: AuthenActivity, name: String) {
        // The result dialog appears only after the server has deleted the user, so the user's
        // absence is checked once the dialog is up.
        val d = dialog()
        assertEquals("Account $name deleted", d.content())
        assertFalse(exists(name))
        d.findViewById<View>(R.id.btn_ok).performClick()
        // Six idle seconds let the dialog's countdown run out; a second confirm would send a
        // second logout, and the count below would catch it.
        idle(6) // the countdown must not confirm again
        assertTrue(pumpUntil { game.broadcasts.any { it.action == "com.splay.logout.success" } })
        // Half a second of pumping with a condition that is never met gives any late broadcast
        // time to arrive before the count.
        pumpUntil(500) { false }
        assertEquals(1, game.broadcasts.count { it.action == "com.splay.logout.success" })
        assertTrue(a.isFinishing)
        // The screen opened after the deletion carries no fragment name extra.
        assertNull(next().intent.getStringExtra(Constants.FRAGMENT_NAME))
    }

    @Test
    fun deleteWithAccountPassword() {
        login()
        // player01 has a password, so the delete screen asks for it and shows the user's name.
        sdk.deleteUser()
        val a = next()
        assertTrue(a.screen() is RemoveUserFragment)
        assertEquals("player01", a.text(R.id.tv_username))
        a.type(R.id.edt_password, "wrong123")
        a.click(R.id.btn_confirm)
        // A wrong password leaves the account in place; the right password then completes the
        // deletion.
        assertEquals("Wrong password", alert())
        assertTrue(exists("player01"))
        a.type(R.id.edt_password, "abc12345")
        a.click(R.id.btn_confirm)
        confirmRemoved(a, "player01")
    }

    @Test
    fun deleteByMobileLastDigitsAndOtp() {
        login()
        // With the password removed, the screen offers email and mobile verification instead.
        srv { users["player01"]!!.password = null }
        sdk.deleteUser()
        val a = next()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.radio_email).visibility)
        a.click(R.id.radio_mobile)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ll_number).visibility)
        // The entered last digits are compared with the end of the user's mobile number: 9999 is
        // refused and the OTP field stays hidden, while 4567 matches the number 0901234567 that
        // appears later in this file.
        a.type(R.id.edt_last_digit, "9999")
        a.click(R.id.tv_sent_otp)
        assertEquals("The mobile number does not match", alert())
        assertEquals(View.GONE, a.findViewById<View>(R.id.edt_otp_full).visibility)
        a.type(R.id.edt_last_digit, "4567")
        a.click(R.id.tv_sent_otp)
        assertTrue(pumpUntil { a.findViewById<View>(R.id.edt_otp_full).visibility == View.VISIBLE })
        // The latest dialog at this point is kept, so the wrong-OTP alert can be told apart from
        // it.
        val d = ShadowDialog.getLatestDialog()
        a.type(R.id.edt_otp_full, "12345")
        a.click(R.id.btn_confirm)
        assertEquals("Wrong OTP", alert(d))
        assertTrue(exists("player01"))
        // The server records the last OTP it issued, so this time the correct code is entered.
        a.type(R.id.edt_otp_full, server.lastOtp)
        a.click(R.id.btn_confirm)
        confirmRemoved(a, "player01")
    }

    @Test
    fun deleteByEmail_unknownUserToast_guestWithoutContactDeletedDirectly() {
        login()
        // Moving the record under another key leaves the logged-in name unknown to the server: the
        // SDK shows a toast and opens no screen.
        srv { users["other"] = users.remove("player01")!!; users["other"]!!.password = null }
        sdk.deleteUser()
        assertTrue(pumpUntil { ShadowToast.getTextOfLatestToast() == game.getString(R.string.account_not_exist) })
        assertNull(shadowOf(game).nextStartedActivity)
        // Once the record is back under its key the delete screen opens; confirming with no method
        // picked only shows the must-provide toast.
        srv { users["player01"] = users.remove("other")!! }
        sdk.deleteUser()
        val a = next()
        a.click(R.id.btn_confirm)
        assertEquals(game.getString(R.string.must_provide_info), ShadowToast.getTextOfLatestToast())
        a.click(R.id.radio_email)
        a.click(R.id.btn_confirm)
        confirmRemoved(a, "player01")
        // Deleting by email sends a mail, and the server's lastMail holds its recipient, action
        // and user name.
        assertEquals("player01@example.com deleted player01", server.lastMail)

        // A second login in the same test, this time as a guest; the guest is the only server
        // record with accountType 1.
        login(guest = true)
        val guest = srv { users.values.single { it.accountType == 1 }.name }
        sdk.deleteUser()
        val b = next()
        // A guest has no email or mobile, so both choices are hidden and confirming deletes the
        // account directly.
        assertEquals(View.GONE, b.findViewById<View>(R.id.radio_email).visibility)
        assertEquals(View.GONE, b.findViewById<View>(R.id.radio_mobile).visibility)
        b.click(R.id.btn_confirm)
        confirmRemoved(b, guest)
    }

    @Test
    fun guestGetsBindAccountDialog() {
        login(guest = true)
        // Idling puts the purchase past the click-rate guard after login.
        idle(3)
        // The dialog already showing is excluded, so the one awaited is the dialog raised by the
        // purchase.
        val before = ShadowDialog.getLatestDialog()
        sdk.buyInAppItem("com.valraren.gem100", "order-1")
        val d = dialog(before)
        // A guest's purchase shows this dialog and does not start the payment screen.
        assertNull(shadowOf(game).nextStartedActivity)
        d.findViewById<View>(R.id.btn_ok).performClick()
        val a = next()
        assertTrue(a.screen() is GuestUserInfoFragment)
        // The guest-info screen shows the user id saved in prefs.
        assertEquals(com.valraren.gamesdk.helper.SplayPrefHelper.getInstance(game).userId, a.findViewById<TextView>(R.id.tv_user_id).text.toString())
    }

    @Test
    fun removeUserDialogConfirmsOnceAndGuestPaymentDialogStaysOnBack() {
        game = startGame()
        var confirms = 0
        // Called directly on the game, with no login, to test the DialogManager dialogs on their
        // own.
        DialogManager.showPositiveDialogRemoveUser(game, null, "Account player01 deleted", object : DialogManager.CustomDialogOnClick {
            override fun onClick(v: View) { confirms++ }
        })
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_ok).performClick()
        // Six seconds cover the countdown; confirms stays at 1 only if the countdown does not
        // confirm again after the button click.
        idle(6)
        assertEquals(1, confirms)
        DialogManager.showGuestLoginPaymentDialog(game, object : DialogManager.CustomDialogOnClick { override fun onClick(v: View) {} })
        val d = ShadowDialog.getLatestDialog()
        // Back does not close the guest payment dialog.
        d.onBackPressed()
        assertTrue(d.isShowing)
    }

    @Test
    fun paymentUnpaidThenPaidAndLogged() {
        login()
        // Three idle seconds put this purchase past the click-rate guard.
        idle(3)
        sdk.buyInAppItem("com.valraren.gem100", "order-1")
        val a = next()
        assertTrue(a.screen() is PaymentFragment)
        // The default host refuses the purchase, and the SDK reports it as a user-cancel error
        // carrying the order id.
        assertTrue(pumpUntil { tx.isNotEmpty() })
        assertEquals(Constants.SPLAY_TRANSACTION_ERROR, tx[0].action)
        assertEquals("order-1", tx[0].getStringExtra(Constants.ORDER_ID))
        assertEquals(game.getString(R.string.user_canceled), tx[0].getStringExtra(Constants.ERROR_STRING))
        assertTrue(a.isFinishing)
        // The SDK's last-click time now holds the first purchase's time, so a call within 3
        // seconds only shows a toast and starts nothing.
        sdk.buyInAppItem("com.valraren.gem100", "order-2") // within 3 s: refused
        assertEquals(game.getString(R.string.message_click_too_fast), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(game).nextStartedActivity)

        // The paying host returns a transaction id and a receipt; after 3 idle seconds the second
        // order goes through.
        BillingHost.host = PurchaseHost { _, _ -> PurchaseResult(true, "GPA.1", "{}") }
        idle(3)
        sdk.buyInAppItem("com.valraren.gem100", "order-2")
        next()
        assertTrue(pumpUntil { tx.size == 2 })
        assertEquals(Constants.SPLAY_TRANSACTION_RESULT, tx[1].action)
        assertEquals("com.valraren.gem100", tx[1].getStringExtra(Constants.PRODUCT_ID))
        // The server stores exactly one purchase, with the store's transaction id, an amount and
        // the game's order id.
        val p = srv { users["player01"]!!.purchases.single() }
        assertEquals("GPA.1", p.getString("transaction_id"))
        assertEquals("22000", p.getString("amount"))
        assertEquals("order-2", p.getString("order_id"))
    }

    @Test
    fun paymentOfUnlistedProductIsAnErrorWithoutStore() {
        login()
        var asked = false
        // asked records whether the store was ever reached; an unknown product fails before that.
        BillingHost.host = PurchaseHost { _, _ -> asked = true; PurchaseResult(true, "GPA.2", "{}") }
        idle(3)
        sdk.buyInAppItem("com.valraren.unknown", "order-3")
        next()
        assertTrue(pumpUntil { tx.isNotEmpty() })
        assertEquals(Constants.SPLAY_TRANSACTION_ERROR, tx[0].action)
        assertEquals(game.getString(R.string.recharge_error_message), tx[0].getStringExtra(Constants.ERROR_STRING))
        assertFalse(asked)
        // Nothing is saved on the server either.
        assertTrue(srv { users["player01"]!!.purchases.isEmpty() })
    }

    @Test
    fun webPurchasesLoggedAndSavedOnNextLogin() {
        // Two web purchases wait on the server before the login.
        srv {
            for (t in listOf("W1", "W2")) users["player01"]!!.webPurchases.add(JSONObject().put("event_name", "vtc_purchase")
                .put("transaction_id", t).put("payment_type", "web").put("amount", 50000).put("currency", "VND"))
        }
        login()
        AppsFlyerLib.events.clear()
        // Once the SDK has fetched and saved the web purchases, the server's list is empty, which
        // is what the wait below checks.
        sdk.showLoginForm() // the saved session: check_device, then the web purchases
        assertTrue(pumpUntil { srv { users["player01"]!!.webPurchases.isEmpty() } })
        val ev = AppsFlyerLib.events.filter { it.name == "vtc_purchase" }
        assertEquals(listOf("W1", "W2"), ev.map { it.values["transaction_id"] })
        // The amount reaches the event values as a Double.
        assertEquals(50000.0, ev[0].values["amount"])
        // requested looks for the save call in the server's request log.
        assertTrue(requested("POST /ads/v1/lpm"))
    }

    @Test
    fun webPurchaseAnswersWithoutItemsOrWithErrorSaveNothing() {
        login()
        FirebaseAnalytics.events.clear()
        AppsFlyerLib.events.clear()
        // The callback is fed two answers directly: an error code, and a success with no items.
        // Each is logged to Firebase with its label, and neither produces AppsFlyer events or a
        // save call.
        sdk.onGetPurchaseSuccess().onResponse(JSONObject("""{"code":-2,"message":"Session expired"}"""))
        sdk.onGetPurchaseSuccess().onResponse(JSONObject("""{"code":0,"message":"Success"}"""))
        pumpUntil(1000) { false }
        assertEquals(listOf("error: -2", "success"), FirebaseAnalytics.events.filter { it.name == "api_get_w_purchases" }.map { it.params.getString("label") })
        assertTrue(AppsFlyerLib.events.isEmpty())
        assertFalse(requested("POST /ads/v1/lpm"))
    }

    @Test
    fun updateInformationWrongThenRightOtp() {
        login()
        sdk.showDialogUpdateInformationFragment()
        val a = next()
        // The form is filled from the server's profile; waiting for the number means that load has
        // finished.
        assertTrue(pumpUntil { a.text(R.id.ed_number) == "0901234567" })
        assertEquals("player01", a.text(R.id.tv_name))
        a.type(R.id.ed_name, "Tran Van A")
        // With this 1990 birth date the next step is the OTP, unlike the date ten years back in
        // the next test, which leads to the guardian form.
        a.type(R.id.ed_date, "15/03/1990")
        a.click(R.id.btn_next)
        assertTrue(pumpUntil { a.findViewById<View>(R.id.edt_otp_full) != null })
        // The OTP prompt ends with the number the code was sent to.
        assertTrue(a.text(R.id.tv_text_otp).endsWith("0901234567"))
        a.type(R.id.edt_otp_full, "12345")
        a.click(R.id.btn_confirm)
        // A wrong OTP shows inline text rather than a dialog.
        assertTrue(pumpUntil { a.text(R.id.tv_code_invail) == "Wrong OTP" })
        a.type(R.id.edt_otp_full, server.lastOtp)
        a.click(R.id.btn_confirm)
        assertTrue(pumpUntil { a.findViewById<View>(R.id.btn_finish) != null })
        a.click(R.id.btn_finish)
        // Finishing returns RESULT_OK, and the server then holds the new name and birthday.
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertTrue(a.isFinishing)
        val u = srv { users["player01"]!! }
        assertEquals("Tran Van A", u.fullName)
        assertEquals("15/03/1990", u.birthday)
    }

    @Test
    fun updateInformationChecksFieldsGuardianAndServerErrors() {
        login()
        sdk.showDialogUpdateInformationFragment()
        val a = next()
        assertTrue(pumpUntil { a.text(R.id.ed_number).isNotEmpty() })
        a.type(R.id.ed_name, "Le B")
        a.type(R.id.ed_number, "12")
        a.type(R.id.ed_date, "01/01/1990")
        a.click(R.id.btn_next)
        // A two-digit phone number fails the check and brings up an alert.
        assertEquals("Invalid information", alert())
        // A birth date ten years back, formatted as dd/MM/yyyy, switches to the guardian form,
        // which has no tv_name and starts with empty fields.
        val young = Calendar.getInstance().apply { add(Calendar.YEAR, -10) }
        a.type(R.id.ed_number, "0907654321")
        a.type(R.id.ed_date, String.format("01/01/%04d", young.get(Calendar.YEAR)))
        a.click(R.id.btn_next)
        assertNull(a.findViewById<View>(R.id.tv_name)) // the guardian's form
        assertEquals("", a.text(R.id.ed_name))
        // Submitting the empty guardian form only shows a toast.
        a.click(R.id.btn_next)
        assertEquals(game.getString(R.string.must_provide_info), ShadowToast.getTextOfLatestToast())
        a.type(R.id.ed_name, "Le C")
        // Guardian details; the OTP still goes to the player's number, 0907654321.
        a.type(R.id.ed_number, "0907000000")
        a.type(R.id.ed_date, "02/02/1980")
        a.click(R.id.btn_next)
        assertTrue(pumpUntil { a.findViewById<View>(R.id.edt_otp_full) != null })
        assertTrue(a.text(R.id.tv_text_otp).endsWith("0907654321"))
        // Confirming with no OTP entered shows the must-input text.
        a.click(R.id.btn_confirm)
        assertEquals(game.getString(R.string.must_input_otp), a.text(R.id.tv_code_invail))
    }
}
