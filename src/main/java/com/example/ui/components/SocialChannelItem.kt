package com.example.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color

/**
 * Marked stable so Compose can skip recomposing a channel row when an equal item is passed again.
 */
@Stable
private data class SocialChannelItem(
    val shortTitle: String,
    val fullTitle: String,
    val description: String,
    val url: String,
    @param:DrawableRes val iconRes: Int,
    val accentColor: Color,
    val containerColor: Color,
    val testTag: String
)
