/*
 * Only btn_cancel acts: it logs the click and clears the SDK's stored preferences. Other buttons
 * do nothing here.
 */
package com.valraren.gamesdk.core

import android.view.View
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

/** Locked account: closing the dialog forgets the stored account. */
class LockedAccountClickListener(private val sdk: SplayGameSDK) : DialogManager.CustomDialogOnClick {
    override fun onClick(v: View) {
        if (v.id == R.id.btn_cancel) {
            AnalyticsHelper.sendEvent(Constants.DIALOG_LOCKED_ACC, "click", "cancel")
            // If getPreferenceHelper returns null, nothing is cleared.
            sdk.getPreferenceHelper()?.clear()
        }
    }
}
