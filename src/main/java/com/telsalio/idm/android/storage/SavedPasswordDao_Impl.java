/*
 * Stores and queries rows of the saved_passwords table through Room, mapping each row to a
 * seven-field SavedPassword. The writes, upsert, update, deleteById and clear, are suspend calls
 * that run inside a transaction on Room's transaction dispatcher. observeAll returns a Flow that
 * re-queries whenever the table changes, while byOrigin and byOriginUser are one-shot reads. Every
 * method works on the same RoomDatabase. The adapters and the two shared DELETE statements are
 * built once in the constructor and reused across calls, so each shared statement has to be
 * acquired and released in pairs.
 */
package com.telsalio.idm.android.storage;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
public final class SavedPasswordDao_Impl implements SavedPasswordDao {
  private final RoomDatabase db;

  // upsert uses this adapter. A row whose id conflicts with the bound one is replaced rather than
  // rejected.
  private final EntityInsertionAdapter<SavedPassword> insertionAdapterOfSavedPassword;

  // update uses this adapter. It only changes an existing row and never inserts one.
  private final EntityDeletionOrUpdateAdapter<SavedPassword> updateAdapterOfSavedPassword;

  private final SharedSQLiteStatement preparedStmtOfDeleteById;

  private final SharedSQLiteStatement preparedStmtOfClear;

