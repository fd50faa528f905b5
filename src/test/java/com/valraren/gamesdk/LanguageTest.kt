package com.valraren.gamesdk

import com.valraren.gamesdk.utils.LocaleManager
import com.valraren.splay.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

/** The language init picks from the server's list on the first start and saves: the SDK's screens show it whatever the device language is later. */
@RunWith(RobolectricTestRunner::class)
class LanguageTest : CoreBase() {
    @After
    fun restoreLocale() = Locale.setDefault(Locale.US)

    @Test
    fun deviceLanguageInTheServersListIsUsedOnTheScreens() {
        Locale.setDefault(Locale("vi"))
        val game = startGame()
        Locale.setDefault(Locale.US)
        assertEquals("vi", LocaleManager.getLanguage(game))
        assertEquals("vi", open(loginScreen(game)).getString(R.string.language))
    }

    @Test
    fun deviceLanguageNotInTheListGivesEnglishOnTheScreens() {
        Locale.setDefault(Locale("km"))
        val game = startGame()
        Locale.setDefault(Locale("vi"))
        assertEquals("en", LocaleManager.getLanguage(game))
        assertEquals("en", open(loginScreen(game)).getString(R.string.language))
    }
}
