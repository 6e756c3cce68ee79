/*
 * Stores and reads rows of the reading_list table through Room on one RoomDatabase. Each write
 * runs its SQL inside its own transaction through CoroutinesRoom.execute, so callers suspend until
 * it commits. The two observe queries return Flows that Room re-queries whenever reading_list
 * changes. Writes therefore reach readers only through those re-queries: markRead drops an entry
 * from observeUnread's next list, and markUnread brings it back. Rows map to ReadingListEntry by
 * column name, and the three nullable columns are bound and read as NULL rather than as zero or
 * empty values.
 */
package com.telsalio.idm.android.storage;

import android.database.Cursor;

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
public final class ReadingListDao_Impl implements ReadingListDao {
  // The one database that every statement and flow here uses; its invalidation tracking is what
  // makes the observe flows re-emit after a write.
  private final RoomDatabase db;

  // Binds a ReadingListEntry's seven fields, in column order, to the INSERT that upsert runs.
  private final EntityInsertionAdapter<ReadingListEntry> insertionAdapterOfReadingListEntry;

  // Each SharedSQLiteStatement compiles its SQL once and hands the same statement out again after
  // release, so every acquire in the write methods has a matching release in a finally.
  private final SharedSQLiteStatement preparedStmtOfMarkRead;

  private final SharedSQLiteStatement preparedStmtOfMarkUnread;

  private final SharedSQLiteStatement preparedStmtOfDeleteById;

  private final SharedSQLiteStatement preparedStmtOfDeleteByUrl;

