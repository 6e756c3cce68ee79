/*
 * Stores user-added search engines and lists them alphabetically by name, either live as a Flow or
 * as a one-off snapshot.
 */
package com.telsalio.idm.android.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CustomEngineDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(e: CustomEngineEntry)
    @Query("SELECT * FROM custom_engines ORDER BY name ASC")
    fun observeAll(): Flow<List<CustomEngineEntry>>
    @Query("SELECT * FROM custom_engines ORDER BY name ASC")
    suspend fun snapshot(): List<CustomEngineEntry>
    /**
     * Returns one row whose keyword matches exactly, or null. The entity declares no uniqueness on
     * keyword, so when there are duplicates this query does not decide which row is returned.
     */
    @Query("SELECT * FROM custom_engines WHERE keyword = :keyword LIMIT 1")
    suspend fun byKeyword(keyword: String): CustomEngineEntry?
    @Query("DELETE FROM custom_engines WHERE id = :id")
    suspend fun deleteById(id: Long)
}
