/*
 * Supplies the SQL for the DAO's shared statement that removes every row of user_records.
 */
package de.talvevan.caframework.storage.user;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

final class DeleteAllUserRecordsStatement extends SharedSQLiteStatement {
  DeleteAllUserRecordsStatement(RoomDatabase db) {
    super(db);
  }

  @Override
  public String createQuery() {
    // There is no WHERE clause and no parameter, so nothing is bound before this runs.
    final String _query = "DELETE FROM user_records";
    return _query;
  }
}
