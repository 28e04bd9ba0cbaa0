/*
 * Supplies Room's reusable compiled statement that deletes queued POST requests whose timestamp is
 * at or before the bound value, so the cutoff is inclusive.
 */
package de.talvevan.caframework.gpl.connectionmanager.requesthandler.requestStorage;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

final class DeleteOldRequestsStatement extends SharedSQLiteStatement {
    DeleteOldRequestsStatement(RoomDatabase db) {
        super(db);
    }

    @Override
    public final String createQuery() {
        return "DELETE FROM post_requests WHERE timestamp <= ?";
    }
}
