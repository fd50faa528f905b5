package com.valraren.gamesdk.validator

/** A rule on a field's text: valid when check returns true, otherwise message is shown. */
open class Validator(val message: String, val check: (String) -> Boolean)
