/*
 * Immutable holder for one page's id, title, slug, link and HTML.
 */
package com.example.data.model

data class WebPageInfo(
    val id: Int,
    val title: String,
    val slug: String,
    val link: String,
    val contentHtml: String
)
