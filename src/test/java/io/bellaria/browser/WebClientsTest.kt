/*
 * Exercises the WebViewClient and WebChromeClient that MainActivity installs, taking them from the
 * shadow and calling them with hand-made requests. request() builds a GET request whose gesture
 * flag follows its main-frame flag. Ask records whether a permission request was granted, and with
 * which resources, or denied. Files records every value a file-chooser callback receives, null
 * included. The shield counter, progress bar and address bar are read back after each call to see
 * how the clients change the screen.
 */
package io.bellaria.browser

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE
import android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Calls the WebView's own clients as the WebView does, since Robolectric's WebView loads no pages. */
@RunWith(RobolectricTestRunner::class)
class WebClientsTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.findViewById<WebView>(R.id.webView)
    private val shadow = shadowOf(webView)
    private val client = shadow.webViewClient
    private val chrome = shadow.webChromeClient
    private val shieldCount = activity.findViewById<TextView>(R.id.shieldCount)

    private fun request(url: String, mainFrame: Boolean = false) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = mainFrame
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private class Ask(private val origin: String, private vararg val asked: String) : PermissionRequest() {
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin() = Uri.parse(origin)
        override fun getResources() = arrayOf(*asked)
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }

    private class Files : ValueCallback<Array<Uri>> {
        val answers = mutableListOf<List<Uri>?>()
        /**
         * A null value, as sent for a cancelled pick, is stored as null rather than skipped, so
         * the number of answers is countable.
         */
        override fun onReceiveValue(value: Array<Uri>?) { answers += value?.toList() }
    }

    @Test
    fun shieldAnswersTrackersWith204AndCountsThem() {
        // A subframe request to a listed host is replaced by a 204, and the counter rises to 1.
        val response = client.shouldInterceptRequest(webView, request("https://stats.g.doubleclick.net/collect"))
        assertEquals(204, response!!.statusCode)
        assertEquals("\uD83D\uDEE1 1", shieldCount.text.toString())
        // Tapping the counter shows a toast with the running count.
        shieldCount.performClick()
        assertEquals(
            "Bellaria Shield blocked 1 trackers · Published by Northwind Media",
            ShadowToast.getTextOfLatestToast(),
        )
        // Main-frame requests are never replaced, even for listed hosts; null lets the WebView
        // load them as usual.
        assertNull(client.shouldInterceptRequest(webView, request("https://doubleclick.net/", mainFrame = true)))
        assertNull(client.shouldInterceptRequest(webView, request("https://cdn.searchhub.example/app.js")))
        assertNull(client.shouldInterceptRequest(webView, request("https://example.org/app.js")))
        // Only the first, replaced request was counted.
        assertEquals("\uD83D\uDEE1 1", shieldCount.text.toString())
    }

    @Test
    fun httpLinksAreUpgradedOthersLeftToWebView() {
        // A main-frame http link is cancelled by returning true, then loaded again as https.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("http://example.org/a", mainFrame = true)))
        assertEquals("https://example.org/a", shadow.lastLoadedUrl)
        // For https the client returns false, so the WebView loads the link itself and nothing new
        // is recorded.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://example.net/", mainFrame = true)))
        assertEquals("https://example.org/a", shadow.lastLoadedUrl)
    }

    @Test
    fun pageStartProgressAndFinish() {
        val progressBar = activity.findViewById<ProgressBar>(R.id.progressBar)
        val urlInput = activity.findViewById<EditText>(R.id.urlInput)
        client.shouldInterceptRequest(webView, request("https://hotjar.com/t.js"))
        // A new page resets the count to zero, dropping the tracker blocked just before.
        client.onPageStarted(webView, "https://example.org/", null)
        assertEquals("\uD83D\uDEE1 0", shieldCount.text.toString())
        shieldCount.performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Bellaria Shield blocked 0 trackers"))
        assertEquals(View.VISIBLE, progressBar.visibility)
        // The address bar shows the URL of the page that started.
        assertEquals("https://example.org/", urlInput.text.toString())
        chrome.onProgressChanged(webView, 42)
        assertEquals(42, progressBar.progress)
        client.onPageFinished(webView, "https://example.org/")
        assertEquals(View.GONE, progressBar.visibility)
        client.onPageStarted(webView, "https://searchhub.example/?q=x", null)
        // Pages on the home host leave the address bar empty.
        assertEquals("", urlInput.text.toString())
        client.onPageStarted(webView, "https://searchhub.example.evil.test/", null)
        // A host that merely begins with the home name is treated like any other site and shown in
        // full.
        assertEquals("https://searchhub.example.evil.test/", urlInput.text.toString())
    }

    @Test
    fun microphoneOnlyForHomeSiteAndOnlyAudio() {
        // With RECORD_AUDIO already held, the web request is answered at once.
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val home = Ask("https://searchhub.example", RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE)
        chrome.onPermissionRequest(home)
        // Only audio is granted, even though video was asked for as well.
        assertEquals(listOf(RESOURCE_AUDIO_CAPTURE), home.granted)
        val other = Ask("https://example.org", RESOURCE_AUDIO_CAPTURE)
        val video = Ask("https://searchhub.example", RESOURCE_VIDEO_CAPTURE)
        chrome.onPermissionRequest(other)
        chrome.onPermissionRequest(video)
        // Requests from other origins and video-only requests are denied.
        assertTrue(other.denied && video.denied)
    }

    @Test
    fun microphoneAsksForRecordAudioFirstWhenNotHeld() {
        // A fresh activity each time: Android answers a second prompt at once while one is open.
        fun askAndAnswer(answer: Int): Ask {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // A subdomain of the home host counts as the home site.
            val ask = Ask("https://voice.searchhub.example", RESOURCE_AUDIO_CAPTURE)
            shadowOf(activity.findViewById<WebView>(R.id.webView)).webChromeClient.onPermissionRequest(ask)
            // While the system prompt is open, the web request stays unanswered.
            assertTrue(ask.granted == null && !ask.denied)
            val prompt = shadowOf(activity).lastRequestedPermission
            assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), prompt.requestedPermissions)
            // Answering the prompt settles the pending request: a refusal denies it, and a grant
            // gives it audio only.
            activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, intArrayOf(answer))
            return ask
        }
        assertTrue(askAndAnswer(PackageManager.PERMISSION_DENIED).denied)
        assertEquals(listOf(RESOURCE_AUDIO_CAPTURE), askAndAnswer(PackageManager.PERMISSION_GRANTED).granted)
    }

    @Test
    fun fileChooserOffersPhotosAndPdfsAndAnswersEachCallbackOnce() {
        val first = Files()
        val second = Files()
        // Returning true tells the WebView that the app will answer the callback.
        assertTrue(chrome.onShowFileChooser(webView, first, null))
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        // The chooser wraps the actual GET_CONTENT pick intent in EXTRA_INTENT.
        val pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        assertArrayEquals(arrayOf("image/jpeg", "image/png", "application/pdf"), pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        // Cancelling answers the callback with null.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null)
        assertEquals(listOf<List<Uri>?>(null), first.answers)

        chrome.onShowFileChooser(webView, first, null)
        // Opening a second chooser while the first is pending answers the first with null, so each
        // callback hears back exactly once.
        chrome.onShowFileChooser(webView, second, null)
        assertEquals(listOf<List<Uri>?>(null, null), first.answers)
        val photo = Uri.parse("content://media/photo.jpg")
        // The picked photo goes only to the newest callback.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(photo))
        assertEquals(listOf(listOf(photo)), second.answers)
    }
}
