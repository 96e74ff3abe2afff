/*
 * Shows a web page in one WebView inside a Compose screen, either with a header and a navigation
 * bar or edge to edge with only a close button. The WebView is built once. Its clients write the
 * title, history flags, URL, loading flag and error into a remembered PageState, which the
 * composable reads to draw the header, the bottom bar, the spinner, the error overlay and any
 * native full-screen view the page hands over. Settings are read from AppState once, on entry.
 * Effects tie the host Activity's system bars, orientation and lifecycle to the screen, start
 * PlaybackService on pause when background playback is on, and destroy the WebView when the screen
 * leaves composition. Links whose scheme is not about, http, https, data or blob are passed to
 * other apps through openExternal.
 */
package com.garsanix.dzwebview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Walks down nested ContextWrapper layers until it reaches an Activity, because the Compose
 * LocalContext can be a wrapper around the Activity rather than the Activity itself. It returns
 * null when the chain ends without one, and the callers then skip their window and orientation
 * work.
 */
private fun Context.findActivity(): Activity? {
    var current: Context? = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

/**
 * Player screen for url. It builds the WebView once, keeps it across recompositions and binds its
 * state to the header, the bottom bar and the overlays. onClose is called by the close buttons,
 * and by back when no history is left. onBackgroundPlaybackStarting is called once on entry when
 * background playback is on.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun PlayerScreen(
    state: AppState,
    url: String,
    onClose: () -> Unit,
    onBackgroundPlaybackStarting: () -> Unit
) {
    val context = LocalContext.current
    // Looked up once. A null result turns every later window and orientation call into a no-op
    // through the safe calls.
    val activity = remember { context.findActivity() }
    val lang = LocalAppLanguage.current
    val theme = LocalThemeState.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // These settings are captured at first composition with no keys. Changes made in AppState
    // while the screen is open are therefore not seen by this instance of the screen.
    val fullScreen = remember { state.fullScreen }
    val autoRotation = remember { state.autoRotation }
    val blockAds = remember { state.blockAds }
    val blockPopups = remember { state.blockPopups }
    val backgroundPlayback = remember { state.backgroundPlayback }

    // The WebView callbacks write this object and the composable below reads it. Because it is
    // remembered, it survives recomposition and is dropped together with the screen.
    val pageState = remember { PageState() }
    // Main-thread handler used only for the delayed script posted on stop. Its queue is cleared in
    // the lifecycle effect's onDispose.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }

    // Built inside remember so that the page, its history and its clients survive recomposition.
    // url is loaded once, at the end of this block, so a later change of url does not reload the
    // page.
    val webView = remember {
        DzWebView(context).apply {
            setBackgroundColor(android.graphics.Color.BLACK)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true
            settings.builtInZoomControls = true
            settings.displayZoomControls = false
            // Together with automatic window opening, this routes the page's requests for new
            // windows through onCreateWindow below.
            settings.setSupportMultipleWindows(true)
            settings.javaScriptCanOpenWindowsAutomatically = true
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)

            // Scripts injectés dans la page (lecture en arrière-plan, masquage des pubs).
            fun injectScripts(view: WebView) {
                // Called on page start, commit and finish, so each script can run three times for
                // one navigation. keepAliveScript runs only when background playback is on, and
                // hideScript only when ad blocking is on.
                if (backgroundPlayback) {
                    view.evaluateJavascript(AdBlocker.keepAliveScript, null)
                }
                if (blockAds) view.evaluateJavascript(AdBlocker.hideScript, null)
            }

            fun refresh(view: WebView) {
                // Copies the title, the history flags and the URL from the view. A null view.url
                // keeps the last known URL instead of clearing it, so currentUrl falls back to the
                // start url only before any page has reported one.
                pageState.title = view.title.orEmpty()
                pageState.canGoBack = view.canGoBack()
                pageState.canGoForward = view.canGoForward()
                pageState.currentUrl = view.url ?: pageState.currentUrl
            }

            webViewClient = object : WebViewClient() {
                override fun shouldInterceptRequest(
                    view: WebView,
                    request: WebResourceRequest
                ): WebResourceResponse? {
                    // WebView calls this for every resource request, off the main thread.
                    // Returning AdBlocker.emptyResponse() serves that response instead of the
                    // network, while returning null lets WebView load the resource normally.
                    if (blockAds && AdBlocker.isBlocked(request.url)) {
                        return AdBlocker.emptyResponse()
                    }
                    return null
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest
                ): Boolean {
                    val uri = request.url
                    when (uri.scheme?.lowercase()) {
                        "about", "http", "https", "data", "blob" -> return false
                    }
                    openExternal(view.context, uri, lang)
                    return true
                }

                override fun onPageStarted(view: WebView, startUrl: String?, favicon: Bitmap?) {
                    // Clears any previous error so that a new navigation removes the error
                    // overlay.
                    pageState.isLoading = true
                    pageState.errorMessage = null
                    injectScripts(view)
                    refresh(view)
                }

                override fun onPageCommitVisible(view: WebView, commitUrl: String?) {
                    // Plus tôt que onPageFinished.
                    injectScripts(view)
                }

                override fun onPageFinished(view: WebView, finishedUrl: String?) {
                    // Hides the spinner and injects the scripts a third time, then refreshes the
                    // header and history state.
                    pageState.isLoading = false
                    injectScripts(view)
                    refresh(view)
                }

                override fun doUpdateVisitedHistory(view: WebView, historyUrl: String?, isReload: Boolean) {
                    // Also picks up history changes that happen without a new page load, keeping
                    // the back and forward buttons and currentUrl in step.
                    refresh(view)
                }

                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError
                ) {
                    // Failures of subresources are ignored, so that a missing image does not
                    // replace the whole page. For the main frame, the message is the lang.t hint
                    // followed by the error description on a new line, in parentheses.
                    if (!request.isForMainFrame) return
                    pageState.isLoading = false
                    pageState.errorMessage =
                        lang.t("Vérifie ta connexion Internet et l'adresse du site.") +
                                "\n(" + error.description + ")"
                }
            }

            webChromeClient = object : WebChromeClient() {
                override fun onReceivedTitle(view: WebView, title: String?) {
                    // Overwrites the title set by refresh as soon as the page reports one. A null
                    // title becomes an empty string, which makes the header fall back to the host.
                    pageState.title = title.orEmpty()
                }

                override fun onCreateWindow(
                    view: WebView,
                    isDialog: Boolean,
                    isUserGesture: Boolean,
                    resultMsg: Message
                ): Boolean {
                    // When popups are blocked, only windows opened by a user gesture get through.
                    // Returning false tells WebView that no window was created.
                    if (blockPopups && !isUserGesture) return false
                    // This WebView is never attached to the layout. Its first navigation goes where
                    // a link of the main WebView would (the main WebView or another app), returning
                    // true keeps the popup itself from loading anything, and the popup is then
                    // destroyed. The net effect is that a popup opens in place.
                    val temp = WebView(view.context)
                    // Renvoie la navigation de la fenêtre popup vers la WebView principale.
                    temp.webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(
                            popupView: WebView,
                            request: WebResourceRequest
                        ): Boolean {
                            // Reuses the main client's scheme rule. false means a web scheme, so
                            // the main view loads the URL; true means openExternal has already
                            // dealt with it.
                            if (!view.webViewClient.shouldOverrideUrlLoading(view, request)) {
                                view.loadUrl(request.url.toString())
                            }
                            // The destroy is posted so that it runs after this callback returns,
                            // not inside the popup's own navigation callback.
                            view.post { popupView.destroy() }
                            return true
                        }
                    }
                    // Without a WebViewTransport in the message, the popup cannot be handed over,
                    // so the request is declined. Otherwise, sending the message gives WebView the
                    // popup view.
                    val transport = resultMsg.obj as? WebView.WebViewTransport ?: return false
                    transport.webView = temp
                    resultMsg.sendToTarget()
                    return true
                }

                override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                    // Storing the view makes edgeToEdge true and draws the view above everything,
                    // at the end of the outer Box. The callback is kept so that back can close the
                    // view.
                    pageState.customView = view
                    pageState.customViewCallback = callback
                }

                override fun onHideCustomView() {
                    // Called when the page leaves full screen by itself. Clearing both fields
                    // restores the normal layout.
                    pageState.customView = null
                    pageState.customViewCallback = null
                }
            }
            // keepAlive starts off. Only the ON_PAUSE path with background playback turns it on,
            // and ON_RESUME turns it off again.
            keepAlive = false
            loadUrl(url)
        }
    }

    // Navigation Android + geste retour.
    val onBackAction: () -> Unit = remember(pageState, webView, onClose) {
        {
            // The order matters. An open full-screen view is closed first, and onCustomViewHidden
            // tells the page. After that, back walks the history, and the screen is closed only
            // when no history is left.
            when {
                pageState.customView != null -> {
                    pageState.customViewCallback?.onCustomViewHidden()
                    pageState.customView = null
                    pageState.customViewCallback = null
                }

                // canGoBack is the flag copied by refresh, not a live query on the WebView.
                pageState.canGoBack -> webView.goBack()
                else -> onClose()
            }
        }
    }
    BackHandler(onBack = onBackAction)

    // Plein écran (masque les barres système).
    val edgeToEdge = fullScreen || pageState.customView != null
    // Keyed on the boolean, so each change first disposes the previous effect, which shows the
    // bars, and then applies the new state. For example, with fullScreen off, entering video full
    // screen hides the bars with swipe-to-reveal, and leaving it shows them again.
    DisposableEffect(edgeToEdge) {
        val window = activity?.window
        if (window != null) {
            val controller = WindowCompat.getInsetsController(window, window.decorView)
            if (edgeToEdge) {
                controller.systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                controller.hide(WindowInsetsCompat.Type.systemBars())
            } else {
                controller.show(WindowInsetsCompat.Type.systemBars())
            }
        }
        // The bars are shown again whenever the effect ends, so leaving the screen from full
        // screen restores them.
        onDispose {
            val disposedWindow = activity?.window
            if (disposedWindow != null) {
                WindowCompat.getInsetsController(disposedWindow, disposedWindow.decorView)
                    .show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }

    // Orientation : libre ou portrait selon le réglage, rétablie à la fermeture.
    DisposableEffect(Unit) {
        // Runs once, on entry. FULL_USER lets the user's rotation setting apply, while PORTRAIT
        // locks the screen upright.
        activity?.requestedOrientation = if (autoRotation) {
            ActivityInfo.SCREEN_ORIENTATION_FULL_USER
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        onDispose {
            // On close, the request is reset to UNSPECIFIED rather than to the value the Activity
            // had before.
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    // Cycle de vie : pause / reprise + service son + keep-alive WebView.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event: Lifecycle.Event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> {
                    // With background playback, the WebView is not paused. keepAlive is set,
                    // rememberScript runs, and PlaybackService starts with the page title (or
                    // DzWebView Player when the title is empty) and two lang.t strings.
                    if (backgroundPlayback) {
                        webView.keepAlive = true
                        webView.evaluateJavascript(AdBlocker.rememberScript, null)
                        PlaybackService.start(
                            context,
                            pageState.title.ifEmpty { "DzWebView Player" },
                            lang.t("Le son continue quand l'app est en arrière-plan."),
                            lang.t("Lecture en arrière-plan")
                        )
                    } else {
                        // Without background playback, the WebView's own onPause is used.
                        webView.onPause()
                    }
                }

                Lifecycle.Event.ON_STOP -> {
                    if (backgroundPlayback) {
                        // Runs AdBlocker.resumeScript on the main thread 400 ms after the stop
                        // event. If the screen closes first, onDispose cancels it.
                        mainHandler.postDelayed({
                            webView.evaluateJavascript(AdBlocker.resumeScript, null)
                        }, 400L)
                    }
                }

                Lifecycle.Event.ON_RESUME -> {
                    // Undoes both pause paths: keepAlive is turned off, onResume is called, and
                    // the service is stopped whether or not it was started.
                    webView.keepAlive = false
                    webView.onResume()
                    PlaybackService.stop(context)
                }

                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Called once when the effect starts, not on each pause.
        if (backgroundPlayback) onBackgroundPlaybackStarting()
        // Order: the observer is removed and pending callbacks are dropped before destroy, so no
        // lifecycle event or delayed script reaches the destroyed WebView.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            mainHandler.removeCallbacksAndMessages(null)
            PlaybackService.stop(context)
            webView.destroy()
        }
    }

    // Favorites, share and open-in-browser use the page being displayed, not the start url. Until
    // a page reports a URL, this value equals url.
    val currentUrl = pageState.currentUrl ?: url
    val isFav = state.isFavorite(currentUrl)

    // Contenu de la WebView, factorisé.
    val webContent: @Composable (Modifier) -> Unit = { modifier ->
        Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
            // The factory detaches the shared WebView from any old parent, because Android throws
            // when a view that already has a parent is added to another one. This lets the same
            // instance be placed again when the AndroidView is recreated.
            AndroidView(
                factory = {
                    webView.apply {
                        (parent as? ViewGroup)?.removeView(this)
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
            if (pageState.isLoading) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 12.dp)
                        .background(Color.Black.copy(alpha = 0.55f), CircleShape)
                        .padding(10.dp)
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = theme.accent,
                        strokeWidth = 2.5.dp
                    )
                }
            }
            // The overlay fills the box and covers the WebView. Retry clears the error first, so
            // the overlay disappears while the page reloads from the last known URL or, failing
            // that, from url.
            pageState.errorMessage?.let { err ->
                ErrorOverlay(err) {
                    pageState.errorMessage = null
                    webView.loadUrl(pageState.currentUrl ?: url)
                }
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // In full-screen mode, only the WebView and a floating close button are shown.
        // safeDrawingPadding keeps the button out of cutouts and out of the bar areas.
        if (fullScreen) {
            webContent(Modifier.fillMaxSize())
            IconButton(
                onClick = onClose,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .safeDrawingPadding()
                    .padding(12.dp)
                    .size(34.dp)
                    .background(Color.Black.copy(alpha = 0.45f), CircleShape)
            ) {
                Icon(Icons.Filled.Close, lang.t("Fermer"), modifier = Modifier.size(18.dp), tint = Color.White)
            }
        } else {
            ThemeBackground(theme) {
                Column(modifier = Modifier.systemBarsPadding()) {
                    // En-tête
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(52.dp)
                            .padding(horizontal = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        TextButton(onClick = onClose) {
                            Text(lang.t("Fermer"), color = theme.accent)
                        }
                        // Falls back to the host of the start url, and then to an empty string
                        // when url has no host.
                        Text(
                            text = pageState.title.ifEmpty { Uri.parse(url).host ?: "" },
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onBackground,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                        // Toggles the current page rather than the start url, so the heart icon
                        // follows navigation.
                        IconButton(onClick = { state.toggleFavorite(currentUrl) }) {
                            Icon(
                                if (isFav) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                                lang.t("Favoris"),
                                tint = theme.accent
                            )
                        }
                    }

                    // WebView
                    webContent(Modifier.weight(1f).fillMaxWidth())

                    HorizontalDivider()

                    // Barre du bas
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(52.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceEvenly
                    ) {
                        val tint = theme.accent
                        // Disabled buttons use the surface-variant color at 35% alpha. Both the
                        // enabled state and the tint come from the same history flags.
                        val disabled = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
                        IconButton(onClick = { webView.goBack() }, enabled = pageState.canGoBack) {
                            Icon(
                                Icons.Filled.ArrowBack,
                                lang.t("Retour"),
                                tint = if (pageState.canGoBack) tint else disabled
                            )
                        }
                        IconButton(onClick = { webView.goForward() }, enabled = pageState.canGoForward) {
                            Icon(
                                Icons.Filled.ArrowForward,
                                lang.t("Avancer"),
                                tint = if (pageState.canGoForward) tint else disabled
                            )
                        }
                        IconButton(onClick = { webView.reload() }) {
                            Icon(Icons.Filled.Refresh, lang.t("Actualiser"), tint = tint)
                        }
                        IconButton(onClick = { share(context, currentUrl, lang.t("Partager")) }) {
                            Icon(Icons.Filled.Share, lang.t("Partager"), tint = tint)
                        }
                        IconButton(onClick = { openUrl(context, currentUrl) }) {
                            Icon(Icons.Filled.OpenInBrowser, lang.t("Ouvrir dans le navigateur"), tint = tint)
                        }
                    }
                }
            }
        }

        // Vidéo plein écran native (au-dessus de tout)
        pageState.customView?.let { customView ->
            key(customView) {
                // Drawn last, so it covers the header and the WebView. key(customView) creates a
                // new AndroidView for each new view, and the factory detaches the view from
                // whatever parent WebView gave it.
                AndroidView(
                    factory = {
                        customView.apply { (parent as? ViewGroup)?.removeView(this) }
                    },
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black)
                )
            }
        }
    }
}

/**
 * Full-size error panel with an icon, a fixed heading, the given message and a retry button in the
 * accent colors. It paints its own background, so the failed page underneath is hidden.
 */
@Composable
private fun ErrorOverlay(message: String, onRetry: () -> Unit) {
    val lang = LocalAppLanguage.current
    val theme = LocalThemeState.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Icon(
            Icons.Filled.WifiOff,
            null,
            modifier = Modifier.size(48.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.height(16.dp))
        Text(
            text = lang.t("Impossible de charger la page"),
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onBackground,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = message,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(20.dp))
        Button(
            onClick = onRetry,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = theme.accent,
                contentColor = theme.onAccent
            )
        ) { Text(lang.t("Réessayer")) }
        Spacer(Modifier.width(1.dp))
    }
}

