/*
 * Share outcome; PostFacebookCallback passes the post id or "cancel".
 */
package com.valraren.gamesdk.callback

interface OnPostFacebookListener {
    fun onSuccess(message: String)
    fun onError(message: String)
}
