/*
 * A feed filter: a label with an optional category and search query.
 */
package com.example.ui.viewmodel

data class FeedFilter(
    val label: String,
    val categoryId: Int? = null,
    val searchQuery: String? = null
)
