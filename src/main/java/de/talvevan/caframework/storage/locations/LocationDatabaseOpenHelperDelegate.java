/*
 * Drives creation, validation, migration hooks and opening of the location database for Room's
 * open helper. createAllTables builds the location_record table plus the master table holding the
 * schema identity hash, and onValidateSchema checks an existing file against the same
 * twelve-column layout. onCreate, onOpen and dropAllTables forward to the database's registered
 * callbacks, skipping them when the list is null. onOpen also stores the opened connection on the
 * database object and starts its invalidation tracker before any callback runs.
 */
package de.talvevan.caframework.storage.locations;

import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

final class LocationDatabaseOpenHelperDelegate extends RoomOpenHelper.Delegate {
    /**
     * Owning database whose callback list, connection field and invalidation tracker these hooks
     * use.
     */
    final CALocationDatabase_Impl locationDatabase;

    @Override // androidx.room.RoomOpenHelper.Delegate
    public final void onCreate(SupportSQLiteDatabase database) {
        // The callback list may be null, so each hook checks before iterating by index.
        List list = this.locationDatabase.mCallbacks;
        if (list != null) {
            int size = list.size();
            for (int i = 0; i < size; i++) {
                this.locationDatabase.mCallbacks.get(i).onCreate(database);
            }
        }
    }

    @Override // androidx.room.RoomOpenHelper.Delegate
    public final RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase database) {
        // Expected columns: each passes true for NOT NULL, and only id carries primary-key
        // position 1 while the others use 0.
        HashMap columns = new HashMap(12);
        columns.put("creationTime", new TableInfo.Column("creationTime", "INTEGER", true, 0, null, 1));
        columns.put("key", new TableInfo.Column("key", "TEXT", true, 0, null, 1));
        columns.put("speed", new TableInfo.Column("speed", "REAL", true, 0, null, 1));
        columns.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, 1));
        columns.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, 1));
        columns.put("precision", new TableInfo.Column("precision", "REAL", true, 0, null, 1));
        columns.put("heading", new TableInfo.Column("heading", "REAL", true, 0, null, 1));
        columns.put("motionClassificationProbabilities", new TableInfo.Column("motionClassificationProbabilities", "TEXT", true, 0, null, 1));
        columns.put("motionClassificationModes", new TableInfo.Column("motionClassificationModes", "TEXT", true, 0, null, 1));
        columns.put("localTag", new TableInfo.Column("localTag", "TEXT", true, 0, null, 1));
        columns.put("sessionId", new TableInfo.Column("sessionId", "TEXT", true, 0, null, 1));
        columns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        // The two empty sets mean no foreign keys and no indices are expected on the table.
        TableInfo tableInfo = new TableInfo("location_record", columns, new HashSet(0), new HashSet(0));
        TableInfo foundTableInfo = TableInfo.read(database, "location_record");
        // Any difference in column name, type, nullability or key position fails validation, and
        // the message then shows both the expected and the found layout.
        if (tableInfo.equals(foundTableInfo)) {
            return new RoomOpenHelper.ValidationResult(true, null);
        }
        return new RoomOpenHelper.ValidationResult(false,
                "location_record(de.talvevan.caframework.storage.locations.CALocationRecord).\n Expected:\n" + tableInfo
                + "\n Found:\n" + foundTableInfo);
    }

    LocationDatabaseOpenHelperDelegate(CALocationDatabase_Impl locationDatabase) {
        // Passes schema version 3 to the base delegate.
        super(3);
        this.locationDatabase = locationDatabase;
    }

    @Override // androidx.room.RoomOpenHelper.Delegate
    public final void createAllTables(SupportSQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS `location_record` (`creationTime` INTEGER NOT NULL, `key` TEXT NOT NULL, `speed` REAL NOT NULL, `longitude` REAL NOT NULL, `latitude` REAL NOT NULL, `precision` REAL NOT NULL, `heading` REAL NOT NULL, `motionClassificationProbabilities` TEXT NOT NULL, `motionClassificationModes` TEXT NOT NULL, `localTag` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        // Room keeps the schema identity hash in room_master_table so a later open can compare it
        // with the expected schema.
        database.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        database.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5515fa9b5b39af5f047043148cb4fab3')");
    }

    @Override // androidx.room.RoomOpenHelper.Delegate
    public final void dropAllTables(SupportSQLiteDatabase database) {
        // Only location_record is dropped here; callbacks hear of the destructive migration
        // afterwards, once the table is gone.
        database.execSQL("DROP TABLE IF EXISTS `location_record`");
        List list = this.locationDatabase.mCallbacks;
        if (list != null) {
            int size = list.size();
            for (int i = 0; i < size; i++) {
                this.locationDatabase.mCallbacks.get(i).onDestructiveMigration(database);
            }
        }
    }

    @Override // androidx.room.RoomOpenHelper.Delegate
    public final void onOpen(SupportSQLiteDatabase database) {
        // Storing the connection first means the invalidation tracker and every onOpen callback
        // already see it set.
        this.locationDatabase.mDatabase = database;
        this.locationDatabase.internalInitInvalidationTracker(database);
        List list = this.locationDatabase.mCallbacks;
        if (list != null) {
            int size = list.size();
            for (int i = 0; i < size; i++) {
                this.locationDatabase.mCallbacks.get(i).onOpen(database);
            }
        }
    }

    @Override // androidx.room.RoomOpenHelper.Delegate
    public final void onPostMigrate(SupportSQLiteDatabase database) {
    }

    @Override // androidx.room.RoomOpenHelper.Delegate
    public final void onPreMigrate(SupportSQLiteDatabase database) {
        // Drops Room's full-text-search sync triggers before migration steps run; onPostMigrate
        // adds nothing back.
        DBUtil.dropFtsSyncTriggers(database);
    }
}
