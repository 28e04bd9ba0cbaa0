/*
 * Maps a location record onto the twelve placeholders of an INSERT OR IGNORE into location_record,
 * binding values in the column order the SQL lists them. Room takes the SQL from createQuery and
 * calls bind once per record inserted.
 */
package de.talvevan.caframework.storage.locations;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

final class LocationRecordInsertionAdapter extends EntityInsertionAdapter<CALocationRecord> {
    @Override // androidx.room.EntityInsertionAdapter
    public final void bind(SupportSQLiteStatement statement, CALocationRecord record) {
        // Placeholders are 1-based and must follow the column list in createQuery; reordering
        // either side shifts values into the wrong columns.
        statement.bindLong(1, record.getCreationTime());
        // Each string field binds SQL NULL when null; the table declares these columns NOT NULL,
        // and under OR IGNORE SQLite skips such a row rather than raising an error.
        if (record.getKey() == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, record.getKey());
        }
        statement.bindDouble(3, record.getSpeed());
        statement.bindDouble(4, record.getLongitude());
        statement.bindDouble(5, record.getLatitude());
        statement.bindDouble(6, record.getPrecision());
        statement.bindDouble(7, record.getHeading());
        if (record.getMotionClassificationProbabilities() == null) {
            statement.bindNull(8);
        } else {
            statement.bindString(8, record.getMotionClassificationProbabilities());
        }
        if (record.getMotionClassificationModes() == null) {
            statement.bindNull(9);
        } else {
            statement.bindString(9, record.getMotionClassificationModes());
        }
        if (record.getLocalTag() == null) {
            statement.bindNull(10);
        } else {
            statement.bindString(10, record.getLocalTag());
        }
        if (record.getSessionId() == null) {
            statement.bindNull(11);
        } else {
            statement.bindString(11, record.getSessionId());
        }
        // Bound last so the nullif in the SQL applies to it; a nonzero id such as 7 that already
        // exists makes OR IGNORE skip the row silently.
        statement.bindLong(12, record.getId());
    }

    LocationRecordInsertionAdapter(RoomDatabase roomDatabase) {
        super(roomDatabase);
    }

    @Override // androidx.room.SharedSQLiteStatement
    public final String createQuery() {
        // an id of 0 becomes NULL so that SQLite assigns a new one
        return "INSERT OR IGNORE INTO `location_record` (`creationTime`,`key`,`speed`,`longitude`,`latitude`,`precision`,`heading`,`motionClassificationProbabilities`,`motionClassificationModes`,`localTag`,`sessionId`,`id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,nullif(?, 0))";
    }
}
