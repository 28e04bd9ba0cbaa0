/*
 * Runs a prepared read of all user_records rows for the DAO's no-argument getUserRecords and turns
 * each row into a CAUserRecord. Column positions are looked up by name once, then each row is
 * copied field by field. The user_stats text goes through the DAO's shared converter. The cursor
 * and the pooled statement are both let go when call ends, so each instance serves a single run.
 */
package de.talvevan.caframework.storage.user;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

final class AllUserRecordsQuery implements Callable<List<CAUserRecord>> {
  final RoomSQLiteQuery query;

  final CAUserRecordDao_Impl dao;

  AllUserRecordsQuery(CAUserRecordDao_Impl dao, RoomSQLiteQuery query) {
    this.dao = dao;
    this.query = query;
  }

  @Override
  public final List<CAUserRecord> call() {
    final Cursor _cursor = DBUtil.query(dao.__db, query, false, null);
    try {
      // Looking up every index before the loop keeps the per-row reads to plain index access, and
      // a missing column throws here, before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfLocalTAG = CursorUtil.getColumnIndexOrThrow(_cursor, "localTAG");
      final int _cursorIndexOfUserStats = CursorUtil.getColumnIndexOrThrow(_cursor, "user_stats");
      // The list is sized from the row count, so it does not grow while filling; with no rows the
      // loop is skipped and an empty list is returned, never null.
      final List<CAUserRecord> _result = new ArrayList<CAUserRecord>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final CAUserRecord _item;
        _item = new CAUserRecord(_cursor.getInt(_cursorIndexOfId));
        // An SQL NULL in userId or localTAG becomes a null field rather than an empty string.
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
        // A NULL user_stats reaches the converter as null, so what the record holds then is
        // whatever the converter returns for null.
        _item.setUserStats(dao.__cAUserStatsConverter.fromString(_tmp));
        _result.add(_item);
      }
      return _result;
    } finally {
      // This runs on success and on failure. After release the statement goes back to Room's pool,
      // so this callable must not be run again.
      _cursor.close();
      query.release();
    }
  }
}
