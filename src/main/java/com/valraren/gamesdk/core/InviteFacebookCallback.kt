package com.valraren.gamesdk.core

import android.content.Context
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.valraren.gamesdk.callback.OnInviteFacebookListener

/** Facebook login for an invite: success hands the access token to the listener. */
class InviteFacebookCallback(context: Context?, private val listener: OnInviteFacebookListener) : FacebookCallback<LoginResult> {
    override fun onSuccess(result: LoginResult) = listener.onSuccess(result.accessToken.token)
    override fun onCancel() = listener.onError("cancel")
    override fun onError(error: FacebookException) = listener.onError(error.message ?: "error")
}
