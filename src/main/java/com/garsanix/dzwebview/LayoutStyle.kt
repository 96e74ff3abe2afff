/*
 * Lists the three selectable layouts, each with a stored code, a French title, a one-line
 * description and an icon; fromCode maps a saved code back to an entry.
 */
package com.garsanix.dzwebview

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.ViewAgenda
import androidx.compose.material.icons.filled.ViewModule
import androidx.compose.ui.graphics.vector.ImageVector

enum class LayoutStyle(
    val code: String,
    val title: String,
    val detail: String,
    val icon: ImageVector
) {
    CLASSIC("classic", "Classique", "Logo, champ d'adresse et options en liste.", Icons.Filled.ViewAgenda),
    MODERN("modern", "Moderne", "Grande bannière, cartes et boutons dégradés.", Icons.Filled.Dashboard),
    COMPACT("compact", "Compact", "Options en pastilles et boutons côte à côte.", Icons.Filled.ViewModule);

    companion object {
        /**
         * A null or unmatched code yields MODERN, not the first entry CLASSIC.
         */
        fun fromCode(code: String?) = entries.firstOrNull { it.code == code } ?: MODERN
    }
}
