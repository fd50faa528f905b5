/*
 * Invite outcome; InviteFacebookCallback passes the access token to onSuccess.
 */
package com.valraren.gamesdk.callback

interface OnInviteFacebookListener {
    fun onSuccess(message: String)
    fun onError(message: String)
}
