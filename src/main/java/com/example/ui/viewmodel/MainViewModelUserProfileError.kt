/*
 * Logs a failure from the user-profile flow and emits it as an error state; a cancellation with no
 * Firestore cause is rethrown instead.
 */
package com.example.ui.viewmodel

import android.util.Log
import com.example.data.firebase.UserProfile
import com.example.data.model.UiState
import com.google.firebase.firestore.FirebaseFirestoreException
import kotlinx.coroutines.flow.FlowCollector
import java.util.concurrent.CancellationException

internal suspend fun FlowCollector<UiState<UserProfile?>>.handleUserProfileError(error: Throwable) {
    // Walks the error, then its cause, and so on, keeping the first Firestore exception found.
    val firestoreException = generateSequence(error) { it.cause }
        .filterIsInstance<FirebaseFirestoreException>()
        .firstOrNull()
    if (firestoreException == null && error is CancellationException) throw error

    val rootError = firestoreException ?: error
    Log.w("MainViewModel", "Error observing user profile", rootError)
    emit(UiState.Error(rootError.message ?: "Failed to sync profile"))
}
