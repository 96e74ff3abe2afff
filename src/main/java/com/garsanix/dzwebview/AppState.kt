/*
 * Keeps the app's settings, favorite sites and recent sites in one private SharedPreferences file
 * and mirrors each value as Compose state, so the UI recomposes when it changes. Each update
 * method sets the state property first and then writes the same key with apply(). As a result,
 * composition sees the new value at once while the disk write happens in the background. Favorites
 * and recents are stored as JSON array strings, read once at construction and rewritten whole
 * after every change. hostOf is a separate helper that turns a URL into a short host label.
 */
package com.garsanix.dzwebview

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject

class AppState(context: Context) {
    /**
     * Declared before the state properties because their initializers read it, and initializers
     * run in declaration order.
     */
    private val prefs = context.getSharedPreferences("dzwebview", Context.MODE_PRIVATE)

    /**
     * The setter is private, so a change made through an update method is also persisted; the
     * elvis fallback covers a null from getString.
     */
    var themeCode by mutableStateOf(prefs.getString("appTheme", AppTheme.NEON.code) ?: AppTheme.NEON.code)
        private set
    var layoutCode by mutableStateOf(prefs.getString("layoutStyle", LayoutStyle.MODERN.code) ?: LayoutStyle.MODERN.code)
        private set
    var languageCode by mutableStateOf(prefs.getString("appLanguage", AppLanguage.SYSTEM.code) ?: AppLanguage.SYSTEM.code)
        private set
    var isDarkMode by mutableStateOf(bool("isDarkMode", false))
        private set
    var blockAds by mutableStateOf(bool("blockAds", true))
        private set
    var blockPopups by mutableStateOf(bool("blockPopups", true))
        private set
    var backgroundPlayback by mutableStateOf(bool("backgroundPlayback", true))
        private set
    var fullScreen by mutableStateOf(bool("fullScreen", true))
        private set
    var autoRotation by mutableStateOf(bool("autoRotation", true))
        private set
    var forceHTTPS by mutableStateOf(bool("forceHTTPS", true))
        private set
    var lastURL by mutableStateOf(prefs.getString("lastURL", "https://google.com/") ?: "https://google.com/")
        private set
    var favorites by mutableStateOf(loadFavorites())
        private set
    var recents by mutableStateOf(loadRecents())
        private set

    private fun bool(key: String, default: Boolean) = prefs.getBoolean(key, default)
    private fun putBool(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
    private fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    /**
     * These are computed on every read from the stored code string, so reading them in composition
     * tracks the code state.
     */
    val theme get() = AppTheme.fromCode(themeCode)
    val layout get() = LayoutStyle.fromCode(layoutCode)
    val language get() = AppLanguage.fromCode(languageCode)

    fun updateTheme(value: AppTheme) { themeCode = value.code; putString("appTheme", value.code) }
    fun updateLayout(value: LayoutStyle) { layoutCode = value.code; putString("layoutStyle", value.code) }
    fun updateLanguage(value: AppLanguage) { languageCode = value.code; putString("appLanguage", value.code) }
    fun updateDarkMode(value: Boolean) { isDarkMode = value; putBool("isDarkMode", value) }
    fun updateBlockAds(value: Boolean) { blockAds = value; putBool("blockAds", value) }
    fun updateBlockPopups(value: Boolean) { blockPopups = value; putBool("blockPopups", value) }
    fun updateBackgroundPlayback(value: Boolean) { backgroundPlayback = value; putBool("backgroundPlayback", value) }
    fun updateFullScreen(value: Boolean) { fullScreen = value; putBool("fullScreen", value) }
    fun updateAutoRotation(value: Boolean) { autoRotation = value; putBool("autoRotation", value) }
    fun updateForceHTTPS(value: Boolean) { forceHTTPS = value; putBool("forceHTTPS", value) }
    fun updateLastURL(value: String) { lastURL = value; putString("lastURL", value) }

    fun isFavorite(url: String) = favorites.any { it.url == url }
    fun toggleFavorite(url: String) {
        // A new favorite goes to the front and removal keeps the others' order: [a, b] toggled
        // with c gives [c, a, b], then toggling a gives [c, b].
        favorites = if (isFavorite(url)) favorites.filterNot { it.url == url } else listOf(FavoriteSite(url)) + favorites
        saveFavorites()
    }
    fun removeFavorite(url: String) { favorites = favorites.filterNot { it.url == url }; saveFavorites() }
    private fun loadFavorites(): List<FavoriteSite> {
        val raw = prefs.getString("favorites", null)
        // A missing key means nothing was ever saved, so two seed sites are returned; once a list
        // is saved, even "[]", the seeds no longer appear.
        if (raw == null) return listOf(FavoriteSite("https://www.youtube.com/"), FavoriteSite("https://www.wikipedia.org/"))
        // Malformed JSON or an entry without "url" discards the whole list rather than throwing.
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { FavoriteSite(arr.getJSONObject(it).getString("url")) }
        } catch (e: Exception) { emptyList() }
    }
    private fun saveFavorites() {
        val arr = JSONArray()
        favorites.forEach { arr.put(JSONObject().put("url", it.url)) }
        putString("favorites", arr.toString())
    }

    // Moves the url to the front of the recent list, keeping at most 8 entries.
    fun remember(url: String) {
        // With eight recents [a..h], remembering c gives [c, a, b, d, e, f, g, h], and remembering
        // a new i drops h.
        recents = (listOf(RecentSite(url, System.currentTimeMillis())) + recents.filterNot { it.url == url }).take(8)
        saveRecents()
    }
    /**
     * This stores "[]", so later loads return an empty list instead of the seeded one.
     */
    fun clearRecents() { recents = emptyList(); saveRecents() }
    private fun loadRecents(): List<RecentSite> {
        val raw = prefs.getString("recentSites", null)
        if (raw == null) {
            // The seed entries are dated 10 minutes, 2 hours and 24 hours before now, in
            // milliseconds (60_000 per minute).
            val now = System.currentTimeMillis()
            return listOf(
                RecentSite("https://www.youtube.com/", now - 10 * 60_000),
                RecentSite("https://www.apple.com/", now - 2 * 60 * 60_000),
                RecentSite("https://www.wikipedia.org/", now - 24 * 60 * 60_000)
            )
        }
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map {
                val obj = arr.getJSONObject(it)
                // getLong throws if "date" is absent, so one bad entry empties the whole list
                // through the catch below.
                RecentSite(obj.getString("url"), obj.getLong("date"))
            }
        } catch (e: Exception) { emptyList() }
    }
    private fun saveRecents() {
        val arr = JSONArray()
        recents.forEach { arr.put(JSONObject().put("url", it.url).put("date", it.date)) }
        putString("recentSites", arr.toString())
    }
}

fun hostOf(url: String): String =
    Uri.parse(url).host?.removePrefix("www.") ?: url
