/*
 * Walks a player through updating their account details on screens that replace one another inside
 * a single FrameLayout. The first form collects name, mobile and birthday. An age under 16 leads
 * to a second form for the guardian's three fields, and both forms read and write the shared
 * six-slot values array. When the details are complete, submit sends all six slots, keeps the
 * returned request id and shows the OTP screen, whose confirm button checks the code against that
 * id. A verified code clears the stored update-info entries and lets the finish button close the
 * activity with RESULT_OK.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import com.android.volley.Response
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * "frag_update_information": s1 the player's name, mobile and birthday (prefilled by getUserInfoUpdate), s2 the
 * guardian's when the player is under 16, updateInfoUser, s3 the OTP sent to the mobile (authenOTP), then success.
 */
class UpdateInformationFragment : BaseFragment() {
    private var root: FrameLayout? = null
    // full_name, mobile, birthday, guardian_name, guardian_mobile, guardian_birthday
    private val values = Array(6) { "" }
    /**
     * Each successful submit sets this, so a resend replaces the id that authenOTP later sends.
     */
    private var requestId = ""

    override fun initVariables() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The form appears at once with empty slots; initActions refills it when the server
        // answers.
        root = FrameLayout(mContext)
        showForm(R.layout.fragment_update_info_s1, 0)
        return root
    }

    override fun initActions() {
        nwHelper!!.getUserInfoUpdate(TAG, Response.Listener { r ->
            if (ok(r, "api_check_update_info")) {
                // Only the player's three slots are prefilled. The form is inflated again, so
                // anything typed before the answer arrives is replaced.
                listOf("full_name", "mobile", "birthday").forEachIndexed { i, k -> values[i] = r.optString(k) }
                showForm(R.layout.fragment_update_info_s1, 0)
            }
        }, onError("api_check_update_info", getString(R.string.maintain_error_message)))
    }

    private fun show(layout: Int): View {
        // Inflating against root without attaching gives the view root's layout params before it
        // replaces the previous screen.
        val v = layoutInflater.inflate(layout, root, false)
        root!!.removeAllViews()
        root!!.addView(v)
        // mParent always points at the screen now visible.
        mParent = v
        return v
    }

    private fun showForm(layout: Int, from: Int) {
        val v = show(layout)
        v.findViewById<TextView>(R.id.tv_name)?.text = preferenceHelper!!.userName
        val eds = listOf(R.id.ed_name, R.id.ed_number, R.id.ed_date).map { v.findViewById<EditText>(it) }
        // EditText i shows values[from + i]: from 0 gives slots 0–2, and from 3 gives the guardian
        // slots 3–5.
        eds.forEachIndexed { i, e -> e.setText(values[from + i]) }
        eds[2].setOnClickListener {
            val c = Calendar.getInstance()
            // The picker opens on today, not on the field's value. Its month is zero-based, so
            // d=5, m=2 is written as "05/03/" plus the four-digit year, which is the dd/MM/yyyy
            // pattern age parses.
            DatePickerDialog(mContext, { _, y, m, d -> eds[2].setText(String.format(Locale.US, "%02d/%02d/%04d", d, m + 1, y)) },
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
        }
        v.findViewById<View>(R.id.btn_next).setOnClickListener {
            // Values are saved before the blank check, so trimmed input survives a rejected
            // attempt.
            eds.forEachIndexed { i, e -> values[from + i] = e.text.toString().trim() }
            if (eds.any { it.text.isBlank() }) {
                Toast.makeText(mContext, R.string.must_provide_info, Toast.LENGTH_SHORT).show()
            } else if (from == 0 && age(values[2]) < 16) {
                showForm(R.layout.fragment_update_info_s2, 3)
            } else {
                // Adults go straight to submit with the guardian slots emptied, so the server gets
                // blank guardian fields.
                if (from == 0) values.fill("", 3)
                submit()
            }
        }
    }

    private fun age(birthday: String): Int {
        val b = Calendar.getInstance()
        b.time = SimpleDateFormat("dd/MM/yyyy", Locale.US).parse(birthday)!!
        val n = Calendar.getInstance()
        // Month and day fold into one number to compare positions within a year. Born month index
        // 7 day 15 gives 715, and today month index 7 day 10 gives 710. With 16 calendar years
        // between them, 710 < 715 subtracts one and the player counts as 15.
        val md = { c: Calendar -> c.get(Calendar.MONTH) * 100 + c.get(Calendar.DAY_OF_MONTH) }
        return n.get(Calendar.YEAR) - b.get(Calendar.YEAR) - if (md(n) < md(b)) 1 else 0
    }

    private fun submit() {
        showLoading("", false)
        nwHelper!!.updateInfoUser(TAG, values[0], values[1], values[2], values[3], values[4], values[5], Response.Listener { r ->
            hideLoading()
            if (ok(r, "api_update_info")) {
                requestId = r.optString("request_id")
                showOtp()
            } else {
                // On failure the form stays on screen, so the player can correct it and press next
                // again.
                DialogManager.showPositiveDialog(mContext, getString(R.string.title_update_info_error), message(r), null)
            }
        }, onError("api_update_info", getString(R.string.maintain_error_message)))
    }

    private fun showOtp() {
        val v = show(R.layout.fragment_update_info_s3)
        v.findViewById<TextView>(R.id.tv_text_otp).text = getString(R.string.txt_sent_otp) + " " + values[1]
        val otp = v.findViewById<EditText>(R.id.edt_otp_full)
        val invalid = v.findViewById<TextView>(R.id.tv_code_invail)
        // Resending runs the whole submit again, which fetches a new request id and inflates a
        // fresh OTP screen, clearing the typed code.
        v.findViewById<View>(R.id.tv_sent_otp_again).setOnClickListener { submit() }
        v.findViewById<View>(R.id.btn_confirm).setOnClickListener {
            // The label is made visible on every tap and then filled with either the blank-code
            // prompt or the server's message.
            invalid.visibility = View.VISIBLE
            if (otp.text.isBlank()) {
                invalid.setText(R.string.must_input_otp)
                return@setOnClickListener
            }
            showLoading("", false)
            nwHelper!!.authenOTP(TAG, otp.text.toString().trim(), requestId, Response.Listener { r ->
                hideLoading()
                if (ok(r, Constants.API_VERIFY_OTP)) {
                    // Once the code is accepted, the two stored update-info entries are removed
                    // through SplayPrefHelper.clear_update_info.
                    preferenceHelper!!.clear_update_info()
                    show(R.layout.fragment_update_info_success).findViewById<View>(R.id.btn_finish).setOnClickListener {
                        requireActivity().setResult(Activity.RESULT_OK)
                        requireActivity().finish()
                    }
                } else {
                    invalid.text = message(r)
                }
            }, onError(Constants.API_VERIFY_OTP, getString(R.string.maintain_error_message)))
        }
    }

    /**
     * An empty or missing "message" falls back to message_data_null.
     */
    private fun message(r: JSONObject): String = r.optString("message").ifEmpty { getString(R.string.message_data_null) }

    private fun ok(r: JSONObject, api: String): Boolean {
        // Success needs "status" true and an "error_code" of 0; a missing error_code reads as 0
        // and a missing status as false. Every check also sends one analytics event under the
        // given api name, using the condensed server message as the label on failure.
        val ok = r.optBoolean("status") && r.optInt("error_code") == 0
        AnalyticsHelper.sendEvent(api, if (ok) "success" else "error", if (ok) "success" else Utils.standardizeLog(message(r))!!)
        return ok
    }
}
