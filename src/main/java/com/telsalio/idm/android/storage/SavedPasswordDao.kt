/*
 * Room queries over saved_passwords. observeAll feeds a live list, and the suspend calls do
 * one-shot lookups and writes keyed by origin, username or id.
 */
package com.telsalio.idm.android.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface SavedPasswordDao {
    /**
     * Re-emits whenever the table changes, sorted case-insensitively by origin and then by
     * username.
     */
    @Query("SELECT * FROM saved_passwords ORDER BY origin COLLATE NOCASE, username COLLATE NOCASE")
    fun observeAll(): Flow<List<SavedPassword>>

    @Query("SELECT * FROM saved_passwords WHERE origin = :origin ORDER BY username COLLATE NOCASE")
    suspend fun byOrigin(origin: String): List<SavedPassword>

    /**
     * With no ORDER BY, if several rows share origin and username, the query does not fix which
     * one is returned.
     */
    @Query("SELECT * FROM saved_passwords WHERE origin = :origin AND username = :user LIMIT 1")
    suspend fun byOriginUser(origin: String, user: String): SavedPassword?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(p: SavedPassword)

    @Update
    suspend fun update(p: SavedPassword)

    /**
     * Deleting an id that has no row is a no-op.
     */
    @Query("DELETE FROM saved_passwords WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("DELETE FROM saved_passwords")
    suspend fun clear()
}
