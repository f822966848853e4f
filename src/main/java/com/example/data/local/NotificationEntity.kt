/*
 * Defines the Room row for a received notification, keyed by a local number separate from
 * notificationId.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "notifications_table")
data class NotificationEntity(
    @PrimaryKey(autoGenerate = true) val localId: Long = 0,
    val notificationId: String,
    val title: String,
    val message: String,
    val articleId: Int?,
    val articleUrl: String?,
    val imageUrl: String?,
    val receivedAt: Long = System.currentTimeMillis(),
    val isRead: Boolean = false
)
