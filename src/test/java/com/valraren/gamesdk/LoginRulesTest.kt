/*
 * Tests the rules behind the login screens: field validation before any request, the server's
 * error messages and locked-account dialog, what the check-device step does for locked, outdated
 * and guest sessions, and which push payloads raise the security popup. It reuses LoginBase's flow
 * helpers and adds local checks for TextInputLayout errors and for how many requests reached a
 * given path. Several tests count requests before and after a tap to show that a rejected form
 * never reaches the server.
 */
package com.valraren.gamesdk

import android.content.Intent
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.valraren.example.pumpUntil
import com.valraren.gamesdk.fragmentsimport.ConfirmMobileFragment
import com.valraren.gamesdk.fragmentsimport.ForgotPassFragment
import com.valraren.gamesdk.fragmentsimport.LoginFragment
import com.valraren.gamesdk.fragmentsimport.RegisterGuestAccountFragment
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** The rules the login screens rest on: validators, the server's error codes, check-device branches. */
@RunWith(RobolectricTestRunner::class)
class LoginRulesTest : LoginBase() {
    /**
     * The TextInputLayout's error text, or null when it shows none.
     */
    private fun AuthenActivity.error(id: Int) = findViewById<TextInputLayout>(id).error?.toString()
    /**
     * Counts recorded requests whose path contains the text, reading the list under the server's
     * lock.
     */
    private fun count(path: String) = synchronized(server) { server.requests.count { it.contains(path) } }
    /**
     * A six-digit code one above the server's current OTP, wrapping at a million: 123456 becomes
     * 123457 and 999999 becomes 000000, so it never equals a six-digit OTP.
     */
    private fun wrongOtp() = String.format("%06d", (server.otp.toInt() + 1) % 1000000)

    @Test
    fun emptyFieldsStopLoginAndDoubleTapSendsOnce() {
        val a = loginScreen()
        val empty = a.getString(R.string.validator_empty)
        // Both fields empty: each label shows validator_empty.
        a.click(R.id.btn_login)
        assertEquals(empty, a.error(R.id.username_float_label))
        assertEquals(empty, a.error(R.id.password_float_label))
        // A password of only spaces still counts as empty, while the username error clears.
        a.login("player01", "  ")
        assertNull(a.error(R.id.username_float_label))
        assertEquals(empty, a.error(R.id.password_float_label))
        // No login request was sent while validation failed.
        assertEquals(0, count("/server/login"))
        a.type(R.id.edt_password, "wrong123")
        a.click(R.id.btn_login)
        // A second tap without the one-second wait is refused with the too-fast toast.
        a.findViewById<View>(R.id.btn_login).performClick()
        assertEquals(a.getString(R.string.message_click_too_fast), toast())
        // Waiting for the wrong-password dialog makes sure the one allowed request has finished
        // before the count.
        alert()
        assertEquals(1, count("/server/login"))
    }

