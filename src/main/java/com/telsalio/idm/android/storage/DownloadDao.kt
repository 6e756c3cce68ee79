/*
 * Persists download records and each change a download goes through. A row is inserted once and
 * then changed by narrow UPDATE queries, each of which touches only progress, state, or a final
 * result. Because of this, writers working on different fields do not overwrite each other with
 * stale copies of the whole item. observeAll streams rows newest first, while pending and byState
 * return them oldest first.
 */
package com.telsalio.idm.android.storage

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface DownloadDao {
    @Insert suspend fun insert(item: DownloadItem): Long
    @Update suspend fun update(item: DownloadItem)
    @Delete suspend fun delete(item: DownloadItem)
    @Query("DELETE FROM downloads WHERE id = :id") suspend fun deleteById(id: Long)
    @Query("SELECT * FROM downloads ORDER BY createdAt DESC") fun observeAll(): Flow<List<DownloadItem>>
    /**
     * Returns the unfinished downloads, oldest first. It compares the stored state with the
     * literals 'Queued', 'Running' and 'Paused', so its result depends on how the state converter
     * writes the enum.
     */
    @Query("SELECT * FROM downloads WHERE id = :id") suspend fun byId(id: Long): DownloadItem?
    @Query("SELECT * FROM downloads WHERE state = 'Queued' OR state = 'Running' OR state = 'Paused' ORDER BY createdAt ASC")
    suspend fun pending(): List<DownloadItem>
    /**
     * A progress write leaves the state alone, so a late write cannot undo a pause or an error.
     */
    @Query("UPDATE downloads SET downloadedBytes = :bytes, totalBytes = :total, updatedAt = :updatedAt WHERE id = :id")
    suspend fun updateProgress(id: Long, bytes: Long, total: Long, updatedAt: Long = System.currentTimeMillis())
    /**
     * Changes only the state and the timestamp. The progress counters, error text and destination
     * are left as they were.
     */
    @Query("UPDATE downloads SET state = :state, updatedAt = :updatedAt WHERE id = :id")
    suspend fun updateState(id: Long, state: DownloadState, updatedAt: Long = System.currentTimeMillis())
    /**
     * The state defaults to Error but can be overridden, so a message can be stored alongside
     * another state. None of the other updates here clear errorMessage.
     */
    @Query("UPDATE downloads SET state = :state, errorMessage = :message, updatedAt = :updatedAt WHERE id = :id")
    suspend fun markError(id: Long, message: String, state: DownloadState = DownloadState.Error, updatedAt: Long = System.currentTimeMillis())
    /**
     * Records where the finished file was written and sets the state to Done by default. The
     * progress columns keep their last written values.
     */
    @Query("UPDATE downloads SET state = :state, destinationPath = :path, updatedAt = :updatedAt WHERE id = :id")
    suspend fun markDone(id: Long, path: String, state: DownloadState = DownloadState.Done, updatedAt: Long = System.currentTimeMillis())
    @Query("SELECT * FROM downloads ORDER BY createdAt DESC") suspend fun snapshotAll(): List<DownloadItem>
    @Query("DELETE FROM downloads WHERE state = :state") suspend fun deleteByState(state: DownloadState)
    @Query("DELETE FROM downloads") suspend fun deleteAll()
    @Query("SELECT * FROM downloads WHERE state = :state ORDER BY createdAt ASC")
    suspend fun byState(state: DownloadState): List<DownloadItem>
}
