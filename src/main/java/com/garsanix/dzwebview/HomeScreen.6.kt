package com.garsanix.dzwebview

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.ScreenRotation
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ─── Options partagées ────────────────────────────────────────

@Composable
private fun OptionRows(state: AppState, padded: Boolean) {
    // The padded layout adds vertical spacing and dividers between rows, while the compact layout
    // stacks rows with no gaps.
    val rowPad = if (padded) 10.dp else 0.dp
    OptionRow(Icons.Filled.Fullscreen, "Plein écran", state.fullScreen, Modifier.padding(vertical = rowPad)) { state.updateFullScreen(it) }
    if (padded) HorizontalDivider()
    OptionRow(Icons.Filled.ScreenRotation, "Rotation auto", state.autoRotation, Modifier.padding(vertical = rowPad)) { state.updateAutoRotation(it) }
    if (padded) HorizontalDivider()
    OptionRow(Icons.Filled.Lock, "HTTPS", state.forceHTTPS, Modifier.padding(vertical = rowPad)) { state.updateForceHTTPS(it) }
}

/**
 * The accent is read during composition, so switches recolour whenever the theme accent changes.
 */
@Composable
fun accentSwitchColors(): SwitchColors = SwitchDefaults.colors(
    checkedThumbColor = Color.White,
    checkedTrackColor = LocalThemeState.current.accent,
    checkedBorderColor = LocalThemeState.current.accent
)

// ─── Ligne d'option ───────────────────────────────────────────

@Composable
fun OptionRow(icon: ImageVector, title: String, isOn: Boolean, modifier: Modifier = Modifier, onChange: (Boolean) -> Unit) {
    val theme = LocalThemeState.current
    val lang = LocalAppLanguage.current
    // Clipping before clickable keeps the touch ripple inside the rounded corners, and a tap
    // anywhere on the row flips the value just as the switch does.
    Row(
        modifier = modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable { onChange(!isOn) },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, modifier = Modifier.width(22.dp), tint = theme.accent)
        Spacer(Modifier.width(14.dp))
        // The title is a key translated through the current language, so callers pass the
        // untranslated caption. The weight takes the free width and pushes the switch to the right
        // edge.
        Text(lang.t(title), modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onBackground, fontSize = 15.sp)
        Switch(checked = isOn, onCheckedChange = onChange, colors = accentSwitchColors())
    }
}
