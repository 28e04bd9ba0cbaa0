/*
 * Shared helpers for the Room database implementations: openHelper plugs a schema delegate and
 * identity hash into the open-helper factory from the configuration, and clearTables empties
 * tables atomically.
 */
package de.talvevan.caframework.storage;

import androidx.room.DatabaseConfiguration;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

/**
 * The parts the framework's Room database implementations (the *Database_Impl classes) share.
 */
public final class RoomDatabaseSupport {
  private RoomDatabaseSupport() {
  }

  /** The open helper for the database the configuration names, run by the given schema delegate. */
  public static SupportSQLiteOpenHelper openHelper(DatabaseConfiguration config, RoomOpenHelper.Delegate delegate,
      String identityHash) {
    return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name).callback(new RoomOpenHelper(config, delegate, identityHash)).build());
  }

  /** Deletes every row of the tables in one transaction, off the main thread. */
  public static void clearTables(RoomDatabase database, String... tables) {
    database.assertNotMainThread();
    final SupportSQLiteDatabase db = database.getOpenHelper().getWritableDatabase();
    // If any DELETE throws, setTransactionSuccessful is skipped and the endTransaction in finally
    // rolls every table back, so all tables are cleared or none; an empty table list commits an
    // empty transaction.
    try {
      database.beginTransaction();
      for (String table : tables) {
        db.execSQL("DELETE FROM `" + table + "`");
      }
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }
}
