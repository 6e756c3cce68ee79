/*
 * Implements AppDatabase on Room's open helper for a nine-table SQLite schema at version 3.
 * createOpenHelper supplies the delegate that creates, drops and validates the tables and forwards
 * lifecycle events to registered callbacks. createInvalidationTracker names the tables whose
 * writes notify observers. Each DAO accessor builds its DAO lazily against this instance and keeps
 * it, so all callers of, say, history() share one HistoryDao. clearAllTables empties every table
 * in a single transaction and then compacts the file.
 */
package com.telsalio.idm.android.storage;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Volatile because the accessors below read these fields without a lock; a DAO assigned inside
  // the synchronized block is then seen fully built by threads that take the fast path.
  private volatile TabDao _tabDao;

  private volatile DownloadDao _downloadDao;

  private volatile BookmarkDao _bookmarkDao;

  private volatile HistoryDao _historyDao;

  private volatile SavedPageDao _savedPageDao;

  private volatile SavedPasswordDao _savedPasswordDao;

  private volatile ReadingListDao _readingListDao;

  private volatile CustomEngineDao _customEngineDao;

  private volatile PermissionGrantDao _permissionGrantDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // 3 is the schema version: when the file on disk has another version, RoomOpenHelper runs the
    // configured migrations, or drops and recreates the tables when the configuration allows
    // destructive fallback.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Every table except permission_grants has an AUTOINCREMENT id, so SQLite does not reuse
        // an id even after rows are deleted. IF NOT EXISTS lets each statement run against a file
        // where that table already exists without failing.
        db.execSQL("CREATE TABLE IF NOT EXISTS `tabs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `url` TEXT NOT NULL, `title` TEXT NOT NULL, `faviconUrl` TEXT, `isIncognito` INTEGER NOT NULL, `isActive` INTEGER NOT NULL, `lastVisitedAt` INTEGER NOT NULL, `pinned` INTEGER NOT NULL)");
        // Byte counts are INTEGER, up to 64-bit in SQLite, so sizes beyond 2 GiB fit;
        // errorMessage, destinationPath and audioUrl may be NULL, while protocol may not.
        db.execSQL("CREATE TABLE IF NOT EXISTS `downloads` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `url` TEXT NOT NULL, `fileName` TEXT NOT NULL, `state` TEXT NOT NULL, `totalBytes` INTEGER NOT NULL, `downloadedBytes` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `errorMessage` TEXT, `destinationPath` TEXT, `audioUrl` TEXT, `protocol` TEXT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `bookmarks` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `url` TEXT NOT NULL, `title` TEXT NOT NULL, `faviconUrl` TEXT, `createdAt` INTEGER NOT NULL, `folder` TEXT)");
        // HistoryScreen passes visitedAt to Date(ts), so the column is read as milliseconds since
        // the epoch.
        db.execSQL("CREATE TABLE IF NOT EXISTS `history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `url` TEXT NOT NULL, `title` TEXT NOT NULL, `visitedAt` INTEGER NOT NULL, `faviconUrl` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `saved_pages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `url` TEXT NOT NULL, `title` TEXT NOT NULL, `mhtmlPath` TEXT NOT NULL, `savedAt` INTEGER NOT NULL, `sizeBytes` INTEGER NOT NULL)");
        // Passwords are held as two text columns, a ciphertext and its IV, and the schema has no
        // plaintext column.
        db.execSQL("CREATE TABLE IF NOT EXISTS `saved_passwords` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `origin` TEXT NOT NULL, `username` TEXT NOT NULL, `passwordCipher` TEXT NOT NULL, `passwordIv` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL)");
        // readAt and offlinePath are nullable, so an entry can exist with neither a read time nor
        // a saved copy.
        db.execSQL("CREATE TABLE IF NOT EXISTS `reading_list` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `url` TEXT NOT NULL, `title` TEXT NOT NULL, `faviconUrl` TEXT, `addedAt` INTEGER NOT NULL, `readAt` INTEGER, `offlinePath` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `custom_engines` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `keyword` TEXT NOT NULL, `urlTemplate` TEXT NOT NULL, `addedAt` INTEGER NOT NULL)");
        // The composite primary key lets the table hold at most one decision per origin and
        // resource pair.
        db.execSQL("CREATE TABLE IF NOT EXISTS `permission_grants` (`origin` TEXT NOT NULL, `resource` TEXT NOT NULL, `granted` INTEGER NOT NULL, `decidedAt` INTEGER NOT NULL, PRIMARY KEY(`origin`, `resource`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed row id 42 and INSERT OR REPLACE keep a single identity row. On every open
        // RoomOpenHelper compares the stored hash with the one passed to its constructor, and a
        // mismatch stops the open.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6462fe8e8d6e750dd8609ced5559feb9')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Used on the destructive path: every table and its rows are removed, and the callbacks
        // learn of it afterwards through onDestructiveMigration.
        db.execSQL("DROP TABLE IF EXISTS `tabs`");
        db.execSQL("DROP TABLE IF EXISTS `downloads`");
        db.execSQL("DROP TABLE IF EXISTS `bookmarks`");
        db.execSQL("DROP TABLE IF EXISTS `history`");
        db.execSQL("DROP TABLE IF EXISTS `saved_pages`");
        db.execSQL("DROP TABLE IF EXISTS `saved_passwords`");
        db.execSQL("DROP TABLE IF EXISTS `reading_list`");
        db.execSQL("DROP TABLE IF EXISTS `custom_engines`");
        db.execSQL("DROP TABLE IF EXISTS `permission_grants`");
        // Read into a local once; the list is null when no callbacks were registered, which the
        // check below allows.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        // Called after createAllTables on a brand-new file, so callbacks see the tables already in
        // place.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // mDatabase must be set before the invalidation tracker is initialised on this connection,
        // and callbacks run last, once both are ready.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Removes full-text-search sync triggers before any migration step touches the tables.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Used after tables are created or migrated to confirm that the file matches what the
      // entities expect. Returning false makes the open fail with the message built here, and
      // checking stops at the first table that differs.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        final HashMap<String, TableInfo.Column> _columnsTabs = new HashMap<String, TableInfo.Column>(8);
        // The Column arguments are the name, the SQL type, NOT NULL, the position in the primary
        // key (0 when not part of it) and the default value; here id is the only key column, at
        // position 1.
        _columnsTabs.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTabs.put("url", new TableInfo.Column("url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTabs.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTabs.put("faviconUrl", new TableInfo.Column("faviconUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTabs.put("isIncognito", new TableInfo.Column("isIncognito", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTabs.put("isActive", new TableInfo.Column("isActive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTabs.put("lastVisitedAt", new TableInfo.Column("lastVisitedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTabs.put("pinned", new TableInfo.Column("pinned", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTabs = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTabs = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTabs = new TableInfo("tabs", _columnsTabs, _foreignKeysTabs, _indicesTabs);
        // TableInfo.read queries the live file's schema under that name; a table absent from the
        // file yields info with no columns, which does not equal the expected one.
        final TableInfo _existingTabs = TableInfo.read(db, "tabs");
        // A mismatch returns the entity name and both descriptions, expected then found, as the
        // error text.
        if (!_infoTabs.equals(_existingTabs)) {
          return new RoomOpenHelper.ValidationResult(false, "tabs(com.telsalio.idm.android.storage.TabEntry).\n"
                  + " Expected:\n" + _infoTabs + "\n"
                  + " Found:\n" + _existingTabs);
        }
        // Twelve columns, matching the downloads CREATE statement; a column that is missing,
        // renamed, retyped or has a different NOT NULL flag fails the check.
        final HashMap<String, TableInfo.Column> _columnsDownloads = new HashMap<String, TableInfo.Column>(12);
        _columnsDownloads.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloads.put("url", new TableInfo.Column("url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloads.put("fileName", new TableInfo.Column("fileName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloads.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloads.put("totalBytes", new TableInfo.Column("totalBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloads.put("downloadedBytes", new TableInfo.Column("downloadedBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloads.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloads.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloads.put("errorMessage", new TableInfo.Column("errorMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloads.put("destinationPath", new TableInfo.Column("destinationPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloads.put("audioUrl", new TableInfo.Column("audioUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloads.put("protocol", new TableInfo.Column("protocol", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDownloads = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDownloads = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDownloads = new TableInfo("downloads", _columnsDownloads, _foreignKeysDownloads, _indicesDownloads);
        final TableInfo _existingDownloads = TableInfo.read(db, "downloads");
        if (!_infoDownloads.equals(_existingDownloads)) {
          return new RoomOpenHelper.ValidationResult(false, "downloads(com.telsalio.idm.android.storage.DownloadItem).\n"
                  + " Expected:\n" + _infoDownloads + "\n"
                  + " Found:\n" + _existingDownloads);
        }
        // folder and faviconUrl are this table's two nullable columns.
        final HashMap<String, TableInfo.Column> _columnsBookmarks = new HashMap<String, TableInfo.Column>(6);
        _columnsBookmarks.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBookmarks.put("url", new TableInfo.Column("url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBookmarks.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBookmarks.put("faviconUrl", new TableInfo.Column("faviconUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBookmarks.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBookmarks.put("folder", new TableInfo.Column("folder", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBookmarks = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBookmarks = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBookmarks = new TableInfo("bookmarks", _columnsBookmarks, _foreignKeysBookmarks, _indicesBookmarks);
        final TableInfo _existingBookmarks = TableInfo.read(db, "bookmarks");
        if (!_infoBookmarks.equals(_existingBookmarks)) {
          return new RoomOpenHelper.ValidationResult(false, "bookmarks(com.telsalio.idm.android.storage.BookmarkEntry).\n"
                  + " Expected:\n" + _infoBookmarks + "\n"
                  + " Found:\n" + _existingBookmarks);
        }
        // Five columns, as in the history CREATE statement; visitedAt must stay INTEGER NOT NULL
        // for the check to pass.
        final HashMap<String, TableInfo.Column> _columnsHistory = new HashMap<String, TableInfo.Column>(5);
        _columnsHistory.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistory.put("url", new TableInfo.Column("url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistory.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistory.put("visitedAt", new TableInfo.Column("visitedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistory.put("faviconUrl", new TableInfo.Column("faviconUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHistory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHistory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoHistory = new TableInfo("history", _columnsHistory, _foreignKeysHistory, _indicesHistory);
        final TableInfo _existingHistory = TableInfo.read(db, "history");
        if (!_infoHistory.equals(_existingHistory)) {
          return new RoomOpenHelper.ValidationResult(false, "history(com.telsalio.idm.android.storage.HistoryEntry).\n"
                  + " Expected:\n" + _infoHistory + "\n"
                  + " Found:\n" + _existingHistory);
        }
        // mhtmlPath and sizeBytes are NOT NULL, so every saved-page row carries a file path and a
        // size.
        final HashMap<String, TableInfo.Column> _columnsSavedPages = new HashMap<String, TableInfo.Column>(6);
        _columnsSavedPages.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSavedPages.put("url", new TableInfo.Column("url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSavedPages.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSavedPages.put("mhtmlPath", new TableInfo.Column("mhtmlPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSavedPages.put("savedAt", new TableInfo.Column("savedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSavedPages.put("sizeBytes", new TableInfo.Column("sizeBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSavedPages = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSavedPages = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSavedPages = new TableInfo("saved_pages", _columnsSavedPages, _foreignKeysSavedPages, _indicesSavedPages);
        final TableInfo _existingSavedPages = TableInfo.read(db, "saved_pages");
        if (!_infoSavedPages.equals(_existingSavedPages)) {
          return new RoomOpenHelper.ValidationResult(false, "saved_pages(com.telsalio.idm.android.storage.SavedPage).\n"
                  + " Expected:\n" + _infoSavedPages + "\n"
                  + " Found:\n" + _existingSavedPages);
        }
        // Both password columns must be NOT NULL TEXT, as created.
        final HashMap<String, TableInfo.Column> _columnsSavedPasswords = new HashMap<String, TableInfo.Column>(7);
        _columnsSavedPasswords.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSavedPasswords.put("origin", new TableInfo.Column("origin", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSavedPasswords.put("username", new TableInfo.Column("username", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSavedPasswords.put("passwordCipher", new TableInfo.Column("passwordCipher", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSavedPasswords.put("passwordIv", new TableInfo.Column("passwordIv", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSavedPasswords.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSavedPasswords.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSavedPasswords = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSavedPasswords = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSavedPasswords = new TableInfo("saved_passwords", _columnsSavedPasswords, _foreignKeysSavedPasswords, _indicesSavedPasswords);
        final TableInfo _existingSavedPasswords = TableInfo.read(db, "saved_passwords");
        if (!_infoSavedPasswords.equals(_existingSavedPasswords)) {
          return new RoomOpenHelper.ValidationResult(false, "saved_passwords(com.telsalio.idm.android.storage.SavedPassword).\n"
                  + " Expected:\n" + _infoSavedPasswords + "\n"
                  + " Found:\n" + _existingSavedPasswords);
        }
        // readAt is the one nullable INTEGER column in this table.
        final HashMap<String, TableInfo.Column> _columnsReadingList = new HashMap<String, TableInfo.Column>(7);
        _columnsReadingList.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReadingList.put("url", new TableInfo.Column("url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReadingList.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReadingList.put("faviconUrl", new TableInfo.Column("faviconUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReadingList.put("addedAt", new TableInfo.Column("addedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReadingList.put("readAt", new TableInfo.Column("readAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReadingList.put("offlinePath", new TableInfo.Column("offlinePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysReadingList = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesReadingList = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoReadingList = new TableInfo("reading_list", _columnsReadingList, _foreignKeysReadingList, _indicesReadingList);
        final TableInfo _existingReadingList = TableInfo.read(db, "reading_list");
        if (!_infoReadingList.equals(_existingReadingList)) {
          return new RoomOpenHelper.ValidationResult(false, "reading_list(com.telsalio.idm.android.storage.ReadingListEntry).\n"
                  + " Expected:\n" + _infoReadingList + "\n"
                  + " Found:\n" + _existingReadingList);
        }
        final HashMap<String, TableInfo.Column> _columnsCustomEngines = new HashMap<String, TableInfo.Column>(5);
        _columnsCustomEngines.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomEngines.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomEngines.put("keyword", new TableInfo.Column("keyword", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomEngines.put("urlTemplate", new TableInfo.Column("urlTemplate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomEngines.put("addedAt", new TableInfo.Column("addedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCustomEngines = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCustomEngines = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCustomEngines = new TableInfo("custom_engines", _columnsCustomEngines, _foreignKeysCustomEngines, _indicesCustomEngines);
        final TableInfo _existingCustomEngines = TableInfo.read(db, "custom_engines");
        if (!_infoCustomEngines.equals(_existingCustomEngines)) {
          return new RoomOpenHelper.ValidationResult(false, "custom_engines(com.telsalio.idm.android.storage.CustomEngineEntry).\n"
                  + " Expected:\n" + _infoCustomEngines + "\n"
                  + " Found:\n" + _existingCustomEngines);
        }
        // origin and resource carry key positions 1 and 2, the order of PRIMARY KEY(origin,
        // resource); swapping them would fail validation against the created table.
        final HashMap<String, TableInfo.Column> _columnsPermissionGrants = new HashMap<String, TableInfo.Column>(4);
        _columnsPermissionGrants.put("origin", new TableInfo.Column("origin", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPermissionGrants.put("resource", new TableInfo.Column("resource", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPermissionGrants.put("granted", new TableInfo.Column("granted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPermissionGrants.put("decidedAt", new TableInfo.Column("decidedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPermissionGrants = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPermissionGrants = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPermissionGrants = new TableInfo("permission_grants", _columnsPermissionGrants, _foreignKeysPermissionGrants, _indicesPermissionGrants);
        final TableInfo _existingPermissionGrants = TableInfo.read(db, "permission_grants");
        if (!_infoPermissionGrants.equals(_existingPermissionGrants)) {
          return new RoomOpenHelper.ValidationResult(false, "permission_grants(com.telsalio.idm.android.storage.PermissionGrant).\n"
                  + " Expected:\n" + _infoPermissionGrants + "\n"
                  + " Found:\n" + _existingPermissionGrants);
        }
        // Reached only when all nine tables matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "6462fe8e8d6e750dd8609ced5559feb9", "6462fe8e8d6e750dd8609ced5559feb9");
    // The helper is built from Room's configuration, taking its context, its file name and the
    // callback that wires the delegate above into open, create and upgrade; a null name gives an
    // in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The configuration's factory chooses the SQLite implementation; the returned helper opens the
    // file on the first getWritableDatabase or getReadableDatabase.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // No shadow tables or views are declared, so the tracker watches exactly the nine listed
    // tables, and a write to one notifies that table's observers.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "tabs","downloads","bookmarks","history","saved_pages","saved_passwords","reading_list","custom_engines","permission_grants");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless main-thread queries were allowed, because the deletes and
    // VACUUM below block.
    super.assertNotMainThread();
    // Opens the file first if needed, creating or migrating it through the delegate above.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // All nine deletes commit together; if one throws, none does, since endTransaction rolls back
    // when setTransactionSuccessful was not reached.
    try {
      super.beginTransaction();
      // DELETE removes rows but leaves sqlite_sequence alone, so AUTOINCREMENT ids keep counting
      // up after a clear.
      _db.execSQL("DELETE FROM `tabs`");
      _db.execSQL("DELETE FROM `downloads`");
      _db.execSQL("DELETE FROM `bookmarks`");
      _db.execSQL("DELETE FROM `history`");
      _db.execSQL("DELETE FROM `saved_pages`");
      _db.execSQL("DELETE FROM `saved_passwords`");
      _db.execSQL("DELETE FROM `reading_list`");
      _db.execSQL("DELETE FROM `custom_engines`");
      _db.execSQL("DELETE FROM `permission_grants`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // A full WAL checkpoint copies the write-ahead log back into the main file before
      // compaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so it is skipped while this connection is
      // still in one, for instance when clearAllTables runs inside an outer transaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation reports needing, so Room
    // can check that those converters were supplied.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(TabDao.class, TabDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DownloadDao.class, DownloadDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(BookmarkDao.class, BookmarkDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(HistoryDao.class, HistoryDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SavedPageDao.class, SavedPageDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SavedPasswordDao.class, SavedPasswordDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ReadingListDao.class, ReadingListDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CustomEngineDao.class, CustomEngineDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PermissionGrantDao.class, PermissionGrantDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No auto-migrations come from this class, so version changes rely on whatever migrations the
    // database configuration supplies.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public TabDao tabs() {
    // Double-checked: the unlocked read returns an existing DAO, and the second null check inside
    // the lock stops two threads that both saw null from each building one.
    if (_tabDao != null) {
      return _tabDao;
    } else {
      synchronized(this) {
        if(_tabDao == null) {
          // The DAO is given this database instance and runs its queries through it.
          _tabDao = new TabDao_Impl(this);
        }
        return _tabDao;
      }
    }
  }

  @Override
  public DownloadDao downloads() {
    if (_downloadDao != null) {
      return _downloadDao;
    } else {
      synchronized(this) {
        if(_downloadDao == null) {
          _downloadDao = new DownloadDao_Impl(this);
        }
        return _downloadDao;
      }
    }
  }

  @Override
  public BookmarkDao bookmarks() {
    if (_bookmarkDao != null) {
      return _bookmarkDao;
    } else {
      synchronized(this) {
        if(_bookmarkDao == null) {
          _bookmarkDao = new BookmarkDao_Impl(this);
        }
        return _bookmarkDao;
      }
    }
  }

  // HistoryScreen remembers this result; because the DAO is cached here, it gets the same instance
  // on each visit too.
  @Override
  public HistoryDao history() {
    if (_historyDao != null) {
      return _historyDao;
    } else {
      synchronized(this) {
        if(_historyDao == null) {
          _historyDao = new HistoryDao_Impl(this);
        }
        return _historyDao;
      }
    }
  }

  @Override
  public SavedPageDao savedPages() {
    if (_savedPageDao != null) {
      return _savedPageDao;
    } else {
      synchronized(this) {
        if(_savedPageDao == null) {
          _savedPageDao = new SavedPageDao_Impl(this);
        }
        return _savedPageDao;
      }
    }
  }

  @Override
  public SavedPasswordDao savedPasswords() {
    if (_savedPasswordDao != null) {
      return _savedPasswordDao;
    } else {
      synchronized(this) {
        if(_savedPasswordDao == null) {
          _savedPasswordDao = new SavedPasswordDao_Impl(this);
        }
        return _savedPasswordDao;
      }
    }
  }

  @Override
  public ReadingListDao readingList() {
    // addToReadingList calls this on each save, and after the first call it returns the cached DAO
    // without locking.
    if (_readingListDao != null) {
      return _readingListDao;
    } else {
      synchronized(this) {
        if(_readingListDao == null) {
          _readingListDao = new ReadingListDao_Impl(this);
        }
        return _readingListDao;
      }
    }
  }

  @Override
  public CustomEngineDao customEngines() {
    if (_customEngineDao != null) {
      return _customEngineDao;
    } else {
      synchronized(this) {
        if(_customEngineDao == null) {
          _customEngineDao = new CustomEngineDao_Impl(this);
        }
        return _customEngineDao;
      }
    }
  }

  @Override
  public PermissionGrantDao permissionGrants() {
    // The same pattern as the accessors above, for the one table keyed by origin and resource
    // rather than by an id.
    if (_permissionGrantDao != null) {
      return _permissionGrantDao;
    } else {
      synchronized(this) {
        if(_permissionGrantDao == null) {
          _permissionGrantDao = new PermissionGrantDao_Impl(this);
        }
        return _permissionGrantDao;
      }
    }
  }
}
