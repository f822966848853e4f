/*
 * A cold flow that, on each collect call, collects the upstream article lists through an
 * ArticleIdSetCollector and emits one id set per list.
 */
package com.example.ui.viewmodel

import com.example.data.model.Article
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ArticleIdSetFlow(
    private val upstream: Flow<List<Article>>,
) : Flow<Set<Int>> {
    override suspend fun collect(collector: FlowCollector<Set<Int>>) {
        upstream.collect(ArticleIdSetCollector(collector))
    }
}
