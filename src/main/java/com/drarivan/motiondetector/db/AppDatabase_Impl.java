/*
 * Concrete database behind AppDatabase. It creates, validates and opens the single Motion table,
 * and it hands out one shared MotionDao. createOpenHelper wraps a delegate in a RoomOpenHelper: on
 * first open the delegate creates the tables, and on later opens it checks that the stored Motion
 * schema still matches the expected columns. The delegate also forwards create, open and
 * destructive-migration events to any registered callbacks. onOpen stores the live database and
 * starts the invalidation tracker, which watches only the Motion table.
 */
package com.drarivan.motiondetector.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // volatile so that the unlocked read in getMotionDao sees a fully built DAO published by another
  // thread.
  private volatile MotionDao _motionDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The delegate is built for schema version 1, and RoomOpenHelper uses it to decide between
    // creating, migrating and validating.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // AUTOINCREMENT keeps ids from being reused after deletions. uri is the only column that
        // allows NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `Motion` (`event_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `date_time` INTEGER NOT NULL, `percent` REAL NOT NULL, `uri` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Records the schema identity hash that RoomOpenHelper compares on later opens to detect a
        // changed schema.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7bbc4e2bf6e49ce7244971f84e7e1258')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        // Runs during a destructive migration. Listeners are told after the table is dropped.
        db.execSQL("DROP TABLE IF EXISTS `Motion`");
        if (AppDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) AppDatabase_Impl.this.mCallbacks.get(_i)).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase db) {
        if (AppDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) AppDatabase_Impl.this.mCallbacks.get(_i)).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // The database is stored before the tracker starts and before the callbacks run, so the
        // callbacks see an open database.
        AppDatabase_Impl.this.mDatabase = db;
        AppDatabase_Impl.this.internalInitInvalidationTracker(db);
        if (AppDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) AppDatabase_Impl.this.mCallbacks.get(_i)).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // Each Column takes a name, a type, a not-null flag, a primary key position, a default
        // value and an origin. Only event_id has primary key position 1, and only uri is nullable.
        final HashMap<String, TableInfo.Column> _columnsMotion = new HashMap<String, TableInfo.Column>(4);
        _columnsMotion.put("event_id", new TableInfo.Column("event_id", "INTEGER", true, 1, null, 1));
        _columnsMotion.put("date_time", new TableInfo.Column("date_time", "INTEGER", true, 0, null, 1));
        _columnsMotion.put("percent", new TableInfo.Column("percent", "REAL", true, 0, null, 1));
        _columnsMotion.put("uri", new TableInfo.Column("uri", "TEXT", false, 0, null, 1));
        final HashSet _foreignKeysMotion = new HashSet(0);
        final HashSet _indicesMotion = new HashSet(0);
        final TableInfo _infoMotion = new TableInfo("Motion", _columnsMotion, _foreignKeysMotion, _indicesMotion);
        final TableInfo _existingMotion = TableInfo.read(db, "Motion");
        // Any difference in columns, keys or indices fails the check. The message lists both
        // versions so RoomOpenHelper can reject the open with a readable error.
        if (!_infoMotion.equals(_existingMotion)) {
          return new RoomOpenHelper.ValidationResult(false, "Motion(com.drarivan.motiondetector.db.Motion).\n"
                  + " Expected:\n" + _infoMotion + "\n"
                  + " Found:\n" + _existingMotion);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "7bbc4e2bf6e49ce7244971f84e7e1258", "5feeeff5815722b356a6ceb123ff762f");
    final SupportSQLiteOpenHelper.Configuration _sqLiteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqLiteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The tracker watches only Motion; there are no shadow tables or views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Motion");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, because the delete and the VACUUM below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Motion`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, whether it committed or not, the write-ahead log is
      // checkpointed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when an outer transaction is
      // still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // MotionDao needs no type converters, so this maps it to an empty list.
    _typeConvertersMap.put(MotionDao.class, MotionDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set getRequiredAutoMigrationSpecs() {
    final HashSet _autoMigrationSpecsSet = new HashSet();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List getAutoMigrations(Map autoMigrationSpecs) {
    final List _autoMigrations = Arrays.asList(new Migration[0]);
    return _autoMigrations;
  }

  @Override
  public MotionDao getMotionDao() {
    // Fast path without a lock. Only the first callers take the lock, and the second null check
    // ensures that a single DAO is created.
    if (_motionDao != null) {
      return _motionDao;
    } else {
      synchronized(this) {
        if(_motionDao == null) {
          _motionDao = new MotionDaoImpl(this);
        }
        return _motionDao;
      }
    }
  }
}
