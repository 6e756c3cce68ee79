/*
 * One bookmark row. Leaving id at 0 lets Room assign the key, createdAt sets the list order, and a
 * null folder means the bookmark is unfiled.
 */
package com.telsalio.idm.android.storage

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "bookmarks")
data class BookmarkEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val url: String, val title: String, val faviconUrl: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val folder: String? = null,
)
