/*
 * Queries the reading list; an entry counts as unread while readAt is null, so markRead and
 * markUnread move it between the unread and full Flow views.
 */
package com.telsalio.idm.android.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ReadingListDao {
    @Query("SELECT * FROM reading_list WHERE readAt IS NULL ORDER BY addedAt DESC")
    fun observeUnread(): Flow<List<ReadingListEntry>>

    @Query("SELECT * FROM reading_list ORDER BY addedAt DESC")
    fun observeAll(): Flow<List<ReadingListEntry>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(e: ReadingListEntry)

    /**
     * ts defaults to the time of the call, in epoch milliseconds.
     */
    @Query("UPDATE reading_list SET readAt = :ts WHERE id = :id")
    suspend fun markRead(id: Long, ts: Long = System.currentTimeMillis())

    @Query("UPDATE reading_list SET readAt = NULL WHERE id = :id")
    suspend fun markUnread(id: Long)

    @Query("DELETE FROM reading_list WHERE id = :id")
    suspend fun deleteById(id: Long)

    /**
     * Removes all entries saved with this url.
     */
    @Query("DELETE FROM reading_list WHERE url = :url")
    suspend fun deleteByUrl(url: String)
}
