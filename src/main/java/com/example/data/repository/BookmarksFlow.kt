/*
 * Turns a flow of bookmark entity lists into a flow of article lists. Each collect call wraps the
 * downstream collector in one that converts entities through the repository.
 */
package com.example.data.repository

import com.example.data.local.BookmarkEntity
import com.example.data.model.Article
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class BookmarksFlow(
    private val flow: Flow<List<BookmarkEntity>>,
    private val repository: ScienceMasterRepository,
) : Flow<List<Article>> {
    override suspend fun collect(collector: FlowCollector<List<Article>>) {
        flow.collect(BookmarksFlowCollector(collector, repository))
    }
}
