/*
 * Room database with three tables (tripleg, LocationRecord, classification_event) at schema
 * version 3. createOpenHelper hands Room a delegate that creates or drops the tables and forwards
 * open, create and destructive-migration events to the registered callbacks. The TABLES list feeds
 * the table drops, the invalidation tracker and clearAllTables, so all three act on the same set.
 * The DAO is built lazily on first request and then reused.
 */
package de.talvevan.caframework.sfl.motionclassifier.storage;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import de.talvevan.caframework.storage.RoomDatabaseSupport;

import java.util.List;
import java.util.function.Consumer;

/**
 * Room's implementation of CAMotionClassifierDatabase (schema version 3), written by hand in the
 * form room-compiler gives it. Room.databaseBuilder finds it by its name.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CAMotionClassifierDatabase_Impl extends CAMotionClassifierDatabase {
    // Created on first use by classificationEventDao. It is volatile so the unlocked first check
    // there sees a fully built instance.
    private volatile CAMotionClassifierDao _cAMotionClassifierDao;

    // Adding a table means adding it here and in createAllTables. Otherwise it is not dropped,
    // cleared or watched for changes.
    private static final String[] TABLES = {"tripleg", "LocationRecord", "classification_event"};

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
        // The delegate reports version 3. The identity string passed last must equal the one
        // createAllTables writes into room_master_table.
        return RoomDatabaseSupport.openHelper(config, new RoomOpenHelper.Delegate(3) {
            @Override
            public void createAllTables(final SupportSQLiteDatabase db) {
                // IF NOT EXISTS leaves existing tables untouched, so running this again on a
                // populated file keeps its rows.
                db.execSQL("CREATE TABLE IF NOT EXISTS `tripleg` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ferry` INTEGER NOT NULL, `bike` INTEGER NOT NULL, `bus` INTEGER NOT NULL, `car` INTEGER NOT NULL, `train` INTEGER NOT NULL, `tram` INTEGER NOT NULL, `subway` INTEGER NOT NULL, `scooter` INTEGER NOT NULL, `onFoot` INTEGER NOT NULL, `cferry` REAL NOT NULL, `cbike` REAL NOT NULL, `cbus` REAL NOT NULL, `ccar` REAL NOT NULL, `ctrain` REAL NOT NULL, `ctram` REAL NOT NULL, `csubway` REAL NOT NULL, `conFoot` REAL NOT NULL, `cscooter` REAL NOT NULL, `timestamp` INTEGER NOT NULL, `endTime` INTEGER NOT NULL, `localTag` TEXT, `isCompleted` INTEGER NOT NULL, `finalTag` TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `LocationRecord` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `triplegId` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `timestamp` INTEGER NOT NULL)");
                // timestamp is the only key, so two events with the same timestamp share one row.
                // The TEXT columns hold the JSON that Converters produces.
                db.execSQL("CREATE TABLE IF NOT EXISTS `classification_event` (`timestamp` INTEGER NOT NULL, `probabilities` TEXT NOT NULL, `correction` INTEGER NOT NULL, `location` TEXT NOT NULL, `status` TEXT NOT NULL, `transportationModes` TEXT NOT NULL, PRIMARY KEY(`timestamp`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Row id 42 is the only row, and INSERT OR REPLACE keeps it that way when this
                // runs again.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6f1c0a3d2e8b47c59a1d3e7f20b4c8d1')");
            }

            @Override
            public void dropAllTables(final SupportSQLiteDatabase db) {
                // Each name is back-quoted, the same way the CREATE statements quote them.
                for (String table : TABLES) {
                    db.execSQL("DROP TABLE IF EXISTS `" + table + "`");
                }
                // Runs after every drop, so callbacks see an empty schema.
                forEachCallback(_callback -> _callback.onDestructiveMigration(db));
            }

            @Override
            public void onCreate(final SupportSQLiteDatabase db) {
                forEachCallback(_callback -> _callback.onCreate(db));
            }

            @Override
            public void onOpen(final SupportSQLiteDatabase db) {
                // Set before the tracker and callbacks run, so both work on the database that was
                // just opened.
                mDatabase = db;
                internalInitInvalidationTracker(db);
                forEachCallback(_callback -> _callback.onOpen(db));
            }

            @Override
            public void onPreMigrate(final SupportSQLiteDatabase db) {
                // Removes Room's full-text-search sync triggers before any migration step alters
                // the tables.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public void onPostMigrate(final SupportSQLiteDatabase db) {
            }
        }, "6f1c0a3d2e8b47c59a1d3e7f20b4c8d1");
    }

    // Reads mCallbacks once. A null list means no callbacks are registered, and nothing runs.
    private void forEachCallback(final Consumer<RoomDatabase.Callback> action) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
            for (RoomDatabase.Callback _callback : _callbacks) {
                action.accept(_callback);
            }
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Watches the same tables that are dropped and cleared.
        return new InvalidationTracker(this, TABLES);
    }

    @Override
    public void clearAllTables() {
        RoomDatabaseSupport.clearTables(this, TABLES);
    }

    @Override
    public CAMotionClassifierDao classificationEventDao() {
        // The fast path takes no lock once the DAO exists.
        if (_cAMotionClassifierDao != null) {
            return _cAMotionClassifierDao;
        }
        synchronized (this) {
            // Checked again under the lock, so two threads racing here still build only one DAO.
            if (_cAMotionClassifierDao == null) {
                _cAMotionClassifierDao = new CAMotionClassifierDao_Impl(this);
            }
            return _cAMotionClassifierDao;
        }
    }
}
