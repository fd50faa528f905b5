/*
 * Shows one detail item, fetched by an integer id, in a WebView with a title and date line, and in
 * portrait adds a row of shortcut buttons whose targets are read from SharedPrefHelper string
 * keys. onCreate reads the "id" argument and starts the SplayNetworkHelper request. onCreateView
 * binds the views the success listener later writes into, so the response must arrive after the
 * view exists. A shortcut is hidden when its stored value is empty or the text "null". The hotline
 * button asks for CALL_PHONE at runtime, and onRequestPermissionsResult places the call once it is
 * granted.
 */
package com.valraren.gamesdk.fragments

import android.Manifest.permission.CALL_PHONE
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

import com.android.volley.Response
import com.valraren.gamesdk.core.SplayHelper
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.helper.SplayPrefHelper.Companion.getInstance
import com.valraren.gamesdk.models.DetailTinTuc
import com.valraren.gamesdk.utils.SharedPrefHelper
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.utils.Utils.Companion.getDateForDetail
import com.valraren.gamesdk.utils.Utils.Companion.getFacebookPageURL
import com.valraren.gamesdk.utils.Utils.Companion.getScreenOrientation
import com.valraren.gamesdk.utils.Utils.Companion.getTimeSuKien
import com.valraren.gamesdk.widgets.DetailTinTucDialog
import com.valraren.splay.R

import java.util.ArrayList

import org.json.JSONObject

