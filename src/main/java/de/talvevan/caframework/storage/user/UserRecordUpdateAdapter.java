/*
 * Tells Room how to overwrite one stored CAUserRecord, matched by id, with all of its current
 * fields.
 */
package de.talvevan.caframework.storage.user;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

final class UserRecordUpdateAdapter extends EntityDeletionOrUpdateAdapter<CAUserRecord> {
  final CAUserRecordDao_Impl dao;

  UserRecordUpdateAdapter(CAUserRecordDao_Impl dao, RoomDatabase db) {
    super(db);
    this.dao = dao;
  }

  @Override
  public String createQuery() {
    // OR ABORT makes a constraint failure stop this statement and throw, undoing only this
    // statement's own change.
    return "UPDATE OR ABORT `user_records` SET `id` = ?,`userId` = ?,`createdAt` = ?,`localTAG` = ?,`user_stats` = ? WHERE `id` = ?";
  }

  @Override
  public final void bind(final SupportSQLiteStatement statement, final CAUserRecord value) {
    // Parameters 1 to 5 follow the SET list. The id is set to the same value it is matched by in
    // parameter 6, so it never changes.
    statement.bindLong(1, value.getId());
    if (value.getUserId() == null) {
      statement.bindNull(2);
    } else {
      statement.bindString(2, value.getUserId());
    }
    statement.bindLong(3, value.getCreatedAt());
    if (value.getLocalTAG() == null) {
      statement.bindNull(4);
    } else {
      statement.bindString(4, value.getLocalTAG());
    }
    final String _tmp;
    _tmp = dao.__cAUserStatsConverter.toString(value.getUserStats());
    // A null converter result is stored as NULL in user_stats.
    if (_tmp == null) {
      statement.bindNull(5);
    } else {
      statement.bindString(5, _tmp);
    }
    // This is the same id as parameter 1 and forms the WHERE match.
    statement.bindLong(6, value.getId());
  }
}
