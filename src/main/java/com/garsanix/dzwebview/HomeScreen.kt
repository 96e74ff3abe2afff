/*
 * Draws the app's home screen from an AppState: an address field, option switches, two open
 * buttons, a favourites strip and a recent-sites list. When the user opens an address, resolveUrl
 * builds a URL from the typed text and the HTTPS setting with URLBuilder.make. A null result
 * raises a shared invalid-address dialog flag. A good result is passed to state.remember and then
 * goes to onOpen for the in-app WebView, or to openExternal for the system browser. Most helper
 * composables read the theme and language from composition locals and change their shape, radius
 * and spacing with LayoutStyle. relativeTime and FaviconView format dates and load saved icons for
 * lists.
 */
package com.garsanix.dzwebview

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
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.filled.SmartDisplay
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.style.TextAlign
import android.widget.Toast
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.ScreenRotation
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.SwitchColors
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.PlayArrow
import android.graphics.BitmapFactory
import android.icu.text.RelativeDateTimeFormatter
import android.icu.util.ULocale
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.ui.graphics.asImageBitmap
import java.util.Locale
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Public
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The state is not copied here: each edit, toggle, tap and list action writes back through
 * AppState's update, toggle, remove or clear methods. The two open actions and the favourite link
 * share one showInvalid flag, so any of them can raise the single invalid-address dialog drawn
 * after the screen content.
 */
@Composable
fun HomeScreen(
    state: AppState,
    onOpen: (String) -> Unit,
    onOpenSettings: () -> Unit,
) {
    // Theme, language, context and focus manager are read once per composition from composition
    // locals and captured by the lambdas below, so this must run under whatever provides
    // LocalThemeState and LocalAppLanguage.
    val theme = LocalThemeState.current
    val lang = LocalAppLanguage.current
    val layout = state.layout
    val context = LocalContext.current
    val focus = LocalFocusManager.current
    // Remembered across recompositions: resolveUrl and the favourite link set it to true, and only
    // the dialog's dismiss request and its OK button set it back to false.
    val showInvalid = remember { mutableStateOf(false) }

    // Adresse saisie normalisée ; affiche le message d'erreur si elle est invalide
    fun resolved(): String? {
        focus.clearFocus()               // referme le clavier
        val url = URLBuilder.make(state.lastURL, state.forceHTTPS)
        if (url == null) showInvalid.value = true
        return url
    }

    // A null address opens nothing. The dialog flag was already set by resolveUrl().
    val openInWebView: () -> Unit = { focus.openUrlFromState(state, showInvalid, onOpen) }
    // Resolves the same way as the WebView action, so a good address also reaches state.remember
    // before openExternal receives it as a parsed Uri.
    val openInBrowser: () -> Unit = {
        // When no app can handle the address, openExternal says so in a toast.
        resolveUrl(focus, state, showInvalid)?.let { openExternal(context, Uri.parse(it), lang) }
    }

    // Rebuilt on every recomposition from the current text and the forceHTTPS flag, so the star
    // and its label follow each keystroke, and switching HTTPS recomputes it from the same text.
    val typedUrl = URLBuilder.make(state.lastURL, state.forceHTTPS)
    // False whenever no URL can be built, so unbuildable text always shows the empty star and the
    // "add to favourites" label.
    val isFav = typedUrl != null && state.isFavorite(typedUrl)

    ThemeBackground(theme) {
        // Modifier order matters here. imePadding comes before verticalScroll, so the scroll
        // viewport shrinks above the keyboard. widthIn(max = 560) is followed by 20dp of
        // horizontal padding, so content is at most 560 − 2×20 = 520dp wide. align(TopCenter)
        // centres this column in the background's box on wide screens. Sections are spaced 20dp
        // apart in COMPACT and 26dp apart otherwise.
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
                    // Flips dark mode through state.updateDarkMode. The icon is a filled star
                    // while dark mode is on and an outlined star while it is off.
                    IconButton(onClick = { state.updateDarkMode(!state.isDarkMode) }) {
                        Icon(
                            imageVector = if (state.isDarkMode) Icons.Filled.Star else Icons.Filled.StarBorder,
                            contentDescription = null,
                        )
                    }
                }
                // Only calls onOpenSettings; no state is changed from here.
                TextButton(onClick = onOpenSettings) { Text(lang.t("Réglages")) }
            }

            // Logo / entête
            if (layout == LayoutStyle.MODERN) {
                // MODERN shows the gradient banner. CLASSIC and COMPACT both show the plain
                // LogoView with 8dp of padding below.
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
                        // Focus is cleared first so the keyboard closes. typedUrl is the value
                        // captured at the last composition, so the toggle acts on exactly the URL
                        // that the star currently reflects.
                        focus.clearFocus()
                        // Unbuildable text raises the same dialog as the open buttons and leaves
                        // favourites untouched. Otherwise state.toggleFavorite runs, and isFav
                        // picks up the new state.isFavorite result at the next composition.
                        if (typedUrl == null) { showInvalid.value = true } else state.toggleFavorite(typedUrl)
                    }
                    .padding(vertical = 4.dp, horizontal = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Shows the same filled or outlined star logic as isFav, tinted with the accent at
                // 18dp to match the 15sp label beside it.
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

    // Composed after ThemeBackground, so the dialog sits over the screen for as long as
    // showInvalid stays true.
    if (showInvalid.value) {
        AlertDialog(
            onDismissRequest = { showInvalid.value = false },
            title = { Text(lang.t("Adresse invalide")) },
            text = { Text(lang.t("Saisis une adresse web valide, par exemple exemple.com.")) },
            confirmButton = { TextButton(onClick = { showInvalid.value = false }) { Text(lang.t("OK")) } },
        )
    }
}

