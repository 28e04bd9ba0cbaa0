/*
 * Deletes one record by id in its own transaction, for the DAO's suspending delete.
 */
package de.talvevan.caframework.storage.user;

import java.util.concurrent.Callable;

import kotlin.Unit;

final class DeleteUserRecordCallable implements Callable<Unit> {
  final CAUserRecord item;

  final CAUserRecordDao_Impl dao;

  DeleteUserRecordCallable(CAUserRecordDao_Impl dao, CAUserRecord item) {
    this.dao = dao;
    this.item = item;
  }

  @Override
  public Unit call() {
    dao.__db.beginTransaction();
    try {
      // Only the id is bound; a record whose id matches no row deletes nothing and raises no
      // error.
      dao.__deletionAdapterOfCAUserRecord.handle(item);
      dao.__db.setTransactionSuccessful();
      return Unit.INSTANCE;
    } finally {
      dao.__db.endTransaction();
    }
  }
}
