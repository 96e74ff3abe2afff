package com.garsanix.dzwebview

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Recent sites section of the home screen:
// a header with a clear button, an empty-state card, or the list of recent sites.
@Composable
fun RecentSitesSection(
    sites: List<RecentSite>,
    limit: Int,
    onSelect: (RecentSite) -> Unit,
    onClear: () -> Unit,
) {
    val theme = LocalThemeState.current
    val lang = LocalAppLanguage.current
    // take throws on a negative limit. A limit of 0 gives an empty card while the non-empty branch
    // is still chosen, because that branch tests the full list.
    val shown = sites.take(limit)
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(lang.t("Récents"), fontSize = 20.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onBackground, modifier = Modifier.weight(1f))
            // The clear action only appears when there is something to clear.
            if (sites.isNotEmpty()) {
                TextButton(onClick = onClear) { Text(lang.t("Effacer"), color = theme.accent) }
            }
        }
        if (sites.isEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(theme.card, RoundedCornerShape(14.dp))
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(Icons.Filled.History, contentDescription = null, modifier = Modifier.size(36.dp), tint = theme.accent.copy(alpha = 0.7f))
                Spacer(Modifier.height(8.dp))
                Text(lang.t("Aucun site récent"), fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onBackground)
                Text(
                    lang.t("Les sites que tu ouvres apparaîtront ici."),
                    fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }
        } else {
            // Clipping before the background keeps each row's click ripple inside the rounded
            // corners. The empty-state card needs no clip because nothing in it is clickable.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(theme.card),
            ) {
                shown.forEachIndexed { index, site ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(site) }
                            .padding(horizontal = 12.dp, vertical = 10.dp)
                            .heightIn(min = 36.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            modifier = Modifier.size(30.dp).background(theme.accent, RoundedCornerShape(8.dp)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(Icons.Filled.Public, contentDescription = null, modifier = Modifier.size(18.dp), tint = theme.onAccent)
                        }
                        Spacer(Modifier.width(12.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(site.host, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onBackground, maxLines = 1)
                            Text(site.url, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        Spacer(Modifier.width(8.dp))
                        Text(relativeTime(site.date, lang.locale), fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f))
                    }
                    // Dividers go only between rows, so the last row has none above the card's
                    // bottom edge.
                    if (index != shown.lastIndex) {
                        HorizontalDivider(modifier = Modifier.padding(start = 52.dp))
                    }
                }
            }
        }
    }
}


/**
 * Shortcuts section of the home screen: a header whose add button is always shown, then an
 * empty-state card or the first limit shortcuts. Each row selects on tap and has its own delete
 * button.
 */
@Composable
private fun ShortcutsSection(
    shortcuts: List<Shortcut>,
    limit: Int,
    onSelect: (Shortcut) -> Unit,
    onDelete: (Shortcut) -> Unit,
    onAdd: () -> Unit,
) {
    val theme = LocalThemeState.current
    val lang = LocalAppLanguage.current
    // Same limit rules as the recent list: a negative limit throws, and 0 leaves the card empty.
    val shown = shortcuts.take(limit)
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(lang.t("Raccourcis"), fontSize = 20.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onBackground, modifier = Modifier.weight(1f))
            TextButton(onClick = onAdd) {
                Icon(Icons.Filled.Add, contentDescription = null, modifier = Modifier.size(18.dp), tint = theme.accent)
                Spacer(Modifier.width(4.dp))
                Text(lang.t("Ajouter"), color = theme.accent)
            }
        }
        if (shortcuts.isEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(theme.card, RoundedCornerShape(14.dp))
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(Icons.Filled.Bookmark, contentDescription = null, modifier = Modifier.size(36.dp), tint = theme.accent.copy(alpha = 0.7f))
                Spacer(Modifier.height(8.dp))
                Text(lang.t("Aucun raccourci"), fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onBackground)
                Text(
                    lang.t("Ajoute tes sites favoris avec le bouton « Ajouter »."),
                    fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(theme.card),
            ) {
                shown.forEachIndexed { index, shortcut ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(shortcut) }
                            .padding(horizontal = 12.dp, vertical = 10.dp)
                            .heightIn(min = 36.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            modifier = Modifier.size(30.dp).background(theme.accent, RoundedCornerShape(8.dp)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = shortcutLetter(shortcut),
                                color = theme.onAccent,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        Spacer(Modifier.width(12.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            // softWrap = false with ellipsis keeps each row to a single line, so
                            // long titles or URLs don't push the delete button out of place.
                            Text(shortcut.shortTitle, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onBackground, softWrap = false, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(shortcut.url, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, softWrap = false, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // This button handles its own tap, so deleting does not also trigger
                        // onSelect for the row.
                        IconButton(onClick = { onDelete(shortcut) }, modifier = Modifier.size(36.dp)) {
                            Icon(Icons.Filled.Delete, contentDescription = lang.t("Supprimer"), modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                    if (index != shown.lastIndex) {
                        HorizontalDivider(modifier = Modifier.padding(start = 52.dp))
                    }
                }
            }
        }
    }
}


/**
 * Turns an epoch-millisecond timestamp into a short age label measured against the current clock.
 * Each unit is truncated, not rounded. For example, 90 minutes gives hour = 1, so the label is "1
 * h ago". A future timestamp makes delta negative, so min < 1 and it shows "just now". Only an
 * "en" locale gets English; every other language gets the French wording.
 */
fun relativeTime(date: Long, locale: Locale): String {
    val delta = Date().time - date
    val min = delta / 60_000
    val hour = delta / 3_600_000
    val day = delta / 86_400_000
    return when {
        min < 1 -> if (locale.language == "en") "just now" else "à l'instant"
        min < 60 -> if (locale.language == "en") "${min} min ago" else "il y a ${min} min"
        hour < 24 -> if (locale.language == "en") "${hour} h ago" else "il y a ${hour} h"
        // Under a week the label counts whole days, and one day still reads "1 days ago". From
        // seven days on it switches to an absolute day and month with no year, formatted in the
        // given locale.
        day < 7 -> if (locale.language == "en") "${day} days ago" else "il y a ${day} j"
        else -> SimpleDateFormat("d MMM", locale).format(Date(date))
    }
}


/**
 * Picks the single glyph shown in a shortcut's badge. The URL is used only when the title is
 * blank, and "?" only when that source is empty. Char.uppercase() returns a String, so a letter
 * can become more than one character.
 */
private fun shortcutLetter(shortcut: Shortcut): String {
    val source = shortcut.shortTitle.ifBlank { shortcut.url }
    return source.firstOrNull()?.uppercase() ?: "?"
}
