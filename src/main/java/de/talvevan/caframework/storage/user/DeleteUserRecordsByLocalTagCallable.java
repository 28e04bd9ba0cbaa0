/*
 * Deletes every user_records row whose tag equals the given string, in one transaction, using the
 * DAO's shared statement.
 */
package de.talvevan.caframework.storage.user;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

import kotlin.Unit;

final class DeleteUserRecordsByLocalTagCallable implements Callable<Unit> {
  final String tag;

  final CAUserRecordDao_Impl dao;

  DeleteUserRecordsByLocalTagCallable(CAUserRecordDao_Impl dao, String tag) {
    this.dao = dao;
    this.tag = tag;
  }

  @Override
  public Unit call() {
    final SupportSQLiteStatement _stmt = dao.__preparedStmtOfDeleteUserRecordsByLocalTag.acquire();
    // The statement is shared, so its single parameter is bound again on every call before it
    // runs.
    int _argIndex = 1;
    // A null tag binds NULL, and localTag = NULL is never true in SQL, so nothing is deleted in
    // that case.
    if (tag == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, tag);
    }
    dao.__db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      dao.__db.setTransactionSuccessful();
      return Unit.INSTANCE;
    } finally {
      // The transaction is closed before the statement goes back to the pool, on success or
      // failure.
      dao.__db.endTransaction();
      dao.__preparedStmtOfDeleteUserRecordsByLocalTag.release(_stmt);
    }
  }
}
