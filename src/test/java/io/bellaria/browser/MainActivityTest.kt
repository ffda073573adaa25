/*
 * Drives MainActivity through Robolectric and checks what the WebView was told to load. Because
 * Robolectric loads no pages, each check reads the shadow's last loaded URL and headers instead.
 * Each test gets a fresh activity from the field initialisers, so the address bar, mode toggle and
 * history all start from their launch state.
 */
package io.bellaria.browser

import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboWebSettings
import org.robolectric.shadows.ShadowToast

/**
 * Home page loaded at start, after a burn and from the home button; searches are built on it as
 * HOME/?q=….
 */
private const val HOME = "https://searchhub.example"

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.findViewById<WebView>(R.id.webView)
    private val shadow = shadowOf(webView)
    private val urlInput = activity.findViewById<EditText>(R.id.urlInput)

    /**
     * Types into the address bar and fires an editor action. It returns the last loaded URL
     * whether or not the action loaded anything, so an ignored action shows up as the previous
     * URL.
     */
    private fun go(text: String, action: Int = EditorInfo.IME_ACTION_GO): String {
        urlInput.setText(text)
        urlInput.onEditorAction(action)
        return shadow.lastLoadedUrl
    }

    private fun click(id: Int) = activity.findViewById<android.view.View>(id).performClick()

    @Test
    fun startSetsUpPrivateWebViewAndLoadsHomeWithPrivacyHeaders() {
        with(webView.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled)
            // Geolocation is read through Robolectric's fake settings class, because WebSettings
            // has a setter for that flag but no getter.
            assertFalse((this as RoboWebSettings).geolocationEnabled || saveFormData)
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, mixedContentMode)
            // The platform user agent is kept, and the app's token is appended after a single
            // space.
            assertTrue(userAgentString.endsWith(" BellariaBrowser/1.0"))
        }
        assertEquals(HOME, shadow.lastLoadedUrl)
        // The home load carries both the DNT and Sec-GPC headers, each set to "1".
        assertEquals(mapOf("DNT" to "1", "Sec-GPC" to "1"), shadow.lastAdditionalHttpHeaders)
    }

    @Test
    fun linksFromOtherAppsLoadOnlyHttpAndHttps() {
        fun open(link: String) = shadowOf(
            Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                .setup().get().findViewById<WebView>(R.id.webView),
        ).lastLoadedUrl
        assertEquals("https://example.org/a", open("https://example.org/a"))
        assertEquals("https://example.org/b", open("http://example.org/b"))
        // Schemes other than http and https are not loaded; the activity falls back to the home
        // page.
        assertEquals(HOME, open("file:///sdcard/a.html"))
    }

    @Test
    fun addressBarLoadsUrlsDomainsAndSearches() {
        assertEquals("https://example.org/a", go("https://example.org/a"))
        // A typed http URL is loaded as https.
        assertEquals("https://example.org/b", go("http://example.org/b"))
        assertEquals("https://example.org", go(" example.org "))
        // Text that is neither a URL nor a domain becomes a form-encoded search: the space becomes
        // + and & becomes %26.
        assertEquals("$HOME/?q=a+b%26c", go("a b&c"))
        // Blank input loads nothing, so the search from the line above is still the last loaded
        // URL.
        assertEquals("$HOME/?q=a+b%26c", go("   "))
    }

    @Test
    fun addressBarAnswersSearchActionAndEnterKeyDownOnly() {
        assertEquals("https://example.org", go("example.org", EditorInfo.IME_ACTION_SEARCH))
        // NEXT is ignored: the field now holds example.net, but the last load is still
        // example.org.
        assertEquals("https://example.org", go("example.net", EditorInfo.IME_ACTION_NEXT))
        // An Enter key-down loads whatever text is left in the field, here example.net.
        urlInput.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        assertEquals("https://example.net", shadow.lastLoadedUrl)
        urlInput.setText("example.com")
        // Enter key-up is ignored, so example.com is never loaded.
        urlInput.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        assertEquals("https://example.net", shadow.lastLoadedUrl)
    }

    @Test
    fun toggleSwitchesModeAndAddsFocusWebToSearchesOnly() {
        val toggle = activity.findViewById<TextView>(R.id.modeToggle)
        click(R.id.modeToggle)
        assertEquals("Web", toggle.text.toString())
        assertEquals("Instant Web links mode (<200ms)", ShadowToast.getTextOfLatestToast())
        // In Web mode, searches get &focus=web after the query, while domain input loads
        // unchanged.
        assertEquals("$HOME/?q=cats&focus=web", go("cats"))
        assertEquals("https://example.org", go("example.org"))
        click(R.id.modeToggle)
        assertEquals("AI", toggle.text.toString())
        assertEquals("Bellaria AI Answer mode", ShadowToast.getTextOfLatestToast())
        // Toggling back to AI mode drops the focus parameter from searches.
        assertEquals("$HOME/?q=cats", go("cats"))
    }

    @Test
    fun homeButtonLoadsHome() {
        go("example.org")
        click(R.id.btnHome)
        assertEquals(HOME, shadow.lastLoadedUrl)
    }

    @Test
    fun burnWipesEverythingThenLoadsHome() {
        val cookies = CookieManager.getInstance()
        cookies.setCookie("https://example.org", "id=1")
        go("example.org")
        // Set to a nonzero count so that the reset to zero can be seen.
        activity.findViewById<TextView>(R.id.shieldCount).text = "\uD83D\uDEE1 3"
        click(R.id.btnBurn)
        assertTrue(shadow.wasClearHistoryCalled() && shadow.didClearCacheIncludeDiskFiles() && shadow.wasClearFormDataCalled())
        assertFalse(cookies.hasCookies())
        assertEquals("\uD83D\uDEE1 0", activity.findViewById<TextView>(R.id.shieldCount).text.toString())
        assertEquals("", urlInput.text.toString())
        assertEquals(HOME, shadow.lastLoadedUrl)
        assertEquals("\uD83D\uDD25 All history, cookies & site data wiped", ShadowToast.getTextOfLatestToast())
        // A real WebView keeps the current entry through clearHistory, and the home load goes on top.
        shadow.pushEntryToHistory("https://example.org")
        shadow.pushEntryToHistory(HOME)
        // Finishing the home load after a burn must leave nothing to go back to, even though the
        // old entry is still in the list.
        shadow.webViewClient.onPageFinished(webView, HOME)
        assertFalse(webView.canGoBack())
    }

    @Test
    fun backGoesBackInHistoryOrCloses() {
        shadow.setCanGoBack(true)
        // With history available, back steps back once and the activity stays open.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadow.goBackInvocations)
        assertFalse(activity.isFinishing)
        shadow.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        // With no history left, back finishes the activity.
        assertTrue(activity.isFinishing)
    }
}
