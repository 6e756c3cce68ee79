/*
 * Persists browser tabs in the tabs table through Room. Inserts, full-row updates and the
 * one-column statements each run in their own transaction through CoroutinesRoom.execute.
 * observeAll streams the ordered tab list, and snapshot reads the same list once. Booleans are
 * stored as 1 and 0, and any non-zero value reads back as true. Active state takes two calls:
 * clearActive resets every tab and setActive marks one. Because each call commits separately, an
 * observer can see a list with no active tab between them.
 */
package com.telsalio.idm.android.storage;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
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
public final class TabDao_Impl implements TabDao {
  private final RoomDatabase db;

  // Backs upsert; its SQL aborts on a key clash instead of replacing the row.
  private final EntityInsertionAdapter<TabEntry> insertionAdapterOfTabEntry;

  // Backs update, which rewrites every column of the row matched by id.
  private final EntityDeletionOrUpdateAdapter<TabEntry> updateAdapterOfTabEntry;

  private final SharedSQLiteStatement preparedStmtOfDeleteById;

  private final SharedSQLiteStatement preparedStmtOfClearIncognito;

  // Together with preparedStmtOfSetActive, this is the only way to change isActive short of a
  // full-row update.
  private final SharedSQLiteStatement preparedStmtOfClearActive;

  private final SharedSQLiteStatement preparedStmtOfSetActive;

