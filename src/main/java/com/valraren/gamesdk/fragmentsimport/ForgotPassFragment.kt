/*
 * Runs a multi-step password reset in which every step is its own instance of this class.
 * initVariables derives step from which arguments are non-empty, and that index picks the layout,
 * title and analytics screen from the parallel companion arrays. initActions wires the step's
 * button. A passing step calls next, which copies the arguments, adds one value and pushes a new
 * instance, so back undoes one step. The email reset and the final password change end with
 * backToLogin.
 */
package com.valraren.gamesdk.fragmentsimport

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Toast

import androidx.fragment.app.FragmentManager

import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.validator.AppCompatValidate
import com.valraren.gamesdk.validator.Form
import com.valraren.gamesdk.validator.Validator
import com.valraren.gamesdk.validator.validatorimport.NotEmptyValidator
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

/**
 * Password reset. Step 0: username, then by email (the server mails the user) or by mobile.
 * By mobile: 1 the mobile's last digits, 2 the OTP sent to it, 3 the new password. Each step is a
 * new instance on the back stack; the arguments gathered so far (username, last digits, OTP) pick
 * the step. Success goes back to the login screen.
 */
class ForgotPassFragment : BaseFragment() {
    private var username = ""
    private var lastDigits = ""
    private var otp = ""
    private var step = 0

    override fun initVariables() {
        arguments?.let {
            username = it.getString(Constants.SPLAY_USER_NAME, "")
            lastDigits = it.getString(Constants.LAST_DIGITS, "")
            otp = it.getString(Constants.OTP, "")
        }
        // The furthest value collected wins. Example: arguments with a username and last digits
        // but no OTP give step 2, and none at all give step 0.
        step = if (otp.isNotEmpty()) 3 else if (lastDigits.isNotEmpty()) 2 else if (username.isNotEmpty()) 1 else 0
        // step always falls within 0..3, matching the four entries of each companion array.
        AnalyticsHelper.sendScreenView(activity, SCREENS[step])
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mParent = inflater.inflate(LAYOUTS[step], container, false)
        return mParent
    }

    /**
     * Shorthand lookup in mParent, with the view type inferred from the call site. Calling it
     * before mParent is inflated throws on the !!.
     */
    private fun <T : View> v(id: Int): T = mParent!!.findViewById(id)

