/*
 * Reads the row with the largest id from user_records and maps it to a CAUserRecord, or returns
 * null when the table is empty. The DAO's flow calls it again each time user_records changes, so
 * the same bound statement is run many times. For that reason call closes only its cursor. The
 * statement goes back to Room's pool in finalize, once the callable is no longer reachable.
 */
package de.talvevan.caframework.storage.user;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import java.util.concurrent.Callable;

final class LastUserRecordFlowQuery implements Callable<CAUserRecord> {
  final RoomSQLiteQuery query;

  final CAUserRecordDao_Impl dao;

  LastUserRecordFlowQuery(CAUserRecordDao_Impl dao, RoomSQLiteQuery query) {
    this.dao = dao;
    this.query = query;
  }

  @Override
  protected final void finalize() {
    // Release is left to garbage collection because the flow may run call at any time while it is
    // being collected.
    query.release();
  }

  @Override
  public final CAUserRecord call() {
    // Each run opens a fresh cursor; the statement itself is not released here.
    final Cursor _cursor = DBUtil.query(dao.__db, query, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfLocalTAG = CursorUtil.getColumnIndexOrThrow(_cursor, "localTAG");
      final int _cursorIndexOfUserStats = CursorUtil.getColumnIndexOrThrow(_cursor, "user_stats");
      final CAUserRecord _result;
      // LIMIT 1 allows at most one row, so only the first is read; no row gives null.
      if(_cursor.moveToFirst()) {
        _result = new CAUserRecord(_cursor.getInt(_cursorIndexOfId));
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _result.setUserId(null);
        } else {
          _result.setUserId(_cursor.getString(_cursorIndexOfUserId));
        }
        _result.setCreatedAt(_cursor.getLong(_cursorIndexOfCreatedAt));
        if (_cursor.isNull(_cursorIndexOfLocalTAG)) {
          _result.setLocalTAG(null);
        } else {
          _result.setLocalTAG(_cursor.getString(_cursorIndexOfLocalTAG));
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfUserStats)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfUserStats);
        }
        _result.setUserStats(dao.__cAUserStatsConverter.fromString(_tmp));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }
}
