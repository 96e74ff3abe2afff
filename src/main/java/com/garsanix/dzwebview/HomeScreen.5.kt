package com.garsanix.dzwebview

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.ScreenRotation
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// -----------------------------------------------------------------------------
// ECRAN D'ACCUEIL OPTIONS
// -----------------------------------------------------------------------------

enum class ButtonStyle { FLAT, COLORED }

/** Options block, laid out according to the chosen layout style. */
@Composable
fun OptionsSection(state: AppState, layout: LayoutStyle) {
    val theme = LocalThemeState.current

    when (layout) {
        // OptionRows emits its rows and dividers straight into this Column, so the 18.dp gap
        // separates every row and divider.
        LayoutStyle.CLASSIC -> Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
            OptionRows(state, padded = false)
        }
        LayoutStyle.MODERN -> Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(theme.card, RoundedCornerShape(18.dp))
                .padding(horizontal = 16.dp, vertical = 6.dp)
        ) {
            // This Column has no spacing, so row separation comes only from the 6.dp vertical
            // padding set by padded = true.
            OptionRows(state, padded = true)
        }
        LayoutStyle.COMPACT -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OptionChip(Icons.Filled.Fullscreen, "Plein \u00e9cran", state.fullScreen) { state.updateFullScreen(it) }
            OptionChip(Icons.Filled.ScreenRotation, "Rotation", state.autoRotation) { state.updateAutoRotation(it) }
            OptionChip(Icons.Filled.Lock, "HTTPS", state.forceHTTPS) { state.updateForceHTTPS(it) }
        }
    }
}

/** Chaque ligne = son propre carré (rounded rect avec icône centrée) */
@Composable
private fun RowScope.OptionChip(icon: ImageVector, title: String, isOn: Boolean, onChange: (Boolean) -> Unit) {
    val pal = LocalThemeState.current

    // Tapping anywhere on the chip sends the negated current value, the same value the Switch's
    // own callback gives, so both paths end in one update.
    Column(
        modifier = Modifier
            .weight(1f)
            .clip(RoundedCornerShape(18.dp))
            .background(pal.card)
            .clickable { onChange(!isOn) }
            .padding(vertical = 10.dp, horizontal = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The icon is decorative; the title beside it carries the label.
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = pal.accent)
        // Chips are narrow, so titles stay on one line and are cut off rather than wrapping; this
        // is why they are shorter than the row titles.
        Text(title, style = TextStyle(fontWeight = FontWeight.ExtraBold, fontSize = 11.5.sp), color = pal.textPrimary, maxLines = 1)
        Switch(
            checked = isOn,
            onCheckedChange = onChange,
            modifier = Modifier.scale(0.9f),
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White, checkedTrackColor = pal.accent,
                uncheckedThumbColor = Color.White, uncheckedTrackColor = pal.switchOff, uncheckedBorderColor = Color.Transparent
            )
        )
    }
}

@Composable
private fun OptionRows(state: AppState, padded: Boolean) {
    // Each option has its own icon
    val iconSize = 22.dp
    val textSize = 16.sp

    // Local composable so each row can read padded, iconSize and textSize without passing them.
    @Composable fun row(icon: ImageVector, title: String, value: Boolean, onChange: (Boolean) -> Unit) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = if (padded) 6.dp else 2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(iconSize))
            Spacer(Modifier.width(10.dp))
            // The weight pushes the Switch to the trailing edge.
            Text(title, modifier = Modifier.weight(1f), fontSize = textSize, fontWeight = FontWeight.SemiBold)
            Switch(checked = value, onCheckedChange = onChange)
        }
    }

    row(Icons.Filled.Fullscreen, "Plein écran", state.fullScreen) { state.updateFullScreen(it) }
    // Dividers sit only between rows, never after the last one.
    Divider()
    row(Icons.Filled.ScreenRotation, "Rotation auto", state.autoRotation) { state.updateAutoRotation(it) }
    Divider()
    row(Icons.Filled.Lock, "Forcer HTTPS", state.forceHTTPS) { state.updateForceHTTPS(it) }
}
