package com.example.ui.viewmodel

import com.example.data.firebase.UserProfile
import com.example.data.model.UiState
import kotlinx.coroutines.flow.FlowCollector

/** Wraps each user profile in a success UI state. */
internal class UserProfileStateCollector(
    private val downstream: FlowCollector<UiState<UserProfile>>,
) : FlowCollector<UserProfile> {
    /**
     * Each profile passes through unchanged as Success; upstream exceptions reach the caller
     * uncaught.
     */
    override suspend fun emit(value: UserProfile) {
        downstream.emit(UiState.Success(value))
    }
}
