/*
 * Shows a single positive-button dialog built from the "title_dialog" and "message_dialog"
 * arguments and finishes the host activity when that button is pressed. The dialog is raised from
 * initVariables through processArguments. onCreateView sets the activity's root_view to GONE
 * before falling back to the base view creation. Without "title_dialog" in the arguments, no
 * dialog appears.
 */
package com.valraren.gamesdk.fragmentsimport

import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

class PopUpNotifyAppFragment : BaseFragment() {
    private var args: Bundle? = null
    private var titleDialog: String? = null
    private var messageDialog: String? = null

    override fun initVariables() {
        processArguments()
        // Checks mContext but passes activity to the analytics call.
        if (mContext != null) {
            AnalyticsHelper.sendScreenView(activity, "iap")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        requireActivity().findViewById<LinearLayout>(R.id.root_view).visibility = View.GONE
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun initActions() {
    }

    /* UTILITY */

    private fun processArguments() {
        Log.i(TAG, "processArguments")
        val arguments = arguments
        if (arguments != null) {
            args = arguments
            if (arguments.containsKey("title_dialog")) {
                titleDialog = arguments.getString("title_dialog")
                // The message has no key check of its own, so it stays null when only the title
                // was supplied.
                messageDialog = arguments.getString("message_dialog")

                Log.i(TAG, "title_dialog = " + titleDialog)
                Log.i(TAG, "message_dialog = " + messageDialog)

                // The button handler only finishes the hosting activity.
                DialogManager.showPositiveDialog(mContext, titleDialog, messageDialog,
                    DialogInterface.OnClickListener { dialog, which -> activity!!.finish() })
            } else {
                Log.i(TAG, "title_dialog = null")
            }
        }
    }

    companion object {
        private val TAG = "PopUpNotifyAppFragment"
    }
}
