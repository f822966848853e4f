/*
 * A cold flow that wraps each upstream UserProfile in UiState.Success through
 * UserProfileStateCollector. Upstream exceptions pass out of collect unchanged.
 */
package com.example.ui.viewmodel

import com.example.data.firebase.UserProfile
import com.example.data.model.UiState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UserProfileStateFlow(
    private val upstream: Flow<UserProfile>,
) : Flow<UiState<UserProfile>> {
    override suspend fun collect(collector: FlowCollector<UiState<UserProfile>>) {
        upstream.collect(UserProfileStateCollector(collector))
    }
}
