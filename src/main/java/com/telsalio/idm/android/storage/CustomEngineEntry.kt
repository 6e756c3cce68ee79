/*
 * One custom search engine row, holding a display name, the keyword that selects it, and its URL
 * template.
 */
package com.telsalio.idm.android.storage

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "custom_engines")
data class CustomEngineEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val keyword: String,
    val urlTemplate: String,
    val addedAt: Long = System.currentTimeMillis(),
)
