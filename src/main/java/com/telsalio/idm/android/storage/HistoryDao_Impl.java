/*
 * Persists browsing-history rows in the `history` table through Room and SQLite: one upsert, a
 * partial update, four kinds of delete, and lookups by recency, substring or exact url. Every
 * write runs as a suspending call inside its own transaction, using either the insertion adapter
 * or one of the pooled statements built in the constructor. One-shot reads bind their arguments
 * before suspending and release the query once its single cursor is read. observeRecent instead
 * returns a Flow that re-runs the same bound query whenever `history` changes. Rows are mapped to
 * HistoryEntry by column name, with faviconUrl the only column read as nullable.
 */
package com.telsalio.idm.android.storage;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
public final class HistoryDao_Impl implements HistoryDao {
  // Shared by every method: all statements, transactions and cursors go through it, and its table
  // invalidation tracking is what makes observeRecent re-emit.
  private final RoomDatabase db;

  // Builds and binds the upsert statement used only by upsert.
  private final EntityInsertionAdapter<HistoryEntry> insertionAdapterOfHistoryEntry;

  // Each of these pooled statements is compiled once and reused; every acquire() below is paired
  // with a release() in a finally block, so an exception during execution still returns the
  // statement to its pool.
  private final SharedSQLiteStatement preparedStmtOfClear;

  private final SharedSQLiteStatement preparedStmtOfDeleteSince;

  private final SharedSQLiteStatement preparedStmtOfDeleteByUrl;

  private final SharedSQLiteStatement preparedStmtOfDeleteById;

  private final SharedSQLiteStatement preparedStmtOfTouch;

