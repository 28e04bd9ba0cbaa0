/*
 * Supplies a reusable Room statement whose SQL deletes every row of location_record, with no
 * parameter to bind.
 */
package de.talvevan.caframework.storage.locations;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

final class DeleteAllLocationsStatement extends SharedSQLiteStatement {
    DeleteAllLocationsStatement(RoomDatabase roomDatabase) {
        super(roomDatabase);
    }

    @Override // androidx.room.SharedSQLiteStatement
    public final String createQuery() {
        return "DELETE FROM location_record";
    }
}
