/*
 * Shows a news item or a web page in a dialog stretched to the whole window. newInstance packs the
 * id and link into the arguments, and onCreateView picks the child from the id. It then hands the
 * child that same Bundle, so the child can read both keys.
 */
package com.valraren.gamesdk.widgets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.DialogFragment
import com.valraren.gamesdk.fragments.Fragment_Detail
import com.valraren.gamesdk.fragmentsimport.WebviewFragment
import com.valraren.gamesdk.utils.Constants
import com.valraren.splay.R

/**
 * Full-screen dialog holding Fragment_Detail (news id, argument "id") or, for id 0, WebviewFragment
 * on the link ("WEBVIEW_LINK"). The children find this dialog through their tags.
 */
open class DetailTinTucDialog : DialogFragment() {

    companion object {
        /**
         * An id of 0 selects the web view; the link is stored whatever the id is.
         */
        fun newInstance(id: Int, link: String): DetailTinTucDialog {
            val dialog = DetailTinTucDialog()
            dialog.arguments = Bundle().apply {
                putInt(Constants.ID, id)
                putString(Constants.WEBVIEW_LINK, link)
            }
            return dialog
        }
    }

    override fun onStart() {
        super.onStart()
        // Sized after super.onStart has shown the dialog, so that the window fills the screen in
        // both directions.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // On recreation the child manager restores the earlier child, so a new one is added only
        // when none is present.
        if (childFragmentManager.fragments.isEmpty()) {
            val id = arguments?.getInt(Constants.ID, 0) ?: 0
            val child = if (id != 0) Fragment_Detail() else WebviewFragment()
            child.arguments = arguments
            childFragmentManager.beginTransaction()
                .add(R.id.frag_dialog_info, child, if (id != 0) "Fragment_Detail" else "WebviewFragment").commit()
        }
        // The container is built in code with the id that the transaction targets, so the commit
        // finds it once this view is attached.
        return FrameLayout(requireContext()).apply { id = R.id.frag_dialog_info }
    }
}
