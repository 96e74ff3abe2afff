package com.garsanix.dzwebview

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun URLInputField(text: String, onTextChange: (String) -> Unit, layout: LayoutStyle, onGo: () -> Unit) {
    val theme = LocalThemeState.current
    val lang = LocalAppLanguage.current
    // This `when` covers every LayoutStyle, so adding a new style will not compile until it gets a
    // radius here.
    val radius = when (layout) { LayoutStyle.CLASSIC -> 8.dp; LayoutStyle.MODERN -> 18.dp; LayoutStyle.COMPACT -> 14.dp }
    // Setting both minLines and maxLines keeps the field at a fixed height: 2 lines for COMPACT, 4
    // for the other layouts.
    val lines = if (layout == LayoutStyle.COMPACT) 2 else 4
    // Newlines are stripped from every edit, pasted text included, so the value stays a single URL
    // while still wrapping across several visible lines.
    BasicTextField(value = text, onValueChange = { onTextChange(it.replace("\n", "")) },
        singleLine = false, maxLines = lines, minLines = lines,
        textStyle = TextStyle(color = MaterialTheme.colorScheme.onBackground, fontSize = 17.sp),
        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
        keyboardActions = KeyboardActions(onGo = { onGo() }),
        cursorBrush = SolidColor(theme.accent),
        decorationBox = { inner -> Box(contentAlignment = Alignment.TopStart) {
            // The hint shows only while the text is empty and is drawn before inner(), so the
            // cursor appears over it.
            if (text.isEmpty()) Text(lang.t("https://exemple.com"), color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.35f), fontSize = 17.sp)
            inner()
        }},
        modifier = Modifier.fillMaxWidth()
            .background(theme.card, RoundedCornerShape(radius))
            .border(1.dp, theme.accent.copy(alpha = 0.5f), RoundedCornerShape(radius))
            .padding(14.dp))
}

/**
 * Copying keeps the dialog open. Only OK or an outside dismiss calls onDismiss.
 */
@Composable
fun AproposDialog(onDismiss: () -> Unit) {
    val theme = LocalThemeState.current
    val lang = LocalAppLanguage.current
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    // Both the displayed link and the copy button read this one value, so what is copied always
    // matches what is shown.
    val storeUrl = "https://play.google.com/store/apps/details?id=com.garsanix.dzwebview"
    AlertDialog(onDismissRequest = onDismiss,
        title = { Text("${lang.t("A_PROPOS")} — DzWebView V2.3", fontWeight = FontWeight.Bold, color = theme.accent) },
        text = { Column {
            Text("© 2026 Example Dev · ExampleApps", fontWeight = FontWeight.Bold, fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))
            Text("WebView Portable", fontSize = 13.sp)
            Spacer(Modifier.height(12.dp))
            Text("Play Store :", fontWeight = FontWeight.Bold, fontSize = 12.sp)
            Text(storeUrl, color = theme.accent, fontSize = 12.sp)
        }},
        confirmButton = { Row { TextButton(onClick = { clipboard.setText(AnnotatedString(storeUrl)); Toast.makeText(context, "Copié !", Toast.LENGTH_SHORT).show() }) { Text(lang.t("COPIER")) }; Spacer(Modifier.width(8.dp)); Button(onClick = onDismiss, colors = ButtonDefaults.buttonColors(containerColor = theme.accent)) { Text("OK") } } }
    )
}
