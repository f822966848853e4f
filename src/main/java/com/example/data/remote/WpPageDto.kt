/*
 * Page record in which only id lacks a default; slug and link default to empty strings, and title
 * and content to WpRenderedText().
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WpPageDto(
    val id: Int,
    val slug: String = "",
    val link: String = "",
    val title: WpRenderedText = WpRenderedText(),
    val content: WpRenderedText = WpRenderedText(),
)
