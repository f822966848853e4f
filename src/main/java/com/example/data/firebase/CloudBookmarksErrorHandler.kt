/*
 * Reports a failed bookmarks list read through handleFirestoreError, tagged LIST with path, then
 * rethrows the original error.
 */
package com.example.data.firebase

import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException

internal class CloudBookmarksErrorHandler(
    private val repository: FirestoreSyncRepository,
    private val uid: String,
    private val path: String,
) {
    fun handle(error: Throwable): Nothing {
        // Walks the cause chain, starting with error itself, and takes the nearest Firestore
        // exception.
        val firestoreException = generateSequence(error) { it.cause }
            .filterIsInstance<FirebaseFirestoreException>()
            .firstOrNull()

        // A plain cancellation with no Firestore cause is rethrown without being reported.
        if (firestoreException == null && error is CancellationException) {
            throw error
        }

        val exceptionToLog = firestoreException ?: error as? Exception
        // Reports only while the signed-in user is still uid.
        if (exceptionToLog != null && repository.auth.currentUser?.uid == uid) {
            handleFirestoreError(exceptionToLog, OperationType.LIST, path)
        }
        throw error
    }
}
