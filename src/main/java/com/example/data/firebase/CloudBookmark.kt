/*
 * Stores one user's bookmarked article as a Firestore document and converts it back into an
 * Article. Every property has a default, so Firestore can create the object with no arguments and
 * then fill in the stored fields. The document key is written into id, and timestamps left null
 * are set by the server on write.
 */
package com.example.data.firebase

import com.example.data.model.Article
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Stored fields that have no matching property are skipped when a document is read.
 */
@IgnoreExtraProperties
data class CloudBookmark(
    @DocumentId val id: String = "",
    val userId: String = "",
    val articleId: Long = 0L,
    val title: String = "",
    val excerpt: String = "",
    val link: String = "",
    val featuredImageUrl: String? = null,
    val formattedDate: String = "",
    val categoryName: String = "",
    val authorName: String = "",
    val readMinutes: Long = 1L,
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
) {
    /**
     * Fields the bookmark does not store come back empty. A blank categoryName gives no category
     * names, and a blank authorName becomes "Staff Writer". readMinutes is clamped, so 0 gives 1
     * and 300 gives 180.
     */
    fun toArticle(): Article {
        // Builds a minimal Article from the stored bookmark fields
        return Article(
            id = articleId.toInt(),
            title = title,
            excerpt = excerpt,
            contentHtml = "",
            featuredImageUrl = featuredImageUrl,
            link = link,
            dateIso = "",
            formattedDate = formattedDate,
            categoryIds = emptyList(),
            categoryNames = listOfNotNull(categoryName.ifBlank { null }),
            authorName = authorName.ifBlank { "Staff Writer" },
            readMinutes = readMinutes.toInt().coerceIn(1, 180),
            pdfAttachments = emptyList(),
            isBookmarked = false
        )
    }
}
