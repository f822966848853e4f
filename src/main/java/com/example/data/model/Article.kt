package com.example.data.model

/**
 * A post as the UI shows it. isBookmarked is true only for copies read back from the bookmarks.
 */
data class Article(
    val id: Int,
    val title: String,
    val excerpt: String,
    val contentHtml: String,
    val featuredImageUrl: String?,
    val link: String,
    val dateIso: String,
    val formattedDate: String,
    val categoryIds: List<Int>,
    val categoryNames: List<String>,
    val authorName: String,
    val readMinutes: Int,
    val pdfAttachments: List<PdfAttachment>,
    val isBookmarked: Boolean = false
)
