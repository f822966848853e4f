/*
 * Turns each query snapshot into a list of CloudBookmark, newest first, and emits one list per
 * snapshot.
 */
package com.example.data.firebase

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CloudBookmarksFlow(
    private val source: Flow<QuerySnapshot>,
) : Flow<List<CloudBookmark>> {
    override suspend fun collect(collector: FlowCollector<List<CloudBookmark>>) {
        // ESTIMATE gives server timestamps that are still pending a local estimate instead of
        // null.
        source.collect { snapshot ->
            val bookmarks = snapshot.toObjects(
                CloudBookmark::class.java,
                DocumentSnapshot.ServerTimestampBehavior.ESTIMATE,
            )

            // A bookmark with no createdAt sorts as the epoch, so it lands last.
            collector.emit(
                bookmarks.sortedByDescending { it.createdAt ?: Timestamp(0, 0) },
            )
        }
    }
}
