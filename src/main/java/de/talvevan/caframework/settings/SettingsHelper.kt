/*
 * Stores a language code in a dedicated preferences file together with a flag that marks the
 * default language as changed.
 */
package de.talvevan.caframework.settings

import android.content.Context

class SettingsHelper {
    companion object {
        /**
         * Use this method to change the default language of the app.
         */
        @JvmStatic
        fun persistDefaultLanguageCode(context: Context, languageCode: String) {
            val preferenceName = "SIS_DEFAULT_LANG_PREF"
            val preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
            val editor = preferences.edit()
            // The flag is set on every call, even when the same code is stored again. The code
            // itself is not validated here.
            editor.putBoolean("SIS_DEFAULT_LANG_MODIFIED", true)
            editor.putString("SIS_DEFAULT_LANG", languageCode)
            editor.apply()
        }
    }
}
