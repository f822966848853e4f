/*
 * Serializable route holding a section key, title, category id and fallback values.
 */
package com.example.navigation

import kotlinx.serialization.Serializable

@Serializable
data class CategoryFeedRoute(
    val sectionKey: String,
    val title: String,
    val categoryId: Int = -1,
    val fallbackQuery: String = "",
    val fallbackUrl: String = "https://portal.example/",
)
