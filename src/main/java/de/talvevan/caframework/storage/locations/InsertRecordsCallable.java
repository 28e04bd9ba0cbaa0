/*
 * Inserts a whole list of location records in a single transaction, so the batch commits together
 * or not at all.
 */
package de.talvevan.caframework.storage.locations;

import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;

final class InsertRecordsCallable implements Callable<Object> {
    /**
     * Raw List, handed unchanged to the insertion adapter's insert.
     */
    final List records;
    final CALocationDataDao_Impl dao;

    InsertRecordsCallable(CALocationDataDao_Impl dao, List records) {
        this.dao = dao;
        this.records = records;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        // One surrounding transaction makes the batch atomic: if any insert throws, the success
        // flag is never set and endTransaction rolls back the rows already written.
        this.dao.__db.beginTransaction();
        try {
            this.dao.__insertionAdapterOfCALocationRecord.insert(this.records);
            this.dao.__db.setTransactionSuccessful();
            return Unit.INSTANCE;
        } finally {
            this.dao.__db.endTransaction();
        }
    }
}
