/*
 * Checks the non-UI rules directly against the application context: address building, the ad
 * domain match, AppState loading, saving and list limits, translation, language resolution,
 * relative time, enum code fallbacks and the playback service. The AppState tests seed or inspect
 * the SharedPreferences file the state reads, so a value written here is what a new AppState sees.
 * Robolectric gives each test a fresh application and storage.
 */
package com.garsanix.dzwebview

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.LocaleList
import androidx.compose.ui.unit.LayoutDirection
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val prefs = context.getSharedPreferences("dzwebview", Context.MODE_PRIVATE)

    @Test fun urlBuilderAddsOrRewritesTheSchemeAndRejectsWhatIsNoWebAddress() {
        // The input is trimmed, given https and a root slash.
        assertEquals("https://example.org/", URLBuilder.make(" example.org ", forceHTTPS = true))
        assertEquals("http://example.org/", URLBuilder.make("example.org", forceHTTPS = false))
        // Forcing rewrites http to https but keeps the path.
        assertEquals("https://example.org/a", URLBuilder.make("http://example.org/a", forceHTTPS = true))
        assertEquals("http://example.org/a", URLBuilder.make("http://example.org/a", forceHTTPS = false))
        // A query holding a slash, and a fragment, still get the root path inserted before them.
        assertEquals("https://example.org/?q=a/b#c", URLBuilder.make("example.org?q=a/b#c", forceHTTPS = true))
        // An empty or blank input, an inner space, a non-web scheme and a scheme without a host
        // all give null.
        for (bad in listOf("", "  ", "example .org", "ftp://example.org", "https://")) {
            assertNull(bad, URLBuilder.make(bad, forceHTTPS = true))
        }
    }

    @Test fun adBlockerTakesListedDomainsAndTheirSubdomainsOnly() {
        assertTrue(AdBlocker.isBlocked(Uri.parse("https://doubleclick.net/a")))
        // Matching ignores case and covers any subdomain.
        assertTrue(AdBlocker.isBlocked(Uri.parse("https://Stats.DoubleClick.net/a")))
        // A suffix without a dot boundary does not match.
        assertFalse(AdBlocker.isBlocked(Uri.parse("https://notdoubleclick.net/a")))
        // An address without a host is not blocked.
        assertFalse(AdBlocker.isBlocked(Uri.parse("about:blank")))
    }

    @Test fun defaultListsAppearOnlyWhenNothingWasEverSaved() {
        val state = AppState(context)
        // With nothing saved, two default favourites and three default recents appear.
        assertEquals(2, state.favorites.size)
        assertEquals(3, state.recents.size)
        state.favorites.forEach { state.removeFavorite(it.url) }
        state.clearRecents()
        val again = AppState(context)
        // Once the emptied lists are saved, the defaults do not come back.
        assertTrue(again.favorites.isEmpty() && again.recents.isEmpty())
    }

    @Test fun aMalformedSavedListReadsAsEmpty() {
        // One favourite lacks url and the recents text is cut off. Each whole list then reads as
        // empty rather than partly filled.
        prefs.edit().putString("favorites", """[{"url":"https://a.org/"},{"link":1}]""").putString("recentSites", "[{\"url\":").commit()
        val state = AppState(context)
        assertTrue(state.favorites.isEmpty() && state.recents.isEmpty())
    }

    @Test fun rememberMovesToTheFrontKeepsEightAndEverythingSurvivesANewAppState() {
        val state = AppState(context)
        (1..9).forEach { state.remember("https://s$it.org/") }
        // Nine addresses into an eight-slot list drop s1. Remembering s5 again moves it to the
        // front without a copy, giving 5, 9, 8, 7, 6, 4, 3, 2.
        state.remember("https://s5.org/")
        state.updateTheme(AppTheme.ROSE)
        state.updateForceHTTPS(false)
        val urls = state.recents.map { it.url }
        assertEquals(listOf(5, 9, 8, 7, 6, 4, 3, 2).map { "https://s$it.org/" }, urls)

        // A new AppState reads back the order, the theme and the HTTPS flag.
        val again = AppState(context)
        assertEquals(urls, again.recents.map { it.url })
        assertEquals(AppTheme.ROSE, again.theme)
        assertFalse(again.forceHTTPS)
    }

    @Test fun toggleFavoriteAddsFirstAndRemovesEveryCopy() {
        prefs.edit().putString("favorites", """[{"url":"a"},{"url":"b"},{"url":"a"}]""").commit()
        val state = AppState(context)
        // Toggling a present address removes both copies. Toggling an absent one adds it at the
        // front.
        state.toggleFavorite("a")
        assertEquals(listOf("b"), state.favorites.map { it.url })
        state.toggleFavorite("c")
        assertEquals(listOf("c", "b"), state.favorites.map { it.url })
    }

    @Test fun translationFillsPlaceholdersInOrderAndFallsBackToTheKey() {
        assertEquals("Settings", AppLanguage.EN.t("Réglages"))
        // Placeholders fill left to right, and the surplus third argument is ignored.
        assertEquals("2 sur 5", AppLanguage.EN.t("%@ sur %@", "2", "5", "9"))
        assertEquals(
            "This theme uses its own light or dark mode. Choose “Orange” to go back to the automatic setting.",
            AppLanguage.EN.t("Ce thème impose son propre mode clair ou sombre. Choisis « %@ » pour revenir au réglage automatique.", "Orange")
        )
    }

    @Test fun automaticTakesTheFirstSupportedDeviceLanguageElseFrenchAndArabicIsRightToLeft() {
        LocaleList.setDefault(LocaleList(Locale.JAPANESE, Locale.GERMAN, Locale.ENGLISH))
        // Japanese is skipped as unsupported, so the first supported entry, German, wins over
        // English.
        assertEquals(AppLanguage.DE, AppLanguage.SYSTEM.resolved)
        LocaleList.setDefault(LocaleList(Locale.JAPANESE))
        // With no supported device language, French is used.
        assertEquals(AppLanguage.FR, AppLanguage.SYSTEM.resolved)
        assertEquals(LayoutDirection.Rtl, AppLanguage.AR.layoutDirection)
        assertEquals(LayoutDirection.Ltr, AppLanguage.EN.layoutDirection)
    }

    @Test fun relativeTimeSpeaksTheLanguageAndGivesTheDateFromSevenDays() {
        val now = System.currentTimeMillis()
        assertEquals("maintenant", relativeTime(now, Locale.FRENCH))
        assertEquals("il y a 5 minutes", relativeTime(now - 5 * 60_000, Locale.FRENCH))
        // Other locales use their own wording.
        assertEquals("3 hours ago", relativeTime(now - 3 * 3_600_000, Locale.ENGLISH))
        assertEquals("il y a 6 jours", relativeTime(now - 6 * 86_400_000L, Locale.FRENCH))
        // Seven days is the first age shown as a day and short month.
        val old = now - 7 * 86_400_000L
        assertEquals(SimpleDateFormat("d MMM", Locale.FRENCH).format(Date(old)), relativeTime(old, Locale.FRENCH))
    }

    @Test fun unknownCodesFallBackAndOnlyTheOrangeThemeLeavesTheModeOpen() {
        // Unknown or missing codes fall back to NEON, MODERN and SYSTEM.
        assertEquals(AppTheme.NEON, AppTheme.fromCode("gone"))
        assertEquals(LayoutStyle.MODERN, LayoutStyle.fromCode(null))
        assertEquals(AppLanguage.SYSTEM, AppLanguage.fromCode("xx"))
        // Only CLASSIC leaves the mode open. Other themes force it, as MINT forces light and GOLD
        // forces dark.
        assertEquals(listOf(AppTheme.CLASSIC), AppTheme.entries.filter { it.forcedDark == null })
        assertEquals(false, AppTheme.MINT.forcedDark)
        assertEquals(true, AppTheme.GOLD.forcedDark)
    }

    @Test fun playbackServicePostsItsNotificationAndHoldsAWakeLockUntilDestroyed() {
        val intent = Intent(context, PlaybackService::class.java)
            .putExtra("title", "Vidéo").putExtra("text", "Le son continue").putExtra("channel", "Lecture en arrière-plan")
        // Runs create then onStartCommand, as the system would when starting it.
        val controller = Robolectric.buildService(PlaybackService::class.java, intent).create().startCommand(0, 1)
        val notification = shadowOf(controller.get()).lastForegroundNotification
        // The notification uses the playback channel, which is named from the channel extra.
        assertEquals("playback", notification.channelId)
        assertEquals("Vidéo", notification.extras.getString(Notification.EXTRA_TITLE))
        val manager = context.getSystemService(NotificationManager::class.java)!!
        assertEquals("Lecture en arrière-plan", manager.getNotificationChannel("playback").name)
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(wakeLock.isHeld)
        controller.destroy()
        // The wake lock is released when the service is destroyed.
        assertFalse(wakeLock.isHeld)
    }
}
