package com.valraren.gamesdk.validator

import com.google.android.material.textfield.TextInputLayout

/** Runs its validators on the layout's text and shows the first failure as the layout's error. */
class AppCompatValidate(private val layout: TextInputLayout) {
    private val validators = ArrayList<Validator>()

    fun addValidator(validator: Validator) {
        validators.add(validator)
    }

    fun validate(): Boolean {
        val text = layout.editText?.text?.toString() ?: ""
        val failed = validators.firstOrNull { !it.check(text) }
        layout.error = failed?.message
        layout.isErrorEnabled = failed != null
        return failed == null
    }
}
