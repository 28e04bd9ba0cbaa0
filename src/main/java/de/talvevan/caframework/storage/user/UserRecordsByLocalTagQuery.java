/*
 * Runs the DAO's tag-filtered read of user_records and returns the matching rows as CAUserRecord
 * objects in ascending id order. The statement arrives with the tag already bound, so this class
 * only executes it. It maps columns by name and converts the user_stats text through the DAO's
 * converter. Both the cursor and the statement are released when call ends, so each instance runs
 * once.
 */
package de.talvevan.caframework.storage.user;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

final class UserRecordsByLocalTagQuery implements Callable<List<CAUserRecord>> {
  final RoomSQLiteQuery query;

  final CAUserRecordDao_Impl dao;

  UserRecordsByLocalTagQuery(CAUserRecordDao_Impl dao, RoomSQLiteQuery query) {
    this.dao = dao;
    this.query = query;
  }

  @Override
  public final List<CAUserRecord> call() {
    final Cursor _cursor = DBUtil.query(dao.__db, query, false, null);
    try {
      // Indexes are resolved once; if the result lacks one of these columns, this throws before
      // any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfLocalTAG = CursorUtil.getColumnIndexOrThrow(_cursor, "localTAG");
      final int _cursorIndexOfUserStats = CursorUtil.getColumnIndexOrThrow(_cursor, "user_stats");
      // No matching row gives an empty list, never null.
      final List<CAUserRecord> _result = new ArrayList<CAUserRecord>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final CAUserRecord _item;
        _item = new CAUserRecord(_cursor.getInt(_cursorIndexOfId));
        // An SQL NULL becomes a null field rather than an empty string.
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _item.setUserId(null);
        } else {
          _item.setUserId(_cursor.getString(_cursorIndexOfUserId));
        }
        _item.setCreatedAt(_cursor.getLong(_cursorIndexOfCreatedAt));
        if (_cursor.isNull(_cursorIndexOfLocalTAG)) {
          _item.setLocalTAG(null);
        } else {
          _item.setLocalTAG(_cursor.getString(_cursorIndexOfLocalTAG));
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfUserStats)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfUserStats);
        }
        // A NULL column is passed on to the converter as null.
        _item.setUserStats(dao.__cAUserStatsConverter.fromString(_tmp));
        _result.add(_item);
      }
      return _result;
    } finally {
      // After release the pooled statement may be handed out again, so this callable must not be
      // run twice.
      _cursor.close();
      query.release();
    }
  }
}
