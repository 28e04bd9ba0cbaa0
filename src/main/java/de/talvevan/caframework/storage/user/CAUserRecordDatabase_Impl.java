/*
 * Room database implementation for user_records. Its anonymous open-helper delegate creates the
 * table on a fresh file, drops it on a destructive migration, checks the stored columns on open,
 * and relays create, open and destructive-migration events to the registered callbacks. The
 * delegate's version, 1, matches the @Database version. The identity hash written into
 * room_master_table is the same string passed to the open helper, which compares the two when the
 * file opens. The DAO is built lazily and shared.
 */
package de.talvevan.caframework.storage.user;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import de.talvevan.caframework.storage.RoomDatabaseSupport;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Room implementation of CAUserRecordDatabase: creates, validates and drops user_records, and
 * hands out the one CAUserRecordDao_Impl.
 */
public final class CAUserRecordDatabase_Impl extends CAUserRecordDatabase {
  private volatile CAUserRecordDao _userRecordDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    return RoomDatabaseSupport.openHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // Column types and nullability here must agree with onValidateSchema below, or a database
        // created by this method fails its own validation.
        db.execSQL("CREATE TABLE IF NOT EXISTS `user_records` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userId` TEXT, `createdAt` INTEGER NOT NULL, `localTAG` TEXT, `user_stats` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0f6c2a3e8d1b47a59c6e0b2d4f8a1c37')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `user_records`");
        // The callbacks are read into a local once; a null list means nothing to notify.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // The database is stored before the tracker is initialized and before the callbacks run,
        // so both can already reach it through this object.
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
      public void onPreMigrate(final SupportSQLiteDatabase db) {
        // Removes Room's FTS content-sync triggers before migrations alter the tables.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        final HashMap<String, TableInfo.Column> _columns = new HashMap<>(5);
        // The arguments are name, SQL type, NOT NULL, primary-key position (0 for none), default
        // and origin. id is the only key column, at position 1, and createdAt is the only other
        // NOT NULL column.
        _columns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("userId", new TableInfo.Column("userId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("localTAG", new TableInfo.Column("localTAG", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("user_stats", new TableInfo.Column("user_stats", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The expected table has no foreign keys and no indices; TableInfo.read builds the same
        // kind of description from the opened file.
        final TableInfo _info = new TableInfo("user_records", _columns, new HashSet<>(0), new HashSet<>(0));
        final TableInfo _existing = TableInfo.read(db, "user_records");
        // Any difference, such as userId stored as NOT NULL, gives an invalid result whose message
        // prints both descriptions; RoomOpenHelper then fails with an IllegalStateException
        // instead of opening.
        if (!_info.equals(_existing)) {
          return new RoomOpenHelper.ValidationResult(false, "user_records(de.talvevan.caframework.storage.user.CAUserRecord).\n Expected:\n" + _info + "\n Found:\n" + _existing);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "0f6c2a3e8d1b47a59c6e0b2d4f8a1c37");
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "user_records");
  }

  @Override
  public void clearAllTables() {
    // Deletes every user record in one transaction off the main thread; the table itself stays.
    RoomDatabaseSupport.clearTables(this, "user_records");
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<>();
    _typeConvertersMap.put(CAUserRecordDao.class, CAUserRecordDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public CAUserRecordDao userRecordDao() {
    // Same double-checked locking as in the database accessor, so there is at most one DAO per
    // database instance.
    if (_userRecordDao == null) {
      synchronized (this) {
        if (_userRecordDao == null) {
          _userRecordDao = new CAUserRecordDao_Impl(this);
        }
      }
    }
    return _userRecordDao;
  }
}
