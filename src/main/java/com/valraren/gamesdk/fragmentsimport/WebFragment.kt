/*
 * Shows a web page in a fragment with a close button, choosing the page from the "link" argument.
 * onCreateView calls processArguments to store that argument in type, then resolves the URL from
 * it and from the stored privacy and terms URLs. initActions sets a title from the same field.
 * "tos" and "privacy" map to a stored per-language URL or a bundled asset page, a value containing
 * "http" is loaded as given, and anything else gets the privacy page.
 */
package com.valraren.gamesdk.fragmentsimport

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageButton

import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.splay.R

class WebFragment : BaseFragment() {

    /**
     * Raw "link" argument; it stays empty when no argument is given, which selects the news title
     * and the privacy page.
     */
    private var type : String = ""

    override fun initActions() {
        // Any type other than "tos" or "privacy", including a direct web link, gets the news
        // title.
        if (TextUtils.equals("tos", type)) {
            setTitle(getString(R.string.lbl_title_tos))
        } else
        if (TextUtils.equals("privacy", type)) {
            setTitle(getString(R.string.lbl_pivacy_policy))
        } else {
            setTitle(getString(R.string.lbl_news))
        }
    }

    override fun initVariables() {

    }

    private fun processArguments() {
        if (arguments != null) {
            val bundle = requireArguments()
            if(bundle.containsKey("link")) {
                // A key that is present with a null value makes the !! throw here.
                type = bundle.getString("link")!!
                Log.i(TAG, "type = $type")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_web, container, false)
        val btnClose: ImageButton = view.findViewById(R.id.btn_close)
        processArguments()
        btnClose.setOnClickListener(View.OnClickListener {
            // Closing pops the back stack of the hosting fragment manager.
            requireFragmentManager().popBackStack()
        })

        val wv  = view.findViewById<WebView>(R.id.webview)
        wv.settings.javaScriptEnabled = true

        val splayPref = SplayPrefHelper.getInstance(mContext)!!

        // Default to the privacy page; falls back to the bundled asset when no remote URL is configured
        var url = if (TextUtils.isEmpty(splayPref.getPrivacy_url_en()) &&
            TextUtils.isEmpty(splayPref.getPrivacy_url_vi())
        ) {
            String.format("file:///android_asset/privacy_%s.html", getString(R.string.language))
        } else
        if ("vi".equals(getString(R.string.language))) {
            // When a remote URL exists, the language string picks the vi, km or en getter, and any
            // other language uses en.
            splayPref.getPrivacy_url_vi().toString()
        } else
        if ("km".equals(getString(R.string.language))) {
            splayPref.getPrivacy_url_km().toString()
        } else{
            splayPref.getPrivacy_url_en().toString()
        }

        // Only "tos" and "privacy" recompute the URL. The privacy branch repeats the initial
        // expression, so it yields the same value.
        if(TextUtils.equals("tos", type)) {
            url = if (TextUtils.isEmpty(splayPref.getTos_url_en()) &&
                TextUtils.isEmpty(splayPref.getTos_url_vi())
            ) {
                String.format("file:///android_asset/tos_%s.html", getString(R.string.language))
            } else
            if ("vi".equals(getString(R.string.language))) {
                splayPref.getTos_url_vi().toString()
            } else
            if ("km".equals(getString(R.string.language))) {
                splayPref.getTos_url_km().toString()
            } else{
                splayPref.getTos_url_en().toString()
            }
        } else
        if (TextUtils.equals("privacy", type)) {
            url = if (TextUtils.isEmpty(splayPref.getPrivacy_url_en()) &&
                TextUtils.isEmpty(splayPref.getPrivacy_url_vi())
            ) {
                String.format("file:///android_asset/privacy_%s.html", getString(R.string.language))
            } else
            if ("vi".equals(getString(R.string.language))) {
                splayPref.getPrivacy_url_vi().toString()
            } else
            if ("km".equals(getString(R.string.language))) {
                splayPref.getPrivacy_url_km().toString()
            } else{
                splayPref.getPrivacy_url_en().toString()
            }
        } else
        if (type.contains("http")) {
            url = type
            Log.i(TAG, "url = $url")
        }

        wv.loadUrl(url)

        return view
    }
}
