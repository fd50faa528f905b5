/*
 * Shows a guest account's user id and name taken from the fragment arguments, with mobile and
 * email fixed to a "not set" string, and offers two ways out. processArguments has to run before
 * the text views are filled in onCreateView, because it sets the username and userid fields they
 * display. The finish button replaces this fragment with RegisterGuestAccountFragment in the
 * container, accepting at most one tap per second via mLastClickTime. The close button ends the
 * host activity with RESULT_OK, and initVariables reports a screen view to analytics.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.splay.R

class GuestUserInfoFragment : BaseFragment(), View.OnClickListener {
    private var tvUserId: TextView? = null
    private var tvUsername: TextView? = null
    private var tvMobile: TextView? = null
    private var tvEmail: TextView? = null
    private var btnFinish: Button? = null
    private var btnClose: ImageButton? = null

    private var username: String? = null
    private var userid: String? = null

    private var args: Bundle? = null

    override fun initVariables() {
        AnalyticsHelper.sendScreenView(mContext as Activity?, "guest_account_info")
    }

    override fun initActions() {
        setTitle(getString(R.string.lbl_account_info))
    }

    /* INITIALIZATION */

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mParent = inflater.inflate(R.layout.fragment_guest_login_info, container, false)

        // Must come before the TextViews are filled; if a key is missing the matching field stays
        // null and its view shows empty text.
        processArguments()

        tvUserId = mParent!!.findViewById(R.id.tv_user_id)
        tvUsername = mParent!!.findViewById(R.id.tv_username)
        tvMobile = mParent!!.findViewById(R.id.tv_mobile)
        tvEmail = mParent!!.findViewById(R.id.tv_email)

        tvUserId!!.text = userid
        tvUsername!!.text = username
        tvMobile!!.text = getText(R.string.field_not_set)
        tvEmail!!.text = getText(R.string.field_not_set)

        btnFinish = mParent!!.findViewById(R.id.btn_finish)
        btnClose = mParent!!.findViewById(R.id.btn_close)

        btnFinish!!.setOnClickListener(this)
        btnClose!!.setOnClickListener(this)

        return mParent
    }

    /* UTILITIES */

    private fun processArguments() {
        val arguments = arguments
        if (arguments != null) {
            args = arguments
            // Each key is read only when present, so a missing key leaves the field's earlier
            // value in place instead of overwriting it.
            if (arguments.containsKey("com.valraren.gamesdk.user_name")) {
                username = arguments.getString("com.valraren.gamesdk.user_name")
            }
            if (arguments.containsKey("com.valraren.gamesdk.user_id")) {
                userid = arguments.getString("com.valraren.gamesdk.user_id")
            }
        }
    }

    /* EVENTS */

    override fun onClick(v: View) {
        when (v.id) {
            // Ignore repeated taps within one second
            R.id.btn_finish -> if (SystemClock.elapsedRealtime() - mLastClickTime < 1000L) {
                // A tap is dropped with a toast while under 1000 ms have passed since the last
                // accepted one; for example, last accepted at 5000 ms and a tap at 5600 ms gives
                // 600, which is less than 1000, so it is rejected.
                Toast.makeText(mContext, mContext!!.getString(R.string.message_click_too_fast), Toast.LENGTH_SHORT).show()
            } else {
                // The time is stored only for accepted taps, so rejected taps do not push the
                // one-second window forward.
                mLastClickTime = SystemClock.elapsedRealtime()

                val fm: FragmentManager = requireActivity().supportFragmentManager
                val ft: FragmentTransaction = fm.beginTransaction()
                val newFragment = RegisterGuestAccountFragment()

                // No addToBackStack call, so pressing back does not bring this fragment back after
                // the replace.
                ft.replace(R.id.container, newFragment)
                    .commit()
            }
            R.id.btn_close -> {
                // Reports RESULT_OK to the caller that started the activity for a result, then
                // closes it.
                requireActivity().setResult(Activity.RESULT_OK)
                requireActivity().finish()
            }
        }
    }
}
