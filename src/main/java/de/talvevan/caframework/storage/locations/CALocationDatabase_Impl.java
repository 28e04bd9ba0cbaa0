package de.talvevan.caframework.storage.locations;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Room implementation of CALocationDatabase. The schema work is done by
 * LocationDatabaseOpenHelperDelegate, which lies outside this class: it reads the callbacks and
 * writes the opened database through the package-visible fields below.
 */
public final class CALocationDatabase_Impl extends CALocationDatabase {
  List<? extends RoomDatabase.Callback> mCallbacks;

  volatile SupportSQLiteDatabase mDatabase;

  private volatile CALocationDataDao _locationDataDao;

  @Override
  public void init(DatabaseConfiguration configuration) {
    super.init(configuration);
    mCallbacks = super.mCallbacks;
  }

  @Override
  public void internalInitInvalidationTracker(SupportSQLiteDatabase db) {
    super.mDatabase = db;
    super.internalInitInvalidationTracker(db);
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config,
        new LocationDatabaseOpenHelperDelegate(this), "5515fa9b5b39af5f047043148cb4fab3");
    return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration
        .builder(config.context).name(config.name).callback(_openCallback).build());
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "location_record");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `location_record`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<>();
    _typeConvertersMap.put(CALocationDataDao.class, CALocationDataDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public CALocationDataDao locationDataDao() {
    if (_locationDataDao == null) {
      synchronized (this) {
        if (_locationDataDao == null) {
          _locationDataDao = new CALocationDataDao_Impl(this);
        }
      }
    }
    return _locationDataDao;
  }
}
