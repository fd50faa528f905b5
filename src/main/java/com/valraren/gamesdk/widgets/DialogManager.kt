/*
 * Builds and shows modal AlertDialogs over an Activity, one method per screen, and reports button
 * taps to the caller. Most methods inflate a custom layout, check that the Activity is not
 * finishing, show the dialog with a transparent window background, then wire buttons that dismiss
 * it and pass the tapped View to a callback. The Context must be an Activity; a cast failure
 * inside the try block is caught and logged, so no dialog appears. The object holds no state
 * besides its log tag, and the two nested interfaces carry the results back.
 */
package com.valraren.gamesdk.widgets

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.CountDownTimer
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.models.Server
import com.valraren.gamesdk.utils.LocaleManager
import com.valraren.splay.R

object DialogManager {
    /**
     * The log tag is the object's simple class name, shared by most methods here.
     */
    private val TAG: String = DialogManager::class.java.simpleName

    /**
     * Shows a non-cancelable dialog with a title, a message and a single OK button. The caller's
     * listener, or a default that only dismisses, handles the tap.
     */
    fun showPositiveDialog(
            context: Context,
            title: String?,
            message: CharSequence?,
            listener: DialogInterface.OnClickListener?
    ) {
        Log.i(TAG, "showPositiveDialog")
        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)
        builder.setMessage(message)
        var buttonListener = listener
        // A null listener gets a default that dismisses the dialog, so the OK button always closes
        // it.
        if (buttonListener == null) {
            buttonListener = DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
        } else {
            Log.i(TAG, "listener not null")
        }
        builder.setPositiveButton(R.string.ok, buttonListener)
        builder.setCancelable(false)
        try {
            // A Context that is not an Activity throws ClassCastException here; the catch below
            // logs it and nothing is shown.
            if (!(context as Activity).isFinishing) {
                Log.i(TAG, "show dialog")
                builder.show()
            } else Log.i(TAG, "context null")
        } catch (e: Exception) {
            Log.e(TAG, "showPositiveDialog#Exception: " + e.message)
        }
    }

    /**
     * Shows the same OK dialog as showPositiveDialog, but checks the Context type and Activity
     * state up front. It returns early with a warning instead of relying on the exception handler.
     */
    fun showDialogForUserPlayGame(context: Context, title: String?, message: CharSequence?, listener: DialogInterface.OnClickListener?) {
        Log.i(TAG, "showDialogForUserPlayGame called")

        if (context !is Activity) {
            Log.w(TAG, "Context is not an Activity: ${context.javaClass.name}")
            return
        }

        val activity = context

        if (activity.isFinishing) {
            Log.w(TAG, "Activity is finishing")
            return
        }

        // A destroyed Activity has no window to attach to, so it is checked separately from
        // isFinishing.
        if (activity.isDestroyed) {
            Log.w(TAG, "Activity is destroyed")
            return
        }

        try {
            val builder = AlertDialog.Builder(context)
            builder.setTitle(title)
            builder.setMessage(message)
            builder.setCancelable(false)
            // The wrapper lets a null listener fall back to dismissing, and otherwise hands the
            // click and button index to the caller unchanged.
            builder.setPositiveButton(R.string.ok) { dialog, which ->
                if (listener != null) {
                    listener.onClick(dialog, which)
                } else {
                    dialog.dismiss()
                }
            }
            Log.i(TAG, "Showing dialog...")
            builder.show()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to show dialog: ${e.message}", e)
        }
    }

    /**
     * Shows the remove-user confirmation, whose OK button counts down and confirms automatically
     * after about five seconds. A tap or the timeout reaches the listener once. With a null
     * listener neither the button nor the timer closes the dialog, and it is not cancelable.
     */
    fun showPositiveDialogRemoveUser(
            context: Context,
            title: String?,
            message: CharSequence?,
            listener: CustomDialogOnClick?
    ) {
        val builder = AlertDialog.Builder(context)
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_remove_user, null)
        builder.setView(dialogView)
        builder.setCancelable(false)
        try {
            if (!(context as Activity).isFinishing) {
                val dialog: AlertDialog = builder.show()
                val window: Window? = dialog.window
                window!!.setBackgroundDrawableResource(android.R.color.transparent)
                dialog.setCanceledOnTouchOutside(false)
                val btnOk: Button = dialogView.findViewById(R.id.btn_ok)
                val messageText: TextView = dialogView.findViewById(R.id.lbl_content)
                messageText.text = message.toString()
                // Dismissing before the callback fires the dismiss listener registered below,
                // which cancels the timer.
                btnOk.setOnClickListener { v ->
                    if (listener != null) {
                        dialog?.dismiss()
                        listener.onClick(v)
                    }
                }
                // Counts down on the OK button, then confirms automatically
                val timer = object : CountDownTimer(5000, 1000) {
                    @SuppressLint("SetTextI18n")
                    override fun onTick(millisUntilFinished: Long) {
                        // Integer division truncates, so 4,999 ms left shows 4 and 999 ms left
                        // shows 0.
                        val secondsLeft = millisUntilFinished / 1000
                        btnOk.text = context.getString(R.string.lbl_title_dialog_out_timer,"$secondsLeft")
                    }

                    override fun onFinish() {
                        if (listener != null) {
                            // An OK tap closes the dialog, and closing it stops the timer, so
                            // the listener is not called a second time here.
                            if (dialog.isShowing) {
                                dialog.dismiss()
                            }
                            // A timeout passes the inflated root view, while a tap passes btnOk.
                            // The callback can tell the two apart by the view it receives.
                            listener.onClick(dialogView)
                        }
                    }
                }.start()
                dialog.setOnDismissListener { timer.cancel() }
            }
        } catch (e: Exception) {
            Log.e("Dialog", "" + e.message)
        }
    }

    /**
     * Shows the update-info layout with two buttons. Each button dismisses the dialog and passes
     * its own View, so the caller tells OK from btn_guest_login by the view id.
     */
    fun showUpdateInfoDialog(context: Context?, listener: CustomDialogOnClick?) {
        val builder = AlertDialog.Builder(context)
        // A null context throws here, before the try block, so callers must pass one.
        val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_update_info, null)
        builder.setView(dialogView)
        builder.setCancelable(false)
        try {
            if (!(context as Activity).isFinishing) {
                val dialog: AlertDialog = builder.show()
                val window: Window? = dialog.window
                window!!.setBackgroundDrawableResource(android.R.color.transparent)
                dialog.setCanceledOnTouchOutside(false)
                val btnOk: Button = dialogView.findViewById(R.id.btn_ok)
                val btnCancel: Button = dialogView.findViewById(R.id.btn_guest_login)
                btnOk.setOnClickListener { v ->
                    if (listener != null) {
                        dialog?.dismiss()
                        listener.onClick(v)
                    }
                }
                btnCancel.setOnClickListener { v ->
                    if (listener != null) {
                        dialog?.dismiss()
                        listener.onClick(v)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("Dialog", "" + e.message)
        }
    }

    /**
     * Lists server names and reports the chosen server's id as a string through the KOL callback.
     * The close button dismisses without a callback.
     */
    fun showDialogListServer(context: Context?, listServer: ArrayList<Server>, listener: CustomDialogKOLOnClick?) {
        Log.i(TAG, "showDialogListServer")
        val builder = AlertDialog.Builder(context)
        val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_show_list_server, null)
        builder.setView(dialogView)
        try {
            if (!(context as Activity).isFinishing) {
                val dialog: AlertDialog = builder.show()
                val window: Window? = dialog.window
                window!!.setBackgroundDrawableResource(android.R.color.transparent)
                dialog.setCanceledOnTouchOutside(false)
                // Names are added in listServer order, so an adapter position is also an index
                // into listServer.
                val listServerName: MutableList<String> = mutableListOf()
                for (server in listServer) {
                    listServerName.add(server.serverName)
                }
                val lv: ListView = dialogView.findViewById(R.id.lvListServer)
                val btnClose: ImageButton = dialogView.findViewById(R.id.btnclose)
                val arrayAd: ArrayAdapter<String> = ArrayAdapter(context, android.R.layout.simple_list_item_1, listServerName)
                lv.adapter = arrayAd
                // The loop compares each server by reference with listServer[pos]. With distinct
                // objects exactly one matches: tapping row 2 whose serverId is 17 sends "17". If
                // the same object appears twice in the list, the callback runs once per copy.
                lv.onItemClickListener = AdapterView.OnItemClickListener { _, _, pos, _ ->
                    for (server in listServer) {
                        if (listServer[pos] === server) {
                            val id: Int = server.serverId
                            Log.i(TAG, "serverId = $id")
                            // The listener must be non-null; the !! throws on the tap, outside the
                            // try block. The callback receives the dialog while it is still
                            // showing, and it is dismissed only afterward.
                            listener!!.onClick(dialogView, id.toString(), dialog)
                            dialog?.dismiss()
                        }
                    }
                }
                btnClose.setOnClickListener { dialog?.dismiss() }
            }
        } catch (e: Exception) {
            Log.e("Dialog", "" + e.message)
        }
        builder.setCancelable(false)
    }

    /**
     * Shows a text field for a KOL username. Send checks that it is not empty and passes the
     * trimmed text and the dialog to the listener.
     */
    fun showInPutKOLDialog(context: Context?, listener: CustomDialogKOLOnClick?) {
        val builder = AlertDialog.Builder(context)
        val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_input_kol, null)
        builder.setView(dialogView)
        try {
            if (!(context as Activity).isFinishing) {
                val dialog: AlertDialog = builder.show()
                val window: Window? = dialog.window
                window!!.setBackgroundDrawableResource(android.R.color.transparent)
                dialog.setCanceledOnTouchOutside(false)
                val btnSend: Button = dialogView.findViewById(R.id.btn_ok)
                val btnclose: ImageButton = dialogView.findViewById(R.id.btnclose)
                val edtUsernameKol: TextInputEditText = dialogView.findViewById(R.id.edt_username_kol)
                val lblInvalid: TextView = dialogView.findViewById(R.id.tv_code_invail)
                btnSend.setOnClickListener { v ->
                    if (listener != null) {
                        val value: String = edtUsernameKol.text.toString()
                        Log.i(TAG, "value_editText = $value")
                        // Emptiness is checked before trimming, so input of "  " passes and the
                        // listener receives "".
                        if (TextUtils.isEmpty(value)) {
                            lblInvalid.visibility = View.VISIBLE
                        } else {
                            Log.i(TAG, "sent click ")
                            lblInvalid.visibility = View.GONE
                            // The dialog is not dismissed here; the callback gets it so the caller
                            // can close it or keep it open, for example after a failed check.
                            listener.onClick(v, edtUsernameKol.text.toString().trim(), dialog)
                        }
                    }
                }
                // The close button dismisses without calling the listener.
                btnclose.setOnClickListener { dialog?.dismiss() }
            }
        } catch (e: Exception) {
            Log.e("Dialog", "" + e.message)
        }
        builder.setCancelable(false)
    }

    @SuppressLint("SetTextI18n", "MissingInflatedId")
    fun showLockedAccountDialog(context: Context?, message: String?, listener: CustomDialogOnClick?) {
        val builder = AlertDialog.Builder(context)
        val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_locked_account, null)
        builder.setView(dialogView)
        builder.setCancelable(false)

        try {
            if (!(context as Activity).isFinishing) {
                val dialog = builder.show()
                val window = dialog.window
                window!!.setBackgroundDrawableResource(android.R.color.transparent)

                // An empty or null message leaves the layout's own text in place.
                if (!TextUtils.isEmpty(message)) {
                    val messageText: TextView = dialogView.findViewById(R.id.lbl_content)
                    messageText.text = message
                }

                // Set up button click listeners
                val btnOk = dialogView.findViewById<Button>(R.id.btn_cancel)
                val btnCall = dialogView.findViewById<Button>(R.id.btn_call)
                // INVISIBLE hides btn_call but keeps its space in the layout. An invisible view
                // gets no taps, so its listener below is never reached.
                btnCall.visibility = View.INVISIBLE
                btnOk.setOnClickListener { v ->
                    if (listener != null) {
                        dialog?.dismiss()
                        listener.onClick(v)
                    }
                }

                btnCall.setOnClickListener { v ->
                    if (listener != null) {
                        dialog?.dismiss()
                        listener.onClick(v)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception = " + e.message)
        }
    }

    @SuppressLint("SetTextI18n", "MissingInflatedId")
    fun showIngameButtonDialog(context: Context?, message: String?, listener: CustomDialogOnClick?) {
        val builder = AlertDialog.Builder(context)
        // Both helper instances are requested and their results discarded. The !! makes a null
        // network helper throw before any dialog is built.
        SplayNetworkHelper.getInstance()!!
        SplayPrefHelper.getInstance(context)
        val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.activity_image_button, null)
        builder.setView(dialogView)
        builder.setCancelable(false)

        try {
            if (!(context as Activity).isFinishing) {
                val dialog = builder.show()
                val window = dialog.window
                window!!.setBackgroundDrawableResource(android.R.color.transparent)

                if (!TextUtils.isEmpty(message)) {
                    val messageText: TextView = dialogView.findViewById(R.id.lbl_content)
                    messageText.text = message
                }

                // Set up button click listeners
                val btnOk = dialogView.findViewById<Button>(R.id.btn_cancel)
                val btnCall = dialogView.findViewById<Button>(R.id.btn_call)
                btnOk.setOnClickListener { v ->
                    if (listener != null) {
                        dialog?.dismiss()
                        listener.onClick(v)
                    }
                }

                btnCall.setOnClickListener { v ->
                    if (listener != null) {
                        dialog?.dismiss()
                        listener.onClick(v)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception = " + e.message)
        }
    }

    @SuppressLint("SetTextI18n")
    fun showGuestLoginRemindDialog(context: Context?, listener: CustomDialogOnClick?) {
        val builder = AlertDialog.Builder(context)
        val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_update_info, null)
        builder.setView(dialogView)
        builder.setCancelable(false)
        try {
            if (!(context as Activity).isFinishing) {
                val dialog = builder.show()
                dialog.setCanceledOnTouchOutside(false)
                val window = dialog.window
                window!!.setBackgroundDrawableResource(android.R.color.transparent)
                val messageText: TextView = dialogView.findViewById(R.id.lbl_content)
                messageText.text = context.getString(R.string.fast_login_account)
                val btnOk = dialogView.findViewById<Button>(R.id.btn_ok)
                btnOk.setText(R.string.btn_bind_account)
                val btnCancel = dialogView.findViewById<Button>(R.id.btn_guest_login)
                btnOk.setOnClickListener { v ->
                    if (listener != null) {
                        dialog?.dismiss()
                        listener.onClick(v)
                    }
                }
                btnCancel.setOnClickListener { v ->
                    if (listener != null) {
                        dialog?.dismiss()
                        listener.onClick(v)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception" + e.message)
        }
    }

    /**
     * Shows the guest warning before payment on the update-info layout. The message and button
     * labels are chosen by the app language.
     */
    fun showGuestLoginPaymentDialog(context: Context, listener: CustomDialogOnClick?) {
        val builder = AlertDialog.Builder(context)
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_update_info, null)
        builder.setView(dialogView)
        builder.setCancelable(false)
        try {
            // No setCanceledOnTouchOutside(false) here; the dialog is not cancelable, so a tap
            // outside does not close it either.
            if (!(context as Activity).isFinishing) {
                val dialog = builder.show()
                val window = dialog.window
                window!!.setBackgroundDrawableResource(android.R.color.transparent)
                val messageText: TextView = dialogView.findViewById(R.id.lbl_content)
                val btnOk = dialogView.findViewById<Button>(R.id.btn_ok)
                val btnCancel = dialogView.findViewById<Button>(R.id.btn_guest_login)
                // TextUtils.equals accepts null, so only an exact "vi" picks the Vietnamese
                // strings. Any other value, including null, gets the default ones.
                if (TextUtils.equals(LocaleManager.getLanguage(context), "vi")) {
                    btnOk.setText(context.getText(R.string.btn_bind_account_vi))
                    btnCancel.setText(context.getText(R.string.cancel_vi))
                    messageText.text = context.getString(R.string.lbl_fast_login_warning_vi)
                } else {
                    messageText.text = context.getString(R.string.lbl_fast_login_warning)
                    btnOk.setText(context.getText(R.string.btn_bind_account))
                    btnCancel.setText(context.getText(R.string.cancel))
                }
                btnOk.setOnClickListener { v ->
                    if (listener != null) {
                        dialog?.dismiss()
                        listener.onClick(v)
                    }
                }
                btnCancel.setOnClickListener { v ->
                    if (listener != null) {
                        dialog?.dismiss()
                        listener.onClick(v)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception = " + e.message)
        }
    }

    /**
     * Receives the tapped View, or the dialog root on the remove-user timeout. Callers distinguish
     * buttons by the view's id.
     */
    interface CustomDialogOnClick {
        fun onClick(v: View)
    }

    /**
     * Receives the view, a string result (a typed username or a server id) and the dialog, so the
     * callee can decide whether to dismiss it.
     */
    interface CustomDialogKOLOnClick {
        fun onClick(v: View, code:String, dialog:AlertDialog)
    }
}