/**
 * Offers url as plain text through a chooser that uses title as its heading.
 */
private fun share(context: Context, url: String, title: String) {
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, url)
    }
    context.startActivity(Intent.createChooser(send, title))
}

/** Ouvre une URL externe (intent://, market://, tel:, mailto:...). */
internal fun openExternal(context: Context, uri: Uri, lang: AppLanguage) {
    // Every failure, from a parse error to having no app for the link, ends in the same toast.
    try {
        if (uri.scheme == "intent") {
            // intent: links are parsed into a full Intent, including their extras, instead of
            // being sent as a plain view request.
            val intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
            // Un lien venant du web ne doit cibler que des activités navigables.
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            // With component and selector cleared, the system must resolve the intent by its
            // action, data and categories, including BROWSABLE, rather than by a class named in
            // the link.
            intent.component = null
            intent.selector = null
            try {
                context.startActivity(intent)
            } catch (e: Exception) {
                // When no activity accepts the intent, the link's browser_fallback_url is opened
                // with a plain view intent. Without a fallback, the original error goes to the
                // outer catch.
                val fallback = intent.getStringExtra("browser_fallback_url")
                if (fallback != null) {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(fallback)))
                } else {
                    throw e
                }
            }
        } else {
            // Other schemes, such as mailto: or market:, open with ACTION_VIEW on the raw URI.
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
    } catch (_: Exception) {
        Toast.makeText(context, lang.t("Aucune app ne peut ouvrir ce lien."), Toast.LENGTH_SHORT).show()
    }
}
