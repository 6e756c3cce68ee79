/*
 * Room queries over the history table: upsert and touch record visits, the reads return newest
 * first, and the deletes prune by time, URL or id.
 */
package com.telsalio.idm.android.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface HistoryDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(e: HistoryEntry)

    @Query("SELECT * FROM history ORDER BY visitedAt DESC LIMIT :limit")
    fun observeRecent(limit: Int = 200): Flow<List<HistoryEntry>>

    /**
     * Matches q as a substring of url or title; % and _ inside q still act as LIKE wildcards, and
     * an empty q matches every row.
     */
    @Query("SELECT * FROM history WHERE url LIKE '%' || :q || '%' OR title LIKE '%' || :q || '%' ORDER BY visitedAt DESC LIMIT :limit")
    suspend fun search(q: String, limit: Int = 8): List<HistoryEntry>

    @Query("DELETE FROM history")
    suspend fun clear()

    @Query("DELETE FROM history WHERE visitedAt >= :sinceMs")
    suspend fun deleteSince(sinceMs: Long)

    @Query("DELETE FROM history WHERE url = :url")
    suspend fun deleteByUrl(url: String)

    @Query("DELETE FROM history WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("SELECT * FROM history WHERE url = :url LIMIT 1")
    suspend fun byUrl(url: String): HistoryEntry?

    @Query("SELECT * FROM history ORDER BY visitedAt DESC LIMIT :limit")
    suspend fun mostRecent(limit: Int = 8): List<HistoryEntry>

    /**
     * A null favicon keeps the stored one, and if no row has this url nothing is inserted.
     */
    @Query("UPDATE history SET title = :title, faviconUrl = COALESCE(:favicon, faviconUrl), visitedAt = :ts WHERE url = :url")
    suspend fun touch(url: String, title: String, favicon: String?, ts: Long = System.currentTimeMillis())
}
