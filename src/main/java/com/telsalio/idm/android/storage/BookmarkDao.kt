/*
 * Reads and writes the bookmarks table, keyed by url or by id. Each list query sorts newest first
 * by createdAt, and returns either a Flow that re-emits when the table changes or a one-off
 * snapshot.
 */
package com.telsalio.idm.android.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface BookmarkDao {
    /**
     * Conflicts are judged on the primary key id. An entry whose id already exists replaces that
     * row, while id 0 inserts a new row even when the url is already stored.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(b: BookmarkEntry)
    @Query("DELETE FROM bookmarks WHERE url = :url") suspend fun removeByUrl(url: String)
    @Query("SELECT EXISTS(SELECT 1 FROM bookmarks WHERE url = :url)")
    suspend fun isBookmarked(url: String): Boolean
    @Query("SELECT * FROM bookmarks ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<BookmarkEntry>>
    @Query("SELECT * FROM bookmarks ORDER BY createdAt DESC")
    suspend fun snapshot(): List<BookmarkEntry>
    /**
     * Matches the text anywhere in the title or the url. For q = "wiki", both a title "Wikipedia"
     * and a url "en.wikipedia.org" match, because SQLite LIKE ignores ASCII case. At most limit
     * rows come back, 5 by default.
     */
    @Query("SELECT * FROM bookmarks WHERE title LIKE '%' || :q || '%' OR url LIKE '%' || :q || '%' ORDER BY createdAt DESC LIMIT :limit")
    suspend fun search(q: String, limit: Int = 5): List<BookmarkEntry>
    @Query("UPDATE bookmarks SET title = :title WHERE id = :id")
    suspend fun renameTitle(id: Long, title: String)
    @Query("DELETE FROM bookmarks WHERE id = :id") suspend fun deleteById(id: Long)
    /**
     * Lists each folder name once and skips bookmarks whose folder is null. Passing null to
     * moveToFolder takes a bookmark out of every folder.
     */
    @Query("SELECT DISTINCT folder FROM bookmarks WHERE folder IS NOT NULL ORDER BY folder ASC")
    fun observeFolders(): Flow<List<String>>
    @Query("UPDATE bookmarks SET folder = :folder WHERE id = :id")
    suspend fun moveToFolder(id: Long, folder: String?)
}
