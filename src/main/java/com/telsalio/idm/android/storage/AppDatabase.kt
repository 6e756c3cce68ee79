/*
 * Defines the Room database that holds all nine tables and hands out one shared instance of it.
 * Each abstract accessor returns the DAO that Room generates for one table, and the two type
 * converters let the download state and protocol enums be stored in columns. Callers reach every
 * table through get, which builds the database on the first call and reuses it after that.
 */
package com.telsalio.idm.android.storage

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(
    entities = [TabEntry::class, DownloadItem::class, BookmarkEntry::class,
                HistoryEntry::class, SavedPage::class, SavedPassword::class,
                ReadingListEntry::class, CustomEngineEntry::class,
                PermissionGrant::class],
    version = 3, exportSchema = false
)
@TypeConverters(DownloadStateConverter::class, DownloadProtocolConverter::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun tabs(): TabDao
    abstract fun downloads(): DownloadDao
    abstract fun bookmarks(): BookmarkDao
    abstract fun history(): HistoryDao
    abstract fun savedPages(): SavedPageDao
    abstract fun savedPasswords(): SavedPasswordDao
    abstract fun readingList(): ReadingListDao
    abstract fun customEngines(): CustomEngineDao
    abstract fun permissionGrants(): PermissionGrantDao

    companion object {
        @Volatile private var INSTANCE: AppDatabase? = null
        /**
         * The volatile field is read once without a lock and again inside synchronized, so two
         * threads racing on the first call cannot build two databases. Using the application
         * context keeps the singleton from holding an activity. With destructive fallback, raising
         * the version without a migration drops and recreates the tables, and their rows are lost.
         */
        fun get(context: Context): AppDatabase = INSTANCE ?: synchronized(this) {
            INSTANCE ?: Room.databaseBuilder(
                context.applicationContext, AppDatabase::class.java, "fame.db"
            ).fallbackToDestructiveMigration().build().also { INSTANCE = it }
        }
    }
}
