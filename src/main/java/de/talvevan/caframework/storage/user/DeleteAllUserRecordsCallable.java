/*
 * Empties user_records in one transaction, using the DAO's shared DELETE statement.
 */
package de.talvevan.caframework.storage.user;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

import kotlin.Unit;

final class DeleteAllUserRecordsCallable implements Callable<Unit> {
  final CAUserRecordDao_Impl dao;

  DeleteAllUserRecordsCallable(CAUserRecordDao_Impl dao) {
    this.dao = dao;
  }

  @Override
  public Unit call() {
    // The statement is acquired before the transaction and released in the finally block after the
    // transaction ends, so it returns to the pool even when the delete throws.
    final SupportSQLiteStatement _stmt = dao.__preparedStmtOfDeleteAll.acquire();
    dao.__db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      // Without this mark, endTransaction rolls the delete back.
      dao.__db.setTransactionSuccessful();
      return Unit.INSTANCE;
    } finally {
      dao.__db.endTransaction();
      dao.__preparedStmtOfDeleteAll.release(_stmt);
    }
  }
}
