package com.garsanix.dzwebview

import androidx.compose.runtime.staticCompositionLocalOf

// Langue courante de l'interface.
val LocalAppLanguage = staticCompositionLocalOf { AppLanguage.FR }
