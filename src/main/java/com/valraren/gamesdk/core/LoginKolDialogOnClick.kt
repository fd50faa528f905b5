package com.valraren.gamesdk.core

import android.app.AlertDialog
import android.view.View
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.widgets.DialogManager

/**
 * Send button of the KOL code dialog: stores the code (read by requestDataWithCodeKOL and
 * submitSupport) and sends it. The SDK's listeners close the dialog, then get the token and submit.
 */
open class LoginKolSuccessDialogOnClick(private val sdk: SplayGameSDK) : DialogManager.CustomDialogKOLOnClick {
    override fun onClick(v: View, code: String, dialog: AlertDialog) {
        SplayPrefHelper.getInstance(v.context).inputCode = code
        SplayNetworkHelper.getInstance()!!.requestDataWithCodeKOL(sdk.onSendDataKOLSuccess(dialog), sdk.onSendDataKOLError(dialog))
    }
}

/** The same dialog, opened from the error answer (code 1011) of checkRequestDataKOL. */
class LoginKolErrorDialogOnClick(sdk: SplayGameSDK) : LoginKolSuccessDialogOnClick(sdk)
