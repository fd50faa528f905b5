/*
 * Hosts every SDK screen in one activity. attachBaseContext wraps the base context through
 * LocaleManager, so its resources follow the SDK language. onCreate maps fragment_name to one of
 * two kinds of screen: a DialogFragment shown over the hidden root view, or a full-screen fragment
 * that replaces R.id.container. On recreation it stops after hiding the root view, because the
 * fragment manager restores the fragment itself and adding it again would duplicate it.
 */
package com.valraren.gamesdk

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

import com.valraren.gamesdk.fragmentsimport.DialogIngameFragment
import com.valraren.gamesdk.fragmentsimport.DialogKOLFragment
import com.valraren.gamesdk.fragmentsimport.DialogWebviewFragment
import com.valraren.gamesdk.fragmentsimport.GuestUserInfoFragment
import com.valraren.gamesdk.fragmentsimport.LoginFragment
import com.valraren.gamesdk.fragmentsimport.PaymentFragment
import com.valraren.gamesdk.fragmentsimport.PopUpNotifyAppFragment
import com.valraren.gamesdk.fragmentsimport.RemoveUserFragment
import com.valraren.gamesdk.fragmentsimport.UpdateInformationFragment
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.LocaleManager
import com.valraren.splay.R

/**
 * Hosts the SDK's screens, picked by the extra "fragment_name" (absent: login). The extras are
 * handed on as the screen's arguments. Close and Back end it with RESULT_CANCELED.
 */
class AuthenActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_authen)
        findViewById<View>(R.id.btn_close).setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
        val name = intent.getStringExtra(Constants.FRAGMENT_NAME)
        val dialogTag = DIALOG_TAGS[name]
        // Dialog screens hide the activity's own layout so only the dialog is visible; this runs
        // before the restore check, so the layout stays hidden after recreation too.
        if (dialogTag != null) findViewById<View>(R.id.root_view).visibility = View.GONE
        if (savedInstanceState != null) return
        val fragment: Fragment = when (name) {
            Constants.FRAGMENT_DIALOG -> DialogIngameFragment()
            Constants.FRAGMENT_DIALOG_WEBVIEW -> DialogWebviewFragment()
            Constants.FRAGMENT_DIALOG_KOL -> DialogKOLFragment()
            Constants.POPUP_NOTIFY_APP -> PopUpNotifyAppFragment()
            Constants.FRAGMENT_GUEST_REGISTER -> GuestUserInfoFragment()
            Constants.FRAGMENT_UPDATE_INFORMATION -> UpdateInformationFragment()
            Constants.FRAGMENT_PAYMENT -> PaymentFragment()
            // Both delete-user names open the same fragment, and which one was asked for stays
            // readable in its arguments.
            Constants.FRAGMENT_DELETE_USER_INPUT_PASSWORD, Constants.FRAGMENT_DELETE_USER_INFO -> RemoveUserFragment()
            else -> LoginFragment()
        }
        // An empty bundle is used when there are no extras, so the fragment's arguments are never
        // null.
        fragment.arguments = intent.extras ?: Bundle()
        // The cast relies on the three DIALOG_TAGS screens being DialogFragments; every other name
        // is added to the container.
        if (dialogTag != null) (fragment as DialogFragment).show(supportFragmentManager, dialogTag)
        else supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
    }

    companion object {
        /**
         * The screen names shown as dialogs, each with the fragment tag it is shown under; names
         * missing here become full screens.
         */
        private val DIALOG_TAGS = mapOf(
            Constants.FRAGMENT_DIALOG to Constants.TAG_DIALOG,
            Constants.FRAGMENT_DIALOG_WEBVIEW to Constants.TAG_DIALOG_WEBVIEW,
            Constants.FRAGMENT_DIALOG_KOL to Constants.TAG_DETAIL_DIALOG_KOL
        )
    }
}