  public ReadingListDao_Impl(final RoomDatabase db) {
    this.db = db;
    this.insertionAdapterOfReadingListEntry = new EntityInsertionAdapter<ReadingListEntry>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so the row is stored without an explicit id. OR
        // REPLACE deletes any row that clashes on a key or unique value and writes this one in its
        // place, so upsert both adds and overwrites.
        return "INSERT OR REPLACE INTO `reading_list` (`id`,`url`,`title`,`faviconUrl`,`addedAt`,`readAt`,`offlinePath`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ReadingListEntry entity) {
        // Placeholder indexes follow the column list: 1 id, 2 url, 3 title, 4 faviconUrl, 5
        // addedAt, 6 readAt, 7 offlinePath.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getUrl());
        statement.bindString(3, entity.getTitle());
        if (entity.getFaviconUrl() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getFaviconUrl());
        }
        statement.bindLong(5, entity.getAddedAt());
        // A null readAt is stored as NULL, which is what observeUnread filters on; binding 0
        // instead would make the entry count as read.
        if (entity.getReadAt() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getReadAt());
        }
        if (entity.getOfflinePath() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getOfflinePath());
        }
      }
    };
    this.preparedStmtOfMarkRead = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        // Placeholder 1 is the timestamp and placeholder 2 the id, the order in which markRead
        // binds them.
        final String _query = "UPDATE reading_list SET readAt = ? WHERE id = ?";
        return _query;
      }
    };
    this.preparedStmtOfMarkUnread = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE reading_list SET readAt = NULL WHERE id = ?";
        return _query;
      }
    };
    this.preparedStmtOfDeleteById = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM reading_list WHERE id = ?";
        return _query;
      }
    };
    this.preparedStmtOfDeleteByUrl = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM reading_list WHERE url = ?";
        return _query;
      }
    };
  }

  @Override
  public Flow<List<ReadingListEntry>> observeUnread() {
    // Keeps only rows with no readAt, newest addedAt first; for example, unread entries added at
    // 300 and 500 come out as 500, then 300.
    final String _sql = "SELECT * FROM reading_list WHERE readAt IS NULL ORDER BY addedAt DESC";
    // Takes zero bind arguments. The same query object serves every re-run of the flow, so it is
    // released in finalize rather than after each call.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The false flag runs the query outside a transaction. The table array names what Room
    // watches, so any write to reading_list reruns call and emits a fresh list.
    return CoroutinesRoom.createFlow(db, false, new String[] {"reading_list"}, new Callable<List<ReadingListEntry>>() {
      @Override
      @NonNull
      public List<ReadingListEntry> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Columns are looked up by name once per run, so the mapping below works in whatever
          // order SELECT * returns them; a missing column throws.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfFaviconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "faviconUrl");
          final int _cursorIndexOfAddedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "addedAt");
          final int _cursorIndexOfReadAt = CursorUtil.getColumnIndexOrThrow(_cursor, "readAt");
          final int _cursorIndexOfOfflinePath = CursorUtil.getColumnIndexOrThrow(_cursor, "offlinePath");
          // The list is presized from the row count; an empty table yields an empty list, not
          // null.
          final List<ReadingListEntry> _result = new ArrayList<ReadingListEntry>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ReadingListEntry _item;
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
            final long _tmpAddedAt;
            _tmpAddedAt = _cursor.getLong(_cursorIndexOfAddedAt);
            final Long _tmpReadAt;
            // isNull is checked first because getLong returns 0 for NULL, which would turn an
            // unread entry into one read at time 0.
            if (_cursor.isNull(_cursorIndexOfReadAt)) {
              _tmpReadAt = null;
            } else {
              _tmpReadAt = _cursor.getLong(_cursorIndexOfReadAt);
            }
            final String _tmpOfflinePath;
            if (_cursor.isNull(_cursorIndexOfOfflinePath)) {
              _tmpOfflinePath = null;
            } else {
              _tmpOfflinePath = _cursor.getString(_cursorIndexOfOfflinePath);
            }
            _item = new ReadingListEntry(_tmpId,_tmpUrl,_tmpTitle,_tmpFaviconUrl,_tmpAddedAt,_tmpReadAt,_tmpOfflinePath);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing in finally keeps the cursor from staying open when mapping throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the pooled query once the flow's callable is collected.
        _statement.release();
      }
    });
  }

  @Override
  public Flow<List<ReadingListEntry>> observeAll() {
    // Uses the same mapping as observeUnread but has no readAt filter, so read and unread entries
    // are mixed in addedAt order.
    final String _sql = "SELECT * FROM reading_list ORDER BY addedAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(db, false, new String[] {"reading_list"}, new Callable<List<ReadingListEntry>>() {
      @Override
      @NonNull
      public List<ReadingListEntry> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfFaviconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "faviconUrl");
          final int _cursorIndexOfAddedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "addedAt");
          final int _cursorIndexOfReadAt = CursorUtil.getColumnIndexOrThrow(_cursor, "readAt");
          final int _cursorIndexOfOfflinePath = CursorUtil.getColumnIndexOrThrow(_cursor, "offlinePath");
          final List<ReadingListEntry> _result = new ArrayList<ReadingListEntry>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ReadingListEntry _item;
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
            final long _tmpAddedAt;
            _tmpAddedAt = _cursor.getLong(_cursorIndexOfAddedAt);
            final Long _tmpReadAt;
            if (_cursor.isNull(_cursorIndexOfReadAt)) {
              _tmpReadAt = null;
            } else {
              _tmpReadAt = _cursor.getLong(_cursorIndexOfReadAt);
            }
            final String _tmpOfflinePath;
            if (_cursor.isNull(_cursorIndexOfOfflinePath)) {
              _tmpOfflinePath = null;
            } else {
              _tmpOfflinePath = _cursor.getString(_cursorIndexOfOfflinePath);
            }
            _item = new ReadingListEntry(_tmpId,_tmpUrl,_tmpTitle,_tmpFaviconUrl,_tmpAddedAt,_tmpReadAt,_tmpOfflinePath);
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

  @Override
  public Object upsert(final ReadingListEntry e, final Continuation<? super Unit> $completion) {
    // The true flag runs the block as a transactional write; the returned Object is the suspend
    // result, Unit on success.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // setTransactionSuccessful is reached only if insert returns, so an exception rolls back
        // at endTransaction and propagates to the caller.
        db.beginTransaction();
        try {
          insertionAdapterOfReadingListEntry.insert(e);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object markRead(final long id, final long ts, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Binding happens before beginTransaction, and the outer finally returns the statement
        // even if the transaction throws. For example, markRead(7, 5000) runs UPDATE reading_list
        // SET readAt = 5000 WHERE id = 7.
        final SupportSQLiteStatement _stmt = preparedStmtOfMarkRead.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, ts);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        try {
          db.beginTransaction();
          try {
            // An id with no row updates zero rows and still returns normally, because the count is
            // not checked.
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          preparedStmtOfMarkRead.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object markUnread(final long id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Setting readAt to NULL puts the entry back into observeUnread's results.
        final SupportSQLiteStatement _stmt = preparedStmtOfMarkUnread.acquire();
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
          preparedStmtOfMarkUnread.release(_stmt);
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
        // Deleting an id that has no row changes nothing and returns Unit.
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

  @Override
  public Object deleteByUrl(final String url, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = preparedStmtOfDeleteByUrl.acquire();
        int _argIndex = 1;
        // Matches url exactly as stored, so every entry with that exact string is removed, while a
        // differently written form of the same address is kept.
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

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed because every column is a plain long or string.
    return Collections.emptyList();
  }
}
