/*
 * Stores a DownloadProtocol by its constant name. Reading back a name that is not a constant makes
 * valueOf throw IllegalArgumentException.
 */
package com.telsalio.idm.android.storage

import androidx.room.TypeConverter

class DownloadProtocolConverter {
    @TypeConverter fun toString(v: DownloadProtocol): String = v.name
    @TypeConverter fun fromString(v: String): DownloadProtocol = DownloadProtocol.valueOf(v)
}
