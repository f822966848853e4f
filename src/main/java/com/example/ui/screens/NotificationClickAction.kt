package com.example.ui.screens

import com.example.data.local.NotificationEntity

/**
 * Marks the item read first, then passes it to the click callback.
 */
internal class NotificationClickAction(private val onMarkRead: (Long) -> Unit, private val item: NotificationEntity, private val onNotificationClick: (NotificationEntity) -> Unit) : () -> Unit {
    override fun invoke() {
        onMarkRead(item.localId)
        onNotificationClick(item)
    }
}
