// Stand-in for the ad SDK (ads are not rebuilt): no ad SDK is present, so the banner takes no
// space and no interstitial is ever shown.
package com.example.ads

import android.app.Activity
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun AdaptiveBannerAd(modifier: Modifier = Modifier) {
    Spacer(modifier)
}

object AdManager {
    fun maybeShowInterstitialOnArticleOpen(activity: Activity) {}
}
