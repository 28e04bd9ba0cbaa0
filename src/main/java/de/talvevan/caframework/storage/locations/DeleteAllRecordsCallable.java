/*
 * Deletes all location records inside one transaction, borrowing the DAO's shared delete-all
 * statement and returning Kotlin's Unit as the Callable's result.
 */
package de.talvevan.caframework.storage.locations;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

import kotlin.Unit;

final class DeleteAllRecordsCallable implements Callable<Object> {
    final CALocationDataDao_Impl dao;

    DeleteAllRecordsCallable(CALocationDataDao_Impl dao) {
        this.dao = dao;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        SupportSQLiteStatement statement = this.dao.__preparedStmtOfDeleteAllLocationEntries.acquire();
        // If executeUpdateDelete throws, setTransactionSuccessful is skipped, so endTransaction in
        // finally rolls the delete back.
        this.dao.__db.beginTransaction();
        try {
            statement.executeUpdateDelete();
            this.dao.__db.setTransactionSuccessful();
            return Unit.INSTANCE;
        } finally {
            this.dao.__db.endTransaction();
            // Releasing after the transaction ends hands the shared statement back for reuse even
            // on failure.
            this.dao.__preparedStmtOfDeleteAllLocationEntries.release(statement);
        }
    }
}
