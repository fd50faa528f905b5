/*
 * App rating outcome, with a message on success and on error.
 */
package com.valraren.gamesdk.callback

interface OnrateappListener {
    fun onSuccess(message: String)
    fun onError(message: String)
}
