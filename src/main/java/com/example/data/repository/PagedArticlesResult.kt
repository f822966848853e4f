/*
 * Bundles one page of articles with the total page count and a more-pages flag.
 */
package com.example.data.repository

import com.example.data.model.Article

/**
 * hasMore is stored as passed in and is not computed from totalPages.
 */
data class PagedArticlesResult(
    val articles: List<Article>,
    val totalPages: Int,
    val hasMore: Boolean
)
