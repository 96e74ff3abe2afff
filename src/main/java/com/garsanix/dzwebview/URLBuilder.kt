/*
 * Turns typed input into an http or https URL string, or null when it is empty, contains a space,
 * has another scheme or lacks a host.
 */
package com.garsanix.dzwebview

import android.net.Uri

object URLBuilder {
    fun make(raw: String, forceHTTPS: Boolean): String? {
        val trimmed = raw.trim()
        if (trimmed.isEmpty() || trimmed.contains(" ")) return null

        var s = trimmed
        if (!s.lowercase().contains("://")) {
            s = (if (forceHTTPS) "https://" else "http://") + s
        } else if (forceHTTPS && s.lowercase().startsWith("http://")) {
            s = "https://" + s.substring(7)
        }

        val uri = Uri.parse(s)
        val scheme = uri.scheme?.lowercase() ?: return null
        if (scheme != "http" && scheme != "https") return null
        if (uri.host.isNullOrEmpty()) return null
        // A bare host gains a "/" path.
        if (uri.path.isNullOrEmpty()) s = uri.buildUpon().path("/").build().toString()
        return s
    }
}
