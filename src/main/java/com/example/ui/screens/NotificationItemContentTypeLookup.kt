package com.example.ui.screens

class NotificationItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {

    /**
     * Index must be within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
