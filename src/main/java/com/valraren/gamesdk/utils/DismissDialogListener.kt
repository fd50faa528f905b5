/*
 * Handles a dialog button press by clearing the shared time-dialog flag, closing the dialog, and
 * then calling the SDK's logout with false.
 */
package com.valraren.gamesdk.utils

import android.content.DialogInterface
import android.util.Log
import com.valraren.gamesdk.core.SplayGameSDK

class DismissDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        Log.i(Utils.TAG + "_onSendDataTimePlayerSuccess", " dismiss dialog")
        Utils.isShowDialogTime = false
        dialog.dismiss()
        SplayGameSDK.getInstance().logout(false)
    }

}
