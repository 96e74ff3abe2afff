/*
 * Lists the selectable UI languages with their code, flag and native name, and turns a choice into
 * what the UI needs. SYSTEM resolves to the first device locale the enum supports, falling back to
 * French. locale, layoutDirection and t all work from that resolved language, and t looks strings
 * up in Translations and fills "%@" placeholders in order. fromCode maps a stored code back to an
 * entry.
 */
package com.garsanix.dzwebview

import android.os.LocaleList
import androidx.compose.ui.unit.LayoutDirection
import java.util.Locale

/** Every language the app can display. */
enum class AppLanguage(val code: String, val flag: String, val nativeName: String) {
    /**
     * "system" is not a language code; resolved replaces SYSTEM before any locale or translation
     * lookup.
     */
    SYSTEM("system", "🌐", "Automatique"),
    FR("fr", "🇫🇷", "Français"),
    EN("en", "🇬🇧", "English"),
    AR("ar", "🇩🇿", "العربية"),
    ES("es", "🇪🇸", "Español"),
    DE("de", "🇩🇪", "Deutsch"),
    IT("it", "🇮🇹", "Italiano"),
    PT("pt", "🇧🇷", "Português"),
    TR("tr", "🇹🇷", "Türkçe"),
    RU("ru", "🇷🇺", "Русский"),
    ZH("zh", "🇨🇳", "中文");

    /** The concrete language actually used (resolves SYSTEM). */
    val resolved: AppLanguage
        get() {
            if (this != SYSTEM) return this
            val locales = LocaleList.getDefault()
            // Device locales are walked in preference order, so with [de-DE, fr-FR] German wins
            // even though French also matches.
            for (i in 0 until locales.size()) {
                // Only the language part is compared, so "en-US" matches EN.
                val match = values().firstOrNull { it != SYSTEM && it.code == locales[i].language }
                if (match != null) return match
            }
            // French is used when no device locale matches an entry.
            return FR
        }

    /** java.util.Locale for the resolved language. */
    val locale: Locale
        get() = when (val r = resolved) {
            ZH -> Locale.SIMPLIFIED_CHINESE
            // Portuguese is pinned to Brazil; other languages get a bare-language locale, e.g.
            // Locale("de").
            PT -> Locale("pt", "BR")
            else -> Locale(r.code)
        }

    /**
     * Only Arabic is right-to-left; SYSTEM is RTL when the device's preferred supported language
     * is Arabic.
     */
    val layoutDirection: LayoutDirection
        get() = if (resolved == AR) LayoutDirection.Rtl else LayoutDirection.Ltr

    fun t(key: String, vararg args: String): String {
        // A missing key yields the key itself.
        var text = Translations.table(resolved)[key] ?: key
        for (a in args) {
            // Each argument replaces the first remaining "%@", so args "a","b" on "%@ of %@" give
            // "a of b"; extra arguments are dropped, and unfilled placeholders stay.
            val idx = text.indexOf("%@")
            if (idx >= 0) text = text.replaceRange(idx, idx + 2, a)
        }
        return text
    }

    companion object {
        /**
         * A null or unknown code gives SYSTEM.
         */
        fun fromCode(code: String?): AppLanguage = values().firstOrNull { it.code == code } ?: SYSTEM
    }
}
