package de.talvevan.caframework.storage.user;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

import kotlin.Unit;

final class DeleteUserRecordsByLocalTagCallable implements Callable<Unit> {
  final String taTag;

  final CAUserRecordDao_Impl dao;

  DeleteUserRecordsByLocalTagCallable(CAUserRecordDao_Impl dao, String taTag) {
    this.dao = dao;
    this.taTag = taTag;
  }

  @Override
  public Unit call() {
    // The tag is bound before the transaction opens. The shared statement is released after
    // endTransaction in finally, so it returns to the pool on failure too.
    final SupportSQLiteStatement _stmt = dao.__preparedStmtOfDeleteUserRecordsByLocalTag.acquire();
    int _argIndex = 1;
    if (taTag == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, taTag);
    }
    dao.__db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      dao.__db.setTransactionSuccessful();
      return Unit.INSTANCE;
    } finally {
      dao.__db.endTransaction();
      dao.__preparedStmtOfDeleteUserRecordsByLocalTag.release(_stmt);
    }
  }
}
