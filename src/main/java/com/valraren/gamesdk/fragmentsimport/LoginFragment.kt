/*
 * Drives the SDK's login screen. It builds the view from a configuration that decides which of
 * guest, Google and Facebook sign-in appear next to account login and which languages the spinner
 * lists, then turns each button press into a login call through nwHelper. Google and Facebook
 * first run their own sign-in activities, whose results come back through onActivityResult;
 * Facebook then asks the Graph API for the profile before the SDK call. The three login reply
 * listeners read status, error_code and first_login. On success they save the session, broadcast
 * it and finish the host activity; locked accounts get a dialog and inactive ones go to
 * ConfirmMobileFragment. initVariables must fill loginMethods and lang before onCreateView reads
 * them, and initActions needs the input layouts that onCreateView finds.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.volley.Response
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.valraren.gamesdk.core.SplayConfig
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.LocaleManager
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.validator.AppCompatValidate
import com.valraren.gamesdk.validator.Form
import com.valraren.gamesdk.validator.validatorimport.NotEmptyValidator
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.BuildConfig
import com.valraren.splay.R

import org.json.JSONObject

/**
 * Implements View.OnClickListener itself, so every button registered with setOnClickListener(this)
 * is dispatched through the single onClick by view id.
 */
class LoginFragment : BaseFragment(), View.OnClickListener {
    private var btnLogin: Button? = null
    private var btnQuickLogin: RelativeLayout? = null
    private var editUsername: TextInputEditText? = null
    private var editPassword: TextInputEditText? = null
    private var inputLayoutUsername: TextInputLayout? = null
    private var inputLayoutPassword: TextInputLayout? = null
    private var btnForgot: TextView? = null
    private var btnClose: ImageButton? = null
    private var btnLoginFacebook: RelativeLayout? = null
    private var btnLoginGoogle: RelativeLayout? = null
    /**
     * Built in initActions with one NotEmptyValidator on each input layout; onClick submits
     * account login only when form.validate() passes.
     */
    private var form: Form? = null

    /**
     * Counts onItemSelected calls on the language spinner; the first call, which the spinner fires
     * on its own once the adapter and selection are set, sees zero and is ignored, so only later
     * picks reach updateViews.
     */
    var languageSelectionCount = 0
    /**
     * Created in onCreateView and fed every activity result in onActivityResult, which is how the
     * Facebook callback registered below receives its login result.
     */
    private var callbackManager: CallbackManager? = null
    private var dividerGroup: Group? = null
    private var mGoogleSignInClient: GoogleSignInClient? = null

    /**
     * Method keys from the configuration, tested for LOGIN_FAST, LOGIN_GG and LOGIN_FB; stays null
     * until processArguments succeeds.
     */
    private var loginMethods: ArrayList<String>? = null
    /**
     * Language codes separated by '|', as read from the configuration; each code becomes one
     * spinner entry.
     */
    private var lang: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Views come from the inflated fragment layout, except the close button, which is looked
        // up in the host activity's layout and so belongs to the activity rather than to this
        // fragment's view.
        mParent = inflater.inflate(R.layout.fragment_login, container, false)

        editUsername = mParent!!.findViewById(R.id.edt_username)
        editPassword = mParent!!.findViewById(R.id.edt_password)
        inputLayoutUsername = mParent!!.findViewById(R.id.username_float_label)
        inputLayoutPassword = mParent!!.findViewById(R.id.password_float_label)
        btnLogin = mParent!!.findViewById(R.id.btn_login)
        btnQuickLogin = mParent!!.findViewById(R.id.btn_guest_login)
        dividerGroup = mParent!!.findViewById(R.id.group)
        btnLoginGoogle = mParent!!.findViewById(R.id.btn_gg)
        btnLoginFacebook = mParent!!.findViewById(R.id.btn_fb)
        btnClose = requireActivity().findViewById(R.id.btn_close)
        // Requests the user's email along with the default sign-in data; the resulting client is
        // what signIn uses to build the Google sign-in intent.
        val gso: GoogleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build()
        mGoogleSignInClient = GoogleSignIn.getClient(requireActivity(), gso)
        // The guest button gets this listener whatever loginMethods holds; the Google and Facebook
        // buttons get one only when their key is listed below.
        btnQuickLogin!!.setOnClickListener(this)
        btnForgot = mParent!!.findViewById(R.id.txt_forgot_pass)
        // When loginMethods is null, as after a failed config read, this block is skipped and the
        // three buttons keep the visibility set in the layout. The divider group is shown when
        // Google or Facebook is listed and is never hidden here.
        if (loginMethods != null) {
            if (loginMethods!!.contains("LOGIN_FAST")) {
                btnQuickLogin!!.visibility = View.VISIBLE
                btnQuickLogin!!.setOnClickListener(this)
            } else {
                btnQuickLogin!!.visibility = View.GONE
            }
            if (loginMethods!!.contains("LOGIN_GG")) {
                btnLoginGoogle!!.visibility = View.VISIBLE
                btnLoginGoogle!!.setOnClickListener(this)
                dividerGroup!!.visibility = View.VISIBLE
            } else {
                btnLoginGoogle!!.visibility = View.GONE
            }
            if (loginMethods!!.contains("LOGIN_FB")) {
                btnLoginFacebook!!.visibility = View.VISIBLE
                btnLoginFacebook!!.setOnClickListener(this)
                dividerGroup!!.visibility = View.VISIBLE
            } else {
                btnLoginFacebook!!.visibility = View.GONE
            }
        }
        btnLogin!!.setOnClickListener(this)
        btnForgot!!.setOnClickListener(this)
        btnClose!!.setOnClickListener(this)

