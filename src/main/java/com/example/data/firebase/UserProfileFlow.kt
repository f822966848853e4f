/*
 * Maps each document snapshot of the profile to a UserProfile, or to null when the document does
 * not exist, and emits one value per snapshot.
 */
package com.example.data.firebase

import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UserProfileFlow(
    private val source: Flow<DocumentSnapshot>,
) : Flow<UserProfile?> {
    override suspend fun collect(collector: FlowCollector<UserProfile?>) {
        source.collect { snapshot ->
            collector.emit(
                if (snapshot.exists()) {
                    // Server timestamps that are still pending read as local estimates instead of
                    // null.
                    snapshot.toObject(
                        UserProfile::class.java,
                        DocumentSnapshot.ServerTimestampBehavior.ESTIMATE,
                    )
                } else {
                    null
                },
            )
        }
    }
}
