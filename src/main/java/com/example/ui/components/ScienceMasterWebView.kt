/*
 * Shows a web page inside a Compose layout using an Android WebView, with a thin progress bar and
 * a full-size error overlay. Navigations are sorted in one place: PDF links go to onOpenPdf,
 * non-web schemes go to another app, main-frame http(s) links to hosts outside the allow list go
 * to onExternalUrl, and everything else loads in place. The WebView clients write loadProgress,
 * isLoading and mainFrameError, and Compose reads these to decide what to draw. The view's tag
 * holds the last url it loaded, so a recomposition reloads only when the url argument really
 * changes.
 */
package com.example.ui.components

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import java.util.Locale

/**
 * Hosts (and their subdomains) that main-frame navigations may load inside the WebView.
 * Other http(s) main-frame navigations are handed to onExternalUrl.
 */
private val allowedInAppHosts = listOf(
        "studyportal.example",
        "docs.google.com",
        "forms.gle",
        "accounts.google.com",
        "quizizz.com",
        "testmoz.com",
        "typeform.com",
        "jotform.com",
        "proprofs.com",
        "flexiquiz.com",
        "wordwall.net",
        "liveworksheets.com",
)

/**
 * Returns true when the host is empty or cannot be parsed, so such URLs stay inside the WebView. A
 * host matches an entry exactly or as a subdomain through a dot suffix: "m.quizizz.com" matches,
 * while "notquizizz.com" does not, because it lacks ".quizizz.com".
 */
fun isAllowedInAppWebHost(url: String): Boolean {
    val host = runCatching { Uri.parse(url).host?.lowercase(Locale.ROOT) }.getOrNull().orEmpty()
    if (host.isBlank()) return true
    return allowedInAppHosts.any { allowed -> host == allowed || host.endsWith(".$allowed") }
}

/**
 * isFullWebPage decides the height (fill the parent or wrap the content), and also decides whether
 * zoom and wide-viewport layout are on.
 */
fun configureScienceMasterWebView(webView: WebView, isFullWebPage: Boolean = true) {
    webView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            if (isFullWebPage) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT,
    )

    val cookieManager = CookieManager.getInstance()
    cookieManager.setAcceptCookie(true)
    // Also accepts cookies set by frames from other domains within this WebView, not only cookies
    // from the top-level site.
    cookieManager.setAcceptThirdPartyCookies(webView, true)

    webView.settings.apply {
        javaScriptEnabled = true
        domStorageEnabled = true
        databaseEnabled = true
        loadsImagesAutomatically = true
        setSupportMultipleWindows(false)
        javaScriptCanOpenWindowsAutomatically = true
        mediaPlaybackRequiresUserGesture = false
        cacheMode = WebSettings.LOAD_DEFAULT
        mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        setSupportZoom(isFullWebPage)
        builtInZoomControls = isFullWebPage
        displayZoomControls = false
        useWideViewPort = isFullWebPage
        loadWithOverviewMode = isFullWebPage
        allowFileAccess = false
        allowContentAccess = true
        // Removes every "; wv" marker from the default user agent string, which Android WebView
        // adds to identify itself; the string is left unchanged when the marker is absent.
        val base = userAgentString.orEmpty()
        if (base.contains("; wv")) {
            userAgentString = base.replace("; wv", "")
        }
    }
}

