package com.valraren.gamesdk.core

import android.content.DialogInterface

/** Check-device error 234 (account must be updated, session cleared): closes and shows the login form again. */
class ErrorDialogClickListener(private val sdk: SplayGameSDK) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        sdk.showLoginForm()
    }
}
