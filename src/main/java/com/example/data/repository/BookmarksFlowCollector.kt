/*
 * Maps every emitted bookmark entity list to articles with the repository's toArticle, then emits
 * the whole mapped list downstream in the same order.
 */
package com.example.data.repository

import com.example.data.local.BookmarkEntity
import com.example.data.model.Article
import kotlinx.coroutines.flow.FlowCollector

internal class BookmarksFlowCollector(
    private val collector: FlowCollector<List<Article>>,
    private val repository: ScienceMasterRepository,
) : FlowCollector<List<BookmarkEntity>> {
    override suspend fun emit(value: List<BookmarkEntity>) {
        collector.emit(value.map { repository.toArticle(it) })
    }
}
