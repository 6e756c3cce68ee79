package com.telsalio.idm.android.storage

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One full-page save. The MHTML file lives on disk at [mhtmlPath];
 * this row is the index.
 */
@Entity(tableName = "saved_pages")
data class SavedPage(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val url: String,
    val title: String,
    val mhtmlPath: String,
    val savedAt: Long = System.currentTimeMillis(),
    val sizeBytes: Long = 0,
)
