/*
 * Room database implementation for the location_record table, with the schema work in a separate
 * delegate built with this instance. The package-visible mCallbacks and mDatabase hide
 * RoomDatabase's fields of the same names, so init and internalInitInvalidationTracker copy values
 * between the two sets. The DAO is created lazily and shared.
 */
package de.talvevan.caframework.storage.locations;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import de.talvevan.caframework.storage.RoomDatabaseSupport;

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
    // Copies the callback list the base init stored into this class's own field, where code in the
    // package can read it.
    mCallbacks = super.mCallbacks;
  }

  @Override
  public void internalInitInvalidationTracker(SupportSQLiteDatabase db) {
    // The inherited mDatabase is hidden by the field above, so it is set here explicitly before
    // the tracker is initialized.
    super.mDatabase = db;
    super.internalInitInvalidationTracker(db);
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    return RoomDatabaseSupport.openHelper(config, new LocationDatabaseOpenHelperDelegate(this), "5515fa9b5b39af5f047043148cb4fab3");
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "location_record");
  }

  @Override
  public void clearAllTables() {
    RoomDatabaseSupport.clearTables(this, "location_record");
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<>();
    _typeConvertersMap.put(CALocationDataDao.class, CALocationDataDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public CALocationDataDao locationDataDao() {
    // Double-checked locking: the volatile field makes the DAO built inside the lock visible to
    // other threads, so one DAO exists per database.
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
