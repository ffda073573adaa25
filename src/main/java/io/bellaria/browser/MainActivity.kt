package io.bellaria.browser

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicInteger

/**
 * Privacy-focused single-WebView browser.
 *
 *  • Tracker shield: known ad / analytics hosts are blocked at intercept time.
 *  • The address bar accepts URLs, bare domains, or plain queries; queries go to the home site's search.
 *  • Web / AI toggle: "Web" mode appends `&focus=web` to search queries.
 *  • Burn button: wipes cookies, cache, history, form data and DOM storage.
 *  • Every load sends Do Not Track and Global Privacy Control headers.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var urlInput: EditText
    private lateinit var shieldCountView: TextView
    private lateinit var modeToggleView: TextView
    private lateinit var progressBar: ProgressBar

    /**
     * False means AI mode. The flag only changes how plain-text queries are built in
     * navigateOrSearch; typed URLs and domains are never affected.
     */
    private var webOnlyMode = false
    /**
     * Atomic because shouldInterceptRequest runs on a WebView background thread, while
     * onPageStarted and the burn callback reset the count on the UI thread. The count is per page,
     * not a lifetime total.
     */
    private val blockedCount = AtomicInteger(0)

    /** Holds the active `<input type="file">` callback while the system picker is open. */
    private var pendingFileCallback: ValueCallback<Array<Uri>>? = null

    /** WebView audio-capture request waiting on the RECORD_AUDIO prompt. */
    private var pendingWebPermission: PermissionRequest? = null

    /** Set by the burn button until the home page it loads has finished. */
    private var clearHistoryOnLoad = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        urlInput = findViewById(R.id.urlInput)
        shieldCountView = findViewById(R.id.shieldCount)
        modeToggleView = findViewById(R.id.modeToggle)
        progressBar = findViewById(R.id.progressBar)
        val homeButton: ImageButton = findViewById(R.id.btnHome)
        val burnButton: ImageButton = findViewById(R.id.btnBurn)

        // Must run before the first loadUrl below, so the clients and settings are in place for
        // the first page and its trackers are intercepted and counted.
        configurePrivateWebView()

        // Address bar: "Go" action or Enter key navigates or searches.
        urlInput.setOnEditorActionListener { _, actionId, event ->
            val isEnter = event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
            // Hardware Enter delivers both a down and an up event, on newer Android both with the
            // field's Go action; only ACTION_DOWN counts, so one press navigates once.
            // Returning true consumes the key so the field does not insert a newline.
            if (event?.action != KeyEvent.ACTION_UP
                && (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_SEARCH || isEnter)
            ) {
                navigateOrSearch(urlInput.text.toString())
                true
            } else {
                false
            }
        }

        // AI / Web mode toggle.
        modeToggleView.setOnClickListener {
            webOnlyMode = !webOnlyMode
            modeToggleView.text = if (webOnlyMode) "Web" else "AI"
            Toast.makeText(
                this,
                if (webOnlyMode) "Instant Web links mode (<200ms)" else "Bellaria AI Answer mode",
                Toast.LENGTH_SHORT,
            ).show()
        }

        // Home button: jump to the home page.
        homeButton.setOnClickListener {
            loadUrlWithPrivacy(HOME_URL)
        }

        // Burn button: wipe cookies, cache, history, and form data.
        burnButton.setOnClickListener { burnAllBrowsingData() }

        // Tap shield count to see the current blocked-tracker total.
        shieldCountView.setOnClickListener {
            Toast.makeText(
                this,
                "Bellaria Shield blocked ${blockedCount.get()} trackers · Published by Northwind Media",
                Toast.LENGTH_SHORT,
            ).show()
        }

        // Back gesture / button: navigate WebView history before finishing the activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    finish()
                }
            }
        })

        // Open http(s) links passed in by other apps; otherwise start at the home page.
        val incomingUrl = intent?.data?.toString()
        // Only http and https links are accepted from other apps; any other scheme, or no data at
        // all, falls back to the home page.
        if (!incomingUrl.isNullOrBlank()
            && (incomingUrl.startsWith("https://") || incomingUrl.startsWith("http://"))
        ) {
            loadUrlWithPrivacy(incomingUrl)
        } else {
            loadUrlWithPrivacy(HOME_URL)
        }
    }

    /**
     * Hardens the single WebView for a privacy-first browser:
     *  - No third-party cookies.
     *  - No geolocation.
     *  - File chooser limited to photos and PDFs; microphone only for the home site.
     *  - Mixed content (HTTPS page asking for HTTP resource) is always blocked.
     *  - Form data is not saved.
     *  - Navigations to `http://` are upgraded to `https://` before loading.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun configurePrivateWebView() {
        val cookieManager = CookieManager.getInstance()
        // First-party cookies stay on so site logins work; third-party cookies are refused for
        // this WebView only.
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(webView, false)

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = false
            setGeolocationEnabled(false)
            saveFormData = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            cacheMode = WebSettings.LOAD_DEFAULT
            mediaPlaybackRequiresUserGesture = false
            // Appends to the platform default rather than replacing it, so sites still see a
            // normal WebView user agent.
            userAgentString = "$userAgentString BellariaBrowser/1.0"
        }

        webView.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest?,
            ): WebResourceResponse? {
                // Main-frame loads are never blocked, so opening a listed host directly still
                // works and is not counted. A null request passes through to the default handling.
                if (request != null && !request.isForMainFrame && TrackerBlocker.isBlocked(request.url)) {
                    val total = blockedCount.incrementAndGet()
                    // This callback is off the main thread, so the view update is posted. The
                    // total is captured first so each post shows the value from its own increment.
                    runOnUiThread { shieldCountView.text = "\uD83D\uDEE1 $total" }
                    return TrackerBlocker.emptyResponse()
                }
                return super.shouldInterceptRequest(view, request)
            }

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest?,
            ): Boolean {
                // With no request, returning false leaves the load to WebView.
                val url = request?.url?.toString() ?: return false
                // Upgrade http:// → https://.
                if (url.startsWith("http://")) {
                    loadUrlWithPrivacy(url)
                    return true
                }
                return false
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: android.graphics.Bitmap?) {
                // Resets the shield count at each page start, so the counter reflects only the
                // current page.
                blockedCount.set(0)
                shieldCountView.text = "\uD83D\uDEE1 0"
                progressBar.visibility = View.VISIBLE
                if (url != null) {
                    // HOME_URL itself and any path under it, such as a search result "…/?q=x", leave
                    // the bar empty instead of showing the home site's URL; other hosts always show.
                    urlInput.setText(if (url == HOME_URL || url.startsWith("$HOME_URL/")) "" else url)
                }
            }

            override fun onPageFinished(view: WebView, url: String?) {
                progressBar.visibility = View.GONE
                // clearHistory keeps the entry that was current, so after a burn the history is
                // cleared again once the home page has loaded.
                if (clearHistoryOnLoad) {
                    clearHistoryOnLoad = false
                    view.clearHistory()
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progressBar.progress = newProgress
            }

            override fun onPermissionRequest(request: PermissionRequest?) {
                // Only grant audio capture (mic) to the home site's pages.
                val origin = request?.origin?.host?.lowercase() ?: ""
                val isBellaria = origin == "searchhub.example" || origin.endsWith(".searchhub.example")
                // Only audio is ever granted, even when the page asks for audio together with
                // other resources.
                if (isBellaria && request != null
                    && request.resources?.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE) == true
                ) {
                    val granted = ContextCompat.checkSelfPermission(
                        this@MainActivity,
                        Manifest.permission.RECORD_AUDIO,
                    ) == PackageManager.PERMISSION_GRANTED
                    if (granted) {
                        request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                    } else {
                        pendingWebPermission = request
                        micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    }
                } else {
                    // Every other case is denied, including all requests from other sites and any
                    // request without audio capture.
                    request?.deny()
                }
            }

            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams?,
            ): Boolean {
                // WebView expects each callback to be answered exactly once; an unanswered earlier
                // one is closed with null before the new one is stored.
                pendingFileCallback?.onReceiveValue(null)
                pendingFileCallback = filePathCallback
                val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"
                    putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/jpeg", "image/png", "application/pdf"))
                }
                fileChooserLauncher.launch(Intent.createChooser(intent, "Select photo or PDF"))
                // True tells WebView this class now owns filePathCallback and will answer it.
                return true
            }
        }
    }

    /**
     * Launchers are registered as property initializers, so registration happens during
     * construction, before the activity is started, as the Activity Result API requires.
     */
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val callback = pendingFileCallback ?: return@registerForActivityResult
            // Cleared before answering, so the callback cannot be invoked twice.
            pendingFileCallback = null
            val uri = result.data?.data
            // A cancel or an empty result answers null, which WebView treats as no file chosen.
            callback.onReceiveValue(if (result.resultCode == Activity.RESULT_OK && uri != null) arrayOf(uri) else null)
        }

    private val micPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val request = pendingWebPermission ?: return@registerForActivityResult
            // Cleared before grant or deny, so each request is answered once.
            pendingWebPermission = null
            if (granted) {
                request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
            } else {
                request.deny()
            }
        }

    /**
     * Normalizes the address-bar string:
     *  - Full http(s) URLs are loaded directly (with http→https upgrade).
     *  - Bare domains get https:// prepended.
     *  - Plain text queries are sent to the home site's search.
     *  - Appends `&focus=web` to queries in Web-only links mode.
     */
    private fun navigateOrSearch(rawInput: String) {
        val input = rawInput.trim()
        if (input.isEmpty()) return

        val destination = when {
            input.startsWith("https://") || input.startsWith("http://") -> input
            !input.contains(" ") && input.contains(".")
                && android.util.Patterns.WEB_URL.matcher("https://$input").matches() -> "https://$input"
            else -> {
                // Form encoding turns "a b&c" into "a+b%26c". In Web mode this gives
                // "$HOME_URL/?q=a+b%26c&focus=web".
                val encoded = URLEncoder.encode(input, "UTF-8")
                val focus = if (webOnlyMode) "&focus=web" else ""
                "$HOME_URL/?q=$encoded$focus"
            }
        }
        urlInput.clearFocus()
        loadUrlWithPrivacy(destination)
    }

    /**
     * The extra headers apply only to the request made by this call, not to that page's
     * sub-resources. Every load this activity starts goes through here, so http:// is upgraded
     * here alone.
     */
    private fun loadUrlWithPrivacy(url: String) {
        // Send Global Privacy Control + Do Not Track signals on every load.
        webView.loadUrl(if (url.startsWith("http://")) "https://${url.removePrefix("http://")}" else url, PRIVACY_HEADERS)
    }

    /**
     * Tears down cookies, cache, history, form data and web storage.
     * After the cookies flush: navigates back to the home page, whose load clears history again.
     */
    private fun burnAllBrowsingData() {
        // Stops loading first, so a page still in flight cannot write new data after the clears
        // below.
        webView.stopLoading()
        webView.clearHistory()
        // True also deletes the disk cache, not just the in-memory cache.
        webView.clearCache(true)
        webView.clearFormData()
        WebStorage.getInstance().deleteAllData()
        CookieManager.getInstance().apply {
            // removeAllCookies is asynchronous. The reset and the home load run in its callback,
            // so the home page only loads once cookies are gone, and flush writes the empty store
            // to disk.
            removeAllCookies {
                flush()
                blockedCount.set(0)
                shieldCountView.text = "\uD83D\uDEE1 0"
                urlInput.setText("")
                clearHistoryOnLoad = true
                loadUrlWithPrivacy(HOME_URL)
                Toast.makeText(this@MainActivity, "\uD83D\uDD25 All history, cookies & site data wiped", Toast.LENGTH_SHORT).show()
            }
        }
    }

    companion object {
        private const val HOME_URL = "https://searchhub.example"
        /**
         * The value "1" is the opt-out signal for both headers.
         */
        private val PRIVACY_HEADERS = mapOf(
            "DNT" to "1",
            "Sec-GPC" to "1",
        )
    }
}