  // Only SQL text and binding logic are set up here; nothing touches the database until a method
  // is called.
  public HistoryDao_Impl(final RoomDatabase db) {
    this.db = db;
    this.insertionAdapterOfHistoryEntry = new EntityInsertionAdapter<HistoryEntry>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) binds NULL in place of an id of 0, so an entry with id 0 is written with a
        // NULL id, while an entry with id 42 is written as 42 and, under INSERT OR REPLACE,
        // replaces any row it conflicts with on a unique key.
        return "INSERT OR REPLACE INTO `history` (`id`,`url`,`title`,`visitedAt`,`faviconUrl`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final HistoryEntry entity) {
        // Indexes 1 to 5 follow the column list in the INSERT text, so the two must be changed
        // together.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getUrl());
        statement.bindString(3, entity.getTitle());
        statement.bindLong(4, entity.getVisitedAt());
        // faviconUrl is the only field checked for null here; a null becomes SQL NULL, which reads
        // come back with as a null favicon.
        if (entity.getFaviconUrl() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getFaviconUrl());
        }
      }
    };
    this.preparedStmtOfClear = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM history";
        return _query;
      }
    };
    this.preparedStmtOfDeleteSince = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM history WHERE visitedAt >= ?";
        return _query;
      }
    };
    this.preparedStmtOfDeleteByUrl = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM history WHERE url = ?";
        return _query;
      }
    };
    this.preparedStmtOfDeleteById = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM history WHERE id = ?";
        return _query;
      }
    };
    this.preparedStmtOfTouch = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        // COALESCE(?, faviconUrl) keeps the stored favicon when the new one is NULL: touching with
        // favicon null and title "Home" changes only title and visitedAt, while a non-null favicon
        // overwrites it.
        final String _query = "UPDATE history SET title = ?, faviconUrl = COALESCE(?, faviconUrl), visitedAt = ? WHERE url = ?";
        return _query;
      }
    };
  }

  @Override
  public Object upsert(final HistoryEntry e, final Continuation<? super Unit> $completion) {
    // The callable opens its own transaction and calls setTransactionSuccessful only after insert
    // returns, so a failure in insert makes endTransaction roll the write back.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          insertionAdapterOfHistoryEntry.insert(e);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<HistoryEntry>> observeRecent(final int limit) {
    // With SQLite, LIMIT 0 yields an empty list and a negative limit removes the bound; rows come
    // newest first by visitedAt.
    final String _sql = "SELECT * FROM history ORDER BY visitedAt DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    // The Flow runs the callable again each time Room reports a change to `history`, reusing the
    // _statement bound above with the same limit.
    return CoroutinesRoom.createFlow(db, false, new String[] {"history"}, new Callable<List<HistoryEntry>>() {
      @Override
      @NonNull
      public List<HistoryEntry> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfVisitedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "visitedAt");
          final int _cursorIndexOfFaviconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "faviconUrl");
          // getCount() only presizes the list; an empty table yields an empty list, never null.
          final List<HistoryEntry> _result = new ArrayList<HistoryEntry>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final HistoryEntry _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final long _tmpVisitedAt;
            _tmpVisitedAt = _cursor.getLong(_cursorIndexOfVisitedAt);
            final String _tmpFaviconUrl;
            // Checked with isNull first so a stored NULL favicon maps to null instead of going
            // through getString.
            if (_cursor.isNull(_cursorIndexOfFaviconUrl)) {
              _tmpFaviconUrl = null;
            } else {
              _tmpFaviconUrl = _cursor.getString(_cursorIndexOfFaviconUrl);
            }
            _item = new HistoryEntry(_tmpId,_tmpUrl,_tmpTitle,_tmpVisitedAt,_tmpFaviconUrl);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The query is run many times by the Flow, so it is released only when this callable is
      // finalized, not after each run as in the one-shot reads.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object search(final String q, final int limit, final Continuation<? super List<HistoryEntry>> $completion) {
    // q is bound twice, once per LIKE, and matches as a substring of url or title: q "news"
    // matches a url containing "news". An empty q makes both patterns '%%', which matches every
    // row with a non-null url or title. Any % or _ in q also act as wildcards.
    final String _sql = "SELECT * FROM history WHERE url LIKE '%' || ? || '%' OR title LIKE '%' || ? || '%' ORDER BY visitedAt DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, q);
    _argIndex = 2;
    _statement.bindString(_argIndex, q);
    _argIndex = 3;
    _statement.bindLong(_argIndex, limit);
    // The signal lets Room cancel the running query when the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<HistoryEntry>>() {
      @Override
      @NonNull
      public List<HistoryEntry> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfVisitedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "visitedAt");
          final int _cursorIndexOfFaviconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "faviconUrl");
          final List<HistoryEntry> _result = new ArrayList<HistoryEntry>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final HistoryEntry _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final long _tmpVisitedAt;
            _tmpVisitedAt = _cursor.getLong(_cursorIndexOfVisitedAt);
            final String _tmpFaviconUrl;
            if (_cursor.isNull(_cursorIndexOfFaviconUrl)) {
              _tmpFaviconUrl = null;
            } else {
              _tmpFaviconUrl = _cursor.getString(_cursorIndexOfFaviconUrl);
            }
            _item = new HistoryEntry(_tmpId,_tmpUrl,_tmpTitle,_tmpVisitedAt,_tmpFaviconUrl);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Released after this single run; calling the callable again would use a released query.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object clear(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Clearing deletes every row in one statement; the outer finally returns the statement to
        // the pool whether or not the transaction commits.
        final SupportSQLiteStatement _stmt = preparedStmtOfClear.acquire();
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
          preparedStmtOfClear.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteSince(final long sinceMs, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = preparedStmtOfDeleteSince.acquire();
        int _argIndex = 1;
        // The bound is inclusive: a row whose visitedAt equals sinceMs is deleted too, along with
        // every later one.
        _stmt.bindLong(_argIndex, sinceMs);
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
          preparedStmtOfDeleteSince.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteByUrl(final String url, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = preparedStmtOfDeleteByUrl.acquire();
        int _argIndex = 1;
        // Removes every row with exactly this url, which may be zero or several rows.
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
          preparedStmtOfDeleteByUrl.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteById(final long id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = preparedStmtOfDeleteById.acquire();
        int _argIndex = 1;
        // Deletes at most the row with this id; an unknown id changes nothing and raises no error.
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

  @Override
  public Object byUrl(final String url, final Continuation<? super HistoryEntry> $completion) {
    // LIMIT 1 with no ORDER BY: if several rows share a url, any one of them may come back.
    final String _sql = "SELECT * FROM history WHERE url = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, url);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<HistoryEntry>() {
      @Override
      @Nullable
      public HistoryEntry call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfVisitedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "visitedAt");
          final int _cursorIndexOfFaviconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "faviconUrl");
          final HistoryEntry _result;
          // moveToFirst is false on an empty result, which makes the call return null instead of
          // throwing.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final long _tmpVisitedAt;
            _tmpVisitedAt = _cursor.getLong(_cursorIndexOfVisitedAt);
            final String _tmpFaviconUrl;
            if (_cursor.isNull(_cursorIndexOfFaviconUrl)) {
              _tmpFaviconUrl = null;
            } else {
              _tmpFaviconUrl = _cursor.getString(_cursorIndexOfFaviconUrl);
            }
            _result = new HistoryEntry(_tmpId,_tmpUrl,_tmpTitle,_tmpVisitedAt,_tmpFaviconUrl);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object mostRecent(final int limit, final Continuation<? super List<HistoryEntry>> $completion) {
    // Same query as observeRecent but run once; the statement is released after that single read.
    final String _sql = "SELECT * FROM history ORDER BY visitedAt DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<HistoryEntry>>() {
      @Override
      @NonNull
      public List<HistoryEntry> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfVisitedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "visitedAt");
          final int _cursorIndexOfFaviconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "faviconUrl");
          final List<HistoryEntry> _result = new ArrayList<HistoryEntry>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final HistoryEntry _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final long _tmpVisitedAt;
            _tmpVisitedAt = _cursor.getLong(_cursorIndexOfVisitedAt);
            final String _tmpFaviconUrl;
            if (_cursor.isNull(_cursorIndexOfFaviconUrl)) {
              _tmpFaviconUrl = null;
            } else {
              _tmpFaviconUrl = _cursor.getString(_cursorIndexOfFaviconUrl);
            }
            _item = new HistoryEntry(_tmpId,_tmpUrl,_tmpTitle,_tmpVisitedAt,_tmpFaviconUrl);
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

  @Override
  public Object touch(final String url, final String title, final String favicon, final long ts, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = preparedStmtOfTouch.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, title);
        _argIndex = 2;
        // favicon may be null; it is bound as NULL so the COALESCE in the UPDATE keeps the stored
        // favicon.
        if (favicon == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, favicon);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, ts);
        _argIndex = 4;
        _stmt.bindString(_argIndex, url);
        try {
          db.beginTransaction();
          try {
            // Only rows whose url already exists are updated; for an unknown url no row changes
            // and no row is inserted, so new visits must go through upsert.
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          preparedStmtOfTouch.release(_stmt);
        }
      }
    }, $completion);
  }

  // Every column is a long or String handled directly, so no type converter is needed and the list
  // is empty.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
