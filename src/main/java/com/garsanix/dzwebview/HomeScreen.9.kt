package com.garsanix.dzwebview

import android.graphics.BitmapFactory
import android.icu.text.RelativeDateTimeFormatter
import android.icu.util.ULocale
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

@Composable
fun FavoritesSection(
    favorites: List<FavoriteSite>,
    onSelect: (FavoriteSite) -> Unit,
    onRemove: (FavoriteSite) -> Unit,
) {
    val theme = LocalThemeState.current
    val lang = LocalAppLanguage.current
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(lang.t("Favoris"), color = MaterialTheme.colorScheme.onBackground, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // With no favorites, a hint replaces the scrolling row.
        if (favorites.isEmpty()) {
            Text(
                lang.t("Touche l'étoile pour garder le site saisi ici."),
                Modifier
                    .fillMaxWidth()
                    .background(theme.card, RoundedCornerShape(14.dp))
                    .padding(18.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                fontSize = 13.sp,
            )
        } else {
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                favorites.forEach { site ->
                    var menu by remember { mutableStateOf(false) }
                    Box {
                        Column(
                            Modifier
                                .width(90.dp)
                                .clip(RoundedCornerShape(14.dp))
                                .background(theme.card)
                                .combinedClickable(
                                    onClick = { onSelect(site) },
                                    onLongClick = { menu = true },
                                )
                                .padding(vertical = 12.dp, horizontal = 4.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Top,
                        ) {
                            Box(
                                Modifier
                                    .size(40.dp)
                                    .background(theme.theme.accentGradient(), CircleShape),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    site.host.take(1).uppercase(),
                                    color = theme.onAccent,
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 17.sp,
                                )
                            }
                            Spacer(Modifier.height(8.dp))
                            Text(site.host, color = MaterialTheme.colorScheme.onBackground, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // Placed in the same Box as the card, so the menu opens anchored to that
                        // card.
                        DropdownMenu(menu, { menu = false }) {
                            DropdownMenuItem(
                                text = { Text(lang.t("Retirer des favoris")) },
                                onClick = { menu = false; onRemove(site) },
                                leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) },
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun FaviconView(context: android.content.Context, filePath: String?, label: String, acc: Color, dark: Color, isIncognito: Boolean = false) {
    // Mémorisé pour éviter de ré-décoder l'image à chaque recomposition.
    val bitmap = remember(filePath) {
        // A null path gives no bitmap, so the letter tile is shown.
        if (filePath == null) null
        else {
            val safeName = filePath.substringAfterLast("/")
            // Only the file name is kept, and only names of the form fav_<digits>.png are read,
            // from the app's files directory. Any other name, or a missing file, falls back to the
            // letter tile.
            if (!safeName.matches(Regex("""fav_\d+\.png"""))) null
            else context.filesDir.resolve(safeName)
                .let { f -> if (f.exists()) BitmapFactory.decodeFile(f.absolutePath) else null }
        }
    }
    // Un onglet incognito affiche le masque au lieu du favicon déjà chargé.
    if (bitmap != null && !isIncognito) {
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier.size(30.dp)
        )
    } else {
        // Shown when there is no bitmap and also for incognito tabs, even if a favicon was loaded.
        Box(Modifier.size(30.dp).background(dark, RoundedCornerShape(5.dp)), contentAlignment = Alignment.Center) { Text(label, color = acc, fontSize = 9.5.sp, fontWeight = FontWeight.ExtraBold) }
    }
}

fun relativeTime(date: Long, locale: Locale): String {
    // A new formatter is built on each call for the given locale.
    val formatter = RelativeDateTimeFormatter.getInstance(ULocale.forLocale(locale))
    // Whole seconds elapsed. A date in the future gives a negative value, which falls in the first
    // branch and reads as "now".
    val seconds = ((System.currentTimeMillis() - date) / 1000)
    return when {
        seconds < 60 -> formatter.format(RelativeDateTimeFormatter.Direction.PLAIN, RelativeDateTimeFormatter.AbsoluteUnit.NOW)
        // Integer division rounds down: 119 seconds shows 1 minute, and 7,199 seconds (next
        // branch) shows 1 hour.
        seconds < 3_600 -> formatter.format((seconds / 60).toDouble(), RelativeDateTimeFormatter.Direction.LAST, RelativeDateTimeFormatter.RelativeUnit.MINUTES)
        seconds < 86_400 -> formatter.format((seconds / 3_600).toDouble(), RelativeDateTimeFormatter.Direction.LAST, RelativeDateTimeFormatter.RelativeUnit.HOURS)
        else -> formatter.format((seconds / 86_400).toDouble(), RelativeDateTimeFormatter.Direction.LAST, RelativeDateTimeFormatter.RelativeUnit.DAYS)
    }
}
