/*
 * Exercises the player screen opened from home: its bars, full-screen mode and orientation, the
 * order of back steps, the error card, ad blocking, pop-ups, links to other apps and background
 * playback. Each test opens a page through the rule and then calls the WebView's installed
 * WebViewClient and WebChromeClient by hand. Results are read from the screen, the Robolectric
 * shadow of the WebView and the activity. Client calls that change Compose state run inside
 * runOnIdle, so they happen on the main thread between frames. Full screen, auto rotation, ad and
 * pop-up blocking and background playback all start on.
 */
package com.garsanix.dzwebview

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

// Robolectric's WebView loads nothing: the tests call its clients as a page would.
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Goes through the back dispatcher, so the BackHandler the player registered decides what back
     * does.
     */
    private fun back() = rule.runOnIdle { rule.activity.onBackPressedDispatcher.onBackPressed() }

    /**
     * In full screen the close button has no text, only a content description.
     */
    private fun closeFullScreenPlayer() = rule.onNodeWithContentDescription("Fermer").performClick()

    @Test fun browsingWithTheBarsActsOnTheCurrentPage() {
        // Turns full screen off first, so the top and bottom bars are shown.
        rule.click("Plein écran")
        val webView = rule.openPlayer("example.org")
        val shadow = shadowOf(webView)
        // The indeterminate progress indicator marks a page still loading.
        val spinner = hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)
        rule.onNode(spinner).assertExists()
        rule.runOnIdle {
            // Calls the clients as a loaded page would: finishing the load removes the spinner,
            // and the received title then shows in the bar.
            shadow.webViewClient.onPageFinished(webView, "https://example.org/")
            shadow.webChromeClient.onReceivedTitle(webView, "Exemple")
        }
        rule.onNode(spinner).assertDoesNotExist()
        rule.onNodeWithText("Exemple").assertIsDisplayed()

        // The shadow reports no forward history, so Avancer is disabled.
        rule.onNodeWithContentDescription("Avancer").assertIsNotEnabled()
        rule.onNodeWithContentDescription("Actualiser").performClick()
        // Refresh calls reload once on the same WebView.
        assertEquals(1, shadow.reloadInvocations)
        rule.onNodeWithContentDescription("Partager").performClick()
        assertEquals(Intent.ACTION_CHOOSER, rule.startedActivity().action)
        rule.onNodeWithContentDescription("Ouvrir dans le navigateur").performClick()
        assertEquals("https://example.org/", rule.startedActivity().dataString)
        rule.onNodeWithContentDescription("Favoris").performClick()
        // The favourite button stores the page's current address.
        assertTrue(rule.state().isFavorite("https://example.org/"))
        // With the bars shown, close is a labelled button and leads back home.
        rule.click("Fermer")
        rule.onNodeWithText("Ouvrir WebView").assertIsDisplayed()
    }

    @Test fun fullScreenShowsOnlyACloseButtonAndRotationFollowsTheSetting() {
        rule.openPlayer("example.org")
        // Full screen is on by default, so the bar buttons are absent.
        rule.onNodeWithContentDescription("Actualiser").assertDoesNotExist()
        // The bars are hidden, to come back by a swipe.
        assertEquals(BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, rule.activity.window.insetsController!!.systemBarsBehavior)
        // FULL_USER while auto rotation is on lets the page turn with the device.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, rule.activity.requestedOrientation)
        closeFullScreenPlayer()
        rule.waitForIdle()
        // Closing the player hands orientation back as UNSPECIFIED.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, rule.activity.requestedOrientation)

        rule.click("Rotation auto")
        rule.openPlayer("example.org")
        // With auto rotation off, the player locks to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, rule.activity.requestedOrientation)
    }

    @Test fun backLeavesTheVideoThenWalksHistoryThenCloses() {
        val webView = rule.openPlayer("example.org")
        val shadow = shadowOf(webView)
        var videoHidden = false
        shadow.setCanGoBack(true)
        rule.runOnIdle {
            // Shows a fullscreen video view. Its callback records when the player asks for the
            // view to be hidden.
            shadow.webChromeClient.onShowCustomView(View(rule.activity), WebChromeClient.CustomViewCallback { videoHidden = true })
            // Reports that the page has moved on, so back has history to walk.
            shadow.webViewClient.doUpdateVisitedHistory(webView, "https://example.org/2", false)
        }
        back()
        assertTrue(videoHidden)
        // The first back only hides the video and leaves history alone.
        assertEquals(0, shadow.goBackInvocations)
        back()
        // The second back walks history once.
        assertEquals(1, shadow.goBackInvocations)

        shadow.setCanGoBack(false)
        rule.runOnIdle { shadow.webViewClient.doUpdateVisitedHistory(webView, "https://example.org/", false) }
        // With no history left, back closes the player.
        back()
        rule.onNodeWithText("Ouvrir WebView").assertIsDisplayed()
    }

    @Test fun onlyAFailedMainDocumentShowsTheErrorCardAndRetryReloads() {
        val webView = rule.openPlayer("example.org")
        val client = shadowOf(webView).webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A failed sub-resource, flagged as not the main frame, leaves the page as it is.
        rule.runOnIdle { client.onReceivedError(webView, request("https://cdn.example.org/a.js", mainFrame = false), error) }
        rule.onNodeWithText("Impossible de charger la page").assertDoesNotExist()

        rule.runOnIdle { client.onReceivedError(webView, request("https://example.org/"), error) }
        // A main-document failure shows the card, with the WebView's description appended in
        // parentheses on a new line.
        rule.onNodeWithText("Vérifie ta connexion Internet et l'adresse du site.\n(net::ERR_NAME_NOT_RESOLVED)").assertIsDisplayed()
        // The page had moved on before it failed: retry reloads where it is.
        shadowOf(webView).pushEntryToHistory("https://example.org/2")
        rule.runOnIdle { client.doUpdateVisitedHistory(webView, "https://example.org/2", false) }
        rule.click("Réessayer")
        rule.onNodeWithText("Impossible de charger la page").assertDoesNotExist()
        // Retry loads the last visited address rather than the one first opened.
        assertEquals("https://example.org/2", shadowOf(webView).lastLoadedUrl)
    }

    @Test fun adRequestsGetAnEmptyResponseAndTheHidingStylesheetIsInjected() {
        val webView = rule.openPlayer("example.org")
        val client = shadowOf(webView).webViewClient
        // A blocked host gets a response whose body has zero bytes.
        assertEquals(0, client.shouldInterceptRequest(webView, request("https://ads.doubleclick.net/x"))!!.data.available())
        // A null return lets the WebView fetch the request itself, as WebViewClient defines.
        assertNull(client.shouldInterceptRequest(webView, request("https://example.org/app.js")))
        rule.runOnIdle { client.onPageFinished(webView, "https://example.org/") }
        // The hiding stylesheet arrives through evaluated JavaScript once a page finishes.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("__dzAdHide"))
    }

    private fun popUp(webView: WebView, gesture: Boolean): WebView? {
        // Builds what a WebView passes to onCreateWindow: a message whose obj is the transport
        // that the handler fills with the new WebView.
        val transport = webView.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
        // A false return means the window was refused and is reported as null. The message is
        // never sent, so only the transport's webView is read.
        return if (shadowOf(webView).webChromeClient.onCreateWindow(webView, false, gesture, message)) transport.webView else null
    }

    @Test fun popUpsNeedAGestureWhileBlockedAndOpenInTheMainWebView() {
        var webView = rule.openPlayer("example.org")
        // Blocking is on by default, so a pop-up without a user gesture is refused.
        assertNull(popUp(webView, gesture = false))
        val popUp = popUp(webView, gesture = true)!!
        // The pop-up's client takes over its navigation and loads the address in the main WebView
        // instead.
        assertTrue(shadowOf(popUp).webViewClient.shouldOverrideUrlLoading(popUp, request("https://example.org/popup")))
        assertEquals("https://example.org/popup", shadowOf(webView).lastLoadedUrl)

        closeFullScreenPlayer()
        rule.click("Réglages")
        // Turns pop-up blocking off, after which even a pop-up without a gesture is accepted.
        rule.click("Bloquer les popups")
        rule.click("Terminé")
        webView = rule.openPlayer("example.org")
        assertNotNull(popUp(webView, gesture = false))
    }

    @Test fun outsideLinksGoToOtherAppsAndAToastSaysWhenNoneCan() {
        val webView = rule.openPlayer("example.org")
        val client = shadowOf(webView).webViewClient
        fun open(url: String) = rule.runOnIdle { client.shouldOverrideUrlLoading(webView, request(url)) }
        // Ordinary web links stay in the WebView, since false means the load is not overridden.
        assertFalse(open("https://example.org/next"))
        // A tel: link is handled and sent out as an activity carrying the same data.
        assertTrue(open("tel:0123"))
        assertEquals("tel:0123", rule.startedActivity().dataString)
        assertTrue(open("intent://scan/#Intent;scheme=zxing;component=com.example.scanner/.Scan;end"))
        val sent = rule.startedActivity()
        // The intent's explicit component is dropped, so the system resolves it like any link, and
        // BROWSABLE is added.
        assertNull(sent.component)
        assertTrue(sent.hasCategory(Intent.CATEGORY_BROWSABLE))

        // From here only a browser answers, and only for the fallback address.
        shadowOf(rule.activity.application).checkActivities(true)
        // Only this fallback address resolves to an activity, so the zxing scheme finds none.
        val fallback = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/scan"))
        shadowOf(rule.activity.packageManager).addResolveInfoForIntent(fallback, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        // Since nothing handles the zxing scheme, the URL-decoded browser_fallback_url extra is
        // opened instead.
        open("intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fexample.org%2Fscan;end")
        assertEquals("https://example.org/scan", rule.startedActivity().dataString)
        open("market://details?id=com.example")
        // A link with no handler and no fallback ends in a toast.
        assertEquals("Aucune app ne peut ouvrir ce lien.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun inTheBackgroundThePageKeepsPlayingUnderTheForegroundService() {
        val webView = rule.openPlayer("example.org")
        // Opening the player asks for the notification permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(rule.activity).lastRequestedPermission.requestedPermissions[0])
        val app = shadowOf(rule.activity.application)
        // Moving to CREATED stops the activity, as leaving the app would.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        // The WebView is kept alive rather than paused, and a script is evaluated on it straight
        // away.
        assertTrue(webView.keepAlive)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.startsWith("window.__dzPlaying"))
        // A playback service is started, with the channel name passed as an extra.
        val service = app.nextStartedService
        assertEquals(PlaybackService::class.java.name, service.component!!.className)
        assertEquals("Lecture en arrière-plan", service.getStringExtra("channel"))
        // After 400 ms of main-looper time, a later script containing a play call is evaluated.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("m.play()"))

        // Back in the foreground, the keep-alive flag clears and the service is stopped.
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        assertFalse(webView.keepAlive)
        assertEquals(PlaybackService::class.java.name, app.nextStoppedService.component!!.className)
    }

    @Test fun withoutBackgroundPlaybackTheWebViewPausesInstead() {
        rule.click("Réglages")
        // Turns background playback off.
        rule.click("Lecture en arrière-plan")
        rule.click("Terminé")
        val webView = rule.openPlayer("example.org")
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        // Here the WebView is paused instead, and no service starts.
        assertTrue(shadowOf(webView).wasOnPauseCalled())
        assertNull(shadowOf(rule.activity.application).nextStartedService)
    }
}