class Fragment_Detail : Fragment() {
    private var detailTinTucDialog: DetailTinTucDialog? = null
    /**
     * Runtime simple class name, used as the tag for every log line in this fragment.
     */
    private val TAG = this.javaClass.simpleName
    private lateinit var mNetworkHelper: SplayNetworkHelper
    /**
     * Filled from the "id" argument in onCreate; stays 0 when the key is missing.
     */
    private var id_detail: Int = 0
    private lateinit var listDetail: ArrayList<DetailTinTuc>
    /**
     * Incremented in onSuccessTinTuc and never reset, so matches add up across responses.
     */
    private var count = 0
    /**
     * Set to the host activity in onAttach and later used for preference reads, toasts and the
     * permission re-check.
     */
    private lateinit var mContext: Context
    private lateinit var preferenceHelper: SplayPrefHelper
    private lateinit var mDetail_view: WebView
    private lateinit var nwHelper: SplayNetworkHelper
    private lateinit var txtTitle: TextView
    private lateinit var txtDate: TextView
    private lateinit var mParent: View
    private lateinit var iBback: ImageButton
    private lateinit var ibClose: ImageButton
    /**
     * These shortcut views are bound only in portrait; in landscape they stay null, so each ?.
     * listener setup below does nothing.
     */
    private var btn_trangchu: ImageButton? = null
    private var btn_ib_fb: ImageButton? = null
    private var btn_group: ImageButton? = null
    private var btn_chat: ImageButton? = null
    private var btn_cskh: ImageButton? = null
    private var txtTrangchu: TextView? = null
    private var txtFanpage: TextView? = null
    private var txtGroup: TextView? = null
    private var txtMessage: TextView? = null
    private var txtCSKH: TextView? = null
    private var txtHotline: TextView? = null
    private var llTrangchu: LinearLayout? = null
    private var llFanpage: LinearLayout? = null
    private var llGroup: LinearLayout? = null
    private var llChat: LinearLayout? = null
    private var llMobile: LinearLayout? = null
    /**
     * The same code is passed to requestPermissions and checked in onRequestPermissionsResult to
     * pick out this request.
     */
    private val PERMISSION_REQUEST_CODE = 200

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Stores the activity rather than the passed context, so later uses get an Activity.
        mContext = requireActivity()
    }

    @SuppressLint("WrongViewCast")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        mParent = inflater.inflate(R.layout.fragment_detail_ingame, container, false)
        preferenceHelper = getInstance(mContext)
        nwHelper = SplayNetworkHelper.getInstance()!!
        mDetail_view = mParent.findViewById(R.id.txtDetail)
        // JavaScript and DOM storage are turned on for the loaded HTML. LOAD_CACHE_ELSE_NETWORK
        // serves cached resources even when they are stale. Overview mode together with the wide
        // viewport scales the page to the WebView width.
        val webSettings = mDetail_view.settings
        webSettings.javaScriptEnabled = true
        mDetail_view.overScrollMode = WebView.OVER_SCROLL_NEVER
        webSettings.domStorageEnabled = true
        webSettings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        mDetail_view.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        mDetail_view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        iBback = mParent.findViewById(R.id.iBback)
        ibClose = mParent.findViewById(R.id.ibClose)
        txtTitle = mParent.findViewById(R.id.txtTitle)
        txtDate = mParent.findViewById(R.id.txtDate)
        // Only the portrait layout binds the shortcut row, and the visibility checks run right
        // after binding because they act on those views.
        if (getScreenOrientation(requireActivity()) == Configuration.ORIENTATION_PORTRAIT) {
            btn_trangchu = mParent.findViewById(R.id.btn_trangchu)
            btn_ib_fb = mParent.findViewById(R.id.btn_ib_fb)
            btn_group = mParent.findViewById(R.id.btn_group)
            btn_chat = mParent.findViewById(R.id.btn_chat)
            btn_cskh = mParent.findViewById(R.id.btn_cskh)
            txtTrangchu = mParent.findViewById(R.id.txtTrangchu)
            txtFanpage = mParent.findViewById(R.id.txtFanpage)
            txtGroup = mParent.findViewById(R.id.txtGroup)
            txtMessage = mParent.findViewById(R.id.txtMessage)
            txtCSKH = mParent.findViewById(R.id.txtCSKH)
            txtHotline = mParent.findViewById(R.id.txtHotline)

            llTrangchu = mParent.findViewById(R.id.llTrangchu)
            llFanpage = mParent.findViewById(R.id.llFanpage)
            llGroup = mParent.findViewById(R.id.llGroup)
            llChat = mParent.findViewById(R.id.llChat)
            llMobile = mParent.findViewById(R.id.llMobile)

            checkShowButtonTrangchu()
            checkShowButtonFanppage()
            checkShowButtonGroup()
            checkShowButtonMessage()
            checkShowButtonCallHotline()
        }
        btn_trangchu?.setOnClickListener {
            try {
                // With no "websiteUrl" stored, the empty default is parsed. Any failure to start
                // an activity, such as no app handling the URI, is logged and the click does
                // nothing.
                val url = SharedPrefHelper.readString(activity, "websiteUrl", "")
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent)
            } catch (e: Exception) {
                Log.e(TAG, "Exception = " + e.message)
            }
        }
        btn_ib_fb?.setOnClickListener {
            // The URL is read outside the try so the fallback below can reuse it.
            val url = SharedPrefHelper.readString(activity, "fanpageUrl", "")
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(getFacebookPageURL(url))
                startActivity(intent)
            } catch (e: Exception) {
                Log.e(TAG, "btn_ib_fb click - e = " + e.message)
                // Fall back to opening the plain page URL
                try {
                    val intent_fb = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent_fb)
                } catch (e2: Exception) {
                    Log.e(TAG, "btn_ib_fb click - e1 = " + e2.message)
                }
            }
        }
        btn_group?.setOnClickListener {
            // The group link is handed to Utils.startFBbyLink with the activity, and any exception
            // it throws is only logged.
            val url = SharedPrefHelper.readString(activity, "groupUrl", "")
            try {
                Utils.startFBbyLink(url, requireActivity())
            } catch (e: Exception) {
                Log.e(TAG, "btn_group click - Exception = " + e.message)
            }
        }
        btn_chat?.setOnClickListener {
            val url = SharedPrefHelper.readString(activity, "messagerUrl", "")
            Log.i(TAG, "url messager = " + url)
            // The last path segment of the messenger URL is the conversation id
            val id_message = url.substring(url.lastIndexOf("/") + 1)
            Log.i(TAG, "id_message = " + id_message)
            val fb_scheme: String
            try {
                fb_scheme = "fb://messaging/$id_message"
                val intent_fb = Intent(Intent.ACTION_VIEW, Uri.parse(fb_scheme))
                startActivity(intent_fb)
            } catch (e1: Exception) {
                Log.e(TAG, "btn_chat - Exception = " + e1.message)
                try {
                    val intent_fb = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent_fb)
                } catch (e2: Exception) {
                    Log.e(TAG, "btn_chat click - e1 = " + e2.message)
                }
            }
        }
        btn_cskh?.setOnClickListener {
            // CALL_PHONE permission is needed before dialing the hotline
            if (checkPermission()) {
                try {
                    // The stored number defaults to "" here, while the permission-result path uses
                    // a different default.
                    val mobile = SharedPrefHelper.readString(activity, "mobile", "")
                    callPhone(
                        mobile
                    )
                } catch (e: Exception) {
                    Log.e(TAG, "btn_cskh - Exception = " + e.message)
                }
            } else {
                requestPermission()
            }
        }
        // Looks for a fragment tagged "Fragment_Detail" among this fragment's own children and
        // removes it. commit() is asynchronous, so the removal happens after onCreateView returns.
        val fragmentInfo =
            childFragmentManager.findFragmentByTag(
                "Fragment_Detail"
            )
        if (fragmentInfo != null) {
            Log.i(TAG, "1 remove dialog fragment")
            childFragmentManager.beginTransaction().remove(fragmentInfo).commit()
        } else
            Log.i(TAG, "2 test remove")

        iBback.setOnClickListener {
            Log.i(TAG, "back key")
            // The lookup needs this fragment to be added under the tag "Fragment_Detail" in the
            // parent fragment's child manager, and that parent must be a DialogFragment. Otherwise
            // the !! or the cast throws. Dismissing the dialog removes this fragment with it.
            val childFragment = requireParentFragment().childFragmentManager.findFragmentByTag("Fragment_Detail")
            val parent = childFragment!!.parentFragment
            if (parent != null) {
                Log.i(TAG, "test")
                (parent as DialogFragment).dismiss()
            } else
                Log.i(TAG, "null")
        }
        ibClose.setOnClickListener {
            // Close ends the whole host activity with RESULT_OK, not just the dialog.
            requireActivity().setResult(Activity.RESULT_OK)
            requireActivity().finish()
        }
        return mParent
    }

    /**
     * Hides the website shortcut when "websiteUrl" is empty or the literal "null". In portrait the
     * whole LinearLayout is hidden; in the other branch only the button and its label are hidden.
     */
    private fun checkShowButtonTrangchu() {
        val url = SharedPrefHelper.readString(requireActivity(), "websiteUrl", "")
        Log.i(TAG, "checkShowButtonFanppage - url = " + url)
        if (TextUtils.isEmpty(url) || TextUtils.equals("null", url)) {
            if (getScreenOrientation(requireActivity()) == Configuration.ORIENTATION_PORTRAIT) {
                    llTrangchu?.visibility = View.GONE
            } else {
                btn_trangchu?.visibility = View.GONE
                txtTrangchu?.visibility = View.GONE
            }
        }
    }

    /**
     * Same rule for "fanpageUrl", acting on the fanpage layout, or on its button and label.
     */
    private fun checkShowButtonFanppage() {
        val url = SharedPrefHelper.readString(requireActivity(), "fanpageUrl", "")
        Log.i(TAG, "checkShowButtonFanppage - url = " + url)
        if (TextUtils.isEmpty(url) || TextUtils.equals("null", url)) {
            if (getScreenOrientation(requireActivity()) == Configuration.ORIENTATION_PORTRAIT) {
                    llFanpage?.visibility = View.GONE
            } else {
                btn_ib_fb?.visibility = View.GONE
                txtFanpage?.visibility = View.GONE
            }
        }
    }

    /**
     * Same rule for "groupUrl", acting on the group layout, or on its button and label.
     */
    private fun checkShowButtonGroup() {
        val url = SharedPrefHelper.readString(requireActivity(), "groupUrl", "")
        Log.i(TAG, "checkShowButtonGroup - url = " + url)
        if (TextUtils.isEmpty(url) || TextUtils.equals("null", url)) {
            if (getScreenOrientation(requireActivity()) == Configuration.ORIENTATION_PORTRAIT) {
                    llGroup?.visibility = View.GONE
            } else {
                btn_group?.visibility = View.GONE
                txtGroup?.visibility = View.GONE
            }
        }
    }

    /**
     * Same rule for "messagerUrl", acting on the chat layout, or on its button and label.
     */
    private fun checkShowButtonMessage() {
        val url = SharedPrefHelper.readString(requireActivity(), "messagerUrl", "")
        Log.i(TAG, "checkShowButtonGroup - url = " + url)
        if (TextUtils.isEmpty(url) || TextUtils.equals("null", url)) {
            if (getScreenOrientation(requireActivity()) == Configuration.ORIENTATION_PORTRAIT) {
                    llChat?.visibility = View.GONE
            } else {
                btn_chat?.visibility = View.GONE
                txtMessage?.visibility = View.GONE
            }
        }
    }

    /**
     * Same rule for "mobile". The non-portrait branch hides three views, including both hotline
     * labels.
     */
    private fun checkShowButtonCallHotline() {
        val mobile = SharedPrefHelper.readString(requireActivity(), "mobile", "")
        Log.i(TAG, "checkShowButtonGroup - url = " + mobile)
        if (TextUtils.isEmpty(mobile) || TextUtils.equals("null", mobile)) {
            if (getScreenOrientation(requireActivity()) == Configuration.ORIENTATION_PORTRAIT) {
                    llMobile?.visibility = View.GONE
            } else {
                btn_cskh?.visibility = View.GONE
                txtHotline?.visibility = View.GONE
                txtCSKH?.visibility = View.GONE
            }
        }
    }

    private fun requestData(id: Int) {
        // The singleton is asserted non-null, and the listeners built below receive the result
        // asynchronously.
        mNetworkHelper = SplayNetworkHelper.getInstance()!!
        mNetworkHelper.requestDetailTinTuc(id, onSuccessDetailTinTuc(), onFailedTinTuc())
    }

    private fun checkPermission(): Boolean {
        // Checked on each click, so a permission revoked in settings sends the user back to the
        // request flow.
        val result = ContextCompat.checkSelfPermission(
            requireActivity(),
            CALL_PHONE
        )
        return result == PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermission() {
        // Uses the fragment's own requestPermissions, so the result comes back to this fragment's
        // onRequestPermissionsResult.
        requestPermissions(
            arrayOf(CALL_PHONE),
            PERMISSION_REQUEST_CODE
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // grantResults is empty when the request is interrupted, and that case counts as
            // denied.
            val permissionGranted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            if (permissionGranted) {
                try {
                    callPhone(
                        SharedPrefHelper.readString(mContext, "mobile", "0000 0000")
                    )
                } catch (e: Exception) {
                    Log.e(TAG, "Exception = " + e.message)
                }
            } else {
                Toast.makeText(mContext, "Permission Denied", Toast.LENGTH_SHORT)
                    .show()
                // After a denial the status is checked again. OK on the explanation dialog asks
                // again, so repeated denials can bring the dialog back each time; Cancel just
                // closes it.
                if (ContextCompat.checkSelfPermission(
                        mContext,
                        CALL_PHONE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    showMessageOKCancel(
                        "You need to allow access permissions"
                    ) { _, _ ->
                        requestPermission()
                    }
                }
            }
        }
    }

    private fun showMessageOKCancel(
        message: String,
        okListener: DialogInterface.OnClickListener
    ) {
        // Builds a dialog with an OK button that runs okListener and a Cancel button with no
        // action, then shows it at once.
        AlertDialog.Builder(requireActivity())
            .setMessage(message)
            .setPositiveButton("OK", okListener)
            .setNegativeButton("Cancel", null)
            .create()
            .show()
    }

    /**
     * ACTION_CALL dials with no confirmation and needs CALL_PHONE. The number is placed into the
     * tel: URI as stored, without encoding.
     */
    private fun callPhone(phone: String) {
        val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$phone"))
        startActivity(intent)
    }

    /**
     * Parses the response into listDetail and uses only its first entry. An empty list or a parse
     * error throws inside the try and is only logged, so the views keep their layout defaults.
     * Every "emoji.php" substring in the content is removed before the content is wrapped in a
     * minimal HTML page with a device-width viewport and a zero body margin.
     */
    private fun onSuccessDetailTinTuc(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            Log.i(TAG,"onSuccessTinTuc = "+response)
            try {
                listDetail = SplayHelper.parseJsonObjectDetailTinTuc(response)
                Log.i(TAG,"listDetail = "+ listDetail)
                val content =
                    "<!DOCTYPE html><html><head>    " +
                            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">    " +
                            "<style>body { margin: 0; padding: 0; }</style></head><body>" +
                            listDetail.get(0).content.replace(
                                "emoji.php",
                                ""
                            ).trim() +
                            "</body></html>"
                // The charset is named in the MIME type so that non-ASCII text in the content
                // decodes as UTF-8. Base64 keeps a '#' or '%' in the content as text.
                mDetail_view.loadData(
                    Base64.encodeToString(content.trim().toByteArray(), Base64.NO_PADDING), "text/html; charset=utf-8", "base64"
                )
                // Events show their end date through getTimeSuKien without scaling. Other items
                // multiply publishDateInt by 1000 before getDateForDetail, so 5 becomes 5000.
                txtTitle.text = listDetail[0].title
                if (listDetail[0].isEvent) {
                    Log.i(TAG,"listDetail.get(0).publishDateInt = "+listDetail.get(0).mEventEndDateInt)
                    txtDate.text = getTimeSuKien(listDetail.get(0).mEventEndDateInt)
                } else {
                    txtDate.text = getDateForDetail(listDetail[0].publishDateInt * 1000)
                }
            } catch (e: Exception) {
                Log.e(TAG, "onSuccessDetailTinTuc#Exception: " + e.message)
            }
        }
    }

    /**
     * Counts the parsed items whose mId equals id_detail. If the list is null or empty, count
     * stays 0 (unless earlier responses raised it), and the date is then set from
     * listDetail[0].publishDateInt without scaling. A null element makes tt!! throw.
     */
    private fun onSuccessTinTuc(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            Log.i(TAG,"onSuccessTinTuc = "+response)
            val listTinTuc = SplayHelper.parseJsonObjectTinTuc(response)
            if (listTinTuc != null && listTinTuc.size > 0) {
                for (tt in listTinTuc) {
                    if (tt!!.mId == id_detail)
                        count++
                }
            }
            if (count == 0){
                txtDate.text = getTimeSuKien(listDetail[0].publishDateInt)
            }
        }
    }

    private fun onFailedTinTuc(): Response.ErrorListener {
        // Errors are only logged; no view is changed and nothing is retried.
        return Response.ErrorListener { error ->
            Log.e(TAG,"onFailedTinTuc = "+error)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The request starts here, before onCreateView, so the views it fills must be bound before
        // the response comes back.
        if (arguments != null) {
            // A missing "id" key yields 0, and a request is still made with that value.
            id_detail = arguments!!.getInt("id", 0)
            requestData(id_detail)
        }
    }
}
