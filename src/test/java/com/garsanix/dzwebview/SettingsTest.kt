/*
 * Covers the settings screen reached from home: leaving it by Done or back, the language and theme
 * choices, and the layout and browsing switches. It also checks the switches' effect on the next
 * player, the contact rows and the about dialog. Results are read from the screen, the AppState,
 * the started activity, the clipboard and the latest toast.
 */
package com.garsanix.dzwebview

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Reads the first clip item. The !! fails the test when nothing was copied.
     */
    private fun clipboardText() = (rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .primaryClip!!.getItemAt(0).text.toString()

    @Test fun theSettingsButtonOpensSettingsAndDoneOrBackReturnHome() {
        rule.click("Réglages")
        rule.click("Terminé")
        rule.onNodeWithText("Ouvrir WebView").assertIsDisplayed()

        rule.click("Réglages")
        // Back from settings is caught by MainActivity's handler and returns home.
        rule.runOnIdle { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Ouvrir WebView").assertIsDisplayed()
    }

    @Test fun choosingALanguageRelabelsTheAppAndAutomaticFollowsTheDevice() {
        rule.click("Réglages")
        rule.click("English")
        // Choosing English relabels the screen at once, section headings included.
        rule.onNodeWithText("LANGUAGE").assertIsDisplayed()
        rule.click("Automatic")
        // After Automatic, Done and home are found by their French labels.
        rule.click("Terminé")
        rule.onNodeWithText("Ouvrir WebView").assertIsDisplayed()
        assertEquals(AppLanguage.SYSTEM, rule.state().language)
    }

    @Test fun aThemeThatImposesItsModeShowsTheFooter() {
        val footer = "Ce thème impose son propre mode clair ou sombre. Choisis « Orange » pour revenir au réglage automatique."
        rule.click("Réglages")
        // The default theme imposes a mode, so the footer shows as soon as settings open.
        rule.onNodeWithText(footer).assertIsDisplayed()
        rule.click("Orange")
        rule.onNodeWithText(footer).assertDoesNotExist()
        // The Orange row stores AppTheme.CLASSIC.
        assertEquals(AppTheme.CLASSIC, rule.state().theme)
    }

    @Test fun theChosenInterfaceStyleIsKept() {
        rule.click("Réglages")
        rule.click("Compact")
        // The choice reaches the state as soon as it is tapped, before Done.
        assertEquals(LayoutStyle.COMPACT, rule.state().layout)
    }

    @Test fun browsingSwitchesPersistAndTheNextPlayerUsesThem() {
        rule.click("Réglages")
        // All three start on, so one tap each turns them off.
        for (title in listOf("Bloquer les publicités", "Bloquer les popups", "Lecture en arrière-plan")) rule.click(title)
        val state = rule.state()
        assertFalse(state.blockAds || state.blockPopups || state.backgroundPlayback)

        rule.click("Terminé")
        val webView = rule.openPlayer("example.org")
        // With ad blocking off, the new player's client lets an ad request through by returning
        // null.
        assertNull(shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request("https://ad.doubleclick.net/x")))
    }

    @Test fun contactRowsOpenTheirLinkAndALongPressCopiesIt() {
        rule.click("Réglages")
        // A tap opens the row's link with ACTION_VIEW.
        rule.click("Telegram")
        val sent = rule.startedActivity()
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals("https://t.me/example_contact", sent.dataString)

        // A long press copies the row's value instead and confirms with a toast.
        rule.onNodeWithText("WhatsApp").performTouchInput { longClick() }
        assertEquals("+15550100000", clipboardText())
        assertEquals("Copié", ShadowToast.getTextOfLatestToast())
    }

    @Test fun versionOpensTheAboutDialogWhoseCopyButtonCopiesTheStoreLink() {
        rule.click("Réglages")
        rule.click("Version")
        // The dialog title names the app and its version.
        rule.onNodeWithText("À propos — DzWebView V2.3").assertIsDisplayed()
        rule.click("Copier")
        assertEquals("https://play.google.com/store/apps/details?id=com.garsanix.dzwebview", clipboardText())
        rule.click("OK")
        // OK dismisses the dialog.
        rule.onNodeWithText("À propos — DzWebView V2.3").assertDoesNotExist()
    }
}
