/*
 * Pairs a theme with a dark flag; only card depends on that flag.
 */
package com.garsanix.dzwebview

import androidx.compose.ui.graphics.Color

data class ThemeState(val theme: AppTheme, val dark: Boolean) {
    val accent: Color get() = theme.accent
    val onAccent: Color get() = theme.onAccent
    val card: Color get() = theme.card(dark)
}
