/*
 * Stores bookmark rows in the SQLite table bookmarks and reads them back through a Room database,
 * exposing each operation as a suspending call or a Flow. Writes go through one insertion adapter
 * for whole entries and four reusable prepared statements for single-column updates and deletes;
 * each write opens and ends its own transaction around the statement. Reads bind arguments into a
 * pooled RoomSQLiteQuery, run it on a cursor and map each row into a BookmarkEntry using column
 * indexes looked up by name. The two Flow methods re-run their query whenever the bookmarks table
 * changes, so they keep their query until the callable is finalized rather than freeing it after
 * one run.
 */
package com.telsalio.idm.android.storage;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class BookmarkDao_Impl implements BookmarkDao {
  // Shared by every method: the adapter and statements below are bound to it, and each query and
  // transaction runs against it.
  private final RoomDatabase db;

  // Writes whole BookmarkEntry objects; used only by upsert.
  private final EntityInsertionAdapter<BookmarkEntry> insertionAdapterOfBookmarkEntry;

  // Prepared statements are compiled once and handed out by acquire; each caller must release its
  // statement in a finally block so the next caller can reuse it.
  private final SharedSQLiteStatement preparedStmtOfRemoveByUrl;

  private final SharedSQLiteStatement preparedStmtOfRenameTitle;

  private final SharedSQLiteStatement preparedStmtOfDeleteById;

  private final SharedSQLiteStatement preparedStmtOfMoveToFolder;

  // Only builds the SQL holders; no statement is compiled or run until a method first acquires it.
  public BookmarkDao_Impl(final RoomDatabase db) {
    this.db = db;
    this.insertionAdapterOfBookmarkEntry = new EntityInsertionAdapter<BookmarkEntry>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE makes a conflicting row on any unique constraint be deleted and the new one
        // inserted in its place. nullif turns an id of 0 into NULL, so an entry built with id 0 is
        // not written under the key 0.
        return "INSERT OR REPLACE INTO `bookmarks` (`id`,`url`,`title`,`faviconUrl`,`createdAt`,`folder`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      // Parameter positions follow the column list above: 1 id, 2 url, 3 title, 4 faviconUrl, 5
      // createdAt, 6 folder.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final BookmarkEntry entity) {
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getUrl());
        statement.bindString(3, entity.getTitle());
        // faviconUrl and folder are the nullable columns, so a null is bound as SQL NULL instead
        // of being passed to bindString.
        if (entity.getFaviconUrl() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getFaviconUrl());
        }
        statement.bindLong(5, entity.getCreatedAt());
        if (entity.getFolder() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getFolder());
        }
      }
    };
    this.preparedStmtOfRemoveByUrl = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM bookmarks WHERE url = ?";
        return _query;
      }
    };
    this.preparedStmtOfRenameTitle = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE bookmarks SET title = ? WHERE id = ?";
        return _query;
      }
    };
    this.preparedStmtOfDeleteById = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM bookmarks WHERE id = ?";
        return _query;
      }
    };
    this.preparedStmtOfMoveToFolder = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE bookmarks SET folder = ? WHERE id = ?";
        return _query;
      }
    };
  }

  // Inserts a new bookmark or replaces an existing one; the suspending caller resumes once the
  // transaction has ended.
  @Override
  public Object upsert(final BookmarkEntry b, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The transaction counts as committed only because setTransactionSuccessful runs before
        // endTransaction; if insert throws, endTransaction rolls the write back.
        db.beginTransaction();
        try {
          insertionAdapterOfBookmarkEntry.insert(b);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  // Deletes every row whose url equals the argument exactly; a url with no rows is a no-op and
  // raises no error.
  @Override
  public Object removeByUrl(final String url, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is bound before the try, while release sits in the outer finally, so it
        // goes back to the shared holder whether the update succeeds or throws.
        final SupportSQLiteStatement _stmt = preparedStmtOfRemoveByUrl.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, url);
        try {
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          preparedStmtOfRemoveByUrl.release(_stmt);
        }
      }
    }, $completion);
  }

  // Answers whether any row has this exact url, without loading the rows themselves.
  @Override
  public Object isBookmarked(final String url, final Continuation<? super Boolean> $completion) {
    // EXISTS always yields a single row holding 0 or 1, for example 1 when two rows share the url
    // and 0 for an empty table.
    final String _sql = "SELECT EXISTS(SELECT 1 FROM bookmarks WHERE url = ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, url);
    // The cancellation signal lets the running query be stopped if the calling coroutine is
    // cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<Boolean>() {
      @Override
      @NonNull
      public Boolean call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final Boolean _result;
          // The else branch maps a cursor with no row to false, so the method never returns null.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp != 0;
          } else {
            _result = false;
          }
          return _result;
        } finally {
          _cursor.close();
          // The pooled query is released here because it runs only once; after release it must not
          // be touched again.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Emits the full list, newest createdAt first, and emits again after any write that invalidates
  // the bookmarks table.
  @Override
  public Flow<List<BookmarkEntry>> observeAll() {
    final String _sql = "SELECT * FROM bookmarks ORDER BY createdAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table-name array tells Room which table changes should re-run the callable; a query
    // reading another table would have to be listed here to stay current.
    return CoroutinesRoom.createFlow(db, false, new String[] {"bookmarks"}, new Callable<List<BookmarkEntry>>() {
      @Override
      @NonNull
      public List<BookmarkEntry> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfFaviconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "faviconUrl");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "folder");
          // getCount only sizes the list up front; the loop below still walks every row with
          // moveToNext.
          final List<BookmarkEntry> _result = new ArrayList<BookmarkEntry>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final BookmarkEntry _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpFaviconUrl;
            // Cursor nulls are checked first so that nullable columns map to Java null instead of
            // whatever getString would give for a NULL value.
            if (_cursor.isNull(_cursorIndexOfFaviconUrl)) {
              _tmpFaviconUrl = null;
            } else {
              _tmpFaviconUrl = _cursor.getString(_cursorIndexOfFaviconUrl);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final String _tmpFolder;
            if (_cursor.isNull(_cursorIndexOfFolder)) {
              _tmpFolder = null;
            } else {
              _tmpFolder = _cursor.getString(_cursorIndexOfFolder);
            }
            _item = new BookmarkEntry(_tmpId,_tmpUrl,_tmpTitle,_tmpFaviconUrl,_tmpCreatedAt,_tmpFolder);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The query is released only when this callable is finalized, because each re-emission
      // reuses the same bound statement; releasing it in call would break later emissions.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // One-shot read of the same ordered list that observeAll emits, for callers that need the
  // current contents once rather than a stream.
  @Override
  public Object snapshot(final Continuation<? super List<BookmarkEntry>> $completion) {
    final String _sql = "SELECT * FROM bookmarks ORDER BY createdAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<BookmarkEntry>>() {
      @Override
      @NonNull
      public List<BookmarkEntry> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfFaviconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "faviconUrl");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "folder");
          final List<BookmarkEntry> _result = new ArrayList<BookmarkEntry>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final BookmarkEntry _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpFaviconUrl;
            if (_cursor.isNull(_cursorIndexOfFaviconUrl)) {
              _tmpFaviconUrl = null;
            } else {
              _tmpFaviconUrl = _cursor.getString(_cursorIndexOfFaviconUrl);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final String _tmpFolder;
            if (_cursor.isNull(_cursorIndexOfFolder)) {
              _tmpFolder = null;
            } else {
              _tmpFolder = _cursor.getString(_cursorIndexOfFolder);
            }
            _item = new BookmarkEntry(_tmpId,_tmpUrl,_tmpTitle,_tmpFaviconUrl,_tmpCreatedAt,_tmpFolder);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Searches title and url for the text q and returns at most limit rows, newest first.
  @Override
  public Object search(final String q, final int limit, final Continuation<? super List<BookmarkEntry>> $completion) {
    // Both placeholders take the same q; wrapping it in % makes a substring match, so q = "news"
    // matches the title "Daily News" (SQLite LIKE ignores ASCII case), and any % or _ inside q
    // acts as a wildcard.
    final String _sql = "SELECT * FROM bookmarks WHERE title LIKE '%' || ? || '%' OR url LIKE '%' || ? || '%' ORDER BY createdAt DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, q);
    _argIndex = 2;
    _statement.bindString(_argIndex, q);
    _argIndex = 3;
    // limit is bound as the third parameter; in SQLite a negative LIMIT means no limit, and 0
    // returns an empty list.
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<BookmarkEntry>>() {
      @Override
      @NonNull
      public List<BookmarkEntry> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfFaviconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "faviconUrl");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "folder");
          final List<BookmarkEntry> _result = new ArrayList<BookmarkEntry>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final BookmarkEntry _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpFaviconUrl;
            if (_cursor.isNull(_cursorIndexOfFaviconUrl)) {
              _tmpFaviconUrl = null;
            } else {
              _tmpFaviconUrl = _cursor.getString(_cursorIndexOfFaviconUrl);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final String _tmpFolder;
            if (_cursor.isNull(_cursorIndexOfFolder)) {
              _tmpFolder = null;
            } else {
              _tmpFolder = _cursor.getString(_cursorIndexOfFolder);
            }
            _item = new BookmarkEntry(_tmpId,_tmpUrl,_tmpTitle,_tmpFaviconUrl,_tmpCreatedAt,_tmpFolder);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Sets the title of the row with this id; if no row matches, nothing changes and no error is
  // raised.
  @Override
  public Object renameTitle(final long id, final String title, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = preparedStmtOfRenameTitle.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, title);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        try {
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          preparedStmtOfRenameTitle.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes at most the row with this id, since the match is on id alone; an unknown id leaves the
  // table unchanged.
  @Override
  public Object deleteById(final long id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = preparedStmtOfDeleteById.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        try {
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          preparedStmtOfDeleteById.release(_stmt);
        }
      }
    }, $completion);
  }

  // Emits the sorted distinct folder names, re-emitting after any change to bookmarks.
  @Override
  public Flow<List<String>> observeFolders() {
    // NULL folders are filtered out, so bookmarks with no folder never show up as a name; each
    // name appears once however many bookmarks use it.
    final String _sql = "SELECT DISTINCT folder FROM bookmarks WHERE folder IS NOT NULL ORDER BY folder ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(db, false, new String[] {"bookmarks"}, new Callable<List<String>>() {
      @Override
      @NonNull
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _item;
            // Column 0 is the only column selected, and the WHERE clause keeps it non-null.
            _item = _cursor.getString(0);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Moves one bookmark into a folder by id; passing null clears the folder, which also drops that
  // bookmark from observeFolders.
  @Override
  public Object moveToFolder(final long id, final String folder, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = preparedStmtOfMoveToFolder.acquire();
        int _argIndex = 1;
        // A null folder must go through bindNull, since it stands for "no folder" and
        // observeFolders only lists non-null folder values.
        if (folder == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, folder);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        try {
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          preparedStmtOfMoveToFolder.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns an empty list because every column maps to a long or a String directly and so needs no
  // type converter.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
