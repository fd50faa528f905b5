/*
 * Two name-checking levels, LIGHT and STRICT, with no behaviour attached here.
 */
package com.valraren.gamesdk.helper

enum class NameCheckLevel { LIGHT, STRICT }
