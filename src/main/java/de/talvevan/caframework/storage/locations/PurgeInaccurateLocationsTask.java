/*
 * Runs the precision purge for CALocationDataDao_Impl as a Callable. It borrows the DAO's shared
 * delete statement, binds the threshold, deletes inside a transaction and hands the statement
 * back.
 */
package de.talvevan.caframework.storage.locations;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

import kotlin.Unit;

final class PurgeInaccurateLocationsTask implements Callable<Unit> {

    final CALocationDataDao_Impl dao;

    final float precisionThreshold;

    @Override
    public final Unit call() {
        SupportSQLiteStatement _stmt = this.dao.__preparedStmtOfPurgeInaccurateLocations.acquire();
        int _argIndex = 1;
        // The float threshold widens to double for binding; for example, 20.5f binds as 20.5.
        _stmt.bindDouble(_argIndex, this.precisionThreshold);
        this.dao.__db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.dao.__db.setTransactionSuccessful();
            return Unit.INSTANCE;
        } finally {
            this.dao.__db.endTransaction();
            this.dao.__preparedStmtOfPurgeInaccurateLocations.release(_stmt);
        }
    }

    PurgeInaccurateLocationsTask(CALocationDataDao_Impl dao, float precisionThreshold) {
        this.dao = dao;
        this.precisionThreshold = precisionThreshold;
    }
}
