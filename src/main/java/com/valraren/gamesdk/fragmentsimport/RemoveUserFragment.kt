/*
 * Deletes the logged-in account in one of two modes, chosen by the FRAGMENT_NAME argument.
 * Password mode logs in again with the stored username and the typed password, stores the new
 * session, then calls deleteUser with the refreshed token. Info mode offers the account's email
 * and mobile as radio choices, sends an OTP once the last digits pass, and picks the delete call
 * from the checked option. Every response passes through ok, and a successful delete reaches
 * onDeleted, which confirms and logs out once.
 */
package com.valraren.gamesdk.fragmentsimport

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import com.android.volley.Response
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R
import org.json.JSONObject

/**
 * Delete account. "frag_delete_user_input_password": the password is checked by a login, then deleteUser.
 * "frag_delete_user_info" (no password): by email (deleteUserByEmail), by the mobile's last digits and an OTP
 * (checkLastDigitsMobile sends it, deleteUserByMobile), or deleteUser when the account has neither.
 * On success: the remove-user dialog, then logout with the login screen.
 */
class RemoveUserFragment : BaseFragment() {
    /**
     * Any FRAGMENT_NAME other than the input-password name, including none, selects info mode.
     */
    private var byPassword = false
    /**
     * Guards the logout so that both triggers of the confirm dialog cannot run it twice.
     */
    private var loggedOut = false

    override fun initVariables() {
        byPassword = arguments?.getString(Constants.FRAGMENT_NAME) == Constants.FRAGMENT_DELETE_USER_INPUT_PASSWORD
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mParent = inflater.inflate(if (byPassword) R.layout.fragment_remove_user else R.layout.fragment_remove_user_s1, container, false)
        return mParent
    }

    override fun initActions() {
        val v = mParent!!
        // Read once when the buttons are wired. The info-mode delete calls use this value, while
        // password mode reads the token again after re-login.
        val token = preferenceHelper!!.accessToken ?: ""
        val confirm = v.findViewById<View>(R.id.btn_confirm)
        if (byPassword) {
            setTitle(getString(R.string.lbl_title_remove_user))
            v.findViewById<TextView>(R.id.tv_username).text = preferenceHelper!!.userName
            val password = v.findViewById<EditText>(R.id.edt_password)
            confirm.setOnClickListener {
                // An empty password only toasts; the toast's Unit is returned from the listener.
                if (password.text.isEmpty()) return@setOnClickListener toast(R.string.must_provide_info)
                showLoading("", false)
                nwHelper!!.login(TAG, preferenceHelper!!.userName ?: "", password.text.toString(), Response.Listener { r ->
                    if (ok(r, Constants.API_SPLAY_LOGIN)) {
                        // The login response replaces the stored session, so the accessToken read
                        // for deleteUser below is the new one.
                        preferenceHelper!!.setSession(SplaySession.deserialize(r)!!)
                        // Loading is shown again because ok hid it while checking the login
                        // response.
                        showLoading("", false)
                        nwHelper!!.deleteUser(TAG, preferenceHelper!!.accessToken ?: "", onDeleted(Constants.API_DELETE_USER), onError(Constants.API_DELETE_USER, getString(R.string.maintain_error_message)))
                    }
                }, onError(Constants.API_SPLAY_LOGIN, getString(R.string.maintain_error_message)))
            }
            // Password mode stops here; everything below wires info mode only.
            return
        }
        setTitle(getString(R.string.lbl_title_remove_user_s1))
        val group = v.findViewById<RadioGroup>(R.id.radio_group)
        val email = v.findViewById<RadioButton>(R.id.radio_email)
        val mobile = v.findViewById<RadioButton>(R.id.radio_mobile)
        val mobileStep = v.findViewById<View>(R.id.ll_number)
        val lastDigits = v.findViewById<EditText>(R.id.edt_last_digit)
        val otp = v.findViewById<EditText>(R.id.edt_otp_full)
        val mail = preferenceHelper!!.email
        val phone = preferenceHelper!!.mobile
        email.text = getString(R.string.email) + ": " + mail
        mobile.text = getString(R.string.mobile) + ": " + phone
        // A choice is hidden when the account has no such value, so only existing channels can be
        // picked.
        email.visibility = if (mail.isNullOrEmpty()) View.GONE else View.VISIBLE
        mobile.visibility = if (phone.isNullOrEmpty()) View.GONE else View.VISIBLE
        // Choosing mobile reveals the last-digits row and moves the title on; any other choice
        // hides the row again.
        group.setOnCheckedChangeListener { _, id ->
            mobileStep.visibility = if (id == R.id.radio_mobile) View.VISIBLE else View.GONE
            setTitle(getString(if (id == R.id.radio_mobile) R.string.lbl_title_remove_user_s2 else R.string.lbl_title_remove_user_s1))
        }
        v.findViewById<View>(R.id.tv_sent_otp).setOnClickListener {
            // Blank last digits show the hint as a toast instead of sending a request.
            if (lastDigits.text.isBlank()) return@setOnClickListener toast(R.string.hint_last_4_digits)
            showLoading("", false)
            nwHelper!!.checkLastDigitsMobile(TAG, preferenceHelper!!.userName ?: "", lastDigits.text.toString().trim(), Response.Listener { r ->
                if (ok(r, Constants.API_CHECK_LAST_DIGIT)) {
                    // The OTP field appears only after the server accepts the last digits.
                    otp.visibility = View.VISIBLE
                    setTitle(getString(R.string.lbl_title_remove_user_s3))
                    toast(R.string.waiting_for_otp)
                }
            }, onError(Constants.API_CHECK_LAST_DIGIT, getString(R.string.maintain_error_message)))
        }
        confirm.setOnClickListener {
            // One error listener, built with API_DELETE_USER, is shared by all three delete calls
            // below.
            val error = onError(Constants.API_DELETE_USER, getString(R.string.maintain_error_message))
            when {
                email.isChecked -> {
                    showLoading("", false)
                    nwHelper!!.deleteUserByEmail(TAG, token, onDeleted(Constants.API_DELETE_USER_BY_EMAIL), error)
                }
                mobile.isChecked -> {
                    // The OTP must be filled in; the last digits sent with it are read from the
                    // field again at this moment.
                    if (otp.text.isBlank()) return@setOnClickListener toast(R.string.must_input_otp)
                    showLoading("", false)
                    nwHelper!!.deleteUserByMobile(TAG, token, otp.text.toString().trim(), lastDigits.text.toString().trim(),
                        onDeleted(Constants.API_DELETE_USER_BY_MOBILE), error)
                }
                // An option is visible but none is checked, so the user must choose one first.
                email.visibility == View.VISIBLE || mobile.visibility == View.VISIBLE -> toast(R.string.must_provide_info)
                else -> {
                    // Reached only when the account has neither an email nor a mobile, so the
                    // plain delete is used.
                    showLoading("", false)
                    nwHelper!!.deleteUser(TAG, token, onDeleted(Constants.API_DELETE_USER), error)
                }
            }
        }
    }

