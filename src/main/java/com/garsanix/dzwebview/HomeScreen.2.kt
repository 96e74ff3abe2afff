package com.garsanix.dzwebview

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private fun getShowInvalid(showInvalid: MutableState<Boolean>): Boolean = showInvalid.value
private fun setShowInvalid(showInvalid: MutableState<Boolean>, value: Boolean) {
    showInvalid.value = value
}

// Clears focus and builds a URL from the last entered address; flags the input as invalid when
// no URL can be built, otherwise remembers it and returns it.
private fun resolveUrl(
    focus: FocusManager,
    state: AppState,
    showInvalid: MutableState<Boolean>,
): String? {
    // Focus is cleared before the address is checked, so it is dropped even when the input turns
    // out to be invalid.
    focus.clearFocus()
    val url = URLBuilder.make(state.lastURL, state.forceHTTPS)
    if (url == null) {
        // This path only ever sets the flag to true; a successful resolve leaves it as it was.
        setShowInvalid(showInvalid, true)
        return null
    }
    // Only a successfully built URL is remembered, so rejected input never enters the stored
    // history.
    state.remember(url)
    return url
}

private fun FocusManager.openUrlFromState(
    state: AppState,
    showInvalid: MutableState<Boolean>,
    onOpen: (String) -> Unit,
) {
    // onOpen runs only for a built URL; on failure the invalid flag is raised instead and nothing
    // opens.
    val url = resolveUrl(this, state, showInvalid) ?: return
    onOpen(url)
}

/** The logo block: a play icon with the app name above a "PLAYER" caption. */
@Composable
fun LogoView(modifier: Modifier = Modifier) {
    val theme = LocalThemeState.current
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // End alignment makes the caption end at the right edge of the icon-and-name row, inset by
        // its 4.dp end padding.
        Column(
            horizontalAlignment = Alignment.End,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon is decorative, so it has no content description.
                Icon(
                    Icons.Filled.PlayCircle,
                    contentDescription = null,
                    tint = theme.accent,
                    modifier = Modifier.size(50.dp),
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    text = "DzWebView",
                    color = theme.accent,
                    fontSize = 40.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = (-1).sp,
                    maxLines = 1,
                )
            }
            Text(
                text = "PLAYER",
                color = theme.accent,
                fontSize = 13.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 4.sp,
                modifier = Modifier.padding(end = 4.dp),
            )
        }
    }
}
