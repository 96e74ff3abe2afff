/*
 * Launches MainActivity with native graphics, so the Compose tree is really drawn. It checks the
 * first screen, and the settings that must outlast a restart.
 */
package com.garsanix.dzwebview

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

// Starts the app as the launcher does. The launch test also prints the texts on the screen and
// writes a picture of it to target/screen.png (the README's start command).
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun launchShowsHomeScreen() {
        // Walks every node of the unmerged tree. For each node it takes the editable text when
        // present and the Text entries otherwise.
        val texts = rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.EditableText)?.let(::listOf) ?: it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
            .map { it.text }
        println("Screen texts:\n" + texts.joinToString("\n") { "  $it" })
        val bitmap = rule.drawScreen()
        // PNG is lossless, so the quality of 100 has no effect. The target directory must already
        // exist or opening the stream throws.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        rule.onNode(hasSetTextAction()).assertIsDisplayed()
        rule.onNodeWithText("Ouvrir WebView").assertIsDisplayed()
    }

    @Test fun languageAndThemeSurviveARestartAndArabicReadsRightToLeft() {
        rule.onNodeWithText("Réglages").performClick()
        rule.onNodeWithText("Menthe").performClick()
        rule.onNodeWithText("العربية").performClick()
        // Theme and language were picked before recreate, so both must come back from storage.
        rule.activityRule.scenario.recreate()
        // Done is found by its Arabic label, which shows the language survived the restart.
        rule.onNodeWithText("تم").performClick()

        rule.onNodeWithText("فتح في WebView").assertIsDisplayed()
        // Right to left: the settings button sits at the start, now on the left.
        val settings = rule.onNodeWithText("الإعدادات").fetchSemanticsNode().boundsInRoot
        // In the right-to-left layout, the settings button lies in the left half.
        assertTrue(settings.right < rule.activity.window.decorView.width / 2)
        // A fresh AppState reads MINT back from storage.
        assertEquals(AppTheme.MINT, AppState(rule.activity).theme)
    }
}
