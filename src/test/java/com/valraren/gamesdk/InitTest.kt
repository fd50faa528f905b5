package com.valraren.gamesdk

import com.appsflyer.AppsFlyerLib
import com.google.firebase.analytics.FirebaseAnalytics
import com.valraren.gamesdk.core.SplayGameSDK
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InitTest : SdkTestBase() {
    @Test
    fun initSetsHelpersAndSendsFirstOpenOnce() {
        assertTrue(RuntimeEnvironment.getApplication() is SplayApplication)
        startGame()
        val sdk = SplayGameSDK.getInstance()
        assertNotNull(sdk.getPreferenceHelper())
        assertTrue(AppsFlyerLib.events.any { it.name == "vtc_complete_first_open" })
        assertTrue(FirebaseAnalytics.events.any { it.name == "vtc_complete_first_open" })
        assertTrue(requested("appconfig"))
    }
}
