/*
 * Stores queued POST requests in the post_requests table and reads them back as PostRequestRecord
 * objects. Writes go through an insertion adapter, an update adapter and two shared delete
 * statements. Each write runs in its own transaction, which commits only if the statement does not
 * throw. Reads run plain SELECT queries and copy each cursor row, column by column, into a record.
 * The header map is kept as text, and both adapters and both record readers convert it through one
 * lazily fetched PostRequestConverter that this DAO holds.
 */
package de.talvevan.caframework.gpl.connectionmanager.requesthandler.requestStorage;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PostRequestDao_Impl implements PostRequestDao {
    // Database that every query and transaction runs on; the adapters and statements below are
    // bound to it.
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<PostRequestRecord> __insertionAdapterOfPostRequestRecord;

    private final EntityDeletionOrUpdateAdapter<PostRequestRecord> __updateAdapterOfPostRequestRecord;

    private final SharedSQLiteStatement __preparedStmtOfDeleteByData;

    private final SharedSQLiteStatement __preparedStmtOfDeleteOldRequests;

    // Null until first use; filled by __postRequestConverter() from the database's registered
    // converters.
    private PostRequestConverter __postRequestConverter;

    // Passes this DAO to both adapters so their bind methods can reach the shared converter.
    public PostRequestDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfPostRequestRecord = new PostRequestInsertionAdapter(this, __db);
        this.__updateAdapterOfPostRequestRecord = new PostRequestUpdateAdapter(this, __db);
        this.__preparedStmtOfDeleteByData = new DeleteByDataStatement(__db);
        this.__preparedStmtOfDeleteOldRequests = new DeleteOldRequestsStatement(__db);
    }

    // Synchronized so that concurrent first calls from the adapters and readers fetch and store
    // the converter once; later calls return the cached instance.
    final synchronized PostRequestConverter __postRequestConverter() {
        if (__postRequestConverter == null) {
            __postRequestConverter = __db.getTypeConverter(PostRequestConverter.class);
        }
        return __postRequestConverter;
    }

    // Names the type converter classes this DAO expects the database to provide, here only
    // PostRequestConverter.
    public static java.util.List<Class<?>> getRequiredConverters() {
        return Arrays.<Class<?>>asList(PostRequestConverter.class);
    }

    @Override
    public void insert(PostRequestRecord record) {
        // Room's check that this blocking method is not called from inside a suspending
        // transaction; the same guard opens each public method here.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfPostRequestRecord.insert(record);
            // Marks the work to be committed; if insert throws, this is skipped and endTransaction
            // in the finally block rolls back.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update(PostRequestRecord record) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Updates the row whose id matches the record; if no row has that id, nothing changes
            // and no error is raised.
            __updateAdapterOfPostRequestRecord.handle(record);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteByData(String data) {
        __db.assertNotSuspendingTransaction();
        // Borrows the shared compiled statement; release in the finally block returns it so the
        // next caller can reuse it, even after a failure.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByData.acquire();
        int _argIndex = 1;
        // A null argument is bound as SQL NULL, which the equality test never matches, so no row
        // is deleted.
        if (data == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, data);
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteByData.release(_stmt);
        }
    }

    // Example: with olderThanTimestamp 1000, rows stamped 999 and 1000 are removed and a row
    // stamped 1001 stays.
    @Override
    public void deleteOldRequests(long olderThanTimestamp) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOldRequests.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, olderThanTimestamp);
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteOldRequests.release(_stmt);
        }
    }

    // Returns the request with the smallest timestamp, or null when the table is empty; among
    // equal timestamps, SQL does not fix which row comes first.
    @Override
    public PostRequestRecord earliestRequest() {
        final String _sql = "SELECT * FROM post_requests ORDER BY timestamp ASC LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Each lookup throws if the result lacks that column, so a schema mismatch fails here
            // rather than reading the wrong data.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "serverUrl");
            final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            final int _cursorIndexOfHeaderMap = CursorUtil.getColumnIndexOrThrow(_cursor, "headerMap");
            final PostRequestRecord _result;
            if (_cursor.moveToFirst()) {
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final String _tmpUrl;
                _tmpUrl = _cursor.isNull(_cursorIndexOfUrl) ? null : _cursor.getString(_cursorIndexOfUrl);
                final String _tmpData;
                _tmpData = _cursor.isNull(_cursorIndexOfData) ? null : _cursor.getString(_cursorIndexOfData);
                // The id goes through the constructor and the other columns through setters, in
                // the same order that getRecords uses.
                _result = new PostRequestRecord(_tmpId);
                _result.setUrl(_tmpUrl);
                _result.setData(_tmpData);
                _result.setTimestamp(_cursor.getLong(_cursorIndexOfTimestamp));
                final String _tmpHeaderMap;
                _tmpHeaderMap = _cursor.isNull(_cursorIndexOfHeaderMap) ? null : _cursor.getString(_cursorIndexOfHeaderMap);
                // headerMap is the only nullable column; a null one is not passed to the converter.
                _result.setHeaderMap(_tmpHeaderMap == null ? null : __postRequestConverter().stringToMap(_tmpHeaderMap));
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // Closing the cursor and releasing the pooled query run even if a conversion throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int requestCount() {
        // COUNT always yields one row, so moveToFirst succeeds; the zero branch covers a cursor
        // with no rows.
        final String _sql = "SELECT COUNT(id) FROM post_requests";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<PostRequestRecord> getRecords() {
        // Rows come back in ascending id order, unlike earliestRequest, which orders by timestamp.
        final String _sql = "SELECT * FROM post_requests ORDER BY id ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "serverUrl");
            final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            final int _cursorIndexOfHeaderMap = CursorUtil.getColumnIndexOrThrow(_cursor, "headerMap");
            // Presized to the row count; an empty table gives an empty list, not null.
            final List<PostRequestRecord> _result = new ArrayList<PostRequestRecord>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final PostRequestRecord _item;
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final String _tmpUrl;
                _tmpUrl = _cursor.isNull(_cursorIndexOfUrl) ? null : _cursor.getString(_cursorIndexOfUrl);
                final String _tmpData;
                _tmpData = _cursor.isNull(_cursorIndexOfData) ? null : _cursor.getString(_cursorIndexOfData);
                _item = new PostRequestRecord(_tmpId);
                _item.setUrl(_tmpUrl);
                _item.setData(_tmpData);
                _item.setTimestamp(_cursor.getLong(_cursorIndexOfTimestamp));
                final String _tmpHeaderMap;
                _tmpHeaderMap = _cursor.isNull(_cursorIndexOfHeaderMap) ? null : _cursor.getString(_cursorIndexOfHeaderMap);
                // Same null guard as in earliestRequest: a null header column leaves the map null
                // without calling the converter.
                _item.setHeaderMap(_tmpHeaderMap == null ? null : __postRequestConverter().stringToMap(_tmpHeaderMap));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
