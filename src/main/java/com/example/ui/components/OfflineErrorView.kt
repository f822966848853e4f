/*
 * A centered column for a page that failed to load, showing an icon and two actions: retry, or
 * open the page outside the app. isOffline picks the icon and decides whether the offline title
 * and description are shown. When it is false, only the error icon and the buttons appear, with no
 * text explaining the failure.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.util.LocalAppStrings

/** Overlay for a page whose main document failed: retry here or open the page outside the app. */
@Composable
fun OfflineErrorView(
    isOffline: Boolean,
    onRetry: () -> Unit,
    onOpenExternal: () -> Unit
) {
    val strings = LocalAppStrings.current
    Column(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The icon is decorative, with a null description, and is tinted primary.
        Icon(
            imageVector = if (isOffline) Icons.Filled.CloudOff else Icons.Filled.ErrorOutline,
            contentDescription = null,
            modifier = Modifier.size(56.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        // Both texts depend on the same flag, so they always appear together.
        if (isOffline) {
            Text(
                text = strings.offlineTitle,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Text(
                text = strings.offlineDesc,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )
        }
        // These test tags differ from the feed's feed_retry and feed_open_web, so tests can tell
        // this overlay from the feed's error state.
        Button(onClick = onRetry, modifier = Modifier.testTag("web_retry")) {
            Text(strings.retryConnection)
        }
        OutlinedButton(onClick = onOpenExternal, modifier = Modifier.testTag("web_open_external")) {
            Text(strings.openFullWebsite)
        }
    }
}