// Clears focus and builds a URL from the last entered address; flags the input as invalid when
// no URL can be built, otherwise remembers it and returns it.
private fun resolveUrl(
    focus: FocusManager,
    state: AppState,
    showInvalid: MutableState<Boolean>,
): String? {
    // Clearing focus comes before the check, so the keyboard closes even when the address turns
    // out to be invalid.
    focus.clearFocus()
    // The raw typed text and the HTTPS setting are the only inputs. A null result means no address
    // could be built from them.
    val url = URLBuilder.make(state.lastURL, state.forceHTTPS)
    if (url == null) {
        // On failure only the dialog flag changes: state.remember is not called and null goes
        // back, so no opener ever sees invalid text.
        showInvalid.value = true
        return null
    }
    // Reached only with a built URL, and always before the caller opens it, for both the WebView
    // and the browser paths.
    state.remember(url)
    return url
}

/**
 * Written as an extension on FocusManager so the open lambda can call it on the focus manager
 * directly. Returns at once when resolveUrl yields null; otherwise the built URL goes to onOpen.
 */
private fun FocusManager.openUrlFromState(
    state: AppState,
    showInvalid: MutableState<Boolean>,
    onOpen: (String) -> Unit,
) {
    val url = resolveUrl(this, state, showInvalid) ?: return
    onOpen(url)
}

/** The logo block: a play icon with the app name above a "PLAYER" caption. */
@Composable
fun LogoView(modifier: Modifier = Modifier) {
    // The accent colour comes from the theme local, so the logo recolours with the theme without
    // taking any parameter.
    val theme = LocalThemeState.current
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // This inner column aligns its children to the End. The narrower caption therefore lines
        // up with the right edge of the icon-and-name row, inset by its 4dp end padding. The outer
        // full-width column centres the whole block.
        Column(
            horizontalAlignment = Alignment.End,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Filled.PlayCircle,
                    contentDescription = null,
                    tint = theme.accent,
                    modifier = Modifier.size(50.dp),
                )
                Spacer(Modifier.width(6.dp))
                // The app name is not passed through lang.t. The −1sp letter spacing tightens the
                // 40sp text, and maxLines = 1 keeps it on one line.
                Text(
                    text = "DzWebView",
                    color = theme.accent,
                    fontSize = 40.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = (-1).sp,
                    maxLines = 1,
                )
            }
            // The 4sp letter spacing spreads the small caption out under the larger name.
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

