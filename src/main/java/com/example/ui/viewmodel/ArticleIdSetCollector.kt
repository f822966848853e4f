/*
 * Turns each emitted article list into the set of its ids for the downstream collector, so
 * duplicate ids collapse into one entry.
 */
package com.example.ui.viewmodel

import com.example.data.model.Article
import kotlinx.coroutines.flow.FlowCollector

internal class ArticleIdSetCollector(
    private val downstream: FlowCollector<Set<Int>>,
) : FlowCollector<List<Article>> {
    override suspend fun emit(value: List<Article>) {
        downstream.emit(value.map(Article::id).toSet())
    }
}
