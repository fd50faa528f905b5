/*
 * Shared base for the AuthenActivity screens. onAttach fetches the network, preference and log
 * helpers before onCreate, so initVariables can use them. Subclasses wrap requests with send,
 * onResult and onError: send shows one loading dialog, either listener hides it and reports
 * analytics under an api tag, and then the reply either goes on to next or is shown as an error.
 * updateViews rebuilds the login screen in a new language.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.android.volley.Response
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.helper.SplayLogHelper
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.LocaleManager
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

import org.json.JSONObject

/**
 * Base of the AuthenActivity screens: initVariables runs in onCreate (before the views exist),
 * initActions in onViewCreated.
 */
abstract class BaseFragment : Fragment() {
    /**
     * The simple name of the concrete subclass, used as the log tag in onResult.
     */
    protected val TAG: String = javaClass.simpleName
    lateinit var mContext: Context
    protected var mParent: View? = null
    protected var nwHelper: SplayNetworkHelper? = null
    protected var preferenceHelper: SplayPrefHelper? = null
    protected var logger: SplayLogHelper? = null
    protected var mLastClickTime: Long = 0
    private var progressDialog: ProgressDialog? = null
    /**
     * Used by updateViews when it is called without methods.
     */
    private var loginMethods: ArrayList<String>? = null

    abstract fun initVariables()

    abstract fun initActions()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
        nwHelper = SplayNetworkHelper.getInstance()
        preferenceHelper = SplayPrefHelper.getInstance(context)
        logger = SplayLogHelper(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initVariables()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initActions()
    }

    protected fun setTitle(title: String) {
        view?.findViewById<TextView>(R.id.tv_title)?.text = title
    }

    protected fun showLoading(message: String, cancelable: Boolean) {
        // Dismisses any earlier dialog first, so only one is tracked and none is left showing.
        hideLoading()
        progressDialog = ProgressDialog(mContext).apply {
            // An empty message falls back to R.string.loading.
            setMessage(if (TextUtils.isEmpty(message)) getString(R.string.loading) else message)
            setCancelable(cancelable)
            show()
        }
    }

    protected fun hideLoading() {
        // Safe to call when no dialog is showing.
        progressDialog?.dismiss()
        progressDialog = null
    }

    /** Error listener for a request: hides the loading, reports the cause under apiTag and toasts message. */
    protected fun onError(apiTag: String, message: String): Response.ErrorListener {
        return Response.ErrorListener { error ->
            hideLoading()
            // Uses the cause's message of the Volley error; when it is missing or empty, the label
            // is CONNECTION_ERROR itself.
            val cause = error.cause?.message
            AnalyticsHelper.sendEvent(apiTag, Constants.CONNECTION_ERROR,
                if (TextUtils.isEmpty(cause)) Constants.CONNECTION_ERROR else Utils.standardizeLog(cause)!!)
            // Toasts the caller's message, not the error text.
            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show()
        }
    }

    /** Runs a request behind the loading dialog, or toasts the network error when offline. */
    protected fun send(request: () -> Unit) {
        // When offline, no loading dialog is shown and the request is not run.
        if (!Utils.isNetworkAvailable(mContext)) {
            Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
            return
        }
        // The dialog is not cancelable and only the onResult and onError listeners hide it, so the
        // request must use them or the dialog stays up.
        showLoading("", false)
        request()
    }

    /** Success listener: on status true and error_code 0 runs next, otherwise shows the server's message. */
    protected fun onResult(apiTag: String, next: (JSONObject) -> Unit): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger?.info(TAG, response.toString())
            hideLoading()
            // Both checks must pass; a missing error_code reads 0 and a missing status reads
            // false. For example, {"status":true,"error_code":5,"message":"x"} shows the error
            // dialog with "x".
            if (response.optBoolean("status") && response.optInt("error_code") == 0) {
                AnalyticsHelper.sendEvent(apiTag, Constants.SUCCESS, Constants.SUCCESS)
                next(response)
            } else {
                var msg = response.optString("message")
                // optString renders a JSON null as "null", so that literal counts as empty too.
                if (TextUtils.isEmpty(msg) || "null" == msg) msg = getString(R.string.message_data_null)
                AnalyticsHelper.sendEvent(apiTag, Constants.ERROR, Utils.standardizeLog(msg)!!)
                DialogManager.showPositiveDialog(mContext, getString(R.string.error), msg, DialogInterface.OnClickListener { d, _ -> d.dismiss() })
            }
        }
    }

    fun setLoginMethod(methods: ArrayList<String>?) {
        loginMethods = methods
    }

    /** Switches the SDK language and shows the login screen again in it. */
    fun updateViews(languageCode: String, methods: ArrayList<String>?) {
        // setNewLocale returns a context configured for the new language, and its configuration is
        // copied onto mContext's resources so strings loaded through mContext follow it.
        val res = LocaleManager.setNewLocale(mContext, languageCode).resources
        @Suppress("DEPRECATION")
        mContext.resources.updateConfiguration(res.configuration, res.displayMetrics)
        val fragment = LoginFragment()
        // Methods passed in take precedence, then the list from setLoginMethod; when both are
        // null, a null list is stored.
        fragment.arguments = Bundle().apply { putStringArrayList(Constants.SPLAY_LOGIN_METHODS, methods ?: loginMethods) }
        parentFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
    }
}
