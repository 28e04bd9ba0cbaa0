/*
 * Supplies a reusable Room statement deleting rows older than a bound creationTime that also match
 * a key and a localTag; all three must hold, and a creationTime equal to the bound value is kept.
 */
package de.talvevan.caframework.storage.locations;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

final class DeleteRecordByTimeKeyTagStatement extends SharedSQLiteStatement {
    DeleteRecordByTimeKeyTagStatement(RoomDatabase roomDatabase) {
        super(roomDatabase);
    }

    @Override // androidx.room.SharedSQLiteStatement
    public final String createQuery() {
        return "DELETE FROM location_record WHERE creationTime < ? AND key = ? AND localTag = ?";
    }
}
