/*
 * Room queries for two local tables, saved articles and received notifications. Reads return Flows
 * that Room re-emits whenever their table changes, so observers stay current without querying
 * again. Writes are suspend functions.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface AppDao {
    @Query("SELECT * FROM bookmarks_table ORDER BY savedAt DESC")
    fun getAllBookmarks(): Flow<List<BookmarkEntity>>

    @Query("SELECT id FROM bookmarks_table")
    fun getBookmarkedIds(): Flow<List<Int>>

    @Query("SELECT * FROM bookmarks_table WHERE id = :id")
    suspend fun getBookmarkById(id: Int): BookmarkEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertBookmark(bookmark: BookmarkEntity)

    @Query("DELETE FROM bookmarks_table WHERE id = :id")
    suspend fun deleteBookmarkById(id: Int)

    @Query("SELECT * FROM notifications_table ORDER BY receivedAt DESC")
    fun getAllNotifications(): Flow<List<NotificationEntity>>

    /**
     * Counts rows with isRead 0. Both mark queries below set rows to 1, so this Flow re-emits a
     * lower count after either runs.
     */
    @Query("SELECT COUNT(*) FROM notifications_table WHERE isRead = 0")
    fun getUnreadNotificationCount(): Flow<Int>

    /**
     * With no conflict strategy Room uses ABORT, so inserting an existing localId throws instead
     * of replacing the row.
     */
    @Insert
    suspend fun insertNotification(notification: NotificationEntity)

    @Query("UPDATE notifications_table SET isRead = 1 WHERE localId = :localId")
    suspend fun markNotificationRead(localId: Long)

    @Query("UPDATE notifications_table SET isRead = 1 WHERE isRead = 0")
    suspend fun markAllNotificationsRead()

    @Query("DELETE FROM notifications_table")
    suspend fun clearNotifications()
}
