/*
 * Stores per-origin permission decisions in the `permission_grants` table through Room and SQLite,
 * keyed by an origin and a resource string. Writes (upsert, delete of one origin's grants, delete
 * of one origin-and-resource pair) run as suspending calls in their own transactions. lookup is a
 * one-shot read that returns one grant or null. observeAll returns a Flow of every grant that
 * refreshes whenever the table changes. The granted flag is stored as an integer 1 or 0 and turned
 * back into a boolean on each read.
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
public final class PermissionGrantDao_Impl implements PermissionGrantDao {
  // Every statement, transaction and cursor in this class uses this database, and its change
  // tracking drives observeAll.
  private final RoomDatabase db;

  // Builds and binds the INSERT OR REPLACE used only by upsert.
  private final EntityInsertionAdapter<PermissionGrant> insertionAdapterOfPermissionGrant;

  // Both delete statements are compiled once and reused; each acquire() below is released in a
  // finally block so a failed delete still frees it.
  private final SharedSQLiteStatement preparedStmtOfDeleteByOrigin;

  private final SharedSQLiteStatement preparedStmtOfDeleteSpecific;

  public PermissionGrantDao_Impl(final RoomDatabase db) {
    this.db = db;
    this.insertionAdapterOfPermissionGrant = new EntityInsertionAdapter<PermissionGrant>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // INSERT OR REPLACE overwrites any existing row that conflicts on a unique key, so
        // deciding again for the same pair replaces the earlier decision instead of failing.
        return "INSERT OR REPLACE INTO `permission_grants` (`origin`,`resource`,`granted`,`decidedAt`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PermissionGrant entity) {
        statement.bindString(1, entity.getOrigin());
        statement.bindString(2, entity.getResource());
        // The boolean is stored as an integer: true becomes 1 and false becomes 0.
        final int _tmp2 = entity.getGranted() ? 1 : 0;
        statement.bindLong(3, _tmp2);
        statement.bindLong(4, entity.getDecidedAt());
      }
    };
    this.preparedStmtOfDeleteByOrigin = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM permission_grants WHERE origin = ?";
        return _query;
      }
    };
    this.preparedStmtOfDeleteSpecific = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM permission_grants WHERE origin = ? AND resource = ?";
        return _query;
      }
    };
  }

  @Override
  public Object lookup(final String origin, final String resource, final Continuation<? super PermissionGrant> $completion) {
    // Both arguments must match exactly; LIMIT 1 stops after the first hit.
    final String _sql = "SELECT * FROM permission_grants WHERE origin = ? AND resource = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, origin);
    _argIndex = 2;
    _statement.bindString(_argIndex, resource);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<PermissionGrant>() {
      @Override
      @Nullable
      public PermissionGrant call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfOrigin = CursorUtil.getColumnIndexOrThrow(_cursor, "origin");
          final int _cursorIndexOfResource = CursorUtil.getColumnIndexOrThrow(_cursor, "resource");
          final int _cursorIndexOfGranted = CursorUtil.getColumnIndexOrThrow(_cursor, "granted");
          final int _cursorIndexOfDecidedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "decidedAt");
          final PermissionGrant _result;
          // With no matching row the call returns null, which is distinct from a stored row whose
          // granted is false.
          if (_cursor.moveToFirst()) {
            final String _tmpOrigin;
            _tmpOrigin = _cursor.getString(_cursorIndexOfOrigin);
            final String _tmpResource;
            _tmpResource = _cursor.getString(_cursorIndexOfResource);
            final boolean _tmpGranted;
            final int _tmpGranted_int;
            _tmpGranted_int = _cursor.getInt(_cursorIndexOfGranted);
            // Any nonzero stored value reads as granted, not just 1.
            _tmpGranted = _tmpGranted_int != 0;
            final long _tmpDecidedAt;
            _tmpDecidedAt = _cursor.getLong(_cursorIndexOfDecidedAt);
            _result = new PermissionGrant(_tmpOrigin,_tmpResource,_tmpGranted,_tmpDecidedAt);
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
  public Object upsert(final PermissionGrant g, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The insert commits only if it returns normally; an exception leaves
        // setTransactionSuccessful uncalled, so endTransaction rolls back.
        db.beginTransaction();
        try {
          insertionAdapterOfPermissionGrant.insert(g);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteByOrigin(final String origin, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = preparedStmtOfDeleteByOrigin.acquire();
        int _argIndex = 1;
        // Deletes every resource's grant for this origin in one statement; an unknown origin
        // deletes nothing.
        _stmt.bindString(_argIndex, origin);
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
          preparedStmtOfDeleteByOrigin.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteSpecific(final String origin, final String resource, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = preparedStmtOfDeleteSpecific.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, origin);
        _argIndex = 2;
        // Both values are bound before the transaction starts; only the row matching both origin
        // and resource is removed.
        _stmt.bindString(_argIndex, resource);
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
          preparedStmtOfDeleteSpecific.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<PermissionGrant>> observeAll() {
    // No arguments, so the query is acquired with zero bind slots; the newest decision comes
    // first.
    final String _sql = "SELECT * FROM permission_grants ORDER BY decidedAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The Flow re-runs the callable and emits a fresh list whenever Room reports a change to
    // `permission_grants`.
    return CoroutinesRoom.createFlow(db, false, new String[] {"permission_grants"}, new Callable<List<PermissionGrant>>() {
      @Override
      @NonNull
      public List<PermissionGrant> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfOrigin = CursorUtil.getColumnIndexOrThrow(_cursor, "origin");
          final int _cursorIndexOfResource = CursorUtil.getColumnIndexOrThrow(_cursor, "resource");
          final int _cursorIndexOfGranted = CursorUtil.getColumnIndexOrThrow(_cursor, "granted");
          final int _cursorIndexOfDecidedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "decidedAt");
          // getCount() only presizes the list; an empty table yields an empty list.
          final List<PermissionGrant> _result = new ArrayList<PermissionGrant>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PermissionGrant _item;
            final String _tmpOrigin;
            _tmpOrigin = _cursor.getString(_cursorIndexOfOrigin);
            final String _tmpResource;
            _tmpResource = _cursor.getString(_cursorIndexOfResource);
            final boolean _tmpGranted;
            final int _tmpGranted_int;
            _tmpGranted_int = _cursor.getInt(_cursorIndexOfGranted);
            _tmpGranted = _tmpGranted_int != 0;
            final long _tmpDecidedAt;
            _tmpDecidedAt = _cursor.getLong(_cursorIndexOfDecidedAt);
            _item = new PermissionGrant(_tmpOrigin,_tmpResource,_tmpGranted,_tmpDecidedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The same query backs every re-run of the Flow, so it is released only when this callable
      // is finalized.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // The boolean is converted by hand above and the rest are String and long, so no type converter
  // is needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
