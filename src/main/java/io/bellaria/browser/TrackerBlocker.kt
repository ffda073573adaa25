package io.bellaria.browser

import android.net.Uri
import android.webkit.WebResourceResponse

/**
 * Intercepts sub-resource requests (analytics pixels, ad networks, session recorders)
 * and swaps them with an empty "204" response so the WebView never gets those tracker
 * scripts.
 *
 * The home site's own hosts are never blocked.
 */
object TrackerBlocker {

    /**
     * Suffix-match list: `doubleclick.net` matches `doubleclick.net`,
     * `stats.g.doubleclick.net`, `ad.doubleclick.net`, etc.
     */
    private val BLOCKED_SUFFIXES: Set<String> = setOf(
        // Google ads / analytics / tag manager
        "doubleclick.net",
        "googlesyndication.com",
        "googleadservices.com",
        "google-analytics.com",
        "googletagmanager.com",
        "googletagservices.com",
        "adservice.google.com",
        "adservice.google.co.in",
        "pagead2.googlesyndication.com",
        // Meta (Facebook) pixel + tracking
        "connect.facebook.net",
        "facebook.com/tr",
        "graph.facebook.com",
        // TikTok / Twitter / Bing pixels
        "analytics.tiktok.com",
        "ads-twitter.com",
        "static.ads-twitter.com",
        "bat.bing.com",
        "clarity.ms",
        // Session recorders + heatmaps
        "hotjar.com",
        "hotjar.io",
        "mouseflow.com",
        "fullstory.com",
        "luckyorange.com",
        "crazyegg.com",
        // Product analytics
        "mixpanel.com",
        "segment.io",
        "segment.com",
        "amplitude.com",
        "heapanalytics.com",
        "posthog.com",
        // Error / APM beacons
        "sentry-cdn.com",
        "newrelic.com",
        "nr-data.net",
        // Content-recommendation / native ad networks
        "taboola.com",
        "trc.taboola.com",
        "outbrain.com",
        "widgets.outbrain.com",
        // Ad exchanges / programmatic
        "criteo.com",
        "criteo.net",
        "rubiconproject.com",
        "pubmatic.com",
        "openx.net",
        "adnxs.com",
        "adsrvr.org",
        "casalemedia.com",
        "moatads.com",
        "doubleverify.com",
        // Brand-safety / audience measurement
        "scorecardresearch.com",
        "quantserve.com",
        "chartbeat.com",
        "chartbeat.net",
        "parsely.com",
        // Deep-link / attribution
        "branch.io",
        "app.link",
        "appsflyer.com",
        "adjust.com",
        // Push / engagement platforms
        "cleverpush.com",
        "onesignal.com",
        "izooto.com",
        "moengage.com",
        "webengage.com",
        "clevertap.com",
        // Mobile ad networks
        "colombiaonline.com",
        "vserv.com",
        "inmobi.com",
    )

    /** Returns true if this URL's host matches a known tracker / ad-network pattern. */
    fun isBlocked(uri: Uri?): Boolean {
        val host = uri?.host?.lowercase()?.removePrefix("www.") ?: return false
        // Never block the home site's own hosts.
        if (host == "searchhub.example" || host.endsWith(".searchhub.example")) return false
        // The leading dot keeps matches on label boundaries: "x.ads.test" matches "ads.test", but
        // "badads.test" does not. An entry that is already a subdomain of another listed entry
        // adds nothing. The list is scanned in full for every sub-resource request.
        return BLOCKED_SUFFIXES.any { suffix -> host == suffix || host.endsWith(".$suffix") }
    }

    /** Empty 204 payload the WebView receives instead of the tracker script. */
    fun emptyResponse(): WebResourceResponse = WebResourceResponse(
        "text/plain",
        "UTF-8",
        204,
        "No Content",
        emptyMap(),
        java.io.ByteArrayInputStream(ByteArray(0)),
    )
}
