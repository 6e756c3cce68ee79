/*
 * One download row. A totalBytes of -1 means the size is still unknown, and a new item starts
 * Queued with the PROGRESSIVE protocol. errorMessage and destinationPath stay null until markError
 * or markDone fills them.
 */
package com.telsalio.idm.android.storage

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "downloads")
data class DownloadItem(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val url: String, val fileName: String,
    val state: DownloadState = DownloadState.Queued,
    val totalBytes: Long = -1L, val downloadedBytes: Long = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val errorMessage: String? = null,
    val destinationPath: String? = null,
    val audioUrl: String? = null,
    val protocol: DownloadProtocol = DownloadProtocol.PROGRESSIVE,
)