  public SavedPasswordDao_Impl(final RoomDatabase db) {
    this.db = db;
    this.insertionAdapterOfSavedPassword = new EntityInsertionAdapter<SavedPassword>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif binds an id of 0 as NULL, so such a password is inserted without an explicit key.
        // A nonzero id replaces any row that already has that id.
        return "INSERT OR REPLACE INTO `saved_passwords` (`id`,`origin`,`username`,`passwordCipher`,`passwordIv`,`createdAt`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SavedPassword entity) {
        // The bind positions 1 to 7 must follow the column order in the INSERT above.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getOrigin());
        statement.bindString(3, entity.getUsername());
        statement.bindString(4, entity.getPasswordCipher());
        statement.bindString(5, entity.getPasswordIv());
        statement.bindLong(6, entity.getCreatedAt());
        statement.bindLong(7, entity.getUpdatedAt());
      }
    };
    this.updateAdapterOfSavedPassword = new EntityDeletionOrUpdateAdapter<SavedPassword>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT makes a constraint violation throw. Because setTransactionSuccessful is then
        // never reached in update, the whole transaction rolls back.
        return "UPDATE OR ABORT `saved_passwords` SET `id` = ?,`origin` = ?,`username` = ?,`passwordCipher` = ?,`passwordIv` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SavedPassword entity) {
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getOrigin());
        statement.bindString(3, entity.getUsername());
        statement.bindString(4, entity.getPasswordCipher());
        statement.bindString(5, entity.getPasswordIv());
        statement.bindLong(6, entity.getCreatedAt());
        statement.bindLong(7, entity.getUpdatedAt());
        // The id is bound twice, once for SET and once for WHERE. For a password with id 12 the
        // statement becomes SET id = 12 ... WHERE id = 12, so the key itself never changes.
        statement.bindLong(8, entity.getId());
      }
    };
    this.preparedStmtOfDeleteById = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM saved_passwords WHERE id = ?";
        return _query;
      }
    };
    this.preparedStmtOfClear = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        // This DELETE has no WHERE clause and no placeholders, so it empties the whole table.
        final String _query = "DELETE FROM saved_passwords";
        return _query;
      }
    };
  }

  @Override
  public Object upsert(final SavedPassword savedPassword,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The insert is wrapped in an explicit transaction so it either commits fully or rolls
        // back when insert throws.
        db.beginTransaction();
        try {
          insertionAdapterOfSavedPassword.insert(savedPassword);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object update(final SavedPassword savedPassword,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          // handle returns the number of rows changed, and that count is discarded. An update
          // whose id matches no row therefore completes silently with nothing written.
          updateAdapterOfSavedPassword.handle(savedPassword);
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
        // The id is bound before the transaction opens. On a later call the same shared statement
        // is rebound with that call's id.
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
          // The release runs in the outer finally so the shared statement goes back to the pool
          // even if the delete or the transaction throws.
          preparedStmtOfDeleteById.release(_stmt);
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
        // No bind step is needed because the statement has no arguments. On an empty table it
        // deletes zero rows and still succeeds.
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
          // The release must follow every acquire, including the failure path, or later clear
          // calls could not reuse the statement.
          preparedStmtOfClear.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<SavedPassword>> observeAll() {
    // Rows are ordered by updatedAt, most recently changed first. Ties keep no defined order.
    final String _sql = "SELECT * FROM saved_passwords ORDER BY updatedAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The Flow re-runs this callable after every write to saved_passwords and reuses the one
    // _statement each time. That is why the statement is not released in the callable's finally.
    return CoroutinesRoom.createFlow(db, false, new String[] {"saved_passwords"}, new Callable<List<SavedPassword>>() {
      @Override
      @NonNull
      public List<SavedPassword> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfOrigin = CursorUtil.getColumnIndexOrThrow(_cursor, "origin");
          final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
          final int _cursorIndexOfPasswordCipher = CursorUtil.getColumnIndexOrThrow(_cursor, "passwordCipher");
          final int _cursorIndexOfPasswordIv = CursorUtil.getColumnIndexOrThrow(_cursor, "passwordIv");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          // The list is sized from the cursor's row count. An empty table emits an empty list, not
          // null.
          final List<SavedPassword> _result = new ArrayList<SavedPassword>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SavedPassword _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpOrigin;
            _tmpOrigin = _cursor.getString(_cursorIndexOfOrigin);
            final String _tmpUsername;
            _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
            final String _tmpPasswordCipher;
            _tmpPasswordCipher = _cursor.getString(_cursorIndexOfPasswordCipher);
            final String _tmpPasswordIv;
            _tmpPasswordIv = _cursor.getString(_cursorIndexOfPasswordIv);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new SavedPassword(_tmpId,_tmpOrigin,_tmpUsername,_tmpPasswordCipher,_tmpPasswordIv,_tmpCreatedAt,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The shared SELECT is released only when the callable object is finalized, because the
        // Flow may need it for any number of re-queries.
        _statement.release();
      }
    });
  }

  @Override
  public Object byOrigin(final String origin,
      final Continuation<? super List<SavedPassword>> $completion) {
    // The origin must match exactly. With no ORDER BY, rows come back in whatever order SQLite
    // reads them.
    final String _sql = "SELECT * FROM saved_passwords WHERE origin = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The argument is bound on the caller's side, before execute runs the callable. A fresh
    // statement is acquired for each call.
    _statement.bindString(_argIndex, origin);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Passing false runs the read outside a transaction, since a single SELECT needs none.
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<SavedPassword>>() {
      @Override
      @NonNull
      public List<SavedPassword> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfOrigin = CursorUtil.getColumnIndexOrThrow(_cursor, "origin");
          final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
          final int _cursorIndexOfPasswordCipher = CursorUtil.getColumnIndexOrThrow(_cursor, "passwordCipher");
          final int _cursorIndexOfPasswordIv = CursorUtil.getColumnIndexOrThrow(_cursor, "passwordIv");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          // The result is an empty list, not null, when no row has this origin.
          final List<SavedPassword> _result = new ArrayList<SavedPassword>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SavedPassword _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpOrigin;
            _tmpOrigin = _cursor.getString(_cursorIndexOfOrigin);
            final String _tmpUsername;
            _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
            final String _tmpPasswordCipher;
            _tmpPasswordCipher = _cursor.getString(_cursorIndexOfPasswordCipher);
            final String _tmpPasswordIv;
            _tmpPasswordIv = _cursor.getString(_cursorIndexOfPasswordIv);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new SavedPassword(_tmpId,_tmpOrigin,_tmpUsername,_tmpPasswordCipher,_tmpPasswordIv,_tmpCreatedAt,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // The statement is released here, unlike in observeAll, because it serves exactly one
          // query.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object byOriginUser(final String origin, final String username,
      final Continuation<? super SavedPassword> $completion) {
    // LIMIT 1 with no ORDER BY means that if several rows share the same origin and username,
    // which one is returned is not defined.
    final String _sql = "SELECT * FROM saved_passwords WHERE origin = ? AND username = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, origin);
    _argIndex = 2;
    // The arguments bind in the order of the placeholders: origin first, then username.
    _statement.bindString(_argIndex, username);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<SavedPassword>() {
      @Override
      @Nullable
      public SavedPassword call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfOrigin = CursorUtil.getColumnIndexOrThrow(_cursor, "origin");
          final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
          final int _cursorIndexOfPasswordCipher = CursorUtil.getColumnIndexOrThrow(_cursor, "passwordCipher");
          final int _cursorIndexOfPasswordIv = CursorUtil.getColumnIndexOrThrow(_cursor, "passwordIv");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final SavedPassword _result;
          // moveToFirst returns false when no row matches, and that is the only case that yields
          // null.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpOrigin;
            _tmpOrigin = _cursor.getString(_cursorIndexOfOrigin);
            final String _tmpUsername;
            _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
            final String _tmpPasswordCipher;
            _tmpPasswordCipher = _cursor.getString(_cursorIndexOfPasswordCipher);
            final String _tmpPasswordIv;
            _tmpPasswordIv = _cursor.getString(_cursorIndexOfPasswordIv);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _result = new SavedPassword(_tmpId,_tmpOrigin,_tmpUsername,_tmpPasswordCipher,_tmpPasswordIv,_tmpCreatedAt,_tmpUpdatedAt);
          } else {
            // The caller receives null rather than an exception when no row matches.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // The statement is released after the single read, even when mapping the row throws.
          _statement.release();
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // The list is empty because every column is a long or a String, so no type converter is
    // required.
    return Collections.emptyList();
  }
}
