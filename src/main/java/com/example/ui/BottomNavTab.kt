/*
 * Describes one bottom navigation tab: its route, label, selected and unselected icons, and test
 * tag.
 */
package com.example.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class BottomNavTab(
    val route: Any,
    val label: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector,
    val testTag: String,
)
