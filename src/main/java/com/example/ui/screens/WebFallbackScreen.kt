package com.example.ui.screens

import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import com.example.ui.components.ScienceMasterWebView
import com.example.util.IntentHelpers

/**
 * Hands over the state holder itself, so a WebView assigned after construction is still reachable.
 */
private class NavigateBackCallback(
    private val onBack: () -> Unit,
    private val webViewRef: MutableState<WebView?>
) : () -> Unit {
    override fun invoke() {
        handleNavigateBack(onBack, webViewRef)
    }
}

/** Walks the WebView history first; leaves the screen only when there is nothing to go back to. */
fun handleNavigateBack(onBack: () -> Unit, webViewRef: MutableState<WebView?>) {
    val webView = webViewRef.value
    if (webView != null && webView.canGoBack()) webView.goBack() else onBack()
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WebFallbackScreen(
    originalUrl: String,
    title: String,
    onBack: () -> Unit,
    onNavigateToPdf: (String, String) -> Unit
) {
    val context = LocalContext.current
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    var pageTitle by remember { mutableStateOf<String?>(null) }
    var currentUrl by remember(originalUrl) { mutableStateOf(originalUrl) }
    val navigateBack = remember(onBack) { NavigateBackCallback(onBack, webViewRef) }
    val shownTitle = pageTitle ?: title

    BackHandler(onBack = navigateBack)

    Column(modifier = Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(shownTitle, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            navigationIcon = {
                IconButton(onClick = navigateBack, modifier = Modifier.testTag("web_back"), content = AccountScreenSlots.backIcon)
            },
            actions = {
                IconButton(
                    onClick = { webViewRef.value?.reload() },
                    modifier = Modifier.testTag("web_refresh"),
                    content = AccountScreenSlots.refreshIcon
                )
                IconButton(
                    onClick = { IntentHelpers.openExternalUrl(context, currentUrl) },
                    modifier = Modifier.testTag("web_open_browser"),
                    content = AccountScreenSlots.openInBrowserIcon
                )
            }
        )
        // Allowed hosts stay in the WebView; other hosts open outside the app (Custom Tabs).
        ScienceMasterWebView(
            url = originalUrl,
            onOpenPdf = { pdfUrl -> onNavigateToPdf(pdfUrl, shownTitle) },
            onExternalUrl = { url -> IntentHelpers.openExternalUrl(context, url) },
            modifier = Modifier.fillMaxWidth().weight(1f),
            onWebViewReady = { webViewRef.value = it },
            onPageTitleChanged = { pageTitle = it },
            onCurrentUrlChanged = { currentUrl = it }
        )
    }
}
