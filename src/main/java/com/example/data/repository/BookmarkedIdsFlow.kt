/*
 * Wraps each downstream collector so every list of bookmarked ids emitted by the source flow is
 * delivered as a set.
 */
package com.example.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class BookmarkedIdsFlow(
    private val flow: Flow<List<Int>>,
) : Flow<Set<Int>> {
    override suspend fun collect(collector: FlowCollector<Set<Int>>) {
        flow.collect(BookmarkedIdsFlowCollector(collector))
    }
}
