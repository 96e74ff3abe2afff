/*
 * Test helpers that drive MainActivity through a Compose test rule: typing into the one editable
 * field, clicking by label, drawing the window and locating the DzWebView by walking the view
 * tree. openPlayer chains typing, clicking and waitForIdle before searching, so the view exists
 * when find runs.
 */
package com.garsanix.dzwebview

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.rules.ActivityScenarioRule

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * Fails unless exactly one node accepts text input.
 */
fun AppRule.type(address: String) = onNode(hasSetTextAction()).performTextReplacement(address)

fun AppRule.click(text: String) = onNodeWithText(text).performClick()

fun AppRule.state() = AppState(activity)

/** The whole window as the screen shows it (needs GraphicsMode NATIVE). */
fun AppRule.drawScreen(): Bitmap {
    val view = activity.window.decorView
    // Sized from the decor view's current dimensions, so this throws if called before layout gives
    // it a nonzero width and height.
    return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
}

/**
 * Gives the next queued started intent, or null when none was started.
 */
fun AppRule.startedActivity() = org.robolectric.Shadows.shadowOf(activity).nextStartedActivity

/** Types the address, opens the player on it and returns the player's WebView. */
fun AppRule.openPlayer(address: String): DzWebView {
    type(address)
    click("Ouvrir WebView")
    waitForIdle()
    return activity.find()!!
}

fun ComponentActivity.find(): DzWebView? {
    // Depth-first in child index order, so the first DzWebView reached is returned.
    fun walk(v: View): DzWebView? = v as? DzWebView ?: (v as? ViewGroup)?.let { g ->
        (0 until g.childCount).firstNotNullOfOrNull { walk(g.getChildAt(it)) }
    }
    return walk(window.decorView)
}

/** A request as the WebView hands it to its client. */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
