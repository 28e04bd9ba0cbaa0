/*
 * Deletes location records selected by a creationTime value, using the DAO's shared purge
 * statement inside a transaction and returning Kotlin's Unit.
 */
package de.talvevan.caframework.storage.locations;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

import kotlin.Unit;

final class PurgeRecordCallable implements Callable<Object> {
    final long creationTime;
    final CALocationDataDao_Impl dao;

    PurgeRecordCallable(CALocationDataDao_Impl dao, long creationTime) {
        this.dao = dao;
        this.creationTime = creationTime;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        SupportSQLiteStatement statement = this.dao.__preparedStmtOfPurgeRecord.acquire();
        // The timestamp is bound to placeholder 1 before the transaction begins; if the delete
        // throws, the skipped success flag makes endTransaction roll back.
        statement.bindLong(1, this.creationTime);
        this.dao.__db.beginTransaction();
        try {
            statement.executeUpdateDelete();
            this.dao.__db.setTransactionSuccessful();
            return Unit.INSTANCE;
        } finally {
            this.dao.__db.endTransaction();
            // Release follows endTransaction in finally so the shared statement returns for reuse
            // even when the delete fails.
            this.dao.__preparedStmtOfPurgeRecord.release(statement);
        }
    }
}