    /**
     * Builds a listener that, once ok accepts the response, reports the deletion event and shows
     * the remove-user dialog.
     */
    private fun onDeleted(api: String): Response.Listener<JSONObject> = Response.Listener { r ->
        if (ok(r, api)) {
            SplayGameSDK.getInstance().sentEventToServer(mContext, Constants.VTC_COMPLETE_DELETE_ACCOUNT)
            // The dialog confirms on a tap or when its countdown ends: log out once.
            DialogManager.showPositiveDialogRemoveUser(mContext, null, message(r), object : DialogManager.CustomDialogOnClick {
                override fun onClick(v: View) {
                    // The flag turns a second call into a no-op, whether it comes from a tap or
                    // from the countdown.
                    if (loggedOut) return
                    loggedOut = true
                    // The activity is finished before logout(true) is called.
                    activity?.finish()
                    SplayGameSDK.getInstance().logout(true)
                }
            })
        }
    }

    /** Hides the loading and logs the result; a failure shows the server's message. */
    private fun ok(r: JSONObject, api: String): Boolean {
        hideLoading()
        // Success needs status true and error_code 0. A missing error_code reads as 0 through
        // optInt, so status alone decides then.
        val ok = r.optBoolean("status") && r.optInt("error_code") == 0
        // A failure logs the standardized message text; a success logs the fixed label.
        AnalyticsHelper.sendEvent(api, if (ok) "success" else "error", if (ok) "success" else Utils.standardizeLog(message(r))!!)
        if (!ok) DialogManager.showPositiveDialog(mContext, getString(R.string.lbl_title_remove_user), message(r), null)
        return ok
    }

    /**
     * Falls back to the no-data string when the message is missing or empty.
     */
    private fun message(r: JSONObject): String = r.optString("message").ifEmpty { getString(R.string.message_data_null) }

    private fun toast(text: Int) = Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show()
}
