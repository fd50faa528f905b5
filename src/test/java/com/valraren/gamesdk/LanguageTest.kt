package com.valraren.gamesdk

import com.valraren.gamesdk.utils.LocaleManager
import com.valraren.splay.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

/** The language init picks from the server's list on the first start, as the SDK's screens show it. */
@RunWith(RobolectricTestRunner::class)
class LanguageTest : CoreBase() {
    @After
    fun restoreLocale() = Locale.setDefault(Locale.US)

    @Test
    fun deviceLanguageInTheServersListIsUsedOnTheScreens() {
        Locale.setDefault(Locale("vi"))
        val game = startGame()
        assertEquals("vi", LocaleManager.getLanguage(game))
        assertEquals("vi", open(loginScreen(game)).getString(R.string.language))
    }

    @Test
    fun deviceLanguageNotInTheListGivesEnglishOnTheScreens() {
        Locale.setDefault(Locale("km"))
        val game = startGame()
        assertEquals("en", LocaleManager.getLanguage(game))
        // The saved choice, not the device language, is what the SDK's screens show.
        Locale.setDefault(Locale("vi"))
        assertEquals("en", open(loginScreen(game)).getString(R.string.language))
    }
}
