package com.garsanix.dzwebview

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SmartDisplay
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Banner with the app icon, name and tagline on an accent gradient.
@Composable
fun HeroHeader() {
    val ts = LocalThemeState.current
    val lang = LocalAppLanguage.current
    val shape = RoundedCornerShape(28.dp)
    // Order matters: shadow comes before background so the accent glow and the gradient share the
    // same rounded shape. Padding comes last, so the gradient also fills the padded area.
    Column(
        modifier = Modifier.fillMaxWidth()
            .shadow(18.dp, shape, ambientColor = ts.accent, spotColor = ts.accent)
            .background(ts.theme.accentGradient(), shape)
            .padding(vertical = 28.dp, horizontal = 0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Null content description: the icon is decorative, and the title below already names the
        // app.
        Icon(Icons.Filled.SmartDisplay, null, Modifier.size(50.dp), tint = ts.onAccent)
        Spacer(Modifier.height(8.dp))
        // The app name is not passed through lang.t, so it reads the same in every language.
        Text("DzWebView", color = ts.onAccent, fontSize = 34.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(8.dp))
        // The 0.85 alpha dims the tagline below the title while keeping the onAccent color.
        Text(
            lang.t("Ouvre n'importe quel site, en grand."),
            modifier = Modifier.alpha(0.85f),
            color = ts.onAccent, fontSize = 15.sp, textAlign = TextAlign.Center
        )
    }
}
