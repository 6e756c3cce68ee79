/*
 * Stores and reads DownloadItem records in the SQLite table downloads through Room, as the
 * DownloadDao implementation. Each DownloadItem maps to twelve columns; the state and protocol
 * enums pass through the two converter fields as text on the way in and out. Every suspending
 * method wraps its work in a Callable handed to CoroutinesRoom.execute. Writes run inside an
 * explicit transaction, and single-row reads and list reads carry a cancellation signal.
 * observeAll instead returns a Flow that re-runs its query whenever Room reports the downloads
 * table changed. The prepared statements and adapters are built once in the constructor and shared
 * across calls, so each acquire of a shared statement is paired with a release in a finally block.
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

/**
 * Each method with a Continuation parameter is the Java shape of a Kotlin suspend function: it
 * returns either the result or the coroutine-suspended marker, and the caller's coroutine resumes
 * with the Callable's value.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DownloadDao_Impl implements DownloadDao {
  // The one database every adapter, shared statement and query in this class runs against. It is
  // also the object whose transaction methods each write wraps around its statement.
  private final RoomDatabase db;

  // Builds and binds the full-row INSERT used only by insert.
  private final EntityInsertionAdapter<DownloadItem> insertionAdapterOfDownloadItem;

  // Builds and binds the full-row UPDATE keyed by id, used only by update.
  private final EntityDeletionOrUpdateAdapter<DownloadItem> updateAdapterOfDownloadItem;

  // Builds and binds the DELETE keyed by id, used only by delete(DownloadItem).
  private final EntityDeletionOrUpdateAdapter<DownloadItem> deletionAdapterOfDownloadItem;

  // Each SharedSQLiteStatement below compiles its SQL once and hands the same statement back on
  // later acquire calls while it is not in use. Every method that uses one must call release when
  // done so the next caller can reuse it.
  private final SharedSQLiteStatement preparedStmtOfDeleteById;

  private final SharedSQLiteStatement preparedStmtOfUpdateProgress;

  private final SharedSQLiteStatement preparedStmtOfUpdateState;

  private final SharedSQLiteStatement preparedStmtOfMarkError;

  private final SharedSQLiteStatement preparedStmtOfMarkDone;

  private final SharedSQLiteStatement preparedStmtOfDeleteByState;

  private final SharedSQLiteStatement preparedStmtOfDeleteAll;

  // A single instance serves every bind and every read in this class, so enum-to-text and
  // text-to-enum mapping is consistent between writes and queries.
  private final DownloadStateConverter __downloadStateConverter = new DownloadStateConverter();

  // Shared the same way as the state converter, for the protocol column.
  private final DownloadProtocolConverter __downloadProtocolConverter = new DownloadProtocolConverter();

  // Only defines the adapters and statements here; no SQL is compiled until a method first uses
  // one.
  public DownloadDao_Impl(final RoomDatabase db) {
    this.db = db;
    this.insertionAdapterOfDownloadItem = new EntityInsertionAdapter<DownloadItem>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The id is bound through nullif(?, 0): an item whose id is 0 writes NULL into id, which
        // lets SQLite choose the key for an integer primary key, while an id of 7 is stored as 7.
        // OR ABORT makes a constraint conflict, such as an existing id, throw and undo the
        // statement.
        return "INSERT OR ABORT INTO `downloads` (`id`,`url`,`fileName`,`state`,`totalBytes`,`downloadedBytes`,`createdAt`,`updatedAt`,`errorMessage`,`destinationPath`,`audioUrl`,`protocol`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds parameters in the column order of the INSERT, 1 for id through 12 for protocol.
      // Reordering either list without the other would store values in the wrong columns.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DownloadItem entity) {
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getUrl());
        statement.bindString(3, entity.getFileName());
        // The state enum is stored as the text returned by DownloadStateConverter.toString. The
        // SQL in pending compares against that text.
        final String _tmp3 = __downloadStateConverter.toString(entity.getState());
        statement.bindString(4, _tmp3);
        statement.bindLong(5, entity.getTotalBytes());
        statement.bindLong(6, entity.getDownloadedBytes());
        statement.bindLong(7, entity.getCreatedAt());
        statement.bindLong(8, entity.getUpdatedAt());
        // The three optional columns get an explicit NULL bind when the getter returns null; the
        // other text columns are bound with bindString directly.
        if (entity.getErrorMessage() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getErrorMessage());
        }
        if (entity.getDestinationPath() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getDestinationPath());
        }
        if (entity.getAudioUrl() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getAudioUrl());
        }
        // The protocol is stored as the converter's text form and read back through fromString in
        // every query below.
        final String _tmp11 = __downloadProtocolConverter.toString(entity.getProtocol());
        statement.bindString(12, _tmp11);
      }
    };
    // Rewrites every column of the row whose id matches the item, so fields the caller did not
    // change are written back with whatever values the item holds.
    this.updateAdapterOfDownloadItem = new EntityDeletionOrUpdateAdapter<DownloadItem>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // If no row has the item's id, the UPDATE matches nothing and changes nothing without
        // raising an error.
        return "UPDATE OR ABORT `downloads` SET `id` = ?,`url` = ?,`fileName` = ?,`state` = ?,`totalBytes` = ?,`downloadedBytes` = ?,`createdAt` = ?,`updatedAt` = ?,`errorMessage` = ?,`destinationPath` = ?,`audioUrl` = ?,`protocol` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DownloadItem entity) {
        // Parameters 1 to 12 follow the SET list; parameter 13 feeds the WHERE clause.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getUrl());
        statement.bindString(3, entity.getFileName());
        final String _tmp3 = __downloadStateConverter.toString(entity.getState());
        statement.bindString(4, _tmp3);
        statement.bindLong(5, entity.getTotalBytes());
        statement.bindLong(6, entity.getDownloadedBytes());
        statement.bindLong(7, entity.getCreatedAt());
        statement.bindLong(8, entity.getUpdatedAt());
        if (entity.getErrorMessage() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getErrorMessage());
        }
        if (entity.getDestinationPath() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getDestinationPath());
        }
        if (entity.getAudioUrl() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getAudioUrl());
        }
        final String _tmp11 = __downloadProtocolConverter.toString(entity.getProtocol());
        statement.bindString(12, _tmp11);
        // The id is bound both as the new value (1) and as the key (13). For an item with id 5,
        // the statement sets id = 5 where id = 5, so update never moves a row to a different key.
        statement.bindLong(13, entity.getId());
      }
    };
    // Only the item's id matters for deletion; all other fields are ignored.
    this.deletionAdapterOfDownloadItem = new EntityDeletionOrUpdateAdapter<DownloadItem>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // A missing id deletes nothing and is not an error.
        return "DELETE FROM `downloads` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DownloadItem entity) {
        statement.bindLong(1, entity.getId());
      }
    };
    this.preparedStmtOfDeleteById = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM downloads WHERE id = ?";
        return _query;
      }
    };
    // The parameter order of the SQL differs from updateProgress's argument order; see the binds
    // in that method.
    this.preparedStmtOfUpdateProgress = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        // Writes only the byte counters and timestamp, leaving state, paths and errors untouched.
        final String _query = "UPDATE downloads SET downloadedBytes = ?, totalBytes = ?, updatedAt = ? WHERE id = ?";
        return _query;
      }
    };
    // Changes state and timestamp only; errorMessage keeps whatever it held before.
    this.preparedStmtOfUpdateState = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE downloads SET state = ?, updatedAt = ? WHERE id = ?";
        return _query;
      }
    };
    // Sets state, message and timestamp in one statement, so readers never see the new message
    // with the old state.
    this.preparedStmtOfMarkError = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE downloads SET state = ?, errorMessage = ?, updatedAt = ? WHERE id = ?";
        return _query;
      }
    };
    // Writes whatever state the caller passes together with the path; nothing here forces a
    // particular state.
    this.preparedStmtOfMarkDone = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE downloads SET state = ?, destinationPath = ?, updatedAt = ? WHERE id = ?";
        return _query;
      }
    };
    // Removes every row whose stored state text equals the bound value.
    this.preparedStmtOfDeleteByState = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM downloads WHERE state = ?";
        return _query;
      }
    };
    // Empties the table without dropping it.
    this.preparedStmtOfDeleteAll = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM downloads";
        return _query;
      }
    };
  }

  // The true flag asks Room to run this Callable on its transaction executor. The result is the
  // new row id from the INSERT.
  @Override
  public Object insert(final DownloadItem item, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // If the insert throws, setTransactionSuccessful is never reached, and endTransaction in
        // the finally block rolls the insert back.
        db.beginTransaction();
        try {
          // insertAndReturnId binds the item through the insertion adapter, executes the INSERT
          // and returns the row id SQLite reports for the new row.
          final Long _result = insertionAdapterOfDownloadItem.insertAndReturnId(item);
          db.setTransactionSuccessful();
          return _result;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  // Runs the full-row UPDATE in a transaction. The number of rows changed is discarded, so a
  // missing id completes normally.
  @Override
  public Object update(final DownloadItem item, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          updateAdapterOfDownloadItem.handle(item);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  // Deletes by the item's id in a transaction. As with update, an id with no row completes
  // normally.
  @Override
  public Object delete(final DownloadItem item, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          deletionAdapterOfDownloadItem.handle(item);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  // Deletes by a bare id without needing a DownloadItem.
  @Override
  public Object deleteById(final long id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // acquire returns the shared compiled statement. The id is bound before the try blocks,
        // and the outer finally releases the statement whether the bind-then-execute path succeeds
        // or throws.
        final SupportSQLiteStatement _stmt = preparedStmtOfDeleteById.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        // The transaction is nested inside the release block, so the transaction always ends
        // before the statement goes back to the shared slot.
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

  // Returns a Flow of all rows, newest createdAt first. Room re-runs the Callable each time the
  // downloads table is invalidated, so collectors get a fresh full list after every write through
  // this DAO.
  @Override
  public Flow<List<DownloadItem>> observeAll() {
    final String _sql = "SELECT * FROM downloads ORDER BY createdAt DESC";
    // The query object is acquired once for the Flow's whole life, not once per run, because the
    // Callable may execute many times.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The false flag means each read runs outside a transaction. The table array names the only
    // table whose changes trigger a re-query.
    return CoroutinesRoom.createFlow(db, false, new String[] {"downloads"}, new Callable<List<DownloadItem>>() {
      @Override
      @NonNull
      public List<DownloadItem> call() throws Exception {
        // Each run opens its own cursor and closes it in the finally block.
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Columns are looked up by name rather than by position from SELECT *. A column missing
          // from the result makes getColumnIndexOrThrow throw instead of reading the wrong field.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
          final int _cursorIndexOfDownloadedBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadedBytes");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
          final int _cursorIndexOfDestinationPath = CursorUtil.getColumnIndexOrThrow(_cursor, "destinationPath");
          final int _cursorIndexOfAudioUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "audioUrl");
          final int _cursorIndexOfProtocol = CursorUtil.getColumnIndexOrThrow(_cursor, "protocol");
          // The list is pre-sized to the cursor's row count. An empty table yields an empty list,
          // never null.
          final List<DownloadItem> _result = new ArrayList<DownloadItem>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DownloadItem _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            final String _tmpFileName;
            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            final DownloadState _tmpState;
            // Turns the stored text back into a DownloadState; the result depends entirely on
            // DownloadStateConverter.fromString.
            _tmpState = __downloadStateConverter.fromString(_cursor.getString(_cursorIndexOfState));
            final long _tmpTotalBytes;
            _tmpTotalBytes = _cursor.getLong(_cursorIndexOfTotalBytes);
            final long _tmpDownloadedBytes;
            _tmpDownloadedBytes = _cursor.getLong(_cursorIndexOfDownloadedBytes);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final String _tmpErrorMessage;
            // NULL in any of the three optional columns becomes a null field in the DownloadItem.
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final String _tmpDestinationPath;
            if (_cursor.isNull(_cursorIndexOfDestinationPath)) {
              _tmpDestinationPath = null;
            } else {
              _tmpDestinationPath = _cursor.getString(_cursorIndexOfDestinationPath);
            }
            final String _tmpAudioUrl;
            if (_cursor.isNull(_cursorIndexOfAudioUrl)) {
              _tmpAudioUrl = null;
            } else {
              _tmpAudioUrl = _cursor.getString(_cursorIndexOfAudioUrl);
            }
            final DownloadProtocol _tmpProtocol;
            // The protocol text is mapped back through the same converter instance that wrote it.
            _tmpProtocol = __downloadProtocolConverter.fromString(_cursor.getString(_cursorIndexOfProtocol));
            _item = new DownloadItem(_tmpId,_tmpUrl,_tmpFileName,_tmpState,_tmpTotalBytes,_tmpDownloadedBytes,_tmpCreatedAt,_tmpUpdatedAt,_tmpErrorMessage,_tmpDestinationPath,_tmpAudioUrl,_tmpProtocol);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled query is returned only when the Callable object is finalized, since no single
      // run of the Flow knows it is the last.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Looks up one row by id and completes with null when no row has that id.
  @Override
  public Object byId(final long id, final Continuation<? super DownloadItem> $completion) {
    final String _sql = "SELECT * FROM downloads WHERE id = ?";
    // The 1 reserves one bind slot for the id parameter.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // Lets CoroutinesRoom cancel the running SQLite query if the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<DownloadItem>() {
      @Override
      @Nullable
      public DownloadItem call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
          final int _cursorIndexOfDownloadedBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadedBytes");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
          final int _cursorIndexOfDestinationPath = CursorUtil.getColumnIndexOrThrow(_cursor, "destinationPath");
          final int _cursorIndexOfAudioUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "audioUrl");
          final int _cursorIndexOfProtocol = CursorUtil.getColumnIndexOrThrow(_cursor, "protocol");
          final DownloadItem _result;
          // Only the first row is read. An id match yields at most one row when id is the key, so
          // any later rows are ignored.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            final String _tmpFileName;
            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            final DownloadState _tmpState;
            _tmpState = __downloadStateConverter.fromString(_cursor.getString(_cursorIndexOfState));
            final long _tmpTotalBytes;
            _tmpTotalBytes = _cursor.getLong(_cursorIndexOfTotalBytes);
            final long _tmpDownloadedBytes;
            _tmpDownloadedBytes = _cursor.getLong(_cursorIndexOfDownloadedBytes);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final String _tmpDestinationPath;
            if (_cursor.isNull(_cursorIndexOfDestinationPath)) {
              _tmpDestinationPath = null;
            } else {
              _tmpDestinationPath = _cursor.getString(_cursorIndexOfDestinationPath);
            }
            final String _tmpAudioUrl;
            if (_cursor.isNull(_cursorIndexOfAudioUrl)) {
              _tmpAudioUrl = null;
            } else {
              _tmpAudioUrl = _cursor.getString(_cursorIndexOfAudioUrl);
            }
            final DownloadProtocol _tmpProtocol;
            _tmpProtocol = __downloadProtocolConverter.fromString(_cursor.getString(_cursorIndexOfProtocol));
            _result = new DownloadItem(_tmpId,_tmpUrl,_tmpFileName,_tmpState,_tmpTotalBytes,_tmpDownloadedBytes,_tmpCreatedAt,_tmpUpdatedAt,_tmpErrorMessage,_tmpDestinationPath,_tmpAudioUrl,_tmpProtocol);
          } else {
            // No matching row ends here with a null result rather than an exception.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // Unlike observeAll, this query runs once, so the pooled statement is released right
          // after the cursor closes.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Loads items in the Queued, Running or Paused states, oldest createdAt first, as a one-time
  // list.
  @Override
  public Object pending(final Continuation<? super List<DownloadItem>> $completion) {
    // These state names are literal text compared against what DownloadStateConverter.toString
    // writes. Rows only match while that converter stores exactly these names, and any other
    // state, such as a finished or failed one, is excluded.
    final String _sql = "SELECT * FROM downloads WHERE state = 'Queued' OR state = 'Running' OR state = 'Paused' ORDER BY createdAt ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<DownloadItem>>() {
      @Override
      @NonNull
      public List<DownloadItem> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
          final int _cursorIndexOfDownloadedBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadedBytes");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
          final int _cursorIndexOfDestinationPath = CursorUtil.getColumnIndexOrThrow(_cursor, "destinationPath");
          final int _cursorIndexOfAudioUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "audioUrl");
          final int _cursorIndexOfProtocol = CursorUtil.getColumnIndexOrThrow(_cursor, "protocol");
          // Returns an empty list when nothing is in those three states.
          final List<DownloadItem> _result = new ArrayList<DownloadItem>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DownloadItem _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            final String _tmpFileName;
            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            final DownloadState _tmpState;
            _tmpState = __downloadStateConverter.fromString(_cursor.getString(_cursorIndexOfState));
            final long _tmpTotalBytes;
            _tmpTotalBytes = _cursor.getLong(_cursorIndexOfTotalBytes);
            final long _tmpDownloadedBytes;
            _tmpDownloadedBytes = _cursor.getLong(_cursorIndexOfDownloadedBytes);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final String _tmpDestinationPath;
            if (_cursor.isNull(_cursorIndexOfDestinationPath)) {
              _tmpDestinationPath = null;
            } else {
              _tmpDestinationPath = _cursor.getString(_cursorIndexOfDestinationPath);
            }
            final String _tmpAudioUrl;
            if (_cursor.isNull(_cursorIndexOfAudioUrl)) {
              _tmpAudioUrl = null;
            } else {
              _tmpAudioUrl = _cursor.getString(_cursorIndexOfAudioUrl);
            }
            final DownloadProtocol _tmpProtocol;
            _tmpProtocol = __downloadProtocolConverter.fromString(_cursor.getString(_cursorIndexOfProtocol));
            _item = new DownloadItem(_tmpId,_tmpUrl,_tmpFileName,_tmpState,_tmpTotalBytes,_tmpDownloadedBytes,_tmpCreatedAt,_tmpUpdatedAt,_tmpErrorMessage,_tmpDestinationPath,_tmpAudioUrl,_tmpProtocol);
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

  // Updates progress for one row. For updateProgress(5, 1024, 4096, t), row 5 gets downloadedBytes
  // 1024, totalBytes 4096 and updatedAt t.
  @Override
  public Object updateProgress(final long id, final long bytes, final long total, final long updatedAt, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Binds follow the SQL's placeholder order, not the method's argument order: bytes goes to
        // 1, total to 2, updatedAt to 3, and id goes last to 4 for the WHERE clause.
        final SupportSQLiteStatement _stmt = preparedStmtOfUpdateProgress.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, bytes);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, total);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, id);
        try {
          db.beginTransaction();
          try {
            // An id with no row changes nothing and completes normally. The count returned by
            // executeUpdateDelete is not checked.
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          preparedStmtOfUpdateProgress.release(_stmt);
        }
      }
    }, $completion);
  }

  // Moves one row to a new state and stamps updatedAt, converting the enum to its stored text
  // first.
  @Override
  public Object updateState(final long id, final DownloadState state, final long updatedAt, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = preparedStmtOfUpdateState.acquire();
        int _argIndex = 1;
        // The text written here is what pending's literal comparison and byState's bound
        // comparison later match against.
        final String _tmpState = __downloadStateConverter.toString(state);
        _stmt.bindString(_argIndex, _tmpState);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 3;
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
          preparedStmtOfUpdateState.release(_stmt);
        }
      }
    }, $completion);
  }

  // Records a failure on one row: the given state, the message and the timestamp, all in one
  // statement inside a transaction.
  @Override
  public Object markError(final long id, final String message, final DownloadState state, final long updatedAt, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = preparedStmtOfMarkError.acquire();
        int _argIndex = 1;
        final String _tmpState = __downloadStateConverter.toString(state);
        _stmt.bindString(_argIndex, _tmpState);
        _argIndex = 2;
        // The message is bound with bindString in slot 2, between the state in 1 and updatedAt in
        // 3.
        _stmt.bindString(_argIndex, message);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 4;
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
          preparedStmtOfMarkError.release(_stmt);
        }
      }
    }, $completion);
  }

  // Records completion on one row: the given state, the destination path and the timestamp. The
  // state written is whatever the caller passes.
  @Override
  public Object markDone(final long id, final String path, final DownloadState state, final long updatedAt, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = preparedStmtOfMarkDone.acquire();
        int _argIndex = 1;
        final String _tmpState = __downloadStateConverter.toString(state);
        _stmt.bindString(_argIndex, _tmpState);
        _argIndex = 2;
        // The path lands in destinationPath through slot 2. The id in slot 4 selects the row.
        _stmt.bindString(_argIndex, path);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 4;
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
          preparedStmtOfMarkDone.release(_stmt);
        }
      }
    }, $completion);
  }

  // Same query and ordering as observeAll, newest first, but it runs once and returns a plain
  // list. Later writes do not update this result.
  @Override
  public Object snapshotAll(final Continuation<? super List<DownloadItem>> $completion) {
    final String _sql = "SELECT * FROM downloads ORDER BY createdAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<DownloadItem>>() {
      @Override
      @NonNull
      public List<DownloadItem> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
          final int _cursorIndexOfDownloadedBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadedBytes");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
          final int _cursorIndexOfDestinationPath = CursorUtil.getColumnIndexOrThrow(_cursor, "destinationPath");
          final int _cursorIndexOfAudioUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "audioUrl");
          final int _cursorIndexOfProtocol = CursorUtil.getColumnIndexOrThrow(_cursor, "protocol");
          final List<DownloadItem> _result = new ArrayList<DownloadItem>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DownloadItem _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            final String _tmpFileName;
            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            final DownloadState _tmpState;
            _tmpState = __downloadStateConverter.fromString(_cursor.getString(_cursorIndexOfState));
            final long _tmpTotalBytes;
            _tmpTotalBytes = _cursor.getLong(_cursorIndexOfTotalBytes);
            final long _tmpDownloadedBytes;
            _tmpDownloadedBytes = _cursor.getLong(_cursorIndexOfDownloadedBytes);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final String _tmpDestinationPath;
            if (_cursor.isNull(_cursorIndexOfDestinationPath)) {
              _tmpDestinationPath = null;
            } else {
              _tmpDestinationPath = _cursor.getString(_cursorIndexOfDestinationPath);
            }
            final String _tmpAudioUrl;
            if (_cursor.isNull(_cursorIndexOfAudioUrl)) {
              _tmpAudioUrl = null;
            } else {
              _tmpAudioUrl = _cursor.getString(_cursorIndexOfAudioUrl);
            }
            final DownloadProtocol _tmpProtocol;
            _tmpProtocol = __downloadProtocolConverter.fromString(_cursor.getString(_cursorIndexOfProtocol));
            _item = new DownloadItem(_tmpId,_tmpUrl,_tmpFileName,_tmpState,_tmpTotalBytes,_tmpDownloadedBytes,_tmpCreatedAt,_tmpUpdatedAt,_tmpErrorMessage,_tmpDestinationPath,_tmpAudioUrl,_tmpProtocol);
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

  // Deletes all rows in one state. For example, passing a given state removes every row whose
  // stored text equals that state's converter output, possibly none.
  @Override
  public Object deleteByState(final DownloadState state, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = preparedStmtOfDeleteByState.acquire();
        int _argIndex = 1;
        final String _tmpState = __downloadStateConverter.toString(state);
        _stmt.bindString(_argIndex, _tmpState);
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
          preparedStmtOfDeleteByState.release(_stmt);
        }
      }
    }, $completion);
  }

  // Removes every row in one transaction. observeAll collectors then receive an empty list.
  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = preparedStmtOfDeleteAll.acquire();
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
          preparedStmtOfDeleteAll.release(_stmt);
        }
      }
    }, $completion);
  }

  // Loads all rows in the given state, oldest createdAt first. This is the opposite order to
  // observeAll and snapshotAll.
  @Override
  public Object byState(final DownloadState state, final Continuation<? super List<DownloadItem>> $completion) {
    // The state is bound as a parameter after conversion, so the match uses the converter's text
    // rather than a literal, unlike pending.
    final String _sql = "SELECT * FROM downloads WHERE state = ? ORDER BY createdAt ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final String _tmpState = __downloadStateConverter.toString(state);
    _statement.bindString(_argIndex, _tmpState);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<DownloadItem>>() {
      @Override
      @NonNull
      public List<DownloadItem> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
          final int _cursorIndexOfDownloadedBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadedBytes");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
          final int _cursorIndexOfDestinationPath = CursorUtil.getColumnIndexOrThrow(_cursor, "destinationPath");
          final int _cursorIndexOfAudioUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "audioUrl");
          final int _cursorIndexOfProtocol = CursorUtil.getColumnIndexOrThrow(_cursor, "protocol");
          final List<DownloadItem> _result = new ArrayList<DownloadItem>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DownloadItem _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            final String _tmpFileName;
            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            final DownloadState _tmpState;
            _tmpState = __downloadStateConverter.fromString(_cursor.getString(_cursorIndexOfState));
            final long _tmpTotalBytes;
            _tmpTotalBytes = _cursor.getLong(_cursorIndexOfTotalBytes);
            final long _tmpDownloadedBytes;
            _tmpDownloadedBytes = _cursor.getLong(_cursorIndexOfDownloadedBytes);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final String _tmpDestinationPath;
            if (_cursor.isNull(_cursorIndexOfDestinationPath)) {
              _tmpDestinationPath = null;
            } else {
              _tmpDestinationPath = _cursor.getString(_cursorIndexOfDestinationPath);
            }
            final String _tmpAudioUrl;
            if (_cursor.isNull(_cursorIndexOfAudioUrl)) {
              _tmpAudioUrl = null;
            } else {
              _tmpAudioUrl = _cursor.getString(_cursorIndexOfAudioUrl);
            }
            final DownloadProtocol _tmpProtocol;
            _tmpProtocol = __downloadProtocolConverter.fromString(_cursor.getString(_cursorIndexOfProtocol));
            _item = new DownloadItem(_tmpId,_tmpUrl,_tmpFileName,_tmpState,_tmpTotalBytes,_tmpDownloadedBytes,_tmpCreatedAt,_tmpUpdatedAt,_tmpErrorMessage,_tmpDestinationPath,_tmpAudioUrl,_tmpProtocol);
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

  // Reports no type converters that the database must supply. This class creates its own
  // DownloadStateConverter and DownloadProtocolConverter instances in its fields.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
