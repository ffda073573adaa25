package io.bellaria.browser

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = shadowOf(activity.findViewById<WebView>(R.id.webView))

    @Test
    fun startLoadsHomeWithPrivacyHeaders() {
        assertEquals("https://searchhub.example", webView.lastLoadedUrl)
        assertEquals(mapOf("DNT" to "1", "Sec-GPC" to "1"), webView.lastAdditionalHttpHeaders)
    }
}
