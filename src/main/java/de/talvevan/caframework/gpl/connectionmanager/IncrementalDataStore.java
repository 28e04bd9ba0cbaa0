/*
 * Keeps incremental data chunks in SQLite, keyed by data type and etag, with each chunk's place in
 * a chain. storeData looks up the order of the caller's previous etag and inserts the new chunk
 * one position later. getData replays a type's chunks in that order and reports the newest etag
 * through an out array. clearDataType, clearOldItems and vacuum prune the table. Every public
 * method opens its own helper and database and closes both in finally, and all methods are static
 * synchronized, so calls are serialized per class. Errors are logged and turned into a default
 * return value instead of being thrown.
 */
package de.talvevan.caframework.gpl.connectionmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import de.talvevan.caframework.DataType;

import java.util.ArrayList;
import java.util.Date;

import timber.log.Timber;

abstract class IncrementalDataStore {

    /**
     * Order given to a chunk whose previous etag is not found, for example the first chunk of a
     * type or the first after clearDataType, so that chain restarts at 0.
     */
    public static final int FIRST_ORDER = 0;
    // table names
    private static final String table_incrementalData = "incremental_data";
    // columns
    private static final String column_id = "_id";
    private static final String column_etag = "etag";
    private static final String column_etagOrder = "etag_order";
    private static final String column_data = "data";
    private static final String column_dataType = "data_type";
    /**
     * Holds epoch milliseconds written by storeData, which clearOldItems compares against its
     * cutoff.
     */
    private static final String column_time = "time";
    // queries
    private static final String dataTypeOrderedQuery =
            String.format("SELECT * FROM %1$s WHERE %2$s = \"%%s\" ORDER BY %3$s ASC",
                    table_incrementalData, column_dataType, column_etagOrder);
    /**
     * Its placeholders are bound as arguments in the order etag, then data type, so the same etag
     * under another type is not matched.
     */
    private static final String etagLookupQuery =
            String.format("SELECT * FROM %1$s WHERE %2$s = ? AND %3$s = ? LIMIT 1",
                    table_incrementalData, column_etag, column_dataType);
    /**
     * After this first format, three %s placeholders remain, for the etag, the data type and the
     * data type again. Together they pick the rows of one type that come after a given etag, in
     * ascending order.
     */
    private static final String selectionQuery =
            String.format("SELECT * FROM %1$s WHERE %2$s > ( SELECT %2$s FROM %1$s WHERE %3$s = \"%%s\" AND %4$s = \"%%s\") AND %4$s = \"%%s\" ORDER BY %2$s ASC",
                    table_incrementalData, column_etagOrder, column_etag, column_dataType);

