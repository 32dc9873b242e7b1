/*
 * Defines the Room database at schema version 3 with three tables: `stories`, `levels` and
 * `level_results`. createOpenHelper builds a RoomOpenHelper whose delegate creates, drops and
 * validates those tables and passes lifecycle events to any registered callbacks; the
 * configuration's factory then wraps it in the platform helper. The invalidation tracker watches
 * the same three tables. clearAllTables empties them in one transaction off the main thread, and
 * getDao lazily builds one shared DAO with double-checked locking.
 */
package com.mivotor.hiddenobjects.data.repo;

import android.content.Context;

import app.data.migrations.GameDao;
import app.data.migrations.LevelDaoImpl;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class Database_Impl extends Database {
  /**
   * Volatile so that the unsynchronized first read in getDao sees an instance that another thread
   * fully published inside the synchronized block.
   */
  public volatile GameDao _levelDao;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's 3 is the schema version, and the first hash passed after the delegate must
    // equal the one written into room_master_table in createAllTables, since RoomOpenHelper
    // compares the stored hash on open to detect a schema that no longer matches.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      // Creates all tables.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The column lists here must stay identical to the TableInfo definitions in onValidateSchema, or
        // validation fails on every open.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `stories` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `orderNumber` INTEGER NOT NULL, `cover` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // Only `stars` and `userTime` are nullable here, which matches the false notNull flags
        // given for them in onValidateSchema.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `levels` (`id` INTEGER NOT NULL, `storyId` INTEGER NOT NULL, `name` TEXT NOT NULL, `orderNumber` INTEGER NOT NULL, `maxTimeMs` INTEGER NOT NULL, `stars` INTEGER, `userTime` INTEGER, `cover` TEXT NOT NULL, `hiddenImage` TEXT NOT NULL, `answerImage` TEXT NOT NULL, `hiddenObjects` TEXT NOT NULL, `headerHiddenObjects` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // Keyed by levelId alone, so there is at most one result row per level, and no foreign key
        // ties it to `levels`.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `level_results` (`levelId` INTEGER NOT NULL, `stars` INTEGER, `userTime` INTEGER, PRIMARY KEY(`levelId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on a fixed id keeps a single row however often tables are created,
        // overwriting any earlier hash.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ed87364a735fb7c7a779fdb74673a7f5')");
      }

      // Drops all tables and notifies the callbacks.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the three entity tables are dropped, and room_master_table is left in place.
        _db.execSQL("DROP TABLE IF EXISTS `stories`");
        _db.execSQL("DROP TABLE IF EXISTS `levels`");
        _db.execSQL("DROP TABLE IF EXISTS `level_results`");
        // Guarded because mCallbacks can be null, and each callback then sees the database after
        // its tables are gone.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Notifies the callbacks that the database was created.
      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Stores the opened database and notifies the callbacks.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The handle is stored before the tracker is initialised and callbacks run, so anything
        // they trigger can reach the open database through this instance.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Runs before a migration.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
      }

      // Runs after a migration.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
        // Runs after the migration steps, and createAllTables shows no FTS tables in this schema.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Validates the schema of all tables.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each Column holds the name, type affinity, notNull flag and primary-key position (1 for
        // the key column, 0 otherwise), and the map is compared as a whole against what
        // TableInfo.read finds in the live table.
        final HashMap<String, TableInfo.Column> _columnsStories = new HashMap<String, TableInfo.Column>(4);
        _columnsStories.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsStories.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        _columnsStories.put("orderNumber", new TableInfo.Column("orderNumber", "INTEGER", true, 0, null, 1));
        _columnsStories.put("cover", new TableInfo.Column("cover", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStories = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStories = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStories = new TableInfo("stories", _columnsStories, _foreignKeysStories, _indicesStories);
        final TableInfo _existingStories = TableInfo.read(_db, "stories");
        // The check returns at the first table that differs, so a mismatch in `stories` is
        // reported without `levels` or `level_results` being checked.
        if (! _infoStories.equals(_existingStories)) {
          return new RoomOpenHelper.ValidationResult(false, "stories(com.mivotor.hiddenobjects.data.entity.Story).\n"
                  + " Expected:\n" + _infoStories + "\n"
                  + " Found:\n" + _existingStories);
        }
        final HashMap<String, TableInfo.Column> _columnsLevels = new HashMap<String, TableInfo.Column>(12);
        _columnsLevels.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsLevels.put("storyId", new TableInfo.Column("storyId", "INTEGER", true, 0, null, 1));
        _columnsLevels.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        _columnsLevels.put("orderNumber", new TableInfo.Column("orderNumber", "INTEGER", true, 0, null, 1));
        _columnsLevels.put("maxTimeMs", new TableInfo.Column("maxTimeMs", "INTEGER", true, 0, null, 1));
        _columnsLevels.put("stars", new TableInfo.Column("stars", "INTEGER", false, 0, null, 1));
        _columnsLevels.put("userTime", new TableInfo.Column("userTime", "INTEGER", false, 0, null, 1));
        _columnsLevels.put("cover", new TableInfo.Column("cover", "TEXT", true, 0, null, 1));
        _columnsLevels.put("hiddenImage", new TableInfo.Column("hiddenImage", "TEXT", true, 0, null, 1));
        _columnsLevels.put("answerImage", new TableInfo.Column("answerImage", "TEXT", true, 0, null, 1));
        _columnsLevels.put("hiddenObjects", new TableInfo.Column("hiddenObjects", "TEXT", true, 0, null, 1));
        _columnsLevels.put("headerHiddenObjects", new TableInfo.Column("headerHiddenObjects", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLevels = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLevels = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLevels = new TableInfo("levels", _columnsLevels, _foreignKeysLevels, _indicesLevels);
        final TableInfo _existingLevels = TableInfo.read(_db, "levels");
        // For example, a `levels` table that lacks `headerHiddenObjects`, or that has `stars`
        // declared NOT NULL, fails here and the message prints both the expected and the found
        // definitions.
        if (! _infoLevels.equals(_existingLevels)) {
          return new RoomOpenHelper.ValidationResult(false, "levels(com.mivotor.hiddenobjects.data.entity.Level).\n"
                  + " Expected:\n" + _infoLevels + "\n"
                  + " Found:\n" + _existingLevels);
        }
        final HashMap<String, TableInfo.Column> _columnsLevelResults = new HashMap<String, TableInfo.Column>(3);
        _columnsLevelResults.put("levelId", new TableInfo.Column("levelId", "INTEGER", true, 1, null, 1));
        _columnsLevelResults.put("stars", new TableInfo.Column("stars", "INTEGER", false, 0, null, 1));
        _columnsLevelResults.put("userTime", new TableInfo.Column("userTime", "INTEGER", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLevelResults = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLevelResults = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLevelResults = new TableInfo("level_results", _columnsLevelResults, _foreignKeysLevelResults, _indicesLevelResults);
        final TableInfo _existingLevelResults = TableInfo.read(_db, "level_results");
        if (! _infoLevelResults.equals(_existingLevelResults)) {
          return new RoomOpenHelper.ValidationResult(false, "level_results(com.mivotor.hiddenobjects.data.entity.LevelResults).\n"
                  + " Expected:\n" + _infoLevelResults + "\n"
                  + " Found:\n" + _existingLevelResults);
        }
        // Reached only when all three tables match their expected definitions exactly.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "ed87364a735fb7c7a779fdb74673a7f5", "99d35a3b33905818cc6d8c757159e1cb");
    final Context _context = configuration.context;
    final String _name = configuration.name;
    // Checked after the delegate is built but before any platform helper is created, so a missing
    // context fails before anything is opened.
    if (_context == null) {
      throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
    }
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(_context).name(_name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Builds the invalidation tracker for all tables.
  @Override
  public InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no FTS shadow tables and no views, so the tracker
    // observes only the three listed table names.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "stories","levels","level_results");
  }

  // Empties every table in one transaction.
  @Override
  public void clearAllTables() {
    // Room's assertion throws on the main thread unless the configuration allows main-thread
    // queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All three deletes commit together; if any execSQL throws, setTransactionSuccessful is
      // skipped and endTransaction rolls back the whole clear.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `stories`");
      _db.execSQL("DELETE FROM `levels`");
      _db.execSQL("DELETE FROM `level_results`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public GameDao getDao() {
    // Fast path without locking, and the second null check inside the lock stops two racing
    // threads from each creating a LevelDaoImpl.
    if (_levelDao != null) {
      return _levelDao;
    } else {
      synchronized(this) {
        if(_levelDao == null) {
          _levelDao = new LevelDaoImpl(this);
        }
        return _levelDao;
      }
    }
  }
}
