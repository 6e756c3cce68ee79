/*
 * Room access to the tabs table: a live list and a one-shot snapshot in the same order, plus
 * inserts, updates and flags for the active tab.
 */
package com.telsalio.idm.android.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface TabDao {
    /**
     * Pinned tabs come first, then the most recently visited; id breaks ties, so the newer row
     * wins.
     */
    @Query("SELECT * FROM tabs ORDER BY pinned DESC, lastVisitedAt DESC, id DESC")
    fun observeAll(): Flow<List<TabEntry>>

    @Query("SELECT * FROM tabs ORDER BY pinned DESC, lastVisitedAt DESC, id DESC")
    suspend fun snapshot(): List<TabEntry>

    /**
     * The returned Long is the new row id, assigned because id defaults to 0.
     */
    @Insert
    suspend fun upsert(t: TabEntry): Long

    @Update
    suspend fun update(t: TabEntry)

    @Query("DELETE FROM tabs WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("DELETE FROM tabs WHERE isIncognito = 1")
    suspend fun clearIncognito()

    /**
     * Calling clearActive before setActive leaves only the chosen tab active.
     */
    @Query("UPDATE tabs SET isActive = 0")
    suspend fun clearActive()

    @Query("UPDATE tabs SET isActive = 1 WHERE id = :id")
    suspend fun setActive(id: Long)
}