    @Test
    fun loginErrorCodesShowServerMessageOrLockedDialog() {
        val a = loginScreen()
        a.login("nobody99", "abc12345")
        assertEquals("Account does not exist", alert())
        synchronized(server) { server.users["player01"]!!.locked = true }
        a.login("player01", "abc12345")
        // The earlier "does not exist" dialog is still the latest Dialog, so it is passed as after
        // to wait for the locked dialog.
        val d = customDialog(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("Account player01 is locked", d.findViewById<TextView>(R.id.lbl_content).text.toString())
        // A refused login leaves the stored token empty.
        assertEquals("", prefs.accessToken)
        assertFalse(a.isFinishing)
        assertTrue(game.broadcasts.none { it.action == "com.splay.login.success" })
    }

    @Test
    fun checkDeviceLockedAccountClearsSessionThenLoginOpens() {
        // Logs in once to save a session; the account is then locked on the server.
        loginScreen().login("player01", "abc12345")
        session()
        synchronized(server) { server.users["player01"]!!.locked = true }
        sdk.showLoginForm()
        val d = customDialog()
        assertEquals("Account player01 is locked", d.findViewById<TextView>(R.id.lbl_content).text.toString())
        // The locked result from check-device clears the saved user name.
        assertEquals("", prefs.userName)
        d.findViewById<View>(R.id.btn_cancel).performClick()
        assertFalse(d.isShowing)
        assertTrue(game.broadcasts.none { it.action == "com.splay.login.success" })
        // game is already set, so loginScreen only calls showLoginForm, which now opens the login
        // form.
        assertTrue(loginScreen().screen() is LoginFragment)
    }

    @Test
    fun outdatedAppGetsUpdateDialogToTheStoreInsteadOfLogin() {
        // A minimum version of 2 makes the installed app count as too old.
        synchronized(server) { server.minVersionAndroid = 2 }
        game = startGame()
        sdk.showLoginForm()
        assertEquals(game.getString(R.string.message_error_update), alert())
        ok()
        // OK opens the store page for this package.
        assertEquals("market://details?id=com.valraren.splay", shadowOf(game).nextStartedActivity.dataString)
        // The update path opens nothing else, so no login screen follows.
        assertNull(shadowOf(game).nextStartedActivity)
    }

    @Test
    fun checkDeviceGuestReminderCancelGoesOnAsGuest() {
        loginScreen().click(R.id.btn_guest_login)
        val guest = session()
        sdk.showLoginForm()
        val d = customDialog()
        // In the reminder dialog, the guest button goes on as the same guest without opening the
        // register screens.
        d.findViewById<View>(R.id.btn_guest_login).performClick()
        val s = session()
        assertEquals(guest.userId, s.userId)
        assertEquals(1, s.accountType)
        assertNull(shadowOf(game).nextStartedActivity)
    }

    @Test
    fun forgotByMobileRejectsWrongDigitsOtpAndPasswords() {
        val a = loginScreen()
        a.click(R.id.txt_forgot_pass)
        assertTrue(pumpUntil { a.screen() is ForgotPassFragment })
        a.type(R.id.edt_username, "player01")
        (a.findViewById<View>(R.id.radio_email).parent as RadioGroup).getChildAt(1).performClick()
        a.click(R.id.btn_next)
        assertTrue(pumpUntil { a.findViewById<View>(R.id.edt_last_digit) != null })
        // Next with no digits sets validator_empty on the digits field itself.
        a.click(R.id.btn_next)
        assertEquals(a.getString(R.string.validator_empty), a.findViewById<TextView>(R.id.edt_last_digit).error)
        a.type(R.id.edt_last_digit, "0000")
        a.click(R.id.btn_next)
        assertEquals("The mobile number does not match", alert())
        // Kept so the next alert must be a newly shown dialog.
        val d1 = ShadowAlertDialog.getLatestAlertDialog()
        a.type(R.id.edt_last_digit, "4567")
        a.click(R.id.btn_next)
        assertTrue(pumpUntil { a.findViewById<View>(R.id.edt_otp_full) != null })
        a.type(R.id.edt_otp_full, wrongOtp())
        a.click(R.id.btn_next)
        assertEquals("Wrong OTP", alert(d1))
        a.type(R.id.edt_otp_full, server.otp)
        a.click(R.id.btn_next)
        assertTrue(pumpUntil { a.findViewById<View>(R.id.btn_reset_pw) != null })
        // Requests to forgot_by_mobile are counted before the reset so that a rejected form can be
        // shown to send none.
        val before = count("forgot_by_mobile")
        // A password rejected as too simple and an empty confirm field give both errors, and the
        // server's password stays abc12345.
        a.type(R.id.edt_password, "abcdef")
        a.click(R.id.btn_reset_pw)
        assertEquals(a.getString(R.string.validator_simple_pw), a.error(R.id.password_float_label))
        assertEquals(a.getString(R.string.validator_confirm), a.error(R.id.password_confirm_float_label))
        assertEquals(before, count("forgot_by_mobile"))
        assertEquals("abc12345", server.users["player01"]!!.password)
    }

    @Test
    fun confirmMobileRejectsEmptyAndWrongOtp() {
        synchronized(server) { server.users["player01"]!!.active = false }
        val a = loginScreen()
        a.login("player01", "abc12345")
        assertTrue(pumpUntil { a.screen() is ConfirmMobileFragment })
        a.click(R.id.btn_confirm)
        // An empty OTP is stopped on the field with must_input_otp.
        assertEquals(a.getString(R.string.must_input_otp), a.findViewById<TextView>(R.id.edt_otp_full).error)
        a.type(R.id.edt_otp_full, wrongOtp())
        a.click(R.id.btn_confirm)
        assertEquals("Wrong OTP", alert())
        // A wrong OTP keeps the confirm screen and leaves the account inactive.
        assertTrue(a.screen() is ConfirmMobileFragment)
        assertFalse(server.users["player01"]!!.active)
    }

    @Test
    fun updateInfoAndLockedAccountDialogsStayOnBack() {
        game = startGame()
        // A listener that does nothing, since only the back behaviour is checked.
        val l = object : DialogManager.CustomDialogOnClick { override fun onClick(v: View) {} }
        DialogManager.showUpdateInfoDialog(game, l)
        val update = ShadowDialog.getLatestDialog()
        DialogManager.showLockedAccountDialog(game, "Account player01 is locked", l)
        for (d in listOf(update, ShadowDialog.getLatestDialog())) {
            // Back on either dialog leaves it showing.
            d.onBackPressed()
            assertTrue(d.isShowing)
        }
    }

    @Test
    fun bindGuestRejectsBadFieldsAndTakenName() {
        loginScreen().click(R.id.btn_guest_login)
        val guest = session()
        // Opens the bind-guest flow directly through fragment_name, starting on the screen whose
        // finish button leads to the form.
        val a = open(Intent(game, AuthenActivity::class.java).putExtra("fragment_name", "frag_guest_register"))
        a.click(R.id.btn_finish)
        assertTrue(pumpUntil { a.screen() is RegisterGuestAccountFragment })
        // A two-letter user name and a password rejected as too simple each get their label's
        // error, and no update_profile request is sent.
        a.type(R.id.edt_username, "ab")
        a.type(R.id.edt_password, "abcdef")
        a.click(R.id.btn_register)
        assertEquals(a.getString(R.string.validator_simple_user), a.error(R.id.username_float_label))
        assertEquals(a.getString(R.string.validator_simple_pw), a.error(R.id.password_float_label))
        assertEquals(0, count("update_profile"))
        a.type(R.id.edt_username, "player01")
        a.type(R.id.edt_password, "secret12")
        a.findViewById<TextInputLayout>(R.id.password_confirm_float_label).editText!!.setText("secret12")
        a.click(R.id.btn_register)
        // A name the server already has is refused with its message, the screen stays, and the
        // guest account keeps type 1.
        assertEquals("Username already exists", alert())
        assertFalse(a.isFinishing)
        assertEquals(1, server.users[guest.userName]!!.accountType)
    }

    @Test
    fun securityPopupOnlyForSecurityAlertsWithMessage() {
        game = startGame()
        // Returns "title|message" of an alert shown by the call, or null when no new alert
        // appeared.
        fun shown(i: Intent): String? {
            val before = ShadowAlertDialog.getLatestAlertDialog()
            sdk.showNotifyWarringWhenLogin(i)
            val d = ShadowAlertDialog.getLatestAlertDialog()
            return if (d == null || d === before) null else shadowOf(d).title.toString() + "|" + shadowOf(d).message
        }
        // A plain title and body raise no popup.
        assertNull(shown(Intent().putExtra("title", "Sale").putExtra("body", "50% off")))
        // custom_data with a type other than SECURITY_ALERT raises no popup.
        assertNull(shown(Intent().putExtra("custom_data", """{"type":"PROMO","message":"x"}""")))
        // popup_notify_app with a title but no message raises no popup.
        assertNull(shown(Intent().putExtra("fragment_name", "popup_notify_app").putExtra("title_dialog", "T")))
        // A SECURITY_ALERT payload's own title and message are shown, not the intent's title
        // extra.
        assertEquals("Alert|Password changed",
            shown(Intent().putExtra("title", "Old").putExtra("custom_data", """{"type":"SECURITY_ALERT","title":"Alert","message":"Password changed"}""")))
        // With custom_data that is not valid JSON, popup_notify_app with a body shows the body
        // under the fallback title.
        assertEquals("Thông báo|Sign-in from a new device",
            shown(Intent().putExtra("custom_data", "{bad").putExtra("fragment_name", "popup_notify_app").putExtra("body", "Sign-in from a new device")))
    }
}
