/*
 * Lifts raw cloud bookmark lists into UiState.Success. SuccessStateFlow creates one of these
 * collectors per collect call, wrapping the caller's collector.
 */
package com.example.ui.viewmodel

import com.example.data.firebase.CloudBookmark
import com.example.data.model.UiState
import kotlinx.coroutines.flow.FlowCollector

/** Maps bookmark lists into success UI states. */
internal class SuccessStateCollector(
    private val downstream: FlowCollector<UiState<List<CloudBookmark>>>,
) : FlowCollector<List<CloudBookmark>> {
    override suspend fun emit(value: List<CloudBookmark>) {
        downstream.emit(UiState.Success(value))
    }
}
