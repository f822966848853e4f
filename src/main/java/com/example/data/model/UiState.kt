package com.example.data.model

/**
 * Generic representation of UI loading, success, and error states.
 */
sealed interface UiState<out T> {
    /**
     * Loading and Error use Nothing, so through out they fit any UiState<T>.
     */
    data object Loading : UiState<Nothing>
    data class Success<T>(val data: T) : UiState<T>
    data object Empty : UiState<Nothing>
    data class Error(val message: String, val isOffline: Boolean = false) : UiState<Nothing>
}
