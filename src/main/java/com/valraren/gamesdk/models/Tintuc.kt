/*
 * One list item with id, name, image url and event end value.
 */
package com.valraren.gamesdk.models

data class Tintuc(val mId: Int, val mName: String?, val mUrlImage: String?, val mEventEndDateInt: Long)
