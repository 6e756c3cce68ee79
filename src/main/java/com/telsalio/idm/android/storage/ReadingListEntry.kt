/*
 * One saved link in the reading list; readAt stays null until it is read, and id 0 lets Room
 * assign the key.
 */
package com.telsalio.idm.android.storage

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "reading_list")
data class ReadingListEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val url: String,
    val title: String,
    val faviconUrl: String? = null,
    val addedAt: Long = System.currentTimeMillis(),
    val readAt: Long? = null,
    val offlinePath: String? = null,
)
