/*
 * Decides whether a request URI points at a listed ad or tracker host, and supplies JavaScript
 * snippets for pages. isBlocked matches the URI's host against a fixed domain set, and
 * emptyResponse builds a zero-byte plain-text reply that can stand in for a resource. hideScript
 * builds a style element that hides common ad containers. The playback snippets share window
 * state: rememberScript stores the playing media in window.__dzPlaying, and resumeScript reads
 * that list, so remember must run first or resume finds nothing to restart.
 */
package com.garsanix.dzwebview

import android.net.Uri
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.util.Locale

/** Simple, conservative ad/tracker blocker. */
object AdBlocker {

    /**
     * Entries are bare domains, and isBlocked's suffix check extends each one to its subdomains,
     * so "doubleclick.net" also covers "ad.doubleclick.net".
     */
    private val domains = setOf(
        "doubleclick.net", "googlesyndication.com", "googleadservices.com",
        "adservice.google.com", "google-analytics.com", "adnxs.com", "taboola.com",
        "outbrain.com", "popads.net", "popcash.net", "propellerads.com", "exoclick.com",
        "exosrv.com", "juicyads.com", "adsterra.com", "trafficjunky.net", "trafficfactory.biz",
        "mgid.com", "revcontent.com", "criteo.com", "criteo.net", "amazon-adsystem.com",
        "adsrvr.org", "pubmatic.com", "rubiconproject.com", "openx.net", "smartadserver.com",
        "moatads.com", "scorecardresearch.com", "adform.net", "casalemedia.com", "2mdn.net",
        "applovin.com", "onclickads.net", "clickadu.com", "hilltopads.net", "bidvertiser.com",
        "zedo.com", "yieldmo.com", "teads.tv", "adcash.com", "a-ads.com",
        "monetag.com", "adskeeper.com", "adsco.re", "popunderjs.com"
    )

    fun isBlocked(uri: Uri): Boolean {
        // A URI with no host is never blocked, and lowercasing lets "Ads.Taboola.COM" match the
        // lowercase entries.
        val host = (uri.host ?: return false).lowercase()
        // The dot prefix keeps "notcriteo.com" from matching "criteo.com", while
        // "static.criteo.com" and "criteo.com" itself both match; the set is scanned linearly, not
        // hashed.
        return domains.any { host == it || host.endsWith(".$it") }
    }

    /**
     * Each call builds a new stream, since a stream's bytes can be read only once.
     */
    fun emptyResponse(): WebResourceResponse =
        WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))

    /**
     * Attribute selectors use single quotes so they fit inside the double-quoted JavaScript string
     * that hideScript builds.
     */
    private val hiddenSelectors = listOf(
        ".adsbygoogle", "ins.adsbygoogle", "[id^='google_ads']", "[id^='div-gpt-ad']",
        ".ad-banner", ".ad-container", ".advertisement", ".advert", "[class*='ad-slot']"
    )

    val hideScript: String
        get() {
            // Joins into one rule, e.g. ".adsbygoogle, ins.adsbygoogle, … { display: none
            // !important; }", with !important overriding inline page styles.
            val css = hiddenSelectors.joinToString(", ") + " { display: none !important; }"
            // The id check means repeated injection adds only one style element, and
            // documentElement is used when the page has no head yet.
            return """
                (function() {
                  if (document.getElementById('__dzAdHide')) return;
                  var s = document.createElement('style');
                  s.id = '__dzAdHide';
                  s.textContent = "$css";
                  (document.head || document.documentElement).appendChild(s);
                })();
            """.trimIndent()
        }

    // ── Background playback ─────────────────────────────────────────────────
    // Tracks which media was playing so it can be resumed later.

    /** Snapshots which media is currently playing. */
    const val rememberScript =
        "window.__dzPlaying = Array.from(document.querySelectorAll('video,audio'))" +
        ".filter(function(m){ return !m.paused && !m.ended; });"

    /** Resumes whatever was playing. */
    const val resumeScript =
        "(window.__dzPlaying || []).forEach(function(m){" +
        " if (m.paused) { m.play().catch(function(){}); }" +
        " });"

    /**
     * Overrides document.hidden / visibilityState so the page believes it is
     * always foregrounded, and stops visibilitychange events from propagating.
     */
    const val keepAliveScript = """
        (function() {
          if (window.__dzKeepAlive) return;
          window.__dzKeepAlive = true;
          try {
            Object.defineProperty(document, 'hidden', { get: function() { return false; }, configurable: true });
            Object.defineProperty(document, 'visibilityState', { get: function() { return 'visible'; }, configurable: true });
          } catch (e) {}
          document.addEventListener('visibilitychange', function(e) { e.stopImmediatePropagation(); }, true);
        })();
    """
}
