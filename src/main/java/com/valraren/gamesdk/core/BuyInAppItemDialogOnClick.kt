/*
 * Handles the buttons of the guest payment dialog. Any view id other than btn_ok is logged as
 * cancel. Only OK starts AuthenActivity on the guest register screen, passing the user name and id
 * stored in SplayPrefHelper.
 */
package com.valraren.gamesdk.core

import android.content.Intent
import android.view.View
import com.valraren.gamesdk.AuthenActivity
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

/** Guest trying to pay: OK opens the guest's account info, which leads to registration (bind account), cancel only closes. */
class BuyInAppItemDialogOnClick : DialogManager.CustomDialogOnClick {
    override fun onClick(v: View) {
        val ok = v.id == R.id.btn_ok
        AnalyticsHelper.sendEvent(Constants.DIALOG_GUEST_ACC_PAYMENT, "click", if (ok) "ok" else "cancel")
        val pref = SplayPrefHelper.getInstance(v.context)
        if (ok) v.context.startActivity(
            Intent(v.context, AuthenActivity::class.java).putExtra(Constants.FRAGMENT_NAME, Constants.FRAGMENT_GUEST_REGISTER)
                .putExtra(Constants.SPLAY_USER_NAME, pref.userName).putExtra(Constants.SPLAY_USER_ID, pref.userId)
        )
    }
}
