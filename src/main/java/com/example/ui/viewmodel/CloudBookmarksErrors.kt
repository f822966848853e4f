/*
 * Reports a cloud bookmark error to the collector as a UiState.Error. The first
 * FirebaseFirestoreException found in the cause chain is preferred for both the log entry and the
 * message.
 */
package com.example.ui.viewmodel

import android.util.Log
import com.example.data.firebase.CloudBookmark
import com.example.data.model.UiState
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<UiState<List<CloudBookmark>>>.handleCloudBookmarksError(error: Throwable) {
    val firestoreError = generateSequence(error) { it.cause }
        .filterIsInstance<FirebaseFirestoreException>()
        .firstOrNull()

    // A plain cancellation is rethrown so the coroutine stops. A cancellation that wraps a
    // Firestore error is still reported instead.
    if (firestoreError == null) {
        if (error is CancellationException) throw error
    }

    val resolvedError = firestoreError ?: error
    Log.w("MainViewModel", "Error observing cloud bookmarks", resolvedError)
    emit(UiState.Error(resolvedError.message ?: "Failed to sync bookmarks"))
}
