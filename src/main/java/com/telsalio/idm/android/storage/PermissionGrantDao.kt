/*
 * Reads and writes stored per-origin permission decisions; because origin and resource form the
 * primary key, upsert replaces any earlier decision for the same pair.
 */
package com.telsalio.idm.android.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PermissionGrantDao {
    /**
     * Returns null when no decision was stored for this pair.
     */
    @Query("SELECT * FROM permission_grants WHERE origin = :origin AND resource = :resource LIMIT 1")
    suspend fun lookup(origin: String, resource: String): PermissionGrant?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(g: PermissionGrant)

    /**
     * Forgets the decisions for every resource of this origin.
     */
    @Query("DELETE FROM permission_grants WHERE origin = :origin")
    suspend fun deleteByOrigin(origin: String)

    @Query("DELETE FROM permission_grants WHERE origin = :origin AND resource = :resource")
    suspend fun deleteSpecific(origin: String, resource: String)

    @Query("SELECT * FROM permission_grants ORDER BY decidedAt DESC")
    fun observeAll(): Flow<List<PermissionGrant>>
}
