package com.garsanix.dzwebview

data class RecentSite(val url: String, val date: Long) {
    /**
     * Computed from url on every read, not stored; may be null.
     */
    val host: String? get() = hostOf(url)
}
