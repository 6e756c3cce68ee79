/*
 * Room row for one tab. pinned, lastVisitedAt and id decide TabDao's order, and isIncognito
 * selects rows for clearIncognito.
 */
package com.telsalio.idm.android.storage

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "tabs")
data class TabEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val url: String,
    val title: String,
    val faviconUrl: String? = null,
    val isIncognito: Boolean = false,
    val isActive: Boolean = false,
    val lastVisitedAt: Long = System.currentTimeMillis(),
    val pinned: Boolean = false,
)
