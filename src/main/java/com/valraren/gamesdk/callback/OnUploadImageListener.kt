/*
 * Image upload outcome: a message on success, no detail on error.
 */
package com.valraren.gamesdk.callback

interface OnUploadImageListener {
    fun onSuccess(message: String)
    fun onError()
}
