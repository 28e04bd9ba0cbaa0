/*
 * Supplies the SQL for the DAO's shared statement that deletes rows by tag.
 */
package de.talvevan.caframework.storage.user;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

final class DeleteUserRecordsByLocalTagStatement extends SharedSQLiteStatement {
  DeleteUserRecordsByLocalTagStatement(RoomDatabase db) {
    super(db);
  }

  @Override
  public String createQuery() {
    // localTag and localTAG name the same column because SQLite identifiers ignore case; the one
    // parameter is the tag.
    final String _query = "DELETE FROM user_records WHERE localTag = ?";
    return _query;
  }
}
