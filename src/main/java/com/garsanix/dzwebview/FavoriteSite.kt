package com.garsanix.dzwebview

data class FavoriteSite(val url: String) {
    /**
     * Computed from url on every read, not stored.
     */
    val host: String get() = hostOf(url)
}
