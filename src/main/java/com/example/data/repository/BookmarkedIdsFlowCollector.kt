/*
 * Forwards each id list downstream as a set, so duplicate ids collapse and first-occurrence order
 * is kept.
 */
package com.example.data.repository

import kotlinx.coroutines.flow.FlowCollector

internal class BookmarkedIdsFlowCollector(
    private val collector: FlowCollector<Set<Int>>,
) : FlowCollector<List<Int>> {
    override suspend fun emit(value: List<Int>) = collector.emit(value.toSet())
}