// Banner with the app icon, name and tagline on an accent gradient.
@Composable
fun HeroHeader() {
    val ts = LocalThemeState.current
    val lang = LocalAppLanguage.current
    val shape = RoundedCornerShape(28.dp)
    // shadow comes before background and both use the same 28dp shape, so the accent-coloured glow
    // follows the rounded banner. The fill is the theme's accentGradient, with onAccent used for
    // every foreground element.
    Column(
        modifier = Modifier.fillMaxWidth()
            .shadow(18.dp, shape, ambientColor = ts.accent, spotColor = ts.accent)
            .background(ts.theme.accentGradient(), shape)
            .padding(vertical = 28.dp, horizontal = 0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Filled.SmartDisplay, null, Modifier.size(50.dp), tint = ts.onAccent)
        Spacer(Modifier.height(8.dp))
        Text("DzWebView", color = ts.onAccent, fontSize = 34.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(8.dp))
        // The tagline goes through lang.t and is drawn at 85% opacity, so it reads as secondary to
        // the name above it.
        Text(
            lang.t("Ouvre n'importe quel site, en grand."),
            modifier = Modifier.alpha(0.85f),
            color = ts.onAccent, fontSize = 15.sp, textAlign = TextAlign.Center
        )
    }
}

/**
 * Stateless: the caller owns the text, and each edit is reported through onTextChange. The Go key
 * on the keyboard calls onGo, which on the home screen opens the address in the WebView.
 */
@Composable
fun URLInputField(text: String, onTextChange: (String) -> Unit, layout: LayoutStyle, onGo: () -> Unit) {
    val theme = LocalThemeState.current
    val lang = LocalAppLanguage.current
    // The when covers every LayoutStyle with no else branch. Adding a style therefore stops this
    // from compiling until it is given a radius.
    val radius = when (layout) { LayoutStyle.CLASSIC -> 8.dp; LayoutStyle.MODERN -> 18.dp; LayoutStyle.COMPACT -> 14.dp }
    // minLines and maxLines are set to the same value, so the box has a fixed height: 2 lines in
    // COMPACT and 4 otherwise. Long addresses wrap inside it.
    val lines = if (layout == LayoutStyle.COMPACT) 2 else 4
    // Newlines are stripped before the text reaches the caller, so a pasted "exa\nmple.com" is
    // stored as "example.com". The field may wrap but never holds a line break. Autocorrect is
    // off, and the URI keyboard is requested.
    BasicTextField(value = text, onValueChange = { onTextChange(it.replace("\n", "")) },
        singleLine = false, maxLines = lines, minLines = lines,
        textStyle = TextStyle(color = MaterialTheme.colorScheme.onBackground, fontSize = 17.sp),
        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
        keyboardActions = KeyboardActions(onGo = { onGo() }),
        cursorBrush = SolidColor(theme.accent),
        decorationBox = { inner -> Box(contentAlignment = Alignment.TopStart) {
            // The placeholder is drawn only while the text is empty, at 35% opacity. It is placed
            // before inner() so the cursor and typed text sit on top of it.
            if (text.isEmpty()) Text(lang.t("https://exemple.com"), color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.35f), fontSize = 17.sp)
            inner()
        }},
        modifier = Modifier.fillMaxWidth()
            .background(theme.card, RoundedCornerShape(radius))
            .border(1.dp, theme.accent.copy(alpha = 0.5f), RoundedCornerShape(radius))
            .padding(14.dp))
}

/**
 * The copy button puts the store address on the clipboard and shows a short toast without closing
 * the dialog. Only OK and a dismiss request call onDismiss.
 */
@Composable
fun AproposDialog(onDismiss: () -> Unit) {
    val theme = LocalThemeState.current
    val lang = LocalAppLanguage.current
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    // One value feeds both the displayed text and the clipboard, so what is shown is what gets
    // copied.
    val storeUrl = "https://play.google.com/store/apps/details?id=com.garsanix.dzwebview"
    AlertDialog(onDismissRequest = onDismiss,
        title = { Text("${lang.t("À propos")} — DzWebView V2.3", fontWeight = FontWeight.Bold, color = theme.accent) },
        text = { Column {
            Text("© 2026 Example Dev · ExampleApps", fontWeight = FontWeight.Bold, fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))
            Text("WebView Portable", fontSize = 13.sp)
            Spacer(Modifier.height(12.dp))
            Text("Play Store :", fontWeight = FontWeight.Bold, fontSize = 12.sp)
            Text(storeUrl, color = theme.accent, fontSize = 12.sp)
        }},
        confirmButton = { Row { TextButton(onClick = { clipboard.setText(AnnotatedString(storeUrl)); Toast.makeText(context, "Copié !", Toast.LENGTH_SHORT).show() }) { Text(lang.t("Copier")) }; Spacer(Modifier.width(8.dp)); Button(onClick = onDismiss, colors = ButtonDefaults.buttonColors(containerColor = theme.accent)) { Text("OK") } } }
    )
}

