/*
 * Tests the bad-word list the SDK loads from the server. It checks masking in filterBadWords and
 * rejection in validateName. It also checks the cache file in cacheDir, which is reused until it
 * is more than a day old.
 */
package com.valraren.gamesdk

import com.valraren.example.pumpUntil
import com.valraren.gamesdk.helper.BadWordFilter
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The bad-word list init loads from the server: the game's filterBadWords / validateName, and its one-day cache. */
@RunWith(RobolectricTestRunner::class)
class BadWordTest : CoreBase() {
    /**
     * Counts downloads of the list in the server's request log, under the server's lock.
     */
    private fun fetched() = synchronized(server) { server.requests.count { it.endsWith("/sdkres/badwords.txt") } }

    @Test
    fun filterAndNameCheckUseTheServersList() {
        startGame()
        assertTrue(pumpUntil { BadWordFilter.isLoaded() })
        // Matches are masked with asterisks whatever their case; null gives an empty string and
        // whitespace-only text comes back unchanged.
        assertEquals("you **** **** ok", sdk.filterBadWords("you Idiot stupid fool ok"))
        assertEquals("", sdk.filterBadWords(null))
        assertEquals("  ", sdk.filterBadWords("  "))
        assertTrue(sdk.validateName(" Hero "))
        // A name is refused if it contains a listed word in any case, or if it is blank or null.
        for (bad in listOf("badword", "xXBadWordXx", "stupid fool", "   ", null)) assertFalse("$bad", sdk.validateName(bad))
    }

    @Test
    fun listIsCachedForADay() {
        val game = startGame()
        assertTrue(pumpUntil { fetched() == 1 && BadWordFilter.isLoaded() })
        val cache = { game.cacheDir.listFiles()!!.single { it.name.startsWith("splay_bw_") } }
        assertTrue(pumpUntil { runCatching(cache).isSuccess })
        sdk.setBadWord()
        pumpUntil(500) { false }
        assertEquals(1, fetched())
        // Backdating the file by 25 hours makes the next setBadWord fetch the list again and
        // rewrite the cache.
        cache().setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L)
        sdk.setBadWord()
        assertTrue(pumpUntil { fetched() == 2 })
        assertTrue(pumpUntil { System.currentTimeMillis() - cache().lastModified() < 60000 })
    }
}
