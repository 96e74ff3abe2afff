/*
 * Shared Compose theming: a composition local defaulting to NEON with dark on, a helper building
 * colors from 0-to-1 doubles, and a full-size gradient backdrop.
 */
package com.garsanix.dzwebview

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Static local, so providing a new value recomposes everything under the provider.
 */
val LocalThemeState: ProvidableCompositionLocal<ThemeState> = staticCompositionLocalOf { ThemeState(AppTheme.NEON, true) }

/**
 * Components run 0 to 1.
 */
fun rgb(r: Double, g: Double, b: Double, a: Float = 1f) =
    Color(r.toFloat(), g.toFloat(), b.toFloat(), a)

@Composable
fun ThemeBackground(
    state: ThemeState,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit
) {
    // Colors run top to bottom, picked by the dark flag; content draws over them.
    Box(modifier = modifier
        .fillMaxSize()
        .background(Brush.verticalGradient(state.theme.backgroundColors(state.dark)))
    ) { content() }
}
