/*
 * Opens the store page for the package of SplayGameSDK.getAppContext(). It tries the market:
 * scheme first and the web URL when no app handles that. It does nothing without an app context,
 * and the dialog is left open.
 */
package com.valraren.gamesdk.core

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri

/** Forced update: opens the game's store page. */
class UpdateDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val activity = SplayGameSDK.getAppContext() ?: return
        val id = activity.packageName
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$id")))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$id")))
        }
    }
}
