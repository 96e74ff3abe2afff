/*
 * Drives the home screen through MainActivity under Robolectric, using the rule's helpers to type,
 * click, open the player and read the AppState behind the screen. Each test starts from the
 * first-launch defaults: two favourite tiles and three recent sites. The tests check how a typed
 * address is normalised and where it is remembered. They also cover how favourites, recents,
 * option switches, the Orange theme's dark toggle and the three layouts behave. HTTPS forcing,
 * full screen and auto rotation all start on, which the expected addresses and switch states rely
 * on.
 */
package com.garsanix.dzwebview

import android.content.Intent
import android.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The trailing newline is stripped from the field. lastURL keeps the text as typed, without a
     * scheme added.
     */
    @Test fun typedAddressLosesItsNewlinesAndAnInvalidOneShowsTheDialog() {
        rule.type("exemple.com\n")
        rule.onNode(hasSetTextAction()).assertTextEquals("exemple.com")
        assertEquals("exemple.com", rule.state().lastURL)

        // Text with inner spaces is no web address, so opening it shows the invalid-address dialog
        // instead of the player.
        rule.type("pas une adresse")
        rule.click("Ouvrir WebView")
        rule.onNodeWithText("Adresse invalide").assertIsDisplayed()
        rule.click("OK")
        rule.onNodeWithText("Adresse invalide").assertDoesNotExist()
        // Three is the default recent count, so the rejected address was not remembered.
        assertEquals(3, rule.state().recents.size)
    }

    @Test fun openingInThePlayerLoadsTheNormalisedAddressAndPutsItFirstInRecents() {
        val webView = rule.openPlayer("example.org")
        assertEquals("https://example.org/", shadowOf(webView).lastLoadedUrl)

        rule.onNodeWithContentDescription("Fermer").performClick()
        // Back on home, the normalised address now heads the recents list and is shown in full.
        assertEquals("https://example.org/", rule.state().recents.first().url)
        rule.onNodeWithText("https://example.org/").assertIsDisplayed()
    }

    @Test fun openingInTheBrowserSendsTheNormalisedAddressAndRemembersIt() {
        // Even a typed http address leaves as https while forcing is on.
        rule.type("http://example.org")
        rule.click("Ouvrir dans le navigateur")
        val sent = rule.startedActivity()
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals("https://example.org/", sent.dataString)
        assertEquals("https://example.org/", rule.state().recents.first().url)
    }

    @Test fun starLinkTogglesAFavouriteAndTheFavouritesRowSelectsAndRemoves() {
        rule.type("example.org")
        rule.click("Ajouter aux favoris")
        // The field and the new tile.
        rule.onAllNodesWithText("example.org").assertCountEquals(2)
        // The star now offers removal because the field's address is a favourite. Tapping it drops
        // the new tile, leaving only the field's text.
        rule.click("Retirer des favoris")
        rule.onAllNodesWithText("example.org").assertCountEquals(1)

        // A long press on a favourite tile offers removal. The tile shows the host, not the full
        // address.
        rule.onAllNodesWithText("youtube.com")[0].performTouchInput { longClick() }
        rule.click("Retirer des favoris")
        // A plain tap puts the favourite's full address into the field. The star then acts on that
        // address, and removing it too empties the row, which shows the hint.
        rule.onAllNodesWithText("wikipedia.org")[0].performClick()
        rule.onNode(hasSetTextAction()).assertTextEquals("https://www.wikipedia.org/")
        rule.click("Retirer des favoris")
        rule.onNodeWithText("Touche l'étoile pour garder le site saisi ici.").assertIsDisplayed()
        assertTrue(rule.state().favorites.isEmpty())
    }

    @Test fun aRecentSiteFillsTheFieldAndClearEmptiesTheList() {
        // One default recent site is shown as two hours old, in French relative wording.
        rule.onNodeWithText("il y a 2 heures").assertIsDisplayed()
        // Tapping a recent site by its host fills the field with its stored full address.
        rule.click("apple.com")
        rule.onNode(hasSetTextAction()).assertTextEquals("https://www.apple.com/")

        rule.click("Effacer")
        rule.onNodeWithText("Aucun site récent").assertIsDisplayed()
        assertTrue(rule.state().recents.isEmpty())
    }

    @Test fun optionSwitchesChangeAndPersistTheSettings() {
        // All three switches start on, so one tap each turns them off and stores that in the
        // state.
        for (title in listOf("Plein écran", "Rotation auto", "HTTPS")) rule.click(title)
        val state = rule.state()
        assertFalse(state.fullScreen || state.autoRotation || state.forceHTTPS)
        // The first switch on screen shows off, so the UI follows the state.
        rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch))[0].assertIsOff()
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun theDarkModeToggleShowsOnlyWithTheOrangeTheme() {
        // The dark toggle is the only button without text, so the matcher finds it by that
        // absence. With the default theme it is not there.
        val toggle = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and
            SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)
        rule.onAllNodes(toggle).assertCountEquals(0)
        rule.click("Réglages")
        rule.click("Orange")
        rule.click("Terminé")
        rule.onNode(toggle).performClick()
        // One tap turns dark mode on.
        assertTrue(rule.state().isDarkMode)
        // Drawn as StartTest draws the screen, the star to switch back is light on the dark background.
        rule.waitForIdle()
        val bitmap = rule.drawScreen()
        val b = rule.onNode(toggle).fetchSemanticsNode().boundsInWindow
        // Takes the brightest pixel inside the toggle's bounds. A luminance above 0.5 means some
        // of the icon is light against the dark background.
        val lightest = (b.left.toInt() until b.right.toInt()).maxOf { x ->
            (b.top.toInt() until b.bottom.toInt()).maxOf { y -> Color.luminance(bitmap.getPixel(x, y)) }
        }
        assertTrue(lightest > 0.5f)
    }

    @Test fun eachLayoutShowsItsOwnHomeScreen() {
        rule.onNodeWithText("Ouvre n'importe quel site, en grand.").assertIsDisplayed()
        rule.click("Réglages")
        rule.click("Classique")
        rule.click("Terminé")
        // The Classique layout shows a PLAYER heading in place of the Modern tagline.
        rule.onNodeWithText("PLAYER").assertIsDisplayed()
        rule.onNodeWithText("Ouvre n'importe quel site, en grand.").assertDoesNotExist()

        rule.click("Réglages")
        rule.click("Compact")
        rule.click("Terminé")
        // Compact shows a Rotation label. Opening in the browser here adds a fourth recent site.
        rule.onNodeWithText("Rotation").assertIsDisplayed()
        rule.type("example.org")
        rule.click("Navigateur")
        // Four recent sites, three shown.
        rule.onNodeWithText("https://example.org/").assertIsDisplayed()
        // The new address heads the list, and the Wikipedia entry falls outside the three shown.
        rule.onNodeWithText("https://www.wikipedia.org/").assertDoesNotExist()
        rule.onNodeWithText("WebView").assertIsDisplayed()
    }
}
