/*
 * A cold flow over cloud bookmark lists that emits each one as UiState.Success through
 * SuccessStateCollector. It never emits Error itself, so upstream failures propagate out of
 * collect.
 */
package com.example.ui.viewmodel

import com.example.data.firebase.CloudBookmark
import com.example.data.model.UiState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SuccessStateFlow(
    private val upstream: Flow<List<CloudBookmark>>,
) : Flow<UiState<List<CloudBookmark>>> {
    override suspend fun collect(collector: FlowCollector<UiState<List<CloudBookmark>>>) {
        upstream.collect(SuccessStateCollector(collector))
    }
}