// -----------------------------------------------------------------------------
// ECRAN D'ACCUEIL OPTIONS
// -----------------------------------------------------------------------------

enum class ButtonStyle { FLAT, COLORED }

/** Options block, laid out according to the chosen layout style. */
@Composable
fun OptionsSection(state: AppState, layout: LayoutStyle) {
    val theme = LocalThemeState.current

    // The same three settings appear in every layout: a bare column spaced 18dp in CLASSIC, a
    // rounded card with dividers in MODERN, and a row of toggle chips in COMPACT.
    when (layout) {
        LayoutStyle.CLASSIC -> Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
            OptionRows(state, padded = false)
        }
        LayoutStyle.MODERN -> Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(theme.card, RoundedCornerShape(18.dp))
                .padding(horizontal = 16.dp, vertical = 6.dp)
        ) {
            OptionRows(state, padded = true)
        }
        // Each chip takes weight 1 in this row, so the three chips split the width into equal
        // thirds after the two 8dp gaps.
        LayoutStyle.COMPACT -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OptionChip(Icons.Filled.Fullscreen, "Plein \u00e9cran", state.fullScreen) { state.updateFullScreen(it) }
            OptionChip(Icons.Filled.ScreenRotation, "Rotation", state.autoRotation) { state.updateAutoRotation(it) }
            OptionChip(Icons.Filled.Lock, "HTTPS", state.forceHTTPS) { state.updateForceHTTPS(it) }
        }
    }
}

// ─── Options partagées ────────────────────────────────────────

@Composable
private fun OptionRows(state: AppState, padded: Boolean) {
    // Rows get 10dp of vertical padding only inside the MODERN card. CLASSIC relies on its
    // parent's 18dp spacing instead.
    val rowPad = if (padded) 10.dp else 0.dp
    OptionRow(Icons.Filled.Fullscreen, "Plein écran", state.fullScreen, Modifier.padding(vertical = rowPad)) { state.updateFullScreen(it) }
    // Dividers are drawn only between padded rows, so the card shows two dividers between three
    // rows and CLASSIC shows none.
    if (padded) HorizontalDivider()
    OptionRow(Icons.Filled.ScreenRotation, "Rotation auto", state.autoRotation, Modifier.padding(vertical = rowPad)) { state.updateAutoRotation(it) }
    if (padded) HorizontalDivider()
    OptionRow(Icons.Filled.Lock, "HTTPS", state.forceHTTPS, Modifier.padding(vertical = rowPad)) { state.updateForceHTTPS(it) }
}

/**
 * Must be called from composition because it reads LocalThemeState. When checked, the thumb is
 * white and the track and border use the accent; the unchecked colours stay at the Material
 * defaults.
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
    // Both ways of toggling report the new value through onChange: tapping the row sends !isOn,
    // and the Switch sends its own checked value. The row holds no state of its own.
    val theme = LocalThemeState.current
    val lang = LocalAppLanguage.current
    // The caller's modifier is applied before fillMaxWidth, clip and clickable. With the 10dp
    // padding from OptionRows, the 10dp bands above and below the row are therefore outside the
    // touch and ripple area.
    Row(
        modifier = modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable { onChange(!isOn) },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, modifier = Modifier.width(22.dp), tint = theme.accent)
        Spacer(Modifier.width(14.dp))
        // The title goes through lang.t. weight(1f) takes all the free width, which pushes the
        // switch to the end of the row.
        Text(lang.t(title), modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onBackground, fontSize = 15.sp)
        Switch(checked = isOn, onCheckedChange = onChange, colors = accentSwitchColors())
    }
}

/**
 * Declared on RowScope so it can apply weight(1f) and share its parent row evenly with the other
 * chips.
 */
