/*
 * Tells Room how to delete one CAUserRecord: by its id alone.
 */
package de.talvevan.caframework.storage.user;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

final class UserRecordDeletionAdapter extends EntityDeletionOrUpdateAdapter<CAUserRecord> {
  UserRecordDeletionAdapter(RoomDatabase db) {
    super(db);
  }

  @Override
  public String createQuery() {
    return "DELETE FROM `user_records` WHERE `id` = ?";
  }

  @Override
  public final void bind(final SupportSQLiteStatement statement, final CAUserRecord value) {
    // Only the id is bound, so the other fields of the passed record need not match the stored
    // row.
    statement.bindLong(1, value.getId());
  }
}