        val languageSpinner = mParent!!.findViewById<Spinner>(R.id.language_spinner)

        // Pairs each code with a display name, falling back to the code itself when
        // Constants.languageMap has no entry; for lang "vi|en" this yields two pairs in that
        // order, and the spinner shows their names.
        val displayLanguages = lang.split("|").map { code ->
            val displayName = Constants.languageMap[code] ?: code
            code to displayName
        }

        // The adapter holds only the names, while the codes stay in displayLanguages at the same
        // index, which is how a spinner position maps back to a code.
        val adapter = ArrayAdapter(
                mContext!!,
                R.layout.spinner_item_language,
                displayLanguages.map { it.second }
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        languageSpinner.adapter = adapter

        // Preselects the entry whose code equals the stored language; with entries vi and en and a
        // stored en, indexOfFirst gives 1. If no code matches, -1 leaves the spinner at its
        // default position 0.
        val currentLanguage = LocaleManager.getLanguage(mContext!!)
        val selectedIndex = displayLanguages.indexOfFirst { it.first == currentLanguage }
        if (selectedIndex != -1) {
            languageSpinner.setSelection(selectedIndex)
        }

        languageSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Skip initial selection
                Log.i(TAG, "onItemSelected - position: $position")
                if (languageSelectionCount > 0) {
                    // Indexes displayLanguages by the spinner position, which shares its order
                    // with the adapter's list, and passes that code with the current loginMethods
                    // to updateViews.
                    val selectedCode = displayLanguages[position].first

                    Log.i(TAG, "selectedCode - $selectedCode")
                    updateViews(selectedCode, loginMethods)
                }
                // Incremented after the check, so the automatic first callback takes the count
                // from 0 to 1 and every later user choice passes the test.
                languageSelectionCount++
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                // No action needed for now
            }
        }
        // Fills the version label by formatting R.string.version_sdk with R.string.sdk_version.
        val tvSdkVersion = mParent!!.findViewById<TextView>(R.id.txt_sdk)
        val text = mContext!!.getString(R.string.version_sdk)
        tvSdkVersion.text = String.format(text, mContext!!.getString(R.string.sdk_version))
        callbackManager = CallbackManager.Factory.create()
        // Registers the handler that LoginManager calls once callbackManager receives the Facebook
        // activity result in onActivityResult; it serves logins started by the btn_fb branch of
        // onClick.
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                Log.i(TAG, "loginResult = $loginResult")
                // Asks the Graph API for the current user with the fields set below; the lambda
                // runs when executeAsync finishes.
                val request: GraphRequest = GraphRequest.newMeRequest(
                    loginResult.accessToken
                ) { user: JSONObject?, response: GraphResponse? ->
                    try {
                        var userData: JSONObject? = user

                        // Falls back to the raw JSON of the response when the user object is null;
                        // if both are null the toast branch below runs.
                        if (userData == null) {
                            userData = response?.jsonObject
                        }

                        Log.i(TAG, "user = $user, response = $response, userData = $userData")
                        // A Graph error is only logged; the userData check below still decides
                        // whether the SDK call runs.
                        if (response?.error != null) Log.e(TAG, "GraphRequest error: " + response.error?.errorMessage + ", code: " + response.error?.errorCode)
                        if (Utils.isNetworkAvailable(mContext) && userData != null) {
                            // optString returns an empty string for absent fields, so a profile
                            // without email or gender still reaches loginFacebook. The name fills
                            // two of its parameters, the Facebook access token is passed with the
                            // profile, replies go to onLoginFBSuccess and transport failures to
                            // onLoginError tagged api_facebook_login.
                            nwHelper!!.loginFacebook(TAG,
                                    userData.optString("id"),
                                    userData.optString("email"),
                                    userData.optString("name"),
                                    userData.optString("name"),
                                    userData.optString("gender"),
                                    userData.optString("token_for_business"),
                                    loginResult.accessToken.token,
                                    onLoginFBSuccess(),
                                    onLoginError("api_facebook_login")
                            )
                        } else {
                            Log.e(TAG, "Login Facebook failed: userData is null, network=" + Utils.isNetworkAvailable(mContext))
                            Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                        }
                    } catch (ex: Exception) {
                        // Any exception here, including one from the login call, is only logged,
                        // so the user sees no message.
                        Log.e(TAG, "registerCallback#Exception = " + ex.message)
                    }
                }
                val parameters = Bundle()
                // Requests exactly these five fields; each is later read from userData with
                // optString.
                parameters.putString("fields", "id,email,gender,name,token_for_business")
                request.parameters = parameters
                request.executeAsync()
            }

            // Cancel and error from the Facebook flow are only logged; no toast appears and no
            // loading state changes.
            override fun onCancel() {
                Log.e("Login_Facebook", "User_Canceled")
            }

            override fun onError(exception: FacebookException) {
                Log.e("Login_Facebook", "$exception")
            }
        })
        return mParent
    }

    override fun onResume() {
        super.onResume()
        // Sends the display event on every resume, so returning from the Google or Facebook
        // sign-in activity sends it again.
        SplayGameSDK.getInstance().sentEventToServer(mContext, "vtc_complete_display_sdk")
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val drawable = mContext!!.resources.getDrawable(R.drawable.btn_background_facebook)
    }

    private fun signIn() {
        // Launches Google's sign-in activity with RC_SIGN_IN so onActivityResult can tell its
        // result apart and pass it to handleSignInResult.
        val signInIntent: Intent = mGoogleSignInClient!!.getSignInIntent()
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    private fun loginWithGoogle(account: GoogleSignInAccount?) {
        // Does nothing for a null account. toString on a nullable id, email or display name gives
        // the text "null" instead of failing; the reply goes to onLoginGGSuccess and failures to
        // onError with api_google_login and the maintenance message.
        if (account != null) {
            nwHelper!!.loginGoogle(TAG, account.id.toString(),
                    account.email.toString(),
                    account.displayName.toString(),
                    "", onLoginGGSuccess(),
                    onError("api_google_login", getString(R.string.maintain_error_message)))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun initVariables() {
        // Only loads the configuration; its values must be in place before onCreateView reads
        // loginMethods and lang.
        processArguments()
    }

    private fun processArguments() {
        // Reads the configuration through Utils.decrypt with the name config.sdk, parses it as
        // JSON and hands it to SplayConfig.parseConfiguration. Any failure is printed and leaves
        // loginMethods null and lang unchanged, so the screen falls back to the layout's button
        // visibility.
        try{
            val configJsonString = Utils.decrypt("config.sdk", mContext!!)
            val configJson = JSONObject(configJsonString)
            val config = SplayConfig.parseConfiguration(configJson, mContext!!)

            loginMethods = config.loginMethods
            lang = config.lang
            Log.i(TAG, "lang- $lang")
            setLoginMethod(loginMethods)
        } catch (e: Exception){
            e.printStackTrace()
        }
    }

    override fun initActions() {
        try {
            // The form is created before the validators, so if the input layouts are still null
            // the exception is logged and form exists but holds no validators.
            form = Form()
            val validateUsername = AppCompatValidate(inputLayoutUsername!!)
            validateUsername.addValidator(NotEmptyValidator(mContext!!))
            val validatePassword = AppCompatValidate(inputLayoutPassword!!)
            validatePassword.addValidator(NotEmptyValidator(mContext!!))
            form!!.addValidates(validateUsername)
            form!!.addValidates(validatePassword)
            AnalyticsHelper.sendScreenView(activity, "login")
        } catch (e: Exception) {
            Log.e(TAG, "#initActions - Exception: ${e.message}")
        }
    }

    override fun onActivityResult(requestCode: Int, responseCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, responseCode, data)
        // Without network the result is dropped: neither the Facebook callbackManager nor the
        // Google branch sees it, and only the network toast is shown.
        if (Utils.isNetworkAvailable(activity)) {
            // Every result goes to callbackManager first, which is how the Facebook callback
            // registered in onCreateView receives its login result; the Google branch below checks
            // RC_SIGN_IN separately.
            callbackManager!!.onActivityResult(requestCode, responseCode, data)
            if (requestCode == RC_SIGN_IN) {
                // RESULT_OK carries the account task; RESULT_CANCELED shows the user-cancel toast
                // and any other code the unknown-error toast.
                when (responseCode) {
                    Activity.RESULT_OK -> {
                        val task: Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(data)
                        handleSignInResult(task)
                    }
                    Activity.RESULT_CANCELED -> {
                        Toast.makeText(mContext, getString(R.string.user_canceled), Toast.LENGTH_SHORT).show()
                    }
                    else -> {
                        Toast.makeText(mContext, getString(R.string.unknown_error), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        } else {
            Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
        }
    }

    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // getResult with ApiException rethrows a failed sign-in as that exception, whose
            // status code is logged before the unknown-error toast; on success the account goes to
            // loginWithGoogle.
            val account = completedTask.getResult(ApiException::class.java)
            loginWithGoogle(account)
        } catch (e: ApiException) {
            Log.w(TAG, "signInResult:failed code=" + e.statusCode)
            Toast.makeText(mContext, getString(R.string.unknown_error), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onClick(v: View) {
        // Debounce across all buttons: a click within 1000 ms of the last accepted one is refused
        // without updating mLastClickTime. With an accepted click at 5000 ms, one at 5600 ms is
        // refused and one at 6100 ms passes, since 1100 is not below 1000.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            Toast.makeText(mContext, mContext!!.getString(R.string.message_click_too_fast), Toast.LENGTH_SHORT).show()
            return
        }
        // Stamped before dispatch, so even a click that then fails validation starts a new 1000 ms
        // window.
        mLastClickTime = SystemClock.elapsedRealtime()
        val id = v.id
        if (id == R.id.btn_login) {
            SplayGameSDK.getInstance().sentEventToServer(mContext, "vtc_complete_login_click")
            // Account login runs only when both fields are non-empty. The loading indicator is
            // shown before the network check and hidden again when offline.
            if (form!!.validate()) {
                showLoading("", true)
                if (Utils.isNetworkAvailable(activity)) {
                    // The username is trimmed of leading and trailing spaces and control
                    // characters, the password is sent as typed, and the reply goes to
                    // onLoginSuccess with type splay_account.
                    nwHelper!!.login(TAG, editUsername!!.text.toString().trim { it <= ' ' }, editPassword!!.text.toString(), onLoginSuccess("splay_account"), onError("api_splay_login", getString(R.string.maintain_error_message)))
                } else {
                    hideLoading()
                    Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                }
            }
        } else if (id == R.id.btn_guest_login) {
            // Guest login skips form validation and sends no credentials; its reply goes to
            // onLoginSuccess with type guest_account.
            SplayGameSDK.getInstance().sentEventToServer(mContext, "vtc_complete_login_click")
            showLoading("", true)
            if (Utils.isNetworkAvailable(activity)) {
                nwHelper!!.guestLogin(TAG, onLoginSuccess("guest_account"), onError("api_guest_login", getString(R.string.maintain_error_message)))
            } else {
                hideLoading()
                Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
            }
        } else if (id == R.id.btn_gg) {
            SplayGameSDK.getInstance().sentEventToServer(mContext, "vtc_complete_login_click")
            // Google is checked for network before its sign-in activity starts, and no loading
            // indicator is shown until the SDK reply arrives.
            if (Utils.isNetworkAvailable(activity)) {
                signIn()
            } else {
                Toast.makeText(activity, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show() }
        } else if (id == R.id.btn_fb) {
            SplayGameSDK.getInstance().sentEventToServer(mContext, "vtc_complete_login_click")
            // No network check happens here; the Facebook result arrives through onActivityResult,
            // which checks the network before forwarding it. email and public_profile are the read
            // permissions requested.
            LoginManager.getInstance().logInWithReadPermissions(this, listOf("email", "public_profile"))
        } else if (id == R.id.txt_forgot_pass) {
            // Replaces the fragment in R.id.container and adds the transaction to the back stack,
            // so Back returns to this login screen.
            val someFragment: Fragment = ForgotPassFragment()
            val transaction: FragmentTransaction = requireActivity().supportFragmentManager.beginTransaction()
            transaction.replace(R.id.container, someFragment)
            transaction.addToBackStack(null)
            transaction.commit()
        } else if (id == R.id.btn_close) {
            // Closing reports RESULT_OK to the caller, finishes the activity and broadcasts
            // com.splay.login.cancel so local receivers learn that no login happened.
            requireActivity().setResult(Activity.RESULT_OK)
            requireActivity().finish()
            val loginIntent = Intent("com.splay.login.cancel")
            LocalBroadcastManager.getInstance(mContext!!).sendBroadcast(loginIntent)
        }
    }

    /**
     * Builds the reply handler for account and guest login; type names the method in analytics.
     * optBoolean and optInt default to false and 0, so a reply with no status never counts as
     * success, even when error_code is absent and read as 0.
     */
    private fun onLoginSuccess(type: String): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            if (BuildConfig.DEBUG) {
                Log.i(TAG, "response.toString() = $response")
            }
            hideLoading()
            try {
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                val firstLogin = response.optInt("first_login")
                // Clears any Facebook login state on every reply, before branching on the result.
                LoginManager.getInstance().logOut()
                // The deserialized session is saved, then analytics records a plain login when
                // first_login is 0 and a completed registration plus user properties otherwise. A
                // null session from deserialize ends the branch without saving or broadcasting.
                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_splay_login", "success", "success")
                    val user = SplaySession.deserialize(response)
                    if (user != null) {
                        preferenceHelper!!.setSession(user)
                        if (!TextUtils.isEmpty(type)) {
                            if (firstLogin == 0) AnalyticsHelper.logLoginEvent(type) else {
                                AnalyticsHelper.logCompletedRegistrationEvent(type, firstLogin)
                                AnalyticsHelper.setUserProperties(type, user.userId)
                            }
                        }
                        // accountType 0 blanks user.email before the session goes into the
                        // broadcast, accountType 1 sends it unchanged; for any other value the
                        // session is saved but nothing is broadcast and the activity stays open.
                        if (user.accountType == 0) {
                            val loginIntent = Intent("com.splay.login.success")
                            val bundle = Bundle()
                            user.email = ""
                            bundle.putParcelable("com.valraren.gamesdk.user", user)
                            loginIntent.putExtras(bundle)
                            LocalBroadcastManager.getInstance(mContext!!).sendBroadcast(loginIntent)
                            Utils.showWelcomeMessage(mContext, user.userName)
                            // mContext is cast to Activity, so this path relies on it being the
                            // host activity; finish runs only while the activity is not already
                            // finishing.
                            if (mContext != null && !(mContext as Activity).isFinishing) {
                                requireActivity().setResult(Activity.RESULT_OK)
                                (mContext as Activity).finish()
                            }
                        } else if (user.accountType == 1) {
                            val loginIntent = Intent("com.splay.login.success")
                            val bundle = Bundle()
                            bundle.putParcelable("com.valraren.gamesdk.user", user)
                            loginIntent.putExtras(bundle)
                            LocalBroadcastManager.getInstance(mContext!!).sendBroadcast(loginIntent)
                            Utils.showWelcomeMessage(mContext, user.userName)
                            if (mContext != null && !(mContext as Activity).isFinishing) {
                                requireActivity().setResult(Activity.RESULT_OK)
                                (mContext as Activity).finish()
                            }
                        }
                    }
                } else if (errorCode == Constants.ERROR_CODE_LOCKED_ACCOUNT) {
                    // A locked account clears stored preferences before the dialog opens, and
                    // cancel in the dialog clears them again.
                    preferenceHelper!!.clear()
                    AnalyticsHelper.sendEvent("api_splay_login", "error", "error: $errorCode")
                    DialogManager.showLockedAccountDialog(mContext, response.optString("message"), object : DialogManager.CustomDialogOnClick {
                        override fun onClick(v: View) {
                            if (v.id == R.id.btn_cancel) {
                                AnalyticsHelper.sendEvent("locked_account_dialog", "click", "cancel")
                                preferenceHelper!!.clear()
                            } else if (v.id == R.id.btn_call) {
                            }
                        }
                    })
                } else if (errorCode == Constants.ERROR_CODE_ACCOUNT_NOT_ACTIVE) {
                    AnalyticsHelper.sendEvent("api_splay_login", "error", "error: $errorCode")
                    // An inactive account moves to ConfirmMobileFragment with the typed username
                    // and password as arguments, on the back stack so Back returns here.
                    val someFragment: Fragment = ConfirmMobileFragment()
                    val transaction: FragmentTransaction = requireActivity().supportFragmentManager.beginTransaction()
                    val args = Bundle()
                    args.putString("com.valraren.gamesdk.user_name", editUsername!!.text.toString())
                    args.putString("com.valraren.gamesdk.user_pw", editPassword!!.text.toString())
                    someFragment.arguments = args
                    transaction.replace(R.id.container, someFragment)
                    transaction.addToBackStack(null)
                    transaction.commit()
                } else {
                    Log.i(TAG, "login error")
                    var msgError = response.optString("message")
                    // An empty message, the literal "null" and " Exception." are all replaced by
                    // the message_data_null string before it is sent to analytics and shown in a
                    // dismiss-only dialog.
                    if (TextUtils.isEmpty(msgError) || "null" == msgError || " Exception." == msgError) {
                        msgError = mContext!!.getString(R.string.message_data_null)
                    }
                    AnalyticsHelper.sendEvent("api_splay_login", "error", Utils.standardizeLog(msgError)!!)
                    DialogManager.showPositiveDialog(mContext, mContext!!.resources.getString(R.string.title_login_err), msgError, DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                }
            } catch (e: Exception) {
                // Exceptions while handling the reply reach analytics only when they carry a
                // message, then are printed; no dialog appears, and the loading indicator was
                // already hidden.
                if (!TextUtils.isEmpty(e.message)) AnalyticsHelper.sendEvent("api_splay_login", "error", Utils.standardizeLog(e.message)!!)
                e.printStackTrace()
            }
        }
    }

    /**
     * Shows the update-info dialog for a session whose profile lacks contact data. Both handled
     * buttons end in the same success broadcast, welcome message and finish. btn_ok first opens
     * the account page in a viewer app, and if none can handle it the ActivityNotFoundException is
     * printed and the broadcast and finish are skipped. The other handled button has id
     * btn_guest_login and logs a cancel click.
     */
    private fun showUpdateInfoDialog(user: SplaySession) {
        DialogManager.showUpdateInfoDialog(SplayGameSDK.getAppContext(), object : DialogManager.CustomDialogOnClick {
            override fun onClick(v: View) {
                val id = v.id
                if (id == R.id.btn_ok) {
                    AnalyticsHelper.sendEvent("update_account_dialog", "click", "ok")
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://account-portal.example"))
                        mContext!!.startActivity(intent)
                        val loginIntent = Intent("com.splay.login.success")
                        val bundle = Bundle()
                        bundle.putParcelable("com.valraren.gamesdk.user", user)
                        loginIntent.putExtras(bundle)
                        LocalBroadcastManager.getInstance(mContext!!).sendBroadcast(loginIntent)
                        Utils.showWelcomeMessage(mContext, user.userName)
                        if (mContext != null && !(mContext as Activity).isFinishing) {
                            requireActivity().setResult(Activity.RESULT_OK)
                            (mContext as Activity).finish()
                        }
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                    }
                } else if (id == R.id.btn_guest_login) {
                    AnalyticsHelper.sendEvent("update_account_dialog", "click", "cancel")
                    val loginIntent = Intent("com.splay.login.success")
                    val bundle = Bundle()
                    bundle.putParcelable("com.valraren.gamesdk.user", user)
                    loginIntent.putExtras(bundle)
                    LocalBroadcastManager.getInstance(mContext!!).sendBroadcast(loginIntent)
                    Utils.showWelcomeMessage(mContext, user.userName)
                    if (mContext != null && !(mContext as Activity).isFinishing) {
                        requireActivity().setResult(Activity.RESULT_OK)
                        (mContext as Activity).finish()
                    }
                }
            }
        })
    }

    /**
     * Facebook reply handler. Unlike onLoginSuccess, it does not clear Facebook state, broadcasts
     * the session without blanking its email or checking accountType, finishes only while the
     * fragment is added, and shows a generic failure as a toast instead of a dialog.
     */
    private fun onLoginFBSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                val firstLogin = response.optInt("first_login")
                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_facebook_login", "success", "success")
                    val user = SplaySession.deserialize(response)
                    if (user != null) {
                        preferenceHelper!!.setSession(user)
                        if (firstLogin == 0) AnalyticsHelper.logLoginEvent("facebook") else {
                            AnalyticsHelper.logCompletedRegistrationEvent("facebook", firstLogin)
                            AnalyticsHelper.setUserProperties("facebook", user.userId)
                        }
                        val loginIntent = Intent("com.splay.login.success")
                        val bundle = Bundle()
                        bundle.putParcelable("com.valraren.gamesdk.user", user)
                        loginIntent.putExtras(bundle)
                        LocalBroadcastManager.getInstance(mContext!!).sendBroadcast(loginIntent)
                        Utils.showWelcomeMessage(mContext, user.userName)
                        // isAdded is checked instead of isFinishing; mContext is still cast to
                        // Activity for finish.
                        if (isAdded) {
                            requireActivity().setResult(Activity.RESULT_OK)
                            (mContext as Activity).finish()
                        }
                    }
                } else if (errorCode == Constants.ERROR_CODE_LOCKED_ACCOUNT) {
                    AnalyticsHelper.sendEvent("api_facebook_login", "error", "-48")
                    preferenceHelper!!.clear()
                    DialogManager.showLockedAccountDialog(mContext, response.optString("message"), object : DialogManager.CustomDialogOnClick {
                        override fun onClick(v: View) {
                            if (v.id == R.id.btn_cancel) {
                                AnalyticsHelper.sendEvent("locked_account_dialog", "click", "cancel")
                                preferenceHelper!!.clear()
                            } else if (v.id == R.id.btn_call) {
                            }
                        }
                    })
                } else if (errorCode == Constants.ERROR_CODE_ACCOUNT_NOT_ACTIVE) {
                    AnalyticsHelper.sendEvent("api_facebook_login", "error", "error: $errorCode")
                    // The text fields are read as they stand, so the arguments hold whatever was
                    // typed on this screen, possibly nothing, since Facebook login does not read
                    // them.
                    val someFragment: Fragment = ConfirmMobileFragment()
                    val transaction: FragmentTransaction = requireActivity().supportFragmentManager.beginTransaction()
                    val args = Bundle()
                    args.putString("com.valraren.gamesdk.user_name", editUsername!!.text.toString())
                    args.putString("com.valraren.gamesdk.user_pw", editPassword!!.text.toString())
                    someFragment.arguments = args
                    transaction.replace(R.id.container, someFragment)
                    transaction.addToBackStack(null)
                    transaction.commit()
                } else {
                    // The server message is toasted as is, with no substitution for empty text as
                    // in onLoginSuccess.
                    val msgError = response.optString("message")
                    AnalyticsHelper.sendEvent("api_facebook_login", "error", Utils.standardizeLog(msgError)!!)
                    Toast.makeText(mContext, "" + msgError, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                if (!TextUtils.isEmpty(e.message)) AnalyticsHelper.sendEvent("api_facebook_login", "error", Utils.standardizeLog(e.message)!!)
                e.printStackTrace()
            }
        }
    }

    /**
     * Reply handler for a user-info request; it takes an already built session so that a complete
     * profile can finish the login without deserializing the reply.
     */
    private fun onGetUserInfoSuccess(user: SplaySession): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_user_info", "success", "success")
                    // optJSONObject returns null when data is missing; the next call then throws
                    // and the catch block reports it.
                    val dataUser = response.optJSONObject("data")
                    val mobile = dataUser.optString("mobile")
                    val email = dataUser.optString("email")
                    val facebookEmail = dataUser.optString("facebook_email")
                    val googleEmail = dataUser.optString("google_email")
                    // && binds tighter than ||, so the update dialog shows when mobile is empty,
                    // or when email, facebook_email and google_email are all empty. With a mobile
                    // number and only google_email set, the test is false and login completes.
                    if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(email) && TextUtils.isEmpty(facebookEmail) && TextUtils.isEmpty(googleEmail)) {
                        showUpdateInfoDialog(user)
                    } else {
                        val loginIntent = Intent("com.splay.login.success")
                        val bundle = Bundle()
                        user.email = ""
                        bundle.putParcelable("com.valraren.gamesdk.user", user)
                        loginIntent.putExtras(bundle)
                        LocalBroadcastManager.getInstance(mContext!!).sendBroadcast(loginIntent)
                        Utils.showWelcomeMessage(mContext, user.userName)
                        if (isAdded) {
                            requireActivity().setResult(Activity.RESULT_OK)
                            (mContext as Activity).finish()
                        }
                    }
                } else if (errorCode == Constants.ERROR_CODE_SESSION_EXPIRED) {
                    // Error code -2 is not reported
                } else {
                    // Other errors are only sent to analytics; no message reaches the user.
                    val msgError = response.optString("message")
                    AnalyticsHelper.sendEvent("api_user_info", "error", Utils.standardizeLog(msgError)!!)
                }
            } catch (e: Exception) {
                if (!TextUtils.isEmpty(e.message)) AnalyticsHelper.sendEvent("api_user_info", "error", Utils.standardizeLog(e.message)!!)
                Log.e(TAG, "#onGetUserInfoSuccess-Exception: " + e.message)
            }
        }
    }

    /**
     * Google reply handler. It mirrors onLoginSuccess for the google type, but blanks the email
     * before broadcasting with no accountType check, and its generic failure dialog also calls
     * SplayGameSDK logout(true) when dismissed.
     */
    private fun onLoginGGSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                val firstLogin = response.optInt("first_login")
                LoginManager.getInstance().logOut()
                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_google_login", "success", "success")
                    val user = SplaySession.deserialize(response)
                    if (user != null) {
                        preferenceHelper!!.setSession(user)
                        if (firstLogin == 0) AnalyticsHelper.logLoginEvent("google") else {
                            AnalyticsHelper.logCompletedRegistrationEvent("google", firstLogin)
                            AnalyticsHelper.setUserProperties("google", user.userId)
                        }
                        val loginIntent = Intent("com.splay.login.success")
                        val bundle = Bundle()
                        user.email = ""
                        bundle.putParcelable("com.valraren.gamesdk.user", user)
                        loginIntent.putExtras(bundle)
                        LocalBroadcastManager.getInstance(mContext!!).sendBroadcast(loginIntent)
                        Utils.showWelcomeMessage(mContext, user.userName)
                        if (mContext != null && !(mContext as Activity).isFinishing) {
                            requireActivity().setResult(Activity.RESULT_OK)
                            (mContext as Activity).finish()
                        }
                    }
                } else if (errorCode == Constants.ERROR_CODE_LOCKED_ACCOUNT) {
                    AnalyticsHelper.sendEvent("api_google_login", "error", "error: $errorCode")
                    preferenceHelper!!.clear()
                    DialogManager.showLockedAccountDialog(mContext, response.optString("message"), object : DialogManager.CustomDialogOnClick {
                        override fun onClick(v: View) {
                            if (v.id == R.id.btn_cancel) {
                                AnalyticsHelper.sendEvent("locked_account_dialog", "click", "cancel")
                                preferenceHelper!!.clear()
                            } else if (v.id == R.id.btn_call) {
                            }
                        }
                    })
                } else if (errorCode == Constants.ERROR_CODE_ACCOUNT_NOT_ACTIVE) {
                    AnalyticsHelper.sendEvent("api_google_login", "error", "error: $errorCode")
                    // As in the Facebook handler, the arguments take whatever the account fields
                    // hold, since Google sign-in does not read them.
                    val someFragment: Fragment = ConfirmMobileFragment()
                    val transaction: FragmentTransaction = requireActivity().supportFragmentManager.beginTransaction()
                    val args = Bundle()
                    args.putString("com.valraren.gamesdk.user_name", editUsername!!.text.toString())
                    args.putString("com.valraren.gamesdk.user_pw", editPassword!!.text.toString())
                    someFragment.arguments = args
                    transaction.replace(R.id.container, someFragment)
                    transaction.addToBackStack(null)
                    transaction.commit()
                } else {
                    val msgError = response.optString("message")
                    AnalyticsHelper.sendEvent("api_google_login", "error", Utils.standardizeLog(msgError)!!)
                    DialogManager.showPositiveDialog(mContext, mContext!!.resources.getString(R.string.title_login_err), msgError, DialogInterface.OnClickListener { dialog, _ ->
                        dialog.dismiss()
                        SplayGameSDK.getInstance().logout(true)
                    })
                }
            } catch (e: Exception) {
                if (!TextUtils.isEmpty(e.message)) AnalyticsHelper.sendEvent("api_google_login", "error", Utils.standardizeLog(e.message)!!)
                Log.e(TAG, "#onLoginGGSuccess-Exception: " + e.message)
            }
        }
    }

    /**
     * Transport-level error handler, used here by the Facebook login call. The analytics label
     * comes from the cause's message only when a cause exists and the error has a message;
     * otherwise the fixed label connection_error is sent. Every failure ends with the maintenance
     * toast.
     */
    private fun onLoginError(tag: String): Response.ErrorListener {
        return Response.ErrorListener { error ->
            hideLoading()
            if (error.cause != null && !TextUtils.isEmpty(error.message)) AnalyticsHelper.sendEvent(tag, "connection_error", Utils.standardizeLog(error.cause!!.message)!!) else AnalyticsHelper.sendEvent(tag, "connection_error", "connection_error")
            Toast.makeText(mContext, mContext!!.getString(R.string.maintain_error_message), Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        /**
         * Request code that ties signIn's launch to the Google branch of onActivityResult; it only
         * has to differ from other request codes this fragment receives.
         */
        private const val RC_SIGN_IN = 9001
    }
}
