package com.example.ui.screens

/**
 * Maps every item to null, whatever its type or value.
 */
object NotificationItemNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
