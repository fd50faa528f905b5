/*
 * Shows a stored page in a full-screen web view dialog. The address is read from SharedPrefHelper
 * when the view is created, and an empty one toasts an error and dismisses at once. Dismissal
 * finishes the host activity except while the activity is changing configuration.
 */
package com.valraren.gamesdk.fragmentsimport

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.SharedPrefHelper
import com.valraren.splay.R

/**
 * "frag_dialog_kol": the KOL page (stored under Constants.URL_LINK_KOL) in a web view. Closing it
 * ends the host activity.
 */
class DialogKOLFragment : DialogFragment() {

    override fun onStart() {
        super.onStart()
        // Stretches the dialog window to the full screen once it exists in onStart.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Skipped during a configuration change, so recreation does not end the activity.
        activity?.run { if (!isChangingConfigurations) finish() }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_webview_kol, container, false)
        view.findViewById<View>(R.id.btn_close).setOnClickListener { dismiss() }
        val url = SharedPrefHelper.readString(requireContext(), Constants.URL_LINK_KOL, "")
        // An empty or missing address never reaches the web view. The dialog is dismissed instead,
        // and the inflated view is still returned.
        if (url.isNullOrEmpty()) {
            Toast.makeText(requireContext(), R.string.invalid_url, Toast.LENGTH_SHORT).show()
            dismiss()
        } else {
            val webView: WebView = view.findViewById(R.id.webview_kol)
            // Script execution and DOM storage are both switched on before the page loads.
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            // Setting a plain WebViewClient keeps link navigation inside this web view rather than
            // handing it to an external browser.
            webView.webViewClient = WebViewClient()
            webView.loadUrl(url)
        }
        return view
    }
}
