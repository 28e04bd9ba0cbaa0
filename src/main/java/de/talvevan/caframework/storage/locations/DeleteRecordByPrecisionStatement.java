/*
 * Supplies a reusable Room statement deleting rows whose precision is strictly greater than the
 * bound value; with 50.0 bound, 50.1 goes while 50.0 stays.
 */
package de.talvevan.caframework.storage.locations;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

final class DeleteRecordByPrecisionStatement extends SharedSQLiteStatement {
    DeleteRecordByPrecisionStatement(RoomDatabase roomDatabase) {
        super(roomDatabase);
    }

    @Override // androidx.room.SharedSQLiteStatement
    public final String createQuery() {
        return "DELETE FROM location_record WHERE precision > ?";
    }
}
