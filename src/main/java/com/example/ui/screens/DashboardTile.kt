package com.example.ui.screens

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.example.data.model.HubSectionKey

/**
 * Marked stable so Compose can skip redrawing a tile whose fields are all equal.
 */
@Stable
private data class DashboardTile(
    val key: HubSectionKey,
    val title: String,
    val icon: ImageVector,
    val iconTint: Color,
    val containerColor: Color
)
