package com.garsanix.dzwebview

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The chip keeps no state of its own. A tap only reports the opposite of isOn, and the caller must
 * pass the new value back in.
 */
@Composable
private fun RowScope.OptionChip(
    icon: ImageVector, title: String, isOn: Boolean,
    onChange: (Boolean) -> Unit
) {
    val theme = LocalThemeState.current
    val lang = LocalAppLanguage.current
    val fg = if (isOn) theme.onAccent else MaterialTheme.colorScheme.onBackground
    // Clip comes before background and clickable so both the fill and the ripple follow the
    // circle. Padding comes after clickable so the padded area is tappable too. weight(1f) gives
    // every chip in the row an equal share of the width.
    val modifier = Modifier
        .weight(1f)
        .clip(CircleShape)
        .background(if (isOn) theme.accent else theme.card)
        .clickable { onChange(!isOn) }
        .padding(horizontal = 6.dp, vertical = 11.dp)
        .animateContentSize()
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // No content description, because the text beside the icon carries the meaning.
        Icon(icon, null, Modifier.size(16.dp), tint = fg)
        Spacer(Modifier.width(4.dp))
        // The title is looked up through lang.t, unlike the PillButton label, which is shown as
        // given.
        Text(
            lang.t(title),
            color = fg,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

@Composable
private fun PillButton(
    modifier: Modifier, background: Brush, foreground: Color,
    radius: Dp, icon: ImageVector?, label: String, onClick: () -> Unit
) {
    // One shape is used for both clipping and background so the ripple matches the drawn corners.
    val shape = RoundedCornerShape(radius)
    Row(
        modifier = modifier
            .height(50.dp)
            .clip(shape)
            .background(background, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The spacer exists only with an icon, so a text-only pill stays centred.
        if (icon != null) {
            Icon(icon, null, Modifier.size(20.dp), tint = foreground)
            Spacer(Modifier.width(8.dp))
        }
        Text(
            label, color = foreground, fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis, maxLines = 1
        )
    }
}
