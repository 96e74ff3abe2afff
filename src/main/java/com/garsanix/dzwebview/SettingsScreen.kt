/*
 * Builds the settings screen: a top bar with a close action sits over a scrolling column of titled
 * sections for language, colour theme, interface style, browsing toggles, contact links and an
 * about entry. Each section reads the current theme and language from composition locals and the
 * current choices from AppState. Every tap goes back through one of AppState's update methods, so
 * the only setting-like state the screen keeps itself is the about dialog flag. SettingsSection
 * supplies the shared header, card and optional footer, and AdaptiveGrid lays the language and
 * theme tiles into as many columns as the width allows. A contact row opens its link through
 * openUrl on tap and copies a short handle on long press.
 */
package com.garsanix.dzwebview

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.NorthEast
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ⭐ CONFIGUREZ VOS LIENS ICI
private const val TELEGRAM_URL = "https://t.me/example_contact"
/**
 * MeContacterContent shows everything after the last slash of each link, with "+" in front for
 * this one and "@" for the other, so both links must end in the bare handle or number.
 */
private const val WHATSAPP_URL = "https://wa.me/15550100000"

/**
 * onDismiss is called only from the close button in the top bar, while every setting change goes
 * to state at once, even while the screen stays open.
 */
@Composable
fun SettingsScreen(state: AppState, onDismiss: () -> Unit) {
    val theme = LocalThemeState.current
    val lang = LocalAppLanguage.current

    ThemeBackground(theme) {
        Column(Modifier.systemBarsPadding()) {
            // Barre personnalisée
            Box(
                Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 8.dp)
            ) {
                Text(lang.t("Réglages"), Modifier.align(Alignment.Center),
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                TextButton(onClick = onDismiss, Modifier.align(Alignment.CenterEnd)) {
                    CloseLabel(lang, theme)
                }
            }
            // The scroll modifier comes first, so the whole stack of sections scrolls, and widthIn
            // with CenterHorizontally keeps that stack at most 640 dp wide and centred on wide
            // screens.
            Column(
                Modifier
                    .verticalScroll(rememberScrollState())
                    .align(Alignment.CenterHorizontally)
                    .widthIn(max = 640.dp)
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 32.dp)
            ) {
                // ===== Langue =====
                SettingsSection(
                    lang.t("Langue"),
                    lang.t("« Automatique » suit la langue de ton téléphone.")
                ) {
                    LanguageContent(lang, state)
                }

                // ===== Thème =====
                SettingsSection(
                    lang.t("Thème de couleurs"),
                    if (theme.theme.forcedDark != null)
                        lang.t("Ce thème impose son propre mode clair ou sombre. Choisis « %@ » pour revenir au réglage automatique.", lang.t(AppTheme.CLASSIC.title))
                    else null
                ) {
                    ThemeContent(theme, lang, state)
                }

                // ===== Style =====
                SettingsSection(lang.t("Style de l'interface")) {
                    StyleContent(state)
                }

                // ===== Navigation =====
                SettingsSection(
                    lang.t("Navigation"),
                    lang.t("Bloque les régies publicitaires connues et masque les bannières courantes. La lecture en arrière-plan garde le son d'une vidéo quand tu quittes l'app ou verrouilles l'écran. Les changements s'appliquent à la prochaine page ouverte.")
                ) {
                    NavigationContent(lang, state)
                }

                // ===== Me contacter =====
                SettingsSection(lang.t("Me contacter")) {
                    MeContacterContent()
                }

                // ===== À propos =====
                SettingsSection(lang.t("À propos")) {
                    AboutContent(lang)
                }
            }
        }
    }
}

// MARK: - Composants de réglages

