package com.garsanix.dzwebview

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun HomeScreen(
    state: AppState,
    onOpen: (String) -> Unit,
    onOpenSettings: () -> Unit,
) {
    val theme = LocalThemeState.current
    val lang = LocalAppLanguage.current
    val layout = state.layout
    val context = LocalContext.current
    val focus = LocalFocusManager.current
    var showInvalid by remember { mutableStateOf(false) }

    // Adresse saisie normalisée ; affiche le message d'erreur si elle est invalide
    fun resolved(): String? {
        // Focus is cleared before validating so the keyboard is already closing when the
        // invalid-address dialog appears.
        focus.clearFocus()               // referme le clavier
        // Returns null for input that cannot be normalized, and sets the flag that shows the
        // dialog below.
        val url = URLBuilder.make(state.lastURL, state.forceHTTPS)
        if (url == null) showInvalid = true
        return url
    }

    // A null address opens nothing. The dialog flag was already set by resolved().
    val openInWebView: () -> Unit = { resolved()?.let(onOpen) }
    val openInBrowser: () -> Unit = {
        resolved()?.let {
            // startActivity throws when no app can handle the URI. The failure is swallowed, so
            // the user gets no feedback in that case.
            try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) } catch (_: Exception) {}
        }
    }

    // This runs on every recomposition and has no side effects, unlike resolved(). It only drives
    // the star and label below.
    val typedUrl = URLBuilder.make(state.lastURL, state.forceHTTPS)
    // The favourite check uses the normalized address, so "exemple.com" and its normalized form
    // count as the same entry.
    val isFav = typedUrl != null && state.isFavorite(typedUrl)

    ThemeBackground(theme) {
        // imePadding comes before verticalScroll so the scroll area shrinks above the keyboard.
        // widthIn caps the content at 560 dp on wide screens.
        Column(
            modifier = Modifier
                .systemBarsPadding()
                .imePadding()                     // le contenu monte avec le clavier
                .verticalScroll(rememberScrollState())
                .align(Alignment.TopCenter)
                .widthIn(max = 560.dp)
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(if (layout == LayoutStyle.COMPACT) 20.dp else 26.dp),
            horizontalAlignment = Alignment.Start,    // logo à gauche
        ) {
            // Ligne icônes (mode de couleur, réglages)
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // Bascule du mode sombre : masquée si le thème impose le mode
                if (theme.theme.forcedDark == null) {
                    // The toggle is shown only when the theme leaves forcedDark null, so a theme's
                    // forced mode can't be overridden here.
                    IconButton(onClick = { state.updateDarkMode(!state.isDarkMode) }) {
                        Icon(
                            imageVector = if (state.isDarkMode) Icons.Filled.Star else Icons.Filled.StarBorder,
                            contentDescription = null,
                        )
                    }
                }
                IconButton(onClick = onOpenSettings) { Text("") }
            }

            // Logo / entête
            if (layout == LayoutStyle.MODERN) {
                // The MODERN layout uses the hero header. Every other layout shows the plain logo.
                HeroHeader()
            } else {
                LogoView(
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }

            // Saisie d'adresse
            URLInputField(
                state.lastURL,
                { state.updateLastURL(it) },
                layout,
                openInWebView,
            )

            // Lien discret : ajouter/retirer des favoris (sous le champ)
            Row(
                modifier = Modifier
                    .padding(top = 0.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable {
                        focus.clearFocus()
                        // This toggles the normalized address rather than the raw text, so the
                        // stored favourite matches what isFavorite() is later asked about.
                        if (typedUrl == null) { showInvalid = true } else state.toggleFavorite(typedUrl)
                    }
                    .padding(vertical = 4.dp, horizontal = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Icon(
                    imageVector = if (isFav) Icons.Filled.Star else Icons.Filled.StarBorder,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = theme.accent,
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    lang.t(if (isFav) "Retirer des favoris" else "Ajouter aux favoris"),
                    color = theme.accent,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                )
            }

            // Options
            OptionsSection(state, layout)

            // Boutons d'action
            ActionButtons(
                layout = layout,
                onWebView = openInWebView,
                onBrowser = openInBrowser,
            )

            // Favoris : en bas (sous les actions), avant l'historique
            FavoritesSection(
                favorites = state.favorites,
                onSelect = { state.updateLastURL(it.url) },
                onRemove = { state.removeFavorite(it.url) },
            )

            // Sites récents
            RecentSitesSection(
                state.recents,
                if (layout == LayoutStyle.COMPACT) 3 else 8,
                { state.updateLastURL(it.url) },
                { state.clearRecents() },
            )
        }
    }

    // Both dismissing and OK clear the flag, so the next invalid entry can show the dialog again.
    if (showInvalid) {
        AlertDialog(
            onDismissRequest = { showInvalid = false },
            title = { Text(lang.t("Adresse invalide")) },
            text = { Text(lang.t("Saisis une adresse web valide, par exemple exemple.com.")) },
            confirmButton = { TextButton(onClick = { showInvalid = false }) { Text(lang.t("OK")) } },
        )
    }
}
