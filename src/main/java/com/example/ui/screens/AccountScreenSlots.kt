/*
 * Keeps the account screens' reusable composable pieces as lambda-valued properties of one object,
 * so call sites reuse the same instance. The header pieces nest: aboutHeader's Card takes
 * aboutHeaderRow as content, whose Surface takes versionBadge. The LazyItemScope lambdas match a
 * lazy list's item content type, while the icon lambdas fit plain composable slots.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.OpenInBrowser
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.ads.AdaptiveBannerAd
import com.example.ui.components.DetailedSocialCommunityCard
import com.example.ui.components.ScienceMasterBrandLogo

// These singletons hold individual composable lambdas as instances so they can be
// referenced from their call sites without additional allocations when passed to
// other composables as parameters.
internal object AccountScreenSlots {
    // Version badge text shown inside the header surface
    internal val versionBadge: @Composable () -> Unit = {
        Text(
            text = "v2.0",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            style = MaterialTheme.typography.labelMedium
        )
    }

    // Header card content: brand logo on the left, version badge on the right
    internal val aboutHeaderRow: @Composable ColumnScope.() -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With exactly two children, SpaceBetween puts all spare width between them, so the
            // logo sits at the start edge and the badge at the end edge.
            ScienceMasterBrandLogo()
            // versionBadge has the same no-receiver type as Surface's content parameter, so it is
            // passed directly; the badge's own padding forms the inset inside this rounded
            // container.
            Surface(
                shape = RoundedCornerShape(10.dp),
                color = MaterialTheme.colorScheme.primaryContainer,
                content = versionBadge
            )
        }
    }

    /**
     * Card's content parameter has a ColumnScope receiver, which is why aboutHeaderRow is declared
     * with one.
     */
    internal val aboutHeader: @Composable LazyItemScope.() -> Unit = {
        Card(
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
            content = aboutHeaderRow
        )
    }

    /**
     * The LazyItemScope receiver goes unused here; it only gives the banner the lazy item content
     * type.
     */
    internal val bannerAd: @Composable LazyItemScope.() -> Unit = {
        AdaptiveBannerAd()
    }

    /**
     * Same item-content shape as bannerAd, wrapping the community card.
     */
    internal val socialCommunityCard: @Composable LazyItemScope.() -> Unit = {
        DetailedSocialCommunityCard()
    }

    /**
     * The back icon of these screens' top bars. AutoMirrored flips the arrow in right-to-left
     * layouts.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }

    /**
     * The content description is read by screen readers; unlike the back arrow, this icon is not
     * auto-mirrored.
     */
    internal val refreshIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Refresh, contentDescription = "Refresh")
    }

    /**
     * Uses the Outlined icon set, while the back and refresh icons use Filled.
     */
    internal val openInBrowserIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.OpenInBrowser, contentDescription = "Open in browser")
    }
}