    override fun initActions() {
        setTitle(getString(TITLES[step]))
        // Back pops only this step's instance, returning to the previous step with its own
        // arguments intact.
        v<View>(R.id.btn_back).setOnClickListener { parentFragmentManager.popBackStack() }
        when (step) {
            0 -> {
                val form = Form()
                val validate = AppCompatValidate(v(R.id.username_float_label))
                validate.addValidator(NotEmptyValidator(mContext))
                form.addValidates(validate)
                v<View>(R.id.btn_next).setOnClickListener {
                    // The form only checks that the username field is not empty before the text is
                    // read.
                    if (!form.validate()) return@setOnClickListener
                    username = v<EditText>(R.id.edt_username).text.toString().trim()
                    // The email path ends after one request. The mobile path only carries the
                    // username forward to step 1, without a server call.
                    if (v<RadioButton>(R.id.radio_email).isChecked) send {
                        nwHelper!!.resetPassByEmail(TAG, username, onResult(Constants.API_RESET_PASS_EMAIL) { response ->
                            DialogManager.showPositiveDialog(mContext, getString(R.string.notice),
                                response.optString("message").ifEmpty { getString(R.string.txt_sent_otp_email) },
                                DialogInterface.OnClickListener { d, _ -> d.dismiss(); backToLogin() })
                        }, onError(Constants.API_RESET_PASS_EMAIL, getString(R.string.maintain_error_message)))
                    } else next(Constants.SPLAY_USER_NAME, username)
                }
            }
            // Step 1 checks the last digits against the username on the server, and only a success
            // moves on with them.
            1 -> onNext(R.id.edt_last_digit, R.string.validator_empty) { digits ->
                nwHelper!!.checkLastDigitsMobile(TAG, username, digits,
                    onResult(Constants.API_CHECK_LAST_DIGIT) { next(Constants.LAST_DIGITS, digits) },
                    onError(Constants.API_CHECK_LAST_DIGIT, getString(R.string.maintain_error_message)))
            }
            // Step 2 verifies the OTP together with the username and last digits from earlier
            // steps before passing it to step 3.
            2 -> onNext(R.id.edt_otp_full, R.string.must_input_otp) { code ->
                nwHelper!!.checkOTPInResetPass(TAG, username, code, lastDigits,
                    onResult(Constants.API_VERIFY_OTP) { next(Constants.OTP, code) },
                    onError(Constants.API_VERIFY_OTP, getString(R.string.maintain_error_message)))
            }
            else -> {
                val form = Form()
                val validatePassword = AppCompatValidate(v(R.id.password_float_label))
                validatePassword.addValidator(NotEmptyValidator(mContext))
                // REGEX_PW is matched against the untrimmed text, so spaces count as characters.
                validatePassword.addValidator(Validator(getString(R.string.validator_simple_pw)) { it.matches(Regex(Constants.REGEX_PW)) })
                val validateConfirm = AppCompatValidate(v(R.id.password_confirm_float_label))
                // password() reads the field when the form validates, so the confirm field is
                // compared with the latest password text.
                validateConfirm.addValidator(Validator(getString(R.string.validator_confirm)) { it == password() })
                form.addValidates(validatePassword)
                form.addValidates(validateConfirm)
                v<View>(R.id.btn_reset_pw).setOnClickListener {
                    if (form.validate()) send {
                        // The final request sends everything gathered across the steps: username,
                        // OTP, last digits and the new password.
                        nwHelper!!.resetPassByMobile(TAG, username, otp, lastDigits, password(),
                            onResult(Constants.API_RESET_PASS_MOBILE) {
                                Toast.makeText(mContext, getString(R.string.update_password_successfully), Toast.LENGTH_SHORT).show()
                                backToLogin()
                            },
                            onError(Constants.API_RESET_PASS_MOBILE, getString(R.string.maintain_error_message)))
                    }
                }
            }
        }
    }

    /**
     * Untrimmed, matching what the validators checked.
     */
    private fun password() = v<EditText>(R.id.edt_password).text.toString()

    /** btn_next sends the text of the given field, or shows emptyError on it when it is empty. */
    private fun onNext(fieldId: Int, emptyError: Int, request: (String) -> Unit) {
        val field = v<EditText>(fieldId)
        v<View>(R.id.btn_next).setOnClickListener {
            val text = field.text.toString().trim()
            // Trimmed text is sent, and whitespace-only input shows the error instead.
            if (text.isEmpty()) field.error = getString(emptyError) else send { request(text) }
        }
    }

    private fun next(key: String, value: String) {
        val fragment = ForgotPassFragment()
        // Copies the arguments instead of changing them, so this instance keeps its own step when
        // the user comes back to it.
        fragment.arguments = Bundle(arguments ?: Bundle()).apply { putString(key, value) }
        // Each step becomes one back-stack entry in R.id.container of the parent manager.
        parentFragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit()
    }

    private fun backToLogin() {
        // Pops every back-stack entry of this manager at once, so no reset step stays reachable by
        // back.
        parentFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    companion object {
        /**
         * Indexed by step, so all three arrays must keep four entries in the same order.
         */
        private val LAYOUTS = intArrayOf(R.layout.fragment_forgot_pw, R.layout.fragment_forgot_pw_1, R.layout.fragment_forgot_pw_2, R.layout.fragment_forgot_pw_3)
        private val TITLES = intArrayOf(R.string.lbl_title_forgot_pass, R.string.lbl_title_forgot_pass_s1, R.string.lbl_title_forgot_pass_s2, R.string.lbl_title_forgot_pass_s3)
        private val SCREENS = arrayOf(Constants.SCREEN_FORGOT_PASSWORD, Constants.SCREEN_FORGOT_PASSWORD1, Constants.SCREEN_FORGOT_PASSWORD2, Constants.SCREEN_FORGOT_PASSWORD3)
    }
}
