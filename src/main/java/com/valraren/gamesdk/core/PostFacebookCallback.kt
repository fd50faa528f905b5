package com.valraren.gamesdk.core

import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.valraren.gamesdk.callback.OnPostFacebookListener

/** Forwards the share dialog's result to the listener (the post id on success). */
class PostFacebookCallback(private val listener: OnPostFacebookListener?) : FacebookCallback<Sharer.Result> {
    override fun onSuccess(result: Sharer.Result) {
        listener?.onSuccess(result.postId ?: "")
    }
    override fun onCancel() {
        listener?.onError("cancel")
    }
    override fun onError(error: FacebookException) {
        listener?.onError(error.message ?: "error")
    }
}
