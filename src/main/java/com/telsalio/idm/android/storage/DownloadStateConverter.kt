/*
 * Stores DownloadState in Room as its constant name; reading an unknown name throws.
 */
package com.telsalio.idm.android.storage

import androidx.room.TypeConverter

class DownloadStateConverter {
    @TypeConverter
    fun toString(v: DownloadState): String = v.name

    @TypeConverter
    fun fromString(v: String): DownloadState = DownloadState.valueOf(v)
}
