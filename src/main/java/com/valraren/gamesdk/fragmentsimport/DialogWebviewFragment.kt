package com.valraren.gamesdk.fragmentsimport

import android.content.DialogInterface
import com.valraren.gamesdk.widgets.DetailTinTucDialog

/**
 * "frag_dialog_webview": the intent extras carry "WEBVIEW_LINK" and no "id", so the parent hosts
 * WebviewFragment under the tag "WebviewFragment". Closing it ends the host activity.
 */
class DialogWebviewFragment : DetailTinTucDialog() {
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        activity?.run { if (!isChangingConfigurations) finish() }
    }
}
