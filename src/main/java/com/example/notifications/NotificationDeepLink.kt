/*
 * Holds an optional article id, URL and title, each defaulting to null.
 */
package com.example.notifications

data class NotificationDeepLink(
    val articleId: Int? = null,
    val articleUrl: String? = null,
    val title: String? = null,
)
