/*
 * Runs a bound location_record query and turns every returned row into a location record,
 * collecting them into a list. Column positions are looked up by name once, then each row is read
 * by position, with NULL text columns mapped to null. The query object is held for the callable's
 * lifetime and released only in finalize, so call can run again on the same bound query.
 */
package de.talvevan.caframework.storage.locations;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import java.util.ArrayList;
import java.util.concurrent.Callable;

final class LocationRecordQueryCallable implements Callable<Object> {
    final RoomSQLiteQuery statement;
    final CALocationDataDao_Impl dao;

    @Override // java.lang.Object
    protected final void finalize() {
        // Returns the query to Room once this callable is garbage collected; call itself never
        // releases it.
        this.statement.release();
    }

    LocationRecordQueryCallable(CALocationDataDao_Impl dao, RoomSQLiteQuery statement) {
        this.dao = dao;
        this.statement = statement;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        // Passing false skips copying the cursor, and null supplies no cancellation signal.
        Cursor cursor = DBUtil.query(this.dao.__db, this.statement, false, null);
        try {
            // getColumnIndexOrThrow throws when the result lacks a named column, so the query must
            // select all twelve.
            int creationTimeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "creationTime");
            int keyColumn = CursorUtil.getColumnIndexOrThrow(cursor, "key");
            int speedColumn = CursorUtil.getColumnIndexOrThrow(cursor, "speed");
            int longitudeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "longitude");
            int latitudeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "latitude");
            int precisionColumn = CursorUtil.getColumnIndexOrThrow(cursor, "precision");
            int headingColumn = CursorUtil.getColumnIndexOrThrow(cursor, "heading");
            int probabilitiesColumn = CursorUtil.getColumnIndexOrThrow(cursor, "motionClassificationProbabilities");
            int modesColumn = CursorUtil.getColumnIndexOrThrow(cursor, "motionClassificationModes");
            int localTagColumn = CursorUtil.getColumnIndexOrThrow(cursor, "localTag");
            int sessionIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "sessionId");
            int idColumn = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            // Sizing by getCount avoids regrowth; with zero rows the loop never runs and an empty
            // list is returned.
            ArrayList records = new ArrayList(cursor.getCount());
            while (cursor.moveToNext()) {
                long creationTime = cursor.getLong(creationTimeColumn);
                String key = cursor.isNull(keyColumn) ? null : cursor.getString(keyColumn);
                // Speed, precision and heading are read as float, while longitude and latitude
                // stay double.
                float speed = cursor.getFloat(speedColumn);
                double longitude = cursor.getDouble(longitudeColumn);
                double latitude = cursor.getDouble(latitudeColumn);
                float precision = cursor.getFloat(precisionColumn);
                float heading = cursor.getFloat(headingColumn);
                String probabilities = cursor.isNull(probabilitiesColumn) ? null : cursor.getString(probabilitiesColumn);
                String modes = cursor.isNull(modesColumn) ? null : cursor.getString(modesColumn);
                String localTag = cursor.isNull(localTagColumn) ? null : cursor.getString(localTagColumn);
                String sessionId = cursor.isNull(sessionIdColumn) ? null : cursor.getString(sessionIdColumn);
                CALocationRecord record = new CALocationRecord(creationTime, key, speed, longitude, latitude, precision, heading, probabilities, modes, localTag, sessionId);
                // The constructor takes no id, so it is set afterwards, read from the cursor as an
                // int.
                record.setId(cursor.getInt(idColumn));
                records.add(record);
            }
            return records;
        } finally {
            // Closing in finally frees the cursor even when a column lookup or row mapping throws.
            cursor.close();
        }
    }
}
