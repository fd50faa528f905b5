/*
 * Handles the guest reminder dialog. OK opens the guest register screen with the session's name
 * and id. Any other button finishes login as a guest: it broadcasts com.splay.login.success with
 * the session parcel under SPLAY_USER_SESSION, then shows the welcome message.
 */
package com.valraren.gamesdk.core

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.valraren.gamesdk.AuthenActivity
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

/** Guest reminder: OK opens the guest's account info, which leads to registration (bind account); the other button goes on as guest. */
class GuestLoginClickListener(private val user: SplaySession) : DialogManager.CustomDialogOnClick {
    override fun onClick(v: View) {
        val ctx = v.context
        // Only btn_ok opens registration; every other id is treated as continuing as a guest.
        if (v.id == R.id.btn_ok) {
            AnalyticsHelper.sendEvent(Constants.DIALOG_GUEST_ACC, "click", "ok")
            ctx.startActivity(Intent(ctx, AuthenActivity::class.java).putExtra(Constants.FRAGMENT_NAME, Constants.FRAGMENT_GUEST_REGISTER)
                .putExtra(Constants.SPLAY_USER_NAME, user.userName).putExtra(Constants.SPLAY_USER_ID, user.userId))
        } else {
            AnalyticsHelper.sendEvent(Constants.DIALOG_GUEST_ACC, "click", "cancel")
            val bundle = Bundle()
            bundle.putParcelable(Constants.SPLAY_USER_SESSION, user)
            // This is the login-success action that a host such as ExampleGameActivity listens
            // for; the OK path sends no broadcast from here.
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(Intent("com.splay.login.success").putExtras(bundle))
            Utils.showWelcomeMessage(ctx, user.userName)
        }
    }
}