    /**
     * Deletes every row of the type and returns the count, or -1 if opening the database or
     * deleting throws.
     */
    public static synchronized int clearDataType(final Context context, final DataType dataType) {
        Timber.v("CALocalStorageDBHelper: clearDataType()");
        int rowsAffected = -1;
        IncrementalDataDbHelper dbHelper = null;
        SQLiteDatabase db = null;
        try {
            dbHelper = new IncrementalDataDbHelper(context);
            db = dbHelper.getWritableDatabase();
            rowsAffected = db.delete(table_incrementalData, String.format("%s = \"%s\"", column_dataType, dataType.getName()), null);
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            // Database closed before helper; each close has its own try so a failing close still
            // lets the next one run.
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
            if (dbHelper != null) {
                try {
                    dbHelper.close();
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
        }
        return rowsAffected;
    }

    /**
     * Removes rows stamped strictly before the cutoff: with a cutoff of 1000 ms, a row at 999 goes
     * and a row at 1000 stays.
     */
    public static synchronized void clearOldItems(final Context context, Date date) {
        Timber.v("CALocalStorageDBHelper: clearOldIncrementalDataItems()");
        IncrementalDataDbHelper dbHelper = null;
        SQLiteDatabase db = null;
        try {
            dbHelper = new IncrementalDataDbHelper(context);
            db = dbHelper.getWritableDatabase();
            db.delete(table_incrementalData, String.format("%s < %s", column_time, date.getTime()), null);
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
            if (dbHelper != null) {
                try {
                    dbHelper.close();
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
        }
    }

    /**
     * Reads the row the cursor currently points at, so the caller must have positioned it first;
     * only etag, order and data reach the item.
     */
    private static synchronized IncrementalDataItem readItem(Cursor cursor) {
        int id = cursor.getInt(cursor.getColumnIndex(column_id));
        String etag = cursor.getString(cursor.getColumnIndex(column_etag));
        int etagOrder = cursor.getInt(cursor.getColumnIndex(column_etagOrder));
        String data = cursor.getString(cursor.getColumnIndex(column_data));
        String dataType = cursor.getString(cursor.getColumnIndex(column_dataType));
        IncrementalDataItem result = new IncrementalDataItem();
        result.setData(data);
        result.setEtag(etag);
        result.setEtagOrder(etagOrder);
        return result;
    }

    /**
     * Returns the type's payloads in ascending chain order. etagArray must have at least one slot,
     * and after the call slot 0 holds the etag of the last row read. If no rows are found, the
     * slot is left untouched and the list is empty. Rows read before an error stay in the list.
     */
    public static synchronized ArrayList<String> getData(final Context context, final DataType dataType, final String[] etagArray) {
        Timber.v("CALocalStorageDBHelper: getData(): etag[%s]", (Object) null);
        ArrayList<String> result = new ArrayList<>();
        IncrementalDataDbHelper dbHelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            dbHelper = new IncrementalDataDbHelper(context);
            db = dbHelper.getReadableDatabase();
            // The %s left over from the field's first format receives the type name here.
            cursor = db.rawQuery(String.format(dataTypeOrderedQuery, dataType.getName()), null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    IncrementalDataItem item = readItem(cursor);
                    // Overwritten on every row, so after the loop it holds the etag with the
                    // highest order.
                    etagArray[0] = item.getEtag();
                    result.add(item.getData());
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
            if (dbHelper != null) {
                try {
                    dbHelper.close();
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
        }
        return result;
    }

    /**
     * Appends a chunk after previousEtag: if that etag sits at order 2 for this type, the new row
     * gets order 3; if it is absent, it gets FIRST_ORDER. Returns true only when a row was
     * actually inserted.
     */
    public static synchronized boolean storeData(final Context context, final String dataType, final String previousEtag,
                                                 final String etag, final String data) {
        Timber.v("CALocalStorageDBHelper: storeData(): dataType[%s], previousETag[%s], newEtag[%s], data[%s]",
                dataType, previousEtag, etag, data);
        boolean result = false;
        IncrementalDataDbHelper dbHelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            int newOrder = FIRST_ORDER;
            dbHelper = new IncrementalDataDbHelper(context);
            db = dbHelper.getWritableDatabase();
            // get previous ETag incremental order to increment it for the new ETag
            cursor = db.rawQuery(etagLookupQuery,
                    new String[]{String.valueOf(previousEtag), String.valueOf(dataType)});
            // A null previousEtag was turned into the text "null" above and is looked up like any
            // other etag.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                IncrementalDataItem previousItem = readItem(cursor);
                    newOrder = previousItem.getEtagOrder() + 1;
            }
            // Closed right away because only the previous order is needed; the insert below runs
            // without it.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
            // add item for etag
            ContentValues cv = new ContentValues();
            cv.put(column_data, data);
            cv.put(column_dataType, dataType);
            cv.put(column_etag, etag);
            cv.put(column_etagOrder, newOrder);
            // Insertion time that clearOldItems later uses to age out rows.
            cv.put(column_time, System.currentTimeMillis());
            // insertWithOnConflict returns -1 when no row is written, including a conflict ignored
            // by CONFLICT_IGNORE, which makes result false.
            long id = db.insertWithOnConflict(table_incrementalData, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
            result = id != -1;
        } catch (SQLiteConstraintException e) {
            // there's already an item for the same etag => ignore the new one
            Timber.e("storeData(): probably inserting the same data");
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
            if (dbHelper != null) {
                try {
                    dbHelper.close();
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
        }
        return result;
    }

    /**
     * Runs SQLite VACUUM to rebuild the file and give back space freed by earlier deletes such as
     * clearOldItems or clearDataType.
     */
    public static synchronized void vacuum(final Context context) {
        Timber.v("CALocalStorageDBHelper: vacuum()");
        IncrementalDataDbHelper dbHelper = null;
        SQLiteDatabase db = null;
        try {
            dbHelper = new IncrementalDataDbHelper(context);
            db = dbHelper.getWritableDatabase();
            db.execSQL("VACUUM");
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
            if (dbHelper != null) {
                try {
                    dbHelper.close();
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
        }
    }
}
