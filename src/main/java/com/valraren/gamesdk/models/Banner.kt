/*
 * A banner with its id, image url, link and optional url_open_type.
 */
package com.valraren.gamesdk.models

data class Banner(val id: Int, val url: String, val link: String, val url_open_type: String?)
