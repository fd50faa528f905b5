/*
 * Rejects text that is blank after trimming, using the app's empty-field message.
 */
package com.valraren.gamesdk.validator.validatorimport

import android.content.Context
import com.valraren.gamesdk.validator.Validator
import com.valraren.splay.R

class NotEmptyValidator(context: Context) :
    Validator(context.getString(R.string.validator_empty), { it.trim().isNotEmpty() })
