/*
 * Opens the SQLite database that holds incremental data rows: one row per data type and ETag, with
 * an ETag order and a time column. The schema is version 2, and SQLiteOpenHelper calls onCreate
 * for a new database and onUpgrade when an older version is found.
 */
package de.talvevan.caframework.gpl.connectionmanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import timber.log.Timber;

final class IncrementalDataDbHelper extends SQLiteOpenHelper {

    public IncrementalDataDbHelper(Context context)
    {
        super(context, "de.talvevan.caframework.connectionmanager.db", null, 2);
    }

    @Override
    public final void onCreate(SQLiteDatabase db)
    {
        try
        {
            // UNIQUE(data_type, etag) rejects a second row for the same pair; a failure here is
            // only logged, so the database can open without the table.
            db.execSQL(
                    "CREATE TABLE incremental_data("
                            + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                            + "etag TEXT NOT NULL,"
                            + "etag_order INTEGER NOT NULL,"
                            + "data_type TEXT NOT NULL,"
                            + "data TEXT NOT NULL,"
                            + "time INTEGER NOT NULL,"
                            + " UNIQUE ( data_type, etag )"
                            + ");"
            );
        }
        catch (Exception e)
        {
            Timber.w("onCreate(): exc[%s]", e.getMessage());
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        try
        {
            // An upgrade discards every stored row and recreates the same table as onCreate.
            db.execSQL("DROP TABLE IF EXISTS incremental_data");
            db.execSQL("CREATE TABLE incremental_data("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                    + "etag TEXT NOT NULL,"
                    + "etag_order INTEGER NOT NULL,"
                    + "data_type TEXT NOT NULL,"
                    + "data TEXT NOT NULL,"
                    + "time INTEGER NOT NULL,"
                    + " UNIQUE ( data_type, etag )"
                    + ");");
        }
        catch (Exception e)
        {
            Timber.w("onUpgrade(): exc[%s]", e.getMessage());
        }
    }
}
