/*
 * Starts the app from one AppState and sets the Compose tree on top of it. The colour scheme comes
 * from the chosen theme, and a theme's forced mode wins over the state's own dark flag. The
 * language, its layout direction and a ThemeState are provided to every screen below. Two saved UI
 * flags pick the single screen shown: an open player address wins over the settings flag, and home
 * shows otherwise. Screens only get callbacks that set or clear these flags, so all navigation
 * goes through them.
 */
package com.garsanix.dzwebview

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalLayoutDirection

// Point de départ : un seul AppState, le thème et la langue choisis, et l'écran affiché.
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every screen pads for the system bars itself.
        enableEdgeToEdge()
        // Created once per onCreate, outside setContent, so every recomposition reads the same
        // instance. A recreated activity builds a fresh one from what was saved.
        val state = AppState(this)
        setContent {
            // A null forcedDark leaves the mode open, so state.isDarkMode decides. Only CLASSIC,
            // labelled Orange in settings, is null. Any other theme ignores that flag.
            val dark = state.theme.forcedDark ?: state.isDarkMode
            MaterialTheme(colorScheme = state.theme.colorScheme(dark)) {
                CompositionLocalProvider(
                    LocalThemeState provides ThemeState(state.theme, dark),
                    LocalAppLanguage provides state.language,
                    LocalLayoutDirection provides state.language.layoutDirection,
                    LocalContentColor provides MaterialTheme.colorScheme.onBackground,
                ) {
                    // rememberSaveable keeps the open address and the settings flag across
                    // recreation. A null address means no player is open.
                    var playerUrl by rememberSaveable { mutableStateOf<String?>(null) }
                    var settingsOpen by rememberSaveable { mutableStateOf(false) }
                    // Copied into a local because a delegated property cannot be smart-cast, so
                    // the when can pass url on as a non-null String.
                    val url = playerUrl
                    when {
                        url != null -> PlayerScreen(state, url, { playerUrl = null }, ::askNotificationPermission)
                        settingsOpen -> {
                            // Registered only while settings show, so back closes them and returns
                            // home.
                            BackHandler { settingsOpen = false }
                            SettingsScreen(state) { settingsOpen = false }
                        }
                        else -> HomeScreen(state, { playerUrl = it }, { settingsOpen = true })
                    }
                }
            }
        }
    }

    // The playback notification needs this permission from API 33 on.
    private fun askNotificationPermission() {
        // Below API 33 this permission is not requested at runtime, so nothing is asked there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
    }
}
