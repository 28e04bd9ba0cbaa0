/*
 * Hooks the post_requests schema into Room's database opening cycle at schema version 1. Room
 * calls createAllTables for a new file and dropAllTables before a destructive rebuild. It calls
 * onValidateSchema to check that an existing table matches what the record mapping expects. onOpen
 * hands the opened database to PostRequestDatabase_Impl and starts its invalidation tracker before
 * any registered callbacks run. The create, open and destructive-migration hooks each forward to
 * every callback in the database's mCallbacks list when that list is present.
 */
package de.talvevan.caframework.gpl.connectionmanager.requesthandler.requestStorage;

import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.HashMap;
import java.util.HashSet;

final class PostRequestOpenHelperDelegate extends RoomOpenHelper.Delegate {
    final PostRequestDatabase_Impl database;

    PostRequestOpenHelperDelegate(PostRequestDatabase_Impl impl) {
        super(1);
        this.database = impl;
    }

    @Override
    public final void createAllTables(SupportSQLiteDatabase db) {
        // Column nullability here must match onValidateSchema: only headerMap may be NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `post_requests` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `serverUrl` TEXT NOT NULL, `data` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `headerMap` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Records the schema identity hash in Room's master table, which Room reads on later opens
        // to detect a changed schema.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f45fe1251a2a3822df7fa8ffcd250ba2')");
    }

    @Override
    public final void dropAllTables(SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `post_requests`");
        // Callbacks are optional; with a null list, only the table drop happens.
        if (this.database.mCallbacks != null) {
            int size = this.database.mCallbacks.size();

            for (int i = 0; i < size; ++i) {
                this.database.mCallbacks.get(i).onDestructiveMigration(db);
            }
        }

    }

    @Override
    public final void onCreate(SupportSQLiteDatabase db) {
        if (this.database.mCallbacks != null) {
            int size = this.database.mCallbacks.size();

            for (int i = 0; i < size; ++i) {
                this.database.mCallbacks.get(i).onCreate(db);
            }
        }

    }

    @Override
    public final void onOpen(SupportSQLiteDatabase db) {
        // The database reference is stored before the invalidation tracker starts and before
        // callbacks run, so both see the opened database.
        this.database.mDatabase = db;
        this.database.internalInitInvalidationTracker(db);
        if (this.database.mCallbacks != null) {
            int size = this.database.mCallbacks.size();

            for (int i = 0; i < size; ++i) {
                this.database.mCallbacks.get(i).onOpen(db);
            }
        }

    }

    @Override
    public final void onPreMigrate(SupportSQLiteDatabase db) {
        // Removes Room's full-text-search sync triggers before a migration runs.
        DBUtil.dropFtsSyncTriggers(db);
    }

    @Override
    public final void onPostMigrate(SupportSQLiteDatabase db) {
    }

    @Override
    public final RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        HashMap columns = new HashMap(5);
        // Arguments are name, type, not-null flag, primary key position and default; id alone has
        // position 1, making it the only key column.
        columns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        columns.put("serverUrl", new TableInfo.Column("serverUrl", "TEXT", true, 0, null, 1));
        columns.put("data", new TableInfo.Column("data", "TEXT", true, 0, null, 1));
        columns.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
        columns.put("headerMap", new TableInfo.Column("headerMap", "TEXT", false, 0, null, 1));
        HashSet foreignKeys = new HashSet(0);
        HashSet indices = new HashSet(0);
        TableInfo expected = new TableInfo("post_requests", columns, foreignKeys, indices);
        TableInfo found = TableInfo.read(db, "post_requests");
        // Any difference in columns, foreign keys or indices fails validation, and the message
        // lists both the expected and the found layouts.
        if (!expected.equals(found)) {
            return new RoomOpenHelper.ValidationResult(false, "post_requests(de.talvevan.caframework.gpl.connectionmanager.requesthandler.requestStorage.PostRequestRecord).\n Expected:\n" + expected + "\n Found:\n" + found);
        } else {
            return new RoomOpenHelper.ValidationResult(true, null);
        }
    }
}
