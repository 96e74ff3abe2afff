package com.garsanix.dzwebview

data class RecentSite(val url: String, val date: Long) {
    /**
     * Computed from url on every read, not stored; never null (the url itself when it has no host).
     */
    val host: String get() = hostOf(url)
}
