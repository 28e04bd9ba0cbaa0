/*
 * Tells Room how to write one CAUserRecord into user_records, binding the five values in the order
 * the SQL lists its columns.
 */
package de.talvevan.caframework.storage.user;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

final class UserRecordInsertionAdapter extends EntityInsertionAdapter<CAUserRecord> {
  final CAUserRecordDao_Impl dao;

  UserRecordInsertionAdapter(CAUserRecordDao_Impl dao, RoomDatabase db) {
    super(db);
    this.dao = dao;
  }

  @Override
  public String createQuery() {
    // nullif turns an id of 0 into NULL, so a record with id 0 is not stored under key 0. OR
    // REPLACE removes any row that conflicts and writes this one in its place.
    return "INSERT OR REPLACE INTO `user_records` (`id`,`userId`,`createdAt`,`localTAG`,`user_stats`) VALUES (nullif(?, 0),?,?,?,?)";
  }

  @Override
  public final void bind(final SupportSQLiteStatement statement, final CAUserRecord value) {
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
    // user_stats is stored as the text the DAO's converter makes; a null result is bound as NULL.
    _tmp = dao.__cAUserStatsConverter.toString(value.getUserStats());
    if (_tmp == null) {
      statement.bindNull(5);
    } else {
      statement.bindString(5, _tmp);
    }
  }
}
