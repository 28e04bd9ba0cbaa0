/*
 * Inserts one location record through the DAO's insertion adapter inside a transaction, returning
 * Kotlin's Unit on success.
 */
package de.talvevan.caframework.storage.locations;

import java.util.concurrent.Callable;

import kotlin.Unit;

final class InsertRecordCallable implements Callable<Object> {
    final CALocationRecord record;
    final CALocationDataDao_Impl dao;

    InsertRecordCallable(CALocationDataDao_Impl dao, CALocationRecord record) {
        this.dao = dao;
        this.record = record;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        // If insert throws, setTransactionSuccessful is skipped and endTransaction in finally
        // rolls the write back instead of committing a partial change.
        this.dao.__db.beginTransaction();
        try {
            this.dao.__insertionAdapterOfCALocationRecord.insert(this.record);
            this.dao.__db.setTransactionSuccessful();
            return Unit.INSTANCE;
        } finally {
            this.dao.__db.endTransaction();
        }
    }
}
