/*
 * Inserts one record in its own transaction for the DAO's suspending insert, through the insertion
 * adapter.
 */
package de.talvevan.caframework.storage.user;

import java.util.concurrent.Callable;

import kotlin.Unit;

final class InsertUserRecordCallable implements Callable<Unit> {
  final CAUserRecord item;

  final CAUserRecordDao_Impl dao;

  InsertUserRecordCallable(CAUserRecordDao_Impl dao, CAUserRecord item) {
    this.dao = dao;
    this.item = item;
  }

  @Override
  public Unit call() {
    dao.__db.beginTransaction();
    try {
      // The adapter's SQL uses INSERT OR REPLACE, so a row that conflicts with this one is
      // replaced rather than making the insert fail.
      dao.__insertionAdapterOfCAUserRecord.insert(item);
      dao.__db.setTransactionSuccessful();
      return Unit.INSTANCE;
    } finally {
      dao.__db.endTransaction();
    }
  }
}
