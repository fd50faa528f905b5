package com.valraren.gamesdk.core

import android.content.Intent
import android.view.View
import com.valraren.gamesdk.AuthenActivity
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

/** Guest trying to pay: OK opens guest registration (bind account), cancel only closes. */
class BuyInAppItemDialogOnClick : DialogManager.CustomDialogOnClick {
    override fun onClick(v: View) {
        val ok = v.id == R.id.btn_ok
        AnalyticsHelper.sendEvent(Constants.DIALOG_GUEST_ACC_PAYMENT, "click", if (ok) "ok" else "cancel")
        if (ok) v.context.startActivity(
            Intent(v.context, AuthenActivity::class.java).putExtra(Constants.FRAGMENT_NAME, Constants.FRAGMENT_GUEST_REGISTER)
        )
    }
}
