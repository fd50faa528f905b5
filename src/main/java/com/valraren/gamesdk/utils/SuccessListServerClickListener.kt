/*
 * Forwards a dialog click to Utils.sendEventToXsolla with otherConfig and a "userId-code" string.
 */
package com.valraren.gamesdk.utils

import android.app.AlertDialog
import android.content.Context
import android.view.View
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.widgets.DialogManager

class SuccessListServerClickListener (val otherConfig:String?, val context: Context):DialogManager.CustomDialogKOLOnClick{
    override fun onClick(v: View, code: String, dialog: AlertDialog) {
        // A null otherConfig or a missing pref helper instance makes the !! throw.
        Utils.sendEventToXsolla(otherConfig!!,context,"${SplayPrefHelper.getInstance(context)!!.userId}-${code}")
    }
}
