package com.valraren.gamesdk.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.preference.PreferenceManager
import java.util.Locale

/**
 * Stores the chosen language code in the default shared preferences under LANGUAGE_KEY.
 */
object LocaleManager {
    private const val LANGUAGE_KEY = "language_key"

    const val LANGUAGE_VIETNAMESE = "vi"
    const val LANGUAGE_ENGLISH = "en"
    const val LANGUAGE_KM = "km"
    const val LANGUAGE_TH = "th"
    const val LANGUAGE_IN = "in"
    const val LANGUAGE_ZH = "zh"

    /**
     * set the saved Language and update resources
     *
     * @param c context to get shared preferences
     * @return Context with the updated resources
     */
    fun setLocale(c: Context): Context {
        return updateResources(c, getLanguage(c))
    }

    /**
     * set new Language and update resources and save the language
     *
     * @return Context with the updated resources
     */
    fun setNewLocale(c: Context, language: String): Context {
        persistLanguage(c, language)
        return updateResources(c, language)
    }

    /**
     * get saved Language
     */
    fun getLanguage(c: Context?): String {
        val preferences = PreferenceManager.getDefaultSharedPreferences(c)

        val deviceLanguage = Locale.getDefault().language
        // Used only when no language has been saved: the device language if it is one of the six
        // supported codes, otherwise English. A saved value is returned as is, even if it is not
        // one of these six.
        val isLanguageSupported =
            deviceLanguage == LANGUAGE_ENGLISH || deviceLanguage == LANGUAGE_VIETNAMESE || deviceLanguage == LANGUAGE_KM || deviceLanguage == LANGUAGE_TH || deviceLanguage == LANGUAGE_ZH ||
                    deviceLanguage == LANGUAGE_IN
        return preferences.getString(
            LANGUAGE_KEY,
            if (isLanguageSupported) deviceLanguage else LANGUAGE_ENGLISH
        ).toString()
    }

    /**
     * persist the language as a key value
     */
    @SuppressLint("ApplySharedPref")
    private fun persistLanguage(c: Context, language: String) {
        // commit() writes synchronously, so the value is persisted before updateResources runs.
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString(LANGUAGE_KEY, language)
            .commit()
    }

    /**
     * set the context resources to a new Language
     *
     * @param language new Language
     * @return Context with the updated resources
     */
    private fun updateResources(context: Context, language: String): Context {
        val locale = Locale(language)
        // Changes the process-wide default Locale, which affects all locale-sensitive formatting,
        // not just the returned context.
        Locale.setDefault(locale)
        val res = context.resources
        val config = Configuration(res.configuration)
        config.setLocale(locale)
        // Returns a new context; the passed context's resources keep their old locale, so callers
        // must use the return value.
        return context.createConfigurationContext(config)
    }

    fun getLocale(res: Resources): Locale {
        val config = res.configuration
        // The first entry is the primary locale of the configuration.
        return config.locales.get(0)
    }
}
