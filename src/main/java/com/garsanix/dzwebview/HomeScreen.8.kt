package com.garsanix.dzwebview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp

// ---------------------------------------------------------------------------
// Action buttons — a pair that morphs with the layout style:
//   CLASSIC → two stacked full-width pills without icons
//   MODERN  → two stacked full-width buttons with icons and a gradient primary
//   COMPACT → two half-width pills sharing the row
// ---------------------------------------------------------------------------
@Composable
fun ActionButtons(
    layout: LayoutStyle,
    onWebView: () -> Unit,
    onBrowser: () -> Unit,
) {
    val theme = LocalThemeState.current
    val lang = LocalAppLanguage.current
    // Only MODERN gets the accent gradient; CLASSIC and COMPACT fill the primary button with the
    // flat accent colour.
    val primaryBrush = if (layout == LayoutStyle.MODERN) {
        theme.theme.accentGradient()
    } else {
        SolidColor(theme.accent)
    }
    // The secondary button is a solid card colour in every layout, so only the primary button
    // changes fill between styles.
    val secondaryBrush: Brush = SolidColor(theme.card)
    val secondaryText = MaterialTheme.colorScheme.onBackground

    when (layout) {
        LayoutStyle.CLASSIC -> Column(
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            PillButton(
                modifier = Modifier.fillMaxWidth(),
                background = primaryBrush,
                foreground = theme.onAccent,
                radius = 25.dp,
                icon = null,
                label = lang.t("Ouvrir WebView"),
                onClick = onWebView,
            )
            PillButton(
                modifier = Modifier.fillMaxWidth(),
                background = secondaryBrush,
                foreground = secondaryText,
                radius = 25.dp,
                icon = null,
                label = lang.t("Ouvrir dans le navigateur"),
                onClick = onBrowser,
            )
        }

        LayoutStyle.MODERN -> Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            PillButton(
                modifier = Modifier.fillMaxWidth(),
                background = primaryBrush,
                foreground = theme.onAccent,
                radius = 16.dp,
                icon = Icons.Filled.PlayArrow,
                label = lang.t("Ouvrir WebView"),
                onClick = onWebView,
            )
            PillButton(
                modifier = Modifier.fillMaxWidth(),
                background = secondaryBrush,
                foreground = secondaryText,
                radius = 16.dp,
                icon = Icons.Filled.OpenInBrowser,
                label = lang.t("Ouvrir dans le navigateur"),
                onClick = onBrowser,
            )
        }

        // Both buttons use weight(1f), so each gets an equal share of the row width left after the
        // 10dp gap, whatever their label lengths.
        LayoutStyle.COMPACT -> Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // This label is passed as-is rather than through lang.t, so it shows the same text in
            // every language. The secondary label is still translated.
            PillButton(
                modifier = Modifier.weight(1f),
                background = primaryBrush,
                foreground = theme.onAccent,
                radius = 25.dp,
                icon = Icons.Filled.PlayArrow,
                label = "WebView",
                onClick = onWebView,
            )
            PillButton(
                modifier = Modifier.weight(1f),
                background = secondaryBrush,
                foreground = secondaryText,
                radius = 25.dp,
                icon = Icons.Filled.OpenInBrowser,
                label = lang.t("Navigateur"),
                onClick = onBrowser,
            )
        }
    }
}
