/*
 * Defines the eleven selectable color themes and derives every color a screen needs from the
 * chosen one. accent, onAccent, backgroundColors and card supply the raw colors, and colorScheme
 * combines them into a Material 3 scheme. The dark flag picks darkColorScheme or lightColorScheme
 * and, for CLASSIC, also changes its colors. forcedDark says whether a theme fixes the mode
 * itself. fromCode turns a stored code back into an entry.
 */
package com.garsanix.dzwebview

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * code is the key matched by fromCode, so changing one makes previously stored values fall back to
 * NEON.
 */
enum class AppTheme(val code: String, val title: String) {
    CLASSIC("classic", "Orange"),
    NEON("neon", "Néon"),
    OCEAN("ocean", "Océan"),
    FOREST("forest", "Forêt"),
    SUNSET("sunset", "Couchant"),
    VIOLET("violet", "Violet"),
    GOLD("gold", "Or noir"),
    ROSE("rose", "Rose"),
    MINT("mint", "Menthe"),
    MINIMAL("minimal", "Minimal"),
    ALGERIA("algeria", "Vert");

    /**
     * Only CLASSIC returns null, leaving the mode open; ROSE, MINT, MINIMAL and ALGERIA pin light,
     * and the remaining six pin dark.
     */
    val forcedDark: Boolean? get() = when (this) {
        CLASSIC -> null
        ROSE, MINT, MINIMAL, ALGERIA -> false
        else -> true
    }

    /**
     * The when has no else branch, so it must cover every entry and a new theme will not compile
     * until it gets an accent here.
     */
    val accent: Color
        get() = when (this) {
            CLASSIC -> rgb(0.94, 0.36, 0.16)
            ROSE -> rgb(1.0, 0.30, 0.55)
            MINT -> rgb(0.10, 0.65, 0.52)
            MINIMAL -> rgb(0.12, 0.12, 0.14)
            ALGERIA -> rgb(0.0, 0.45, 0.22)
            NEON -> rgb(0.10, 0.60, 1.00)
            OCEAN -> rgb(0.0, 0.80, 0.80)
            FOREST -> rgb(0.30, 0.85, 0.45)
            SUNSET -> rgb(1.0, 0.45, 0.35)
            VIOLET -> rgb(0.62, 0.45, 1.00)
            GOLD -> rgb(0.95, 0.75, 0.25)
        }

    /**
     * Only OCEAN, FOREST and GOLD, whose accents have high channel values (e.g. GOLD 0.95, 0.75,
     * 0.25), get black content; the rest draw white.
     */
    val onAccent: Color
        get() = when (this) {
            OCEAN, FOREST, GOLD -> Color.Black
            else -> Color.White
        }

    /**
     * Always two stops, and only CLASSIC reads dark; colorScheme keeps just the first stop as its
     * background.
     */
    fun backgroundColors(dark: Boolean): List<Color> = when (this) {
        CLASSIC -> if (dark) listOf(Color.Black, Color.Black) else listOf(Color.White, Color.White)
        ROSE -> listOf(rgb(1.0, 0.93, 0.95), rgb(1.0, 0.82, 0.89))
        MINT -> listOf(rgb(0.90, 1.0, 0.96), rgb(0.78, 0.94, 0.88))
        MINIMAL -> listOf(Color.White, rgb(0.93, 0.93, 0.95))
        ALGERIA -> listOf(rgb(0.90, 0.98, 0.92), Color.White)
        NEON -> listOf(rgb(0.02, 0.07, 0.20), rgb(0.0, 0.0, 0.05))
        OCEAN -> listOf(rgb(0.0, 0.22, 0.36), rgb(0.0, 0.07, 0.16))
        FOREST -> listOf(rgb(0.05, 0.21, 0.12), rgb(0.01, 0.07, 0.04))
        SUNSET -> listOf(rgb(0.38, 0.10, 0.30), rgb(0.10, 0.04, 0.18))
        VIOLET -> listOf(rgb(0.17, 0.09, 0.33), rgb(0.04, 0.02, 0.11))
        GOLD -> listOf(rgb(0.12, 0.11, 0.09), Color.Black)
    }

    /**
     * CLASSIC uses an opaque grey that depends on dark, the light themes use 80% or full white,
     * and the dark-only themes a 9% white overlay.
     */
    fun card(dark: Boolean): Color = when (this) {
        CLASSIC -> if (dark) Color(0xFF1C1C1E) else Color(0xFFF2F2F7)
        ROSE, MINT, ALGERIA -> Color.White.copy(alpha = 0.80f)
        MINIMAL -> Color.White
        else -> Color.White.copy(alpha = 0.09f)
    }

    /**
     * Fades from the full accent to the same hue at 65% alpha.
     */
    fun accentGradient(): Brush =
        Brush.linearGradient(listOf(accent, accent.copy(alpha = 0.65f)))

    /**
     * Per theme only primary, secondary, background and surfaceVariant change; surface and text
     * colors are fixed for each mode.
     */
    fun colorScheme(dark: Boolean): ColorScheme {
        val bg = backgroundColors(dark).first()
        val card = card(dark)
        return if (dark) darkColorScheme(
            primary = accent, onPrimary = onAccent, secondary = accent,
            background = bg, onBackground = Color.White,
            surface = Color(0xFF16181D), onSurface = Color.White,
            surfaceVariant = card, onSurfaceVariant = Color(0xFFB4B8C2),
        ) else lightColorScheme(
            primary = accent, onPrimary = onAccent, secondary = accent,
            background = bg, onBackground = Color(0xFF111111),
            surface = Color.White, onSurface = Color(0xFF111111),
            surfaceVariant = card, onSurfaceVariant = Color(0xFF5E636E),
        )
    }

    companion object {
        /**
         * fromCode("ocean") gives OCEAN, while null or an unknown code such as "x" gives NEON.
         */
        fun fromCode(code: String?) = entries.firstOrNull { it.code == code } ?: NEON
    }
}
