/*
 * Detail item with title, content, event flag, publish and end values.
 */
package com.valraren.gamesdk.models

data class DetailTinTuc(
    val title: String?,
    val content: String,
    val isEvent: Boolean,
    val publishDateInt: Long,
    val mEventEndDateInt: Long
)