@Composable
private fun SettingsSection(
    header: String,
    footer: String? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // Header, card and footer are emitted as siblings with no wrapper, so they stack inside the
    // caller's scrolling Column one section after another.
    val theme = LocalThemeState.current
    val lang = LocalAppLanguage.current
    // Uppercasing uses the chosen app language's locale through the extension below, so
    // locale-sensitive letters follow the app language rather than the device default.
    Text(
        header.uppercase(lang),
        Modifier.padding(start = 16.dp, top = 24.dp, end = 16.dp, bottom = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 13.sp
    )
    // The content lambda runs in this card's ColumnScope, which lets callers emit several rows
    // directly and have them stacked inside the rounded card.
    Column(
        Modifier
            .fillMaxWidth()
            .background(theme.card, RoundedCornerShape(12.dp))
            .padding(horizontal = 16.dp, vertical = 6.dp),
        content = content
    )
    // A null footer adds nothing, not even its top padding.
    if (footer != null) {
        Text(
            footer,
            Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp
        )
    }
}

@Composable
private fun CloseLabel(lang: AppLanguage, theme: ThemeState) {
    Text(lang.t("Terminé"), color = theme.accent, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun LanguageContent(lang: AppLanguage, state: AppState) {
    // Only "Automatique" is translated; every other language shows its own name.
    AdaptiveGrid(AppLanguage.entries, 80) { item ->
        val title = if (item == AppLanguage.SYSTEM) lang.t(item.nativeName) else item.nativeName
        // A tile is selected only when it equals state.language, so in automatic mode the SYSTEM
        // tile is highlighted, not the language it resolves to.
        LanguageButton(item.flag, title, item == state.language) { state.updateLanguage(item) }
    }
}

@Composable
private fun ThemeContent(theme: ThemeState, lang: AppLanguage, state: AppState) {
    // Cells here need at least 64 dp against 80 for languages, so more swatches fit per row; for
    // example, 360 dp across gives 360 / 74 = 4 columns.
    AdaptiveGrid(AppTheme.entries, 64) { item ->
        ThemeSwatch(item, item == theme.theme) { state.updateTheme(item) }
    }
}

@Composable
private fun StyleContent(state: AppState) {
    // One row is drawn per LayoutStyle entry in declaration order, and a row shows as selected
    // when it equals state.layout.
    LayoutStyle.entries.forEach { style ->
        LayoutRow(style, style == state.layout) { state.updateLayout(style) }
    }
}

@Composable
private fun NavigationContent(lang: AppLanguage, state: AppState) {
    // Each switch is controlled: its value comes from state, and it only moves after the matching
    // update method stores the new value.
    ToggleRow(lang.t("Bloquer les publicités"), state.blockAds) { state.updateBlockAds(it) }
    ToggleRow(lang.t("Bloquer les popups"), state.blockPopups) { state.updateBlockPopups(it) }
    ToggleRow(lang.t("Lecture en arrière-plan"), state.backgroundPlayback) { state.updateBackgroundPlayback(it) }
}

@Composable
private fun MeContacterContent() {
    // The handle and the number are the last part of each link.
    val handle = "@" + TELEGRAM_URL.substringAfterLast("/")
    // For example, a link ending in /abc gives "@abc" for the handle; a link ending in a slash
    // would leave only the prefix.
    val number = "+" + WHATSAPP_URL.substringAfterLast("/")
    // The shown detail and the copied text are passed as the same string for both rows.
    ContactRow(Icons.AutoMirrored.Filled.Send, Color(0xFF229ED9), "Telegram", handle, handle, TELEGRAM_URL)
    ContactRow(Icons.Filled.Phone, Color(0xFF25D366), "WhatsApp", number, number, WHATSAPP_URL)
}

@Composable
private fun AboutContent(lang: AppLanguage) {
    // remember keeps the flag only while this composable stays in the composition, so leaving the
    // settings screen drops the open dialog.
    var showAbout by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().clickable { showAbout = true }.padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(lang.t("Version"), Modifier.weight(1f), color = MaterialTheme.colorScheme.onBackground)
        Text("2.3", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    // The dialog's dismiss callback resets the flag, and the next recomposition removes the
    // dialog.
    if (showAbout) AproposDialog { showAbout = false }
}

/** Majuscules selon la locale de la langue choisie. */
private fun String.uppercase(lang: AppLanguage): String = uppercase(lang.locale)

/** Grille adaptative : se replie automatiquement quand l'espace diminue. */
@Composable
internal fun <T> AdaptiveGrid(items: List<T>, minWidth: Int, cell: @Composable (T) -> Unit) {
    BoxWithConstraints(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        // Columns are floor(width in dp / (minWidth + 10)), never fewer than 2, where the 10
        // matches the gap between cells; 360 dp with minWidth 80 gives 360 / 90 = 4, while 150 dp
        // gives 1, raised to 2.
        val columns = (maxWidth.value / (minWidth + 10)).toInt().coerceAtLeast(2)
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // chunked splits the items into rows of that many, and only the last row can be
            // shorter.
            items.chunked(columns).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    row.forEach { item ->
                        Box(Modifier.weight(1f)) { cell(item) }
                    }
                    // Weighted spacers fill a short last row so its cells keep the width of full
                    // rows; for example, 10 items in 4 columns leave 2 spacers in the third row.
                    repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

/** Tuile de langue (fond + bordure). */
@Composable
internal fun LanguageButton(flag: String, title: String, selected: Boolean, onClick: () -> Unit) {
    val theme = LocalThemeState.current
    val shape = RoundedCornerShape(14.dp)
    // background takes a Brush in both branches, so the unselected fill is a gradient of two equal
    // greys, which paints as a flat tint.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(
                if (selected) theme.theme.accentGradient() else Brush.linearGradient(
                    colors = listOf(Color.Gray.copy(alpha = 0.15f), Color.Gray.copy(alpha = 0.15f))
                ),
                shape
            )
            .border(2.dp, if (selected) theme.accent else Color.Transparent, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(flag, fontSize = 28.sp)
        Spacer(Modifier.height(4.dp))
        Text(
            title,
            color = if (selected) theme.onAccent else MaterialTheme.colorScheme.onBackground,
            fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis
        )
    }
}

/** Pastille couleur pour le sélecteur de thème. */
@Composable
internal fun ThemeSwatch(item: AppTheme, selected: Boolean, onClick: () -> Unit) {
    val lang = LocalAppLanguage.current
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            Modifier
                .size(52.dp)
                .clip(CircleShape)
                .background(Brush.linearGradient(item.backgroundColors(true)))
                .border(
                    if (selected) 3.dp else 1.dp,
                    if (selected) item.accent else Color.Gray.copy(alpha = 0.3f),
                    CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            Box(Modifier.size(22.dp).background(item.accent, CircleShape))
        }
        Spacer(Modifier.height(6.dp))
        Text(
            lang.t(item.title), color = MaterialTheme.colorScheme.onBackground,
            fontSize = 11.sp, textAlign = TextAlign.Center,
            maxLines = 1, overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
internal fun LayoutRow(style: LayoutStyle, selected: Boolean, onClick: () -> Unit) {
    val theme = LocalThemeState.current
    val lang = LocalAppLanguage.current
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(style.icon, null, Modifier.width(30.dp), tint = theme.accent)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(lang.t(style.title), color = MaterialTheme.colorScheme.onBackground, fontWeight = FontWeight.SemiBold)
            Text(lang.t(style.detail), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
        // The check icon is drawn only for the selected style, so the text column takes the spare
        // width in every other row.
        if (selected) Icon(Icons.Filled.CheckCircle, null, tint = theme.accent)
    }
}

@Composable
internal fun ToggleRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable { onChange(!checked) }.padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, Modifier.weight(1f), color = MaterialTheme.colorScheme.onBackground)
        Switch(checked = checked, onCheckedChange = onChange, colors = accentSwitchColors())
    }
}

@Composable
private fun ContactRow(
    icon: ImageVector, color: Color, title: String, detail: String,
    copyText: String, url: String
) {
    val ctx = LocalContext.current
    val lang = LocalAppLanguage.current
    Row(
        Modifier
            .fillMaxWidth()
            .combinedClickable(
                onLongClick = {
                    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText(title, copyText))
                    Toast.makeText(ctx, lang.t("Copié"), Toast.LENGTH_SHORT).show()
                },
                onClick = { openUrl(ctx, url) }
            )
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(34.dp).background(color, RoundedCornerShape(9.dp)),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, null, Modifier.size(18.dp), tint = Color.White)
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = MaterialTheme.colorScheme.onBackground, fontWeight = FontWeight.SemiBold)
            Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
        }
        Icon(
            Icons.Filled.NorthEast, null, Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
        )
    }
}

/**
 * The system is asked to open url with whichever app handles ACTION_VIEW for it. Any exception
 * from startActivity, such as no app being able to handle it, is caught and the url is shown in a
 * short toast instead, so callers never see the failure.
 */
fun openUrl(context: Context, url: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (_: Exception) {
        Toast.makeText(context, url, Toast.LENGTH_SHORT).show()
    }
}