@Composable
private fun RowScope.OptionChip(
    icon: ImageVector, title: String, isOn: Boolean,
    onChange: (Boolean) -> Unit
) {
    val theme = LocalThemeState.current
    val lang = LocalAppLanguage.current
    // When the chip is on, the foreground switches to onAccent and the background to the accent.
    // When off, it uses onBackground on the card colour.
    val fg = if (isOn) theme.onAccent else MaterialTheme.colorScheme.onBackground
    // clip comes before background and clickable, so the fill and the ripple stay inside the
    // circle shape. padding comes after clickable, so the whole pill is touchable.
    // animateContentSize animates any size change of the content.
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
        Icon(icon, null, Modifier.size(16.dp), tint = fg)
        Spacer(Modifier.width(4.dp))
        // Limited to one line with an ellipsis, since each chip gets only a third of the row.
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

/**
 * Has a fixed height of 50dp. clip comes before background and clickable so the ripple follows the
 * rounded shape. A null icon leaves out both the icon and its 8dp spacer. The label is shown as
 * given, so callers translate it.
 */
@Composable
private fun PillButton(
    modifier: Modifier, background: Brush, foreground: Color,
    radius: Dp, icon: ImageVector?, label: String, onClick: () -> Unit
) {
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
    // Only MODERN uses the theme gradient for the primary button; the other layouts use a solid
    // accent. The secondary button always uses the card colour with onBackground text.
    val primaryBrush = if (layout == LayoutStyle.MODERN) {
        theme.theme.accentGradient()
    } else {
        SolidColor(theme.accent)
    }
    val secondaryBrush: Brush = SolidColor(theme.card)
    val secondaryText = MaterialTheme.colorScheme.onBackground

    when (layout) {
        LayoutStyle.CLASSIC -> Column(
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // A 25dp radius on a 50dp-high pill equals half its height, which makes fully round
            // ends. MODERN's 16dp radius gives a rounded rectangle instead.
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
            // MODERN is the only stacked layout with icons: play for the WebView action and
            // open-in-browser for the external one.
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

        LayoutStyle.COMPACT -> Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each button takes weight 1, so the pair splits the row after the 10dp gap. Here the
            // "WebView" label is passed without lang.t, while the browser label is translated.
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

/**
 * Shows a header, then either a hint card when the list is empty or a horizontally scrolling strip
 * of tiles. Tapping a tile calls onSelect, which on the home screen only fills the address field.
 * A long press opens a menu whose single item calls onRemove.
 */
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
        // The empty-list hint points the user to the star link under the address field, which is
        // the path that adds favourites.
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
            // Horizontal scrolling lets any number of 90dp tiles fit in the row without wrapping.
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each tile remembers its own menu flag, so opening one tile's menu leaves the
                // others closed.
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
                                // The badge shows the host's first character in upper case, so
                                // "example.com" gives "E". An empty host gives take(1) = "" and an
                                // empty badge.
                                Text(
                                    site.host.take(1).uppercase(),
                                    color = theme.onAccent,
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 17.sp,
                                )
                            }
                            Spacer(Modifier.height(8.dp))
                            // The full host appears under the badge, kept to one line with an
                            // ellipsis inside the 90dp tile.
                            Text(site.host, color = MaterialTheme.colorScheme.onBackground, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // The menu is anchored to the tile's Box. Choosing the item closes the
                        // menu before onRemove runs.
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
        // A null path skips any file access, and the placeholder label is shown instead.
        if (filePath == null) null
        else {
            // Only the part after the last "/" is kept, and it is looked up in the app's filesDir.
            // For example, "/any/dir/fav_42.png" resolves to filesDir/fav_42.png.
            val safeName = filePath.substringAfterLast("/")
            // The name must be "fav_", then one or more digits, then ".png". A name like
            // "fav_x.png" or "icon.png" gives null. A missing file, or a failed decode from
            // BitmapFactory, also gives null, and any null shows the placeholder.
            if (!safeName.matches(Regex("""fav_\d+\.png"""))) null
            else context.filesDir.resolve(safeName)
                .let { f -> if (f.exists()) BitmapFactory.decodeFile(f.absolutePath) else null }
        }
    }
    // Un onglet incognito affiche le masque au lieu du favicon déjà chargé.
    if (bitmap != null && !isIncognito) {
        // A decoded icon is drawn at 30dp, the same size as the placeholder box, so rows line up
        // either way.
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier.size(30.dp)
        )
    } else {
        // The placeholder is a 30dp box in the dark colour with 5dp corners and the label in the
        // acc colour at 9.5sp.
        Box(Modifier.size(30.dp).background(dark, RoundedCornerShape(5.dp)), contentAlignment = Alignment.Center) { Text(label, color = acc, fontSize = 9.5.sp, fontWeight = FontWeight.ExtraBold) }
    }
}

/**
 * Converts the age of an epoch-millisecond date into a phrase from ICU's RelativeDateTimeFormatter
 * for the given locale, with the result truncated to whole units. For example, 179 seconds gives 2
 * minutes, 5400 seconds gives 1 hour, and 259200 seconds gives 3 days.
 */
fun relativeTime(date: Long, locale: Locale): String {
    // A new formatter is created on every call. The Java locale is converted to the ULocale that
    // ICU needs.
    val formatter = RelativeDateTimeFormatter.getInstance(ULocale.forLocale(locale))
    // Integer division drops leftover milliseconds. A date in the future gives a negative count,
    // which falls into the first branch and reads as now.
    val seconds = (System.currentTimeMillis() - date) / 1000
    return when {
        // Anything under 60 seconds uses the absolute "now" wording instead of a count of seconds.
        seconds < 60 -> formatter.format(RelativeDateTimeFormatter.Direction.PLAIN, RelativeDateTimeFormatter.AbsoluteUnit.NOW)
        // Between 60 and 3599 seconds the count is shown in minutes, and LAST gives the past-tense
        // phrasing.
        seconds < 3_600 -> formatter.format((seconds / 60).toDouble(), RelativeDateTimeFormatter.Direction.LAST, RelativeDateTimeFormatter.RelativeUnit.MINUTES)
        // Between 3600 and 86399 seconds the count is shown in hours. Once it reaches 86400
        // seconds the next branch counts days.
        seconds < 86_400 -> formatter.format((seconds / 3_600).toDouble(), RelativeDateTimeFormatter.Direction.LAST, RelativeDateTimeFormatter.RelativeUnit.HOURS)
        // From seven days on, an absolute day and month with no year, in the given locale.
        seconds < 604_800 -> formatter.format((seconds / 86_400).toDouble(), RelativeDateTimeFormatter.Direction.LAST, RelativeDateTimeFormatter.RelativeUnit.DAYS)
        else -> SimpleDateFormat("d MMM", locale).format(Date(date))
    }
}

// Recent sites section of the home screen:
// a header with a clear button, an empty-state card, or the list of recent sites.
@Composable
fun RecentSitesSection(
    sites: List<RecentSite>,
    limit: Int,
    onSelect: (RecentSite) -> Unit,
    onClear: () -> Unit,
) {
    // The header reflects the full list while the body shows at most limit rows. The home screen
    // passes 3 in COMPACT and 8 otherwise.
    val theme = LocalThemeState.current
    val lang = LocalAppLanguage.current
    // With 10 recents in COMPACT, only the first 3 are shown, but the clear button still clears
    // all 10 through onClear.
    val shown = sites.take(limit)
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(lang.t("Récents"), fontSize = 20.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onBackground, modifier = Modifier.weight(1f))
            // The clear button appears only when there is at least one recent site.
            if (sites.isNotEmpty()) {
                TextButton(onClick = onClear) { Text(lang.t("Effacer"), color = theme.accent) }
            }
        }
        // The empty card uses the same 14dp card shape as the favourites hint, with a history icon
        // at 70% accent opacity.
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
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(theme.card),
            ) {
                // Each row selects its site on tap. On the home screen, that only puts the site's
                // URL back in the address field.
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
                            // The host is bold on the first line, and the full URL is on a second,
                            // ellipsised line below it.
                            Text(site.host, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onBackground, maxLines = 1)
                            Text(site.url, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        Spacer(Modifier.width(8.dp))
                        // The age text is computed when the row composes. Nothing here schedules a
                        // refresh as time passes.
                        Text(relativeTime(site.date, lang.locale), fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f))
                    }
                    // A divider is drawn between rows but not after the last shown row, and it is
                    // inset 52dp from the start.
                    if (index != shown.lastIndex) {
                        HorizontalDivider(modifier = Modifier.padding(start = 52.dp))
                    }
                }
            }
        }
    }
}

data class Shortcut(val shortTitle: String, val url: String)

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
                            Text(shortcut.shortTitle, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onBackground, softWrap = false, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(shortcut.url, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, softWrap = false, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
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

private fun shortcutLetter(shortcut: Shortcut): String {
    val source = shortcut.shortTitle.ifBlank { shortcut.url }
    return source.firstOrNull()?.uppercase() ?: "?"
}

