/*
 * Confirms a pending mobile registration with an OTP. initVariables reads the username and
 * password from the arguments and logs the screen view. onCreateView inflates the layout into
 * mParent, and initActions wires the back and confirm buttons on it. The confirm button rejects an
 * empty OTP locally; otherwise it sends activeMobileRegister through send with the stored
 * credentials. A success toasts and pops this fragment, and a failure goes to onError with the
 * maintenance message string.
 */
package com.valraren.gamesdk.fragmentsimport

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.utils.Constants
import com.valraren.splay.R

/**
 * Activates a not-yet-active account (login error -49) with the OTP sent to its mobile. Arguments:
 * the username (the mobile) and password typed on the login screen. On success it goes back to the
 * login screen, which keeps them, to log in.
 */
class ConfirmMobileFragment : BaseFragment() {
    private var username = ""
    private var password = ""

    override fun initVariables() {
        // Missing arguments fall back to empty strings, so the later request still runs with
        // blanks instead of failing on null.
        username = arguments?.getString(Constants.SPLAY_USER_NAME) ?: ""
        password = arguments?.getString(Constants.SPLAY_USER_PW) ?: ""
        AnalyticsHelper.sendScreenView(activity, Constants.SCREEN_CONFIRM_MOBILE)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mParent = inflater.inflate(R.layout.fragment_confirm_mobile, container, false)
        return mParent
    }

    override fun initActions() {
        setTitle(getString(R.string.confirm_otp))
        // The OTP prompt text is followed by the username, since that is where the code was sent.
        mParent!!.findViewById<TextView>(R.id.tv_text_otp).text = getString(R.string.txt_sent_otp) + " " + username
        mParent!!.findViewById<View>(R.id.btn_back).setOnClickListener { parentFragmentManager.popBackStack() }
        val edtOtp = mParent!!.findViewById<EditText>(R.id.edt_otp_full)
        mParent!!.findViewById<View>(R.id.btn_confirm).setOnClickListener {
            // Trimmed so that an OTP of only spaces counts as empty and is caught below.
            val otp = edtOtp.text.toString().trim()
            if (otp.isEmpty()) {
                edtOtp.error = getString(R.string.must_input_otp)
                return@setOnClickListener
            }
            send {
                nwHelper!!.activeMobileRegister(TAG, username, password, "", otp,
                    onResult(Constants.API_CONFIRM_MOBILE) { response ->
                        Toast.makeText(mContext, response.optString("message").ifEmpty { getString(R.string.lbl_title_dialog_success) }, Toast.LENGTH_SHORT).show()
                        // Popping returns to the screen that pushed this one. An empty server
                        // message falls back to the generic success title in the toast above.
                        parentFragmentManager.popBackStack()
                    },
                    onError(Constants.API_CONFIRM_MOBILE, getString(R.string.maintain_error_message)))
            }
        }
    }
}
