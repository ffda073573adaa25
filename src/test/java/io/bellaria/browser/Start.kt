/*
 * Launches MainActivity once, either as a launcher start or as a VIEW link taken from the link
 * system property, and prints the URL and headers the WebView was asked to load.
 */
package io.bellaria.browser

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start command (see README): launches MainActivity in Robolectric as the launcher does, or
 * with `-Dlink=URL` as another app's VIEW link, and prints what the WebView loaded.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val link = System.getProperty("link")
        // An absent property and an empty one both mean a plain launcher start.
        val intent = if (link.isNullOrEmpty()) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(link))
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val webView = shadowOf(activity.findViewById<WebView>(R.id.webView))
        println("loaded ${webView.lastLoadedUrl} with headers ${webView.lastAdditionalHttpHeaders}")
    }
}
