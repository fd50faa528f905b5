/*
 * Shows the missing-information account layout with its logo and the divider below it hidden, and
 * a close button that ends the host activity with RESULT_OK. initVariables reports a screen view
 * to analytics, while onCreate and initActions add nothing to the base behaviour.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView

import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.splay.R

class MissingInfoAccountFragment : BaseFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun initVariables() {
        AnalyticsHelper.sendScreenView(mContext as Activity?, "missing_info_account")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mParent = inflater.inflate(R.layout.fragment_missing_info_account, container, false)

        val closeImageButton = mParent!!.findViewById<ImageButton>(R.id.btn_close)
        // INVISIBLE keeps the space these views take in the layout, unlike GONE, so the other
        // elements stay where the layout places them.
        mParent!!.findViewById<ImageView>(R.id.logo).visibility = View.INVISIBLE
        mParent!!.findViewById<View>(R.id.view_divider_below).visibility = View.INVISIBLE

        closeImageButton.setOnClickListener {
            requireActivity().setResult(Activity.RESULT_OK)
            requireActivity().finish()
        }

        return mParent
    }

    override fun initActions() {}
}
