package com.valraren.gamesdk.validator

/** Valid when every field is; each field is checked so all errors show at once. */
class Form {
    private val validates = ArrayList<AppCompatValidate>()

    fun addValidates(validate: AppCompatValidate) {
        validates.add(validate)
    }

    fun validate(): Boolean = validates.map { it.validate() }.all { it }
}
