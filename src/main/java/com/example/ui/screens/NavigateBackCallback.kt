package com.example.ui.screens

import android.webkit.WebView
import androidx.compose.runtime.MutableState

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
