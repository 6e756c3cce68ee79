/*
 * Stores and reads saved-page rows in the saved_pages SQLite table through Room. The writes,
 * upsert and deleteById, are suspend calls that Room runs inside a transaction. observeAll returns
 * a Flow that re-runs its SELECT each time the table changes and maps every row into a SavedPage.
 * The insertion adapter and the shared delete statement are built once in the constructor, tied to
 * the same RoomDatabase, and reused by every call.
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
public final class SavedPageDao_Impl implements SavedPageDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter<SavedPage> insertionAdapterOfSavedPage;

  private final SharedSQLiteStatement preparedStmtOfDeleteById;

  public SavedPageDao_Impl(final RoomDatabase db) {
    this.db = db;
    // The bind positions 1 to 6 must stay in the same order as the column list in the SQL: id,
    // url, title, mhtmlPath, savedAt, sizeBytes.
    this.insertionAdapterOfSavedPage = new EntityInsertionAdapter<SavedPage>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif turns a bound id of 0 into NULL, so a page with id 0 is inserted without an
        // explicit key. Any other id, say 7, replaces an existing row with id 7 through INSERT OR
        // REPLACE.
        return "INSERT OR REPLACE INTO `saved_pages` (`id`,`url`,`title`,`mhtmlPath`,`savedAt`,`sizeBytes`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SavedPage entity) {
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getUrl());
        statement.bindString(3, entity.getTitle());
        statement.bindString(4, entity.getMhtmlPath());
        statement.bindLong(5, entity.getSavedAt());
        statement.bindLong(6, entity.getSizeBytes());
      }
    };
    // This compiled DELETE is reused across calls, so every acquire must be matched by a release
    // before the statement can be handed out again.
    this.preparedStmtOfDeleteById = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM saved_pages WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public Object upsert(final SavedPage savedPage, final Continuation<? super Unit> $completion) {
    // Passing true makes Room run the callable on its transaction dispatcher. The explicit begin,
    // setTransactionSuccessful and end steps keep the insert atomic, and an exception thrown
    // before setTransactionSuccessful rolls it back.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          insertionAdapterOfSavedPage.insert(savedPage);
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
        final SupportSQLiteStatement _stmt = preparedStmtOfDeleteById.acquire();
        int _argIndex = 1;
        // Deleting an id that has no row changes nothing and raises no error.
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
          // The release sits in the outer finally so the shared statement goes back to the pool
          // even when the delete throws.
          preparedStmtOfDeleteById.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<SavedPage>> observeAll() {
    final String _sql = "SELECT * FROM saved_pages ORDER BY savedAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The SELECT is acquired once and reused for every re-query the Flow makes after a write to
    // saved_pages. For that reason it is released only in finalize, not after each run. Rows come
    // newest savedAt first, and rows with equal savedAt values have no defined order.
    return CoroutinesRoom.createFlow(db, false, new String[] {"saved_pages"}, new Callable<List<SavedPage>>() {
      @Override
      @NonNull
      public List<SavedPage> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Column indexes are looked up by name on each run. A missing column throws instead of
          // silently reading the wrong field.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfMhtmlPath = CursorUtil.getColumnIndexOrThrow(_cursor, "mhtmlPath");
          final int _cursorIndexOfSavedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "savedAt");
          final int _cursorIndexOfSizeBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "sizeBytes");
          // The list is sized to the row count. An empty table yields an empty list, not null.
          final List<SavedPage> _result = new ArrayList<SavedPage>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SavedPage _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpMhtmlPath;
            _tmpMhtmlPath = _cursor.getString(_cursorIndexOfMhtmlPath);
            final long _tmpSavedAt;
            _tmpSavedAt = _cursor.getLong(_cursorIndexOfSavedAt);
            final long _tmpSizeBytes;
            _tmpSizeBytes = _cursor.getLong(_cursorIndexOfSizeBytes);
            _item = new SavedPage(_tmpId,_tmpUrl,_tmpTitle,_tmpMhtmlPath,_tmpSavedAt,_tmpSizeBytes);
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

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // The list is empty because every column maps to a long or a String, and neither needs a type
    // converter.
    return Collections.emptyList();
  }
}
