/*
 * Implements the user_records data-access interface over a Room database by handing each operation
 * to a small helper object. Writes go through insertion, deletion and update adapters or shared
 * DELETE statements, each wrapped in a Callable that opens its own transaction. Reads build a
 * RoomSQLiteQuery and pass it to a Callable that maps cursor rows to CAUserRecord. Suspending
 * methods give those callables to CoroutinesRoom, while update and getLastUserRecord run on the
 * calling thread. The helpers reach the database handle and the user_stats converter through the
 * DAO reference they hold, so those fields are package-visible.
 */
package de.talvevan.caframework.storage.user;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public final class CAUserRecordDao_Impl implements CAUserRecordDao {
  final RoomDatabase __db;

  final EntityInsertionAdapter<CAUserRecord> __insertionAdapterOfCAUserRecord;

  final EntityDeletionOrUpdateAdapter<CAUserRecord> __deletionAdapterOfCAUserRecord;

  private final EntityDeletionOrUpdateAdapter<CAUserRecord> __updateAdapterOfCAUserRecord;

  /**
   * Shared statements are compiled once and handed out by acquire; each user must release the
   * statement after every run.
   */
  final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  final SharedSQLiteStatement __preparedStmtOfDeleteUserRecordsByLocalTag;

  /**
   * One converter instance serves every adapter and query callable that maps user_stats.
   */
  final CAUserStatsConverter __cAUserStatsConverter = new CAUserStatsConverter();

  public CAUserRecordDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // Helpers that bind or read user_stats get this DAO so they can reach the converter. The
    // deletion adapter and the DELETE statements bind only ids or tags, so they need just the
    // database.
    this.__insertionAdapterOfCAUserRecord = new UserRecordInsertionAdapter(this, __db);
    this.__deletionAdapterOfCAUserRecord = new UserRecordDeletionAdapter(__db);
    this.__updateAdapterOfCAUserRecord = new UserRecordUpdateAdapter(this, __db);
    this.__preparedStmtOfDeleteAll = new DeleteAllUserRecordsStatement(__db);
    this.__preparedStmtOfDeleteUserRecordsByLocalTag = new DeleteUserRecordsByLocalTagStatement(__db);
  }

  /**
   * Returns an empty list: the user_stats converter is created in this class, so no converter has
   * to be supplied from outside.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public Object insert(final CAUserRecord item, final Continuation<? super Unit> $completion) {
    // The true flag asks CoroutinesRoom to run the callable in a transaction; the callable also
    // begins and ends its own.
    return CoroutinesRoom.execute(__db, true, new InsertUserRecordCallable(this, item), $completion);
  }

  @Override
  public Object delete(final CAUserRecord item, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new DeleteUserRecordCallable(this, item), $completion);
  }

  @Override
  public void update(final CAUserRecord item) {
    // Fails fast when called from inside a suspending transaction, because this write blocks the
    // calling thread instead of suspending.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The row is matched by id; if no row has that id nothing changes, and the affected-row
      // count that handle returns is dropped.
      __updateAdapterOfCAUserRecord.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new DeleteAllUserRecordsCallable(this), $completion);
  }

  @Override
  public Object deleteUserRecordsByLocalTag(final String tag,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new DeleteUserRecordsByLocalTagCallable(this, tag), $completion);
  }

  @Override
  public CAUserRecord getLastUserRecord() {
    // Sorting by descending id means the one row returned has the largest id; SQLite matches ID to
    // the id column regardless of case. An empty table makes this method return null.
    final String _sql = "SELECT * FROM user_records ORDER BY ID DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfLocalTAG = CursorUtil.getColumnIndexOrThrow(_cursor, "localTAG");
      final int _cursorIndexOfUserStats = CursorUtil.getColumnIndexOrThrow(_cursor, "user_stats");
      final CAUserRecord _result;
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
        _result.setUserStats(__cAUserStatsConverter.fromString(_tmp));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // This statement is used once, so it is released right away, unlike the one kept by the flow
      // variant.
      _statement.release();
    }
  }

  @Override
  public Flow<CAUserRecord> getLastUserRecordFlow() {
    final String _sql = "SELECT * FROM user_records ORDER BY ID DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The flow runs LastUserRecordFlowQuery again whenever Room sees user_records change. The same
    // statement is reused on every run and released only when that callable is finalized.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"user_records"}, new LastUserRecordFlowQuery(this, _statement));
  }

  @Override
  public Object getUserRecords(final String localTag,
      final Continuation<? super List<CAUserRecord>> $completion) {
    final String _sql = "SELECT * FROM user_records WHERE localTAG = ? ORDER BY id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null tag binds SQL NULL, and localTAG = NULL is never true in SQL, so that call returns an
    // empty list and rows with a null tag are not matched.
    if (localTag == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, localTag);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag means no transaction is opened for this read.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new UserRecordsByLocalTagQuery(this, _statement), $completion);
  }

  @Override
  public Object getUserRecords(final Continuation<? super List<CAUserRecord>> $completion) {
    final String _sql = "SELECT * FROM user_records ORDER BY id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new AllUserRecordsQuery(this, _statement), $completion);
  }
}
