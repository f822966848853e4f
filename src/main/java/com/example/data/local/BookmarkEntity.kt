/*
 * Defines the Room row for a saved article; the caller supplies the id rather than Room generating
 * it.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * savedAt is set to the wall-clock time when the object is constructed, not when the row is
 * written.
 */
@Entity(tableName = "bookmarks_table")
data class BookmarkEntity(
    @PrimaryKey val id: Int,
    val title: String,
    val excerpt: String,
    val contentHtml: String,
    val featuredImageUrl: String?,
    val link: String,
    val dateIso: String,
    val formattedDate: String,
    val categoryNames: String,
    val authorName: String,
    val readMinutes: Int,
    val pdfAttachmentsJson: String,
    val savedAt: Long = System.currentTimeMillis()
)
