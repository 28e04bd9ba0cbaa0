/*
 * Supplies a reusable Room statement deleting rows whose creationTime equals the one bound
 * argument; binding 1000 removes rows stamped 1000 but keeps 999 and 1001.
 */
package de.talvevan.caframework.storage.locations;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

final class DeleteRecordByCreationTimeStatement extends SharedSQLiteStatement {
    DeleteRecordByCreationTimeStatement(RoomDatabase roomDatabase) {
        super(roomDatabase);
    }

    @Override // androidx.room.SharedSQLiteStatement
    public final String createQuery() {
        return "DELETE FROM location_record WHERE  creationTime = ?";
    }
}
