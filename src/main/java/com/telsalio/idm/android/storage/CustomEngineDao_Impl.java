/*
 * Stores and reads CustomEngineEntry rows in the `custom_engines` table through Room, exposing
 * suspend calls that run on Room's coroutine executor. The constructor builds the insert adapter
 * and the delete statement once, and every later call reuses them against the same RoomDatabase.
 * Writes run with the in-transaction flag set and also open their own explicit transaction. Reads
 * map rows to entries by looking up column names on the cursor. observeAll returns a Flow that
 * reruns its query whenever the table is invalidated, while snapshot and byKeyword run a query
 * once.
 */
package com.telsalio.idm.android.storage;

import android.database.Cursor;
import android.os.CancellationSignal;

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

public final class CustomEngineDao_Impl implements CustomEngineDao {
    private final RoomDatabase db;
    /**
     * Created once in the constructor and shared by every upsert call; it supplies the SQL and
     * binds an entry's fields onto it.
     */
    private final EntityInsertionAdapter<CustomEngineEntry> insertionAdapterOfCustomEngineEntry;
    /**
     * Holds a single reusable delete statement that deleteById acquires and must release after
     * each use.
     */
    private final SharedSQLiteStatement preparedStmtOfDeleteById;

    public CustomEngineDao_Impl(final RoomDatabase db) {
        this.db = db;
        this.insertionAdapterOfCustomEngineEntry = new EntityInsertionAdapter<CustomEngineEntry>(db) {
            @Override // androidx.room.EntityInsertionAdapter
            protected String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, so an entry built with id 0 is written
                // without an explicit id, while an id of 5 targets row 5. OR REPLACE overwrites a
                // row whose id or other unique key already matches instead of failing.
                return "INSERT OR REPLACE INTO `custom_engines` (`id`,`name`,`keyword`,`urlTemplate`,`addedAt`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override // androidx.room.EntityInsertionAdapter
            protected void bind(SupportSQLiteStatement statement, CustomEngineEntry entity) {
                // Bind indexes 1 to 5 follow the column order in the INSERT text, so reordering
                // either one without the other stores values in the wrong columns.
                statement.bindLong(1, entity.getId());
                statement.bindString(2, entity.getName());
                statement.bindString(3, entity.getKeyword());
                statement.bindString(4, entity.getUrlTemplate());
                statement.bindLong(5, entity.getAddedAt());
            }
        };
        this.preparedStmtOfDeleteById = new SharedSQLiteStatement(db) {
            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                return "DELETE FROM custom_engines WHERE id = ?";
            }
        };
    }

    @Override // com.telsalio.idm.android.storage.CustomEngineDao
    public Object upsert(final CustomEngineEntry entry, Continuation<? super Unit> continuation) {
        // The true argument asks CoroutinesRoom to run the callable as a write in a transaction.
        return CoroutinesRoom.execute(this.db, true, new Callable<Unit>() {
            @Override // java.util.concurrent.Callable
            public Unit call() throws Exception {
                // endTransaction sits in the finally block. If insert throws before
                // setTransactionSuccessful, the insert is rolled back rather than committed.
                CustomEngineDao_Impl.this.db.beginTransaction();
                try {
                    CustomEngineDao_Impl.this.insertionAdapterOfCustomEngineEntry.insert(entry);
                    CustomEngineDao_Impl.this.db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    CustomEngineDao_Impl.this.db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override // com.telsalio.idm.android.storage.CustomEngineDao
    public Object deleteById(final long id, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.db, true, new Callable<Unit>() {
            @Override // java.util.concurrent.Callable
            public Unit call() throws Exception {
                // The shared statement is bound before the transaction begins. The outer finally
                // returns it to the pool even when the delete throws.
                SupportSQLiteStatement stmt = CustomEngineDao_Impl.this.preparedStmtOfDeleteById.acquire();
                stmt.bindLong(1, id);
                try {
                    CustomEngineDao_Impl.this.db.beginTransaction();
                    try {
                        // An id with no matching row deletes nothing and raises no error, so
                        // deleting twice is harmless.
                        stmt.executeUpdateDelete();
                        CustomEngineDao_Impl.this.db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        CustomEngineDao_Impl.this.db.endTransaction();
                    }
                } finally {
                    CustomEngineDao_Impl.this.preparedStmtOfDeleteById.release(stmt);
                }
            }
        }, continuation);
    }

    @Override // com.telsalio.idm.android.storage.CustomEngineDao
    public Flow<List<CustomEngineEntry>> observeAll() {
        // Acquired once, outside the callable, because the Flow reruns the same statement on every
        // emission. It is released only from finalize, not after a query.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM custom_engines ORDER BY name ASC", 0);
        // Listing `custom_engines` registers the query with Room's invalidation tracking, so any
        // write to that table, including upsert and deleteById here, makes the Flow query again
        // and emit a fresh sorted list.
        return CoroutinesRoom.createFlow(this.db, false, new String[]{"custom_engines"}, new Callable<List<CustomEngineEntry>>() {
            @Override // java.util.concurrent.Callable
            public List<CustomEngineEntry> call() throws Exception {
                Cursor _cursor = DBUtil.query(CustomEngineDao_Impl.this.db, _statement, false, null);
                try {
                    int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    int _cursorIndexOfKeyword = CursorUtil.getColumnIndexOrThrow(_cursor, "keyword");
                    int _cursorIndexOfUrlTemplate = CursorUtil.getColumnIndexOrThrow(_cursor, "urlTemplate");
                    int _cursorIndexOfAddedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "addedAt");
                    // The row count sizes the list up front. An empty table yields an empty list,
                    // not null.
                    List<CustomEngineEntry> _result = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        // The constructor arguments follow the order id, name, keyword,
                        // urlTemplate, addedAt, taken from the column indexes looked up above.
                        CustomEngineEntry _item = new CustomEngineEntry(_cursor.getLong(_cursorIndexOfId), _cursor.getString(_cursorIndexOfName), _cursor.getString(_cursorIndexOfKeyword), _cursor.getString(_cursorIndexOfUrlTemplate), _cursor.getLong(_cursorIndexOfAddedAt));
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // The statement has to outlive every rerun of the query, so it is released only when
            // this callable is garbage-collected.
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override // com.telsalio.idm.android.storage.CustomEngineDao
    public Object snapshot(Continuation<? super List<CustomEngineEntry>> continuation) {
        // Same query as observeAll, but run once. The statement is released in the finally block
        // right after that single run.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM custom_engines ORDER BY name ASC", 0);
        // Passed to execute so that cancelling the calling coroutine can cancel the running query.
        CancellationSignal cancellationObj = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.db, false, cancellationObj, new Callable<List<CustomEngineEntry>>() {
            @Override // java.util.concurrent.Callable
            public List<CustomEngineEntry> call() throws Exception {
                Cursor _cursor = DBUtil.query(CustomEngineDao_Impl.this.db, _statement, false, null);
                try {
                    int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    int _cursorIndexOfKeyword = CursorUtil.getColumnIndexOrThrow(_cursor, "keyword");
                    int _cursorIndexOfUrlTemplate = CursorUtil.getColumnIndexOrThrow(_cursor, "urlTemplate");
                    int _cursorIndexOfAddedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "addedAt");
                    List<CustomEngineEntry> _result = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        CustomEngineEntry _item = new CustomEngineEntry(_cursor.getLong(_cursorIndexOfId), _cursor.getString(_cursorIndexOfName), _cursor.getString(_cursorIndexOfKeyword), _cursor.getString(_cursorIndexOfUrlTemplate), _cursor.getLong(_cursorIndexOfAddedAt));
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, continuation);
    }

    @Override // com.telsalio.idm.android.storage.CustomEngineDao
    public Object byKeyword(String keyword, Continuation<? super CustomEngineEntry> continuation) {
        // LIMIT 1 returns at most one row. If several rows share the keyword, the query has no
        // ORDER BY, so which row comes back is not fixed by this code.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM custom_engines WHERE keyword = ? LIMIT 1", 1);
        _statement.bindString(1, keyword);
        CancellationSignal cancellationObj = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.db, false, cancellationObj, new Callable<CustomEngineEntry>() {
            @Override // java.util.concurrent.Callable
            public CustomEngineEntry call() throws Exception {
                CustomEngineEntry _result;
                Cursor _cursor = DBUtil.query(CustomEngineDao_Impl.this.db, _statement, false, null);
                try {
                    int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    int _cursorIndexOfKeyword = CursorUtil.getColumnIndexOrThrow(_cursor, "keyword");
                    int _cursorIndexOfUrlTemplate = CursorUtil.getColumnIndexOrThrow(_cursor, "urlTemplate");
                    int _cursorIndexOfAddedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "addedAt");
                    // moveToFirst is false when no row matches, so the suspend call resumes with
                    // null instead of throwing.
                    if (_cursor.moveToFirst()) {
                        _result = new CustomEngineEntry(_cursor.getLong(_cursorIndexOfId), _cursor.getString(_cursorIndexOfName), _cursor.getString(_cursorIndexOfKeyword), _cursor.getString(_cursorIndexOfUrlTemplate), _cursor.getLong(_cursorIndexOfAddedAt));
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, continuation);
    }

    /**
     * Reports that this DAO needs no Room type converters, since every column is read with getLong
     * or getString.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