@Composable
fun ScienceMasterWebView(
    url: String,
    onOpenPdf: (String) -> Unit,
    onExternalUrl: (String) -> Unit,
    modifier: Modifier = Modifier,
    onWebViewReady: (WebView) -> Unit = {},
    onPageTitleChanged: (String) -> Unit = {},
    onCurrentUrlChanged: (String) -> Unit = {},
) {
    // Compose state shared with the client callbacks below: progress runs from 0 to 100, and a
    // non-null mainFrameError shows the overlay. webViewRef lets the overlay's buttons reach the
    // view.
    var loadProgress by remember { mutableIntStateOf(0) }
    var isLoading by remember { mutableStateOf(true) }
    var mainFrameError by remember { mutableStateOf<String?>(null) }
    var webViewRef by remember { mutableStateOf<WebView?>(null) }

    Column(modifier = modifier) {
        // Progress bar while the page is loading.
        if (isLoading && loadProgress in 1..99) {
            // The bar appears only for progress strictly between 0 and 100. For example, 45 is
            // drawn as 0.45f, while 0 and 100 hide the bar.
            LinearProgressIndicator(
                    progress = { loadProgress / 100f },
                    modifier = Modifier.fillMaxWidth(),
            )
        }

        // weight(1f) gives the WebView all the height left below the progress bar.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            AndroidView(
                    modifier = Modifier.fillMaxSize(),
                    factory = { context ->
                        WebView(context).apply {
                            configureScienceMasterWebView(this, isFullWebPage = true)
                            webChromeClient = object : WebChromeClient() {
                                override fun onProgressChanged(view: WebView, newProgress: Int) {
                                    loadProgress = newProgress
                                    // Reaching 100 clears isLoading even if onPageFinished has not
                                    // fired yet.
                                    if (newProgress >= 100) isLoading = false
                                }

                                override fun onReceivedTitle(view: WebView, title: String?) {
                                    // Titles starting with "http" are skipped, which filters out
                                    // the URLs that are reported as titles before a real title
                                    // arrives.
                                    if (!title.isNullOrBlank() && !title.startsWith("http")) {
                                        onPageTitleChanged(title)
                                    }
                                }
                            }
                            webViewClient = object : WebViewClient() {
                                override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                                    isLoading = true
                                    // Any new page start clears the previous error, so the overlay
                                    // goes away as soon as loading begins again.
                                    mainFrameError = null
                                    if (!url.isNullOrBlank()) onCurrentUrlChanged(url)
                                }

                                override fun onPageFinished(view: WebView, url: String?) {
                                    isLoading = false
                                    loadProgress = 100
                                    if (!url.isNullOrBlank()) onCurrentUrlChanged(url)
                                    // Writes cookies to persistent storage after each finished
                                    // page so that sessions survive the process ending.
                                    CookieManager.getInstance().flush()
                                }

                                override fun onReceivedError(
                                        view: WebView,
                                        request: WebResourceRequest?,
                                        error: WebResourceError?,
                                ) {
                                    // Failed subresources such as images or scripts are ignored;
                                    // only a failed top-level document shows the overlay.
                                    if (request?.isForMainFrame != true) return
                                    val code = error?.errorCode ?: 0
                                    // An unsupported scheme or auth scheme doesn't show the error overlay.
                                    if (code == ERROR_UNSUPPORTED_SCHEME || code == ERROR_UNSUPPORTED_AUTH_SCHEME) return
                                    isLoading = false
                                    mainFrameError = error?.description?.toString() ?: "Unable to load page"
                                }

                                override fun shouldOverrideUrlLoading(
                                        view: WebView,
                                        request: WebResourceRequest?,
                                ): Boolean {
                                    // Returning false lets the WebView load the URL itself;
                                    // returning true means this method handled it.
                                    val target = request?.url?.toString() ?: return false
                                    val lower = target.lowercase(Locale.ROOT)
                                    // These schemes are checked before the non-http branch below,
                                    // which would otherwise send them to startActivity.
                                    if (lower.startsWith("javascript:") || lower.startsWith("about:")) {
                                        return false
                                    }
                                    if (lower.startsWith("data:") || lower.startsWith("blob:")) {
                                        return false
                                    }
                                    if (lower.substringBefore('?').endsWith(".pdf")) {
                                        onOpenPdf(target)
                                        return true
                                    }
                                    val isHttp = lower.startsWith("http://") || lower.startsWith("https://")
                                    // Non-web schemes (mailto:, tel:, intent: ...) are handed to another app.
                                    if (!isHttp) {
                                        // If no app can handle the link, the failure is swallowed,
                                        // yet true is still returned so the WebView never tries to
                                        // load the URL.
                                        runCatching {
                                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target)))
                                        }
                                        return true
                                    }
                                    // Main-frame navigations to hosts outside the allow list go to onExternalUrl.
                                    val shouldOpenExternally = request.isForMainFrame && !isAllowedInAppWebHost(target)
                                    if (shouldOpenExternally) {
                                        onExternalUrl(target)
                                        return true
                                    }
                                    return false
                                }
                            }
                            // The tag records the URL that was loaded, so that update can compare
                            // against it.
                            tag = url
                            loadUrl(url)
                            webViewRef = this
                            // Called once per created WebView, after it is configured and the
                            // first load has been started.
                            onWebViewReady(this)
                        }
                    },
                    update = { webView ->
                        if (webView.tag != url) {
                            // update runs on each recomposition, and only a URL that differs from
                            // the tag triggers a new load; the same URL does not reload. Before
                            // loading, the error is cleared and the loading flag set.
                            webView.tag = url
                            mainFrameError = null
                            isLoading = true
                            webView.loadUrl(url)
                        }
                    },
                    onRelease = { webView ->
                        webView.stopLoading()
                        webView.destroy()
                    },
            )

            // The overlay is drawn on top of the WebView in the theme's background colour, hiding
            // the failed page.
            if (mainFrameError != null) {
                Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = MaterialTheme.colorScheme.background,
                ) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        // The lambda is rebuilt when url changes. It reloads the current page if
                        // the view has one; otherwise it loads the url argument, or only resets
                        // the state if the view is still null.
                        val onRetry: () -> Unit = remember(url) {
                            {
                                mainFrameError = null
                                isLoading = true
                                val view = webViewRef
                                if (view != null && !view.url.isNullOrBlank()) {
                                    view.reload()
                                } else {
                                    view?.loadUrl(url)
                                }
                            }
                        }
                        val onExternal = remember(url, onExternalUrl) {
                            {
                                // Prefers the WebView's current page when it starts with "http";
                                // otherwise it falls back to the url argument. For example, a null
                                // or "about:blank" current URL sends the argument instead.
                                val current = webViewRef?.url?.takeIf { it.startsWith("http") } ?: url
                                onExternalUrl(current)
                            }
                        }
                        OfflineErrorView(
                                true,
                                onRetry,
                                onExternal,
                        )
                    }
                }
            }
        }
    }
}