  public TabDao_Impl(final RoomDatabase db) {
    this.db = db;
    this.insertionAdapterOfTabEntry = new EntityInsertionAdapter<TabEntry>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) stores an id of 0 as NULL, so no explicit id is written. OR ABORT makes a
        // clash with an existing key fail the statement with an exception, which rolls back
        // upsert's transaction instead of overwriting the tab.
        return "INSERT OR ABORT INTO `tabs` (`id`,`url`,`title`,`faviconUrl`,`isIncognito`,`isActive`,`lastVisitedAt`,`pinned`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final TabEntry entity) {
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getUrl());
        statement.bindString(3, entity.getTitle());
        if (entity.getFaviconUrl() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getFaviconUrl());
        }
        // Booleans are stored as 1 or 0, and clearIncognito's isIncognito = 1 test relies on this
        // encoding.
        final int _tmp4 = entity.isIncognito() ? 1 : 0;
        statement.bindLong(5, _tmp4);
        final int _tmp5 = entity.isActive() ? 1 : 0;
        statement.bindLong(6, _tmp5);
        statement.bindLong(7, entity.getLastVisitedAt());
        final int _tmp7 = entity.getPinned() ? 1 : 0;
        statement.bindLong(8, _tmp7);
      }
    };
    this.updateAdapterOfTabEntry = new EntityDeletionOrUpdateAdapter<TabEntry>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // id is both set and matched, so placeholders 1 and 9 both take the entity's id and the
        // key never changes; an id with no row updates nothing.
        return "UPDATE OR ABORT `tabs` SET `id` = ?,`url` = ?,`title` = ?,`faviconUrl` = ?,`isIncognito` = ?,`isActive` = ?,`lastVisitedAt` = ?,`pinned` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final TabEntry entity) {
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getUrl());
        statement.bindString(3, entity.getTitle());
        if (entity.getFaviconUrl() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getFaviconUrl());
        }
        final int _tmp4 = entity.isIncognito() ? 1 : 0;
        statement.bindLong(5, _tmp4);
        final int _tmp5 = entity.isActive() ? 1 : 0;
        statement.bindLong(6, _tmp5);
        statement.bindLong(7, entity.getLastVisitedAt());
        final int _tmp7 = entity.getPinned() ? 1 : 0;
        statement.bindLong(8, _tmp7);
        // Placeholder 9 feeds the WHERE clause.
        statement.bindLong(9, entity.getId());
      }
    };
    this.preparedStmtOfDeleteById = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM tabs WHERE id = ?";
        return _query;
      }
    };
    this.preparedStmtOfClearIncognito = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes every incognito tab in one statement, whatever its active or pinned state.
        final String _query = "DELETE FROM tabs WHERE isIncognito = 1";
        return _query;
      }
    };
    this.preparedStmtOfClearActive = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        // There is no WHERE clause, so every row's isActive becomes 0.
        final String _query = "UPDATE tabs SET isActive = 0";
        return _query;
      }
    };
    this.preparedStmtOfSetActive = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        // Other rows are left as they are, so without a prior clearActive two tabs can both be
        // active.
        final String _query = "UPDATE tabs SET isActive = 1 WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public Flow<List<TabEntry>> observeAll() {
    // Pinned tabs come first, then the most recently visited, with id as the last tie-break so
    // equal times keep a fixed order. For example, a pinned tab visited at 100 comes before an
    // unpinned one visited at 900, and two unpinned tabs visited at 500 with ids 3 and 8 come out
    // 8, then 3.
    final String _sql = "SELECT * FROM tabs ORDER BY pinned DESC, lastVisitedAt DESC, id DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Room reruns the callable whenever the tabs table is invalidated and emits a fresh list each
    // time.
    return CoroutinesRoom.createFlow(db, false, new String[] {"tabs"}, new Callable<List<TabEntry>>() {
      @Override
      @NonNull
      public List<TabEntry> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfFaviconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "faviconUrl");
          final int _cursorIndexOfIsIncognito = CursorUtil.getColumnIndexOrThrow(_cursor, "isIncognito");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final int _cursorIndexOfLastVisitedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastVisitedAt");
          final int _cursorIndexOfPinned = CursorUtil.getColumnIndexOrThrow(_cursor, "pinned");
          final List<TabEntry> _result = new ArrayList<TabEntry>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final TabEntry _item;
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
            final boolean _tmpIsIncognito;
            final int _tmpIsIncognito_int;
            // Read as an int and compared with 0, so any non-zero stored value maps to true.
            _tmpIsIncognito_int = _cursor.getInt(_cursorIndexOfIsIncognito);
            _tmpIsIncognito = _tmpIsIncognito_int != 0;
            final boolean _tmpIsActive;
            final int _tmpIsActive_int;
            _tmpIsActive_int = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmpIsActive_int != 0;
            final long _tmpLastVisitedAt;
            _tmpLastVisitedAt = _cursor.getLong(_cursorIndexOfLastVisitedAt);
            final boolean _tmpPinned;
            final int _tmpPinned_int;
            _tmpPinned_int = _cursor.getInt(_cursorIndexOfPinned);
            _tmpPinned = _tmpPinned_int != 0;
            _item = new TabEntry(_tmpId,_tmpUrl,_tmpTitle,_tmpFaviconUrl,_tmpIsIncognito,_tmpIsActive,_tmpLastVisitedAt,_tmpPinned);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The query is shared by every rerun of the flow, so it goes back to the pool only when
        // the callable is collected.
        _statement.release();
      }
    });
  }

  @Override
  public Object snapshot(final Continuation<? super List<TabEntry>> $completion) {
    // Same SQL and order as observeAll, but read once instead of observed.
    final String _sql = "SELECT * FROM tabs ORDER BY pinned DESC, lastVisitedAt DESC, id DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The signal is passed to execute along with the block.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<TabEntry>>() {
      @Override
      @NonNull
      public List<TabEntry> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfFaviconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "faviconUrl");
          final int _cursorIndexOfIsIncognito = CursorUtil.getColumnIndexOrThrow(_cursor, "isIncognito");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final int _cursorIndexOfLastVisitedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastVisitedAt");
          final int _cursorIndexOfPinned = CursorUtil.getColumnIndexOrThrow(_cursor, "pinned");
          final List<TabEntry> _result = new ArrayList<TabEntry>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final TabEntry _item;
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
            final boolean _tmpIsIncognito;
            final int _tmpIsIncognito_int;
            _tmpIsIncognito_int = _cursor.getInt(_cursorIndexOfIsIncognito);
            _tmpIsIncognito = _tmpIsIncognito_int != 0;
            final boolean _tmpIsActive;
            final int _tmpIsActive_int;
            _tmpIsActive_int = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmpIsActive_int != 0;
            final long _tmpLastVisitedAt;
            _tmpLastVisitedAt = _cursor.getLong(_cursorIndexOfLastVisitedAt);
            final boolean _tmpPinned;
            final int _tmpPinned_int;
            _tmpPinned_int = _cursor.getInt(_cursorIndexOfPinned);
            _tmpPinned = _tmpPinned_int != 0;
            _item = new TabEntry(_tmpId,_tmpUrl,_tmpTitle,_tmpFaviconUrl,_tmpIsIncognito,_tmpIsActive,_tmpLastVisitedAt,_tmpPinned);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Released right after the single read, since no later run reuses it.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object upsert(final TabEntry t, final Continuation<? super Long> $completion) {
    // The suspend result here is the Long row id.
    return CoroutinesRoom.execute(db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        db.beginTransaction();
        try {
          // insertAndReturnId returns the new row's id, which for an input id of 0 is the id the
          // table chose. A key clash throws before setTransactionSuccessful, so nothing is
          // committed.
          final Long _result = insertionAdapterOfTabEntry.insertAndReturnId(t);
          db.setTransactionSuccessful();
          return _result;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object update(final TabEntry t, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          // handle's changed-row count is ignored, so updating a deleted tab finishes without
          // error.
          updateAdapterOfTabEntry.handle(t);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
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
        // Bound before the transaction; the outer finally returns the statement to its pool even
        // when the delete throws.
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
  public Object clearIncognito(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // There are no arguments to bind, so the statement runs as compiled.
        final SupportSQLiteStatement _stmt = preparedStmtOfClearIncognito.acquire();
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
          preparedStmtOfClearIncognito.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object clearActive(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = preparedStmtOfClearActive.acquire();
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
          preparedStmtOfClearActive.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object setActive(final long id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // For example, with tabs 2 and 5 active, setActive(5) alone leaves both active, while
        // clearActive followed by setActive(5) leaves only tab 5 active.
        final SupportSQLiteStatement _stmt = preparedStmtOfSetActive.acquire();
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
          preparedStmtOfSetActive.release(_stmt);
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No converters are needed: all columns are longs, strings, or booleans stored as integers.
    return Collections.emptyList();
  }
}
