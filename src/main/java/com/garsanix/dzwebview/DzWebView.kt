package com.garsanix.dzwebview

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView

// Avec keepAlive, la WebView ignore le passage en arrière-plan de sa fenêtre
// pour continuer à fonctionner (lecture en arrière-plan).
@SuppressLint("ViewConstructor")
class DzWebView(context: Context) : WebView(context) {
    var keepAlive = false
    override fun onWindowVisibilityChanged(visibility: Int) {
        // With keepAlive, hidden states never reach WebView, so it keeps running; becoming visible
        // always passes through.
        if (keepAlive && visibility != VISIBLE) return
        super.onWindowVisibilityChanged(visibility)
    }
}
