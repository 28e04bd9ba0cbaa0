/*
 * Supplies Room's reusable compiled statement that deletes every queued POST request whose data
 * text equals the one bound argument.
 */
package de.talvevan.caframework.gpl.connectionmanager.requesthandler.requestStorage;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

final class DeleteByDataStatement extends SharedSQLiteStatement {
    DeleteByDataStatement(RoomDatabase db) {
        super(db);
    }

    @Override
    public final String createQuery() {
        return "DELETE FROM post_requests WHERE data = ?";
    }
}
