/*
 * Binds a guest account to a chosen username and password. initActions builds a Form of three
 * AppCompatValidate checks and rewrites the terms line so its links open in-app. On a valid form
 * it sends bindAccount with the stored user id. A success shows a dialog whose button sets the
 * activity result and finishes; errors go to onError with the maintenance message. The text helper
 * reads a field each time it is called, so values are taken at that moment.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.validator.AppCompatValidate
import com.valraren.gamesdk.validator.Form
import com.valraren.gamesdk.validator.Validator
import com.valraren.gamesdk.validator.validatorimport.NotEmptyValidator
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

/**
 * Binds the logged-in guest account (stored user id) to a username and password. On success the
 * activity ends with RESULT_OK.
 */
class RegisterGuestAccountFragment : BaseFragment() {
    override fun initVariables() {
        AnalyticsHelper.sendScreenView(activity, Constants.SCREEN_GUEST_LOGIN_REGISTER)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mParent = inflater.inflate(R.layout.fragment_register_guest_account, container, false)
        return mParent
    }

    /**
     * Reads the field fresh from mParent on every call, without trimming.
     */
    private fun text(id: Int) = mParent!!.findViewById<EditText>(id).text.toString()

    override fun initActions() {
        setTitle(getString(R.string.title_bind_account))
        val form = Form()
        val validateUsername = AppCompatValidate(mParent!!.findViewById(R.id.username_float_label))
        validateUsername.addValidator(NotEmptyValidator(mContext))
        // The username is trimmed before REGEX_USERNAME is applied, and the same trimmed text is
        // what bindAccount receives.
        validateUsername.addValidator(Validator(getString(R.string.validator_simple_user)) { it.trim().matches(Regex(Constants.REGEX_USERNAME)) })
        val validatePassword = AppCompatValidate(mParent!!.findViewById(R.id.password_float_label))
        validatePassword.addValidator(NotEmptyValidator(mContext))
        // The password is both checked and sent untrimmed.
        validatePassword.addValidator(Validator(getString(R.string.validator_simple_pw)) { it.matches(Regex(Constants.REGEX_PW)) })
        val validateConfirm = AppCompatValidate(mParent!!.findViewById(R.id.password_confirm_float_label))
        // The confirm field has no empty check of its own. It passes when it equals the password
        // text at validation time.
        validateConfirm.addValidator(Validator(getString(R.string.validator_confirm)) { it == text(R.id.edt_password) })
        form.addValidates(validateUsername)
        form.addValidates(validatePassword)
        form.addValidates(validateConfirm)
        // The terms line: its links ("tos", "privacy") open WebFragment on the back stack, so its close returns here.
        val tos = mParent!!.findViewById<TextView>(R.id.chbox_tos)
        // A spannable copy of the text as set on the view, so that its URLSpans can be found and
        // replaced.
        val line = SpannableString(tos.text)
        // Each URLSpan is swapped for a ClickableSpan over the same range, so a tap opens
        // WebFragment with that link instead of an outside app.
        for (link in line.getSpans(0, line.length, URLSpan::class.java)) {
            line.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val web = WebFragment().apply { arguments = Bundle().apply { putString(Constants.WEB_LINK, link.url) } }
                    parentFragmentManager.beginTransaction().replace(R.id.container, web).addToBackStack(null).commit()
                }
            }, line.getSpanStart(link), line.getSpanEnd(link), 0)
            // Removing the original span leaves only the replacement to handle the tap.
            line.removeSpan(link)
        }
        tos.text = line
        // LinkMovementMethod is what lets taps on a ClickableSpan reach onClick.
        tos.movementMethod = LinkMovementMethod.getInstance()
        mParent!!.findViewById<View>(R.id.btn_register).setOnClickListener {
            if (form.validate()) send {
                nwHelper!!.bindAccount(TAG, preferenceHelper!!.userId, text(R.id.edt_username).trim(), text(R.id.edt_password), "",
                    onResult(Constants.API_REGISTER_GUEST_LOGIN) { response ->
                        DialogManager.showPositiveDialog(mContext, getString(R.string.congrats), response.optString("message").ifEmpty { getString(R.string.lbl_register_success) },
                            DialogInterface.OnClickListener { d, _ ->
                                d.dismiss()
                                // RESULT_OK is set only from the dialog button, after the server
                                // has accepted the binding.
                                requireActivity().setResult(Activity.RESULT_OK)
                                requireActivity().finish()
                            })
                    },
                    onError(Constants.API_REGISTER_GUEST_LOGIN, getString(R.string.maintain_error_message)))
            }
        }
    }
}
