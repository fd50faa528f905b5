/*
 * Shows a web page inside a dialog. It loads the URL passed under "WEBVIEW_LINK", or a default
 * address when that key is absent. onCreate reads the argument before onCreateView builds the
 * WebView, sets its settings, cookies and clients, and loads the link. Web links stay in the view,
 * other schemes go to external apps, and page events and errors are only logged. Closing and an
 * empty link both go through dismisDialog, which dismisses the enclosing DialogFragment.
 */
package com.valraren.gamesdk.fragmentsimport

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.valraren.splay.R

class WebviewFragment : BaseFragment() {

    /**
     * Default used when the arguments lack the "WEBVIEW_LINK" key. onCreate replaces it before
     * onCreateView reads it.
     */
    private var link : String = "https://www.google.com/"

    override fun initActions() {

    }

    override fun initVariables() {

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_web, container, false)
        val btnClose = view.findViewById<ImageButton>(R.id.btn_close)
        btnClose.setOnClickListener {
            dismisDialog()
        }

        // link is empty only when "WEBVIEW_LINK" was present but empty or null. The view is
        // returned without loading anything.
        if (link.isEmpty()) {
            Toast.makeText(requireContext(), getString(R.string.invalid_url), Toast.LENGTH_SHORT)
                .show()
            dismisDialog()
            return view
        }

        val wv  = view.findViewById<WebView>(R.id.webview)
        // Enables scripts, DOM storage and wide-viewport layout zoomed out to fit, and lets
        // scripts open windows. It blocks file access and lets http content load on https pages.
        with(wv.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            allowFileAccess = false
            javaScriptCanOpenWindowsAutomatically = true
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }

        // Cookies
        CookieManager.getInstance().setAcceptCookie(true)
        // Third-party cookies are set per WebView, so this call needs wv and has to come after it
        // is found.
        CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true)

        wv.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                Log.i(
                    TAG,
                    "JS Console: ${consoleMessage?.message()} -- line ${consoleMessage?.lineNumber()} of ${consoleMessage?.sourceId()}"
                )
                // Returning true marks the message as handled, so this log line is its only
                // record.
                return true
            }
        }

        wv.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // A null request or a null scheme returns false, which leaves the load to the
                // WebView.
                val url = request?.url ?: return false
                Log.i(TAG, "shouldOverrideUrlLoading - url = $url")
                val scheme = url.scheme ?: return false

                // Nếu là link web thường → để WebView xử lý
                if (scheme == "http" || scheme == "https") {
                    return false // WebView tự load
                } else {
                    try {
                        // Mở app ngoài bằng ACTION_VIEW
                        val intent = Intent(Intent.ACTION_VIEW, url)
                        // Other schemes, such as mailto: or tel:, become an ACTION_VIEW intent
                        // limited to browsable activities. Clearing the component and selector
                        // makes it resolve only by its data and category.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        intent.selector = null
                        requireActivity().startActivity(intent)
                    } catch (e: Exception) {
                        // A missing handler or any other failure is only logged. True is still
                        // returned, so the WebView never loads that URL.
                        Log.e(TAG, "Cannot handle URL: $url", e)
                    }
                    return true // Chặn WebView load
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                Log.i(TAG, "onPageStarted - url = $url")
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Log.i(TAG, "onPageFinished - url = $url")
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                Log.e(TAG, "onReceivedError - url = ${request?.url}, error = ${error?.description}")
                // Errors are logged and passed to the default handler; nothing is shown to the
                // user and the dialog stays open.
                super.onReceivedError(view, request, error)
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                Log.e(TAG, "onReceivedHttpError - url = ${request?.url}, status = ${errorResponse?.statusCode}")
                super.onReceivedHttpError(view, request, errorResponse)
            }
        }

        Log.i(TAG, "type2 = $link")
        // Loading after both clients are attached lets the first navigation pass through them.
        wv.loadUrl(link)


        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before onCreateView, so link holds its final value when the WebView is built.
        arguments?.let { bundle ->
            if (bundle.containsKey("WEBVIEW_LINK")) {
                // A null value becomes "". That triggers the toast and dismissal below as well as
                // the empty check in onCreateView.
                link = bundle.getString("WEBVIEW_LINK", "")
                Log.i(TAG, "type = $link")
                if (link.isEmpty()) {
                    Toast.makeText(requireContext(), "Đường dẫn không hợp lệ", Toast.LENGTH_SHORT).show()
                    dismisDialog()
                }
            }
        }
    }

    fun dismisDialog() {
        // Needs a parent fragment with a child tagged "WebviewFragment". requireParentFragment
        // throws when there is no parent, and the !! throws when no such child exists.
        val fragment = requireParentFragment().childFragmentManager.findFragmentByTag("WebviewFragment")!!
        val parentFragment = fragment.parentFragment
        // The found fragment's parent must be a DialogFragment or the cast throws. With no parent,
        // only a log line is written.
        if (parentFragment != null) {
            Log.i(TAG, "test")
            (parentFragment as DialogFragment).dismiss()
        } else {
            Log.i(TAG, "null")
        }
    }
}
