/*
 * Serializable route carrying post id, URL and title, defaulting to -1 and empty strings.
 */
package com.example.navigation

import kotlinx.serialization.Serializable

@Serializable
data class ArticleDetailRoute(
    val postId: Int = -1,
    val postUrl: String = "",
    val title: String = ""
)
