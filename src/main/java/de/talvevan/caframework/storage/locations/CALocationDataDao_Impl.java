/*
 * Stores and reads location records in the location_record table of a Room database. One
 * RoomDatabase is held for the object's life. The constructor prepares an insertion adapter and
 * four reusable delete statements, and each database method obtains a statement or query, binds
 * its arguments, runs it and hands it back. Every write runs in a transaction that commits only if
 * setTransactionSuccessful is reached. Inserts, clear-all, purge by time and purge by precision
 * suspend through CoroutinesRoom, while the filtered delete and the list queries block the calling
 * thread and map cursor rows field by field into CALocationRecord objects.
 */
package de.talvevan.caframework.storage.locations;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Implements CALocationDataDao over a single RoomDatabase passed in at construction. The statement
 * holders below are created once and reused by every call, so one instance should be shared rather
 * than rebuilt per operation.
 */
public final class CALocationDataDao_Impl implements CALocationDataDao {
  /**
   * Database that every statement and query runs against. It is package-private so
   * PurgeInaccurateLocationsTask can open and close transactions on it.
   */
  final RoomDatabase __db;

  /**
   * Shared by both insert overloads, so a single record and a list go through the same column
   * binding.
   */
  final EntityInsertionAdapter<CALocationRecord> __insertionAdapterOfCALocationRecord;

  /**
   * Clears the whole table with no arguments to bind.
   */
  final SharedSQLiteStatement __preparedStmtOfDeleteAllLocationEntries;

  /**
   * Deletes by exact creationTime. Several rows may share one time, and all of them go.
   */
  final SharedSQLiteStatement __preparedStmtOfPurgeRecord;

  /**
   * Package-private because PurgeInaccurateLocationsTask acquires and releases it, not this class.
   */
  final SharedSQLiteStatement __preparedStmtOfPurgeInaccurateLocations;

  /**
   * Used only by the blocking deleteAllLocationsOlderThan. It stays private because no helper
   * class touches it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllLocationsOlderThan;

  /**
   * Only builds the statement holders here. Their SQL comes from createQuery and is compiled when
   * a statement is first acquired, so the constructor does no database work.
   */
  public CALocationDataDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCALocationRecord = new EntityInsertionAdapter<CALocationRecord>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) stores NULL instead of 0 for the id. A record with id 0 is written with id
        // NULL, while id 42 is written as 42 and, under OR REPLACE, replaces any existing row it
        // conflicts with instead of failing.
        return "INSERT OR REPLACE INTO `location_record` (`creationTime`,`key`,`speed`,`longitude`,`latitude`,`precision`,`heading`,`motionClassificationProbabilities`,`motionClassificationModes`,`localTag`,`sessionId`,`id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CALocationRecord value) {
        // Bind positions must match the column list in createQuery, with 1 as creationTime and 12
        // as id. Reordering either side stores values in the wrong columns.
        stmt.bindLong(1, value.getCreationTime());
        // Nullable text columns bind SQL NULL explicitly, so a null key is stored as NULL rather
        // than handed to bindString.
        if (value.getKey() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getKey());
        }
        // Speed, the coordinates, precision and heading are all bound as doubles. Speed, precision
        // and heading are read back with getFloat, so they come out rounded to float precision.
        stmt.bindDouble(3, value.getSpeed());
        stmt.bindDouble(4, value.getLongitude());
        stmt.bindDouble(5, value.getLatitude());
        stmt.bindDouble(6, value.getPrecision());
        stmt.bindDouble(7, value.getHeading());
        if (value.getMotionClassificationProbabilities() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getMotionClassificationProbabilities());
        }
        if (value.getMotionClassificationModes() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getMotionClassificationModes());
        }
        if (value.getLocalTag() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getLocalTag());
        }
        if (value.getSessionId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getSessionId());
        }
        // The value 0 is turned into NULL by the nullif in the SQL above. Every other value is
        // stored as given.
        stmt.bindLong(12, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAllLocationEntries = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE from location_record";
        return _query;
      }
    };
    this.__preparedStmtOfPurgeRecord = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE from location_record WHERE creationTime = ?";
        return _query;
      }
    };
    this.__preparedStmtOfPurgeInaccurateLocations = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The comparison is strict. With a threshold of 20, a row with precision 25 is removed and
        // a row with exactly 20 is kept.
        final String _query = "DELETE from location_record WHERE `precision` > ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllLocationsOlderThan = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // All three conditions must hold. In SQL, equality with NULL is never true, so a null key
        // or localTag argument deletes nothing, and rows whose own key or localTag is NULL are
        // never removed by this statement.
        final String _query = "DELETE from location_record WHERE creationTime < ? AND key = ? AND localTag = ?";
        return _query;
      }
    };
  }

  /**
   * Suspending insert of one record. As a suspend function seen from Java, it returns Unit when it
   * finishes at once, or the coroutine suspension marker while the callable runs on Room's
   * transaction dispatcher.
   */
  @Override
  public Object insert(final CALocationRecord record, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The explicit transaction makes the write all-or-nothing. If insert throws before
        // setTransactionSuccessful, endTransaction in the finally block rolls it back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfCALocationRecord.insert(record);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  /**
   * All records go in one transaction, so if any row fails, none of the list is kept. An empty
   * list binds nothing and commits an empty transaction.
   */
  @Override
  public Object insert(final List<CALocationRecord> records, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfCALocationRecord.insert(records);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  /**
   * Suspending delete of every row in the table. Its result follows the same
   * Unit-or-suspension-marker pattern as insert.
   */
  @Override
  public Object deleteAllLocationEntries(final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The statement is acquired before the transaction and released only after endTransaction,
        // so no other caller can take it while this delete is still in progress.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllLocationEntries.acquire();
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          // Releasing last, inside finally, means a failed delete or commit still hands the
          // statement back for the next acquire.
          __preparedStmtOfDeleteAllLocationEntries.release(_stmt);
        }
      }
    }, continuation);
  }

  /**
   * Removes every row whose creationTime equals the argument exactly. For example, 1000 removes
   * rows at 1000 but keeps rows at 999 and 1001.
   */
  @Override
  public Object purgeRecord(final long creationTime, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfPurgeRecord.acquire();
        int _argIndex = 1;
        // The argument is bound before the transaction opens. The outer finally therefore releases
        // the statement even if beginTransaction itself throws.
        _stmt.bindLong(_argIndex, creationTime);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfPurgeRecord.release(_stmt);
        }
      }
    }, continuation);
  }

  /**
   * Delegates to PurgeInaccurateLocationsTask, which reaches this object's package-private
   * database and statement fields. The effect matches the other suspending deletes: one statement
   * inside one transaction.
   */
  @Override
  public Object purgeInaccurateLocations(final float precisionThreshold,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new PurgeInaccurateLocationsTask(this, precisionThreshold), continuation);
  }

  /**
   * Blocking delete that keeps rows from timeMillis onward for one key and localTag. With
   * timeMillis 5000, a matching row created at 4999 is removed and one created at 5000 is kept.
   * Rows with any other key or tag are untouched.
   */
  @Override
  public void deleteAllLocationsOlderThan(final String key, final long timeMillis,
      final String localTag) {
    // Fails fast if this blocking call is made while a suspending Room transaction is active,
    // instead of running inside it.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllLocationsOlderThan.acquire();
    int _argIndex = 1;
    // Bind positions follow the SQL text: 1 is creationTime, 2 is key and 3 is localTag. This is
    // not the order of the method's parameters, so reordering the SQL means renumbering these
    // binds.
    _stmt.bindLong(_argIndex, timeMillis);
    _argIndex = 2;
    if (key == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, key);
    }
    _argIndex = 3;
    if (localTag == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, localTag);
    }
    // The delete commits only if executeUpdateDelete returns normally. Any exception rolls it back
    // and still releases the statement.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllLocationsOlderThan.release(_stmt);
    }
  }

  /**
   * Live view of the whole table in ascending creationTime. It never blocks the caller, and the
   * list is delivered to observers whenever the query runs.
   */
  @Override
  public LiveData<List<CALocationRecord>> getAllLocationUpdates() {
    final String _sql = "SELECT * from location_record ORDER BY creationTime ASC";
    // The query is acquired once and reused by every rerun of the callable below. It is released
    // only in that callable's finalize, because the LiveData may run the query again at any time
    // while it is referenced.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The invalidation tracker watches location_record, and each committed change to that table
    // reruns call and posts a fresh list. The false argument runs the query outside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"location_record"}, false, new Callable<List<CALocationRecord>>() {
      @Override
      public List<CALocationRecord> call() throws Exception {
        // The false argument skips copying the cursor and the null means no cancellation signal.
        // The cursor is closed in finally on every path.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per run, not per row. A missing column
          // throws here instead of silently reading the wrong field.
          final int _cursorIndexOfCreationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "creationTime");
          final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
          final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
          final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
          final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
          final int _cursorIndexOfPrecision = CursorUtil.getColumnIndexOrThrow(_cursor, "precision");
          final int _cursorIndexOfHeading = CursorUtil.getColumnIndexOrThrow(_cursor, "heading");
          final int _cursorIndexOfMotionClassificationProbabilities = CursorUtil.getColumnIndexOrThrow(_cursor, "motionClassificationProbabilities");
          final int _cursorIndexOfMotionClassificationModes = CursorUtil.getColumnIndexOrThrow(_cursor, "motionClassificationModes");
          final int _cursorIndexOfLocalTag = CursorUtil.getColumnIndexOrThrow(_cursor, "localTag");
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          // Pre-sized to the row count, so the list does not grow while it is filled.
          final List<CALocationRecord> _result = new ArrayList<CALocationRecord>(_cursor.getCount());
          // The cursor starts before the first row, so an empty table produces an empty list,
          // never null.
          while(_cursor.moveToNext()) {
            final CALocationRecord _item;
            final long _tmpCreationTime;
            _tmpCreationTime = _cursor.getLong(_cursorIndexOfCreationTime);
            final String _tmpKey;
            // Text columns go through isNull and come back as Java null. Numeric columns are read
            // directly, so a NULL number reads as 0.
            if (_cursor.isNull(_cursorIndexOfKey)) {
              _tmpKey = null;
            } else {
              _tmpKey = _cursor.getString(_cursorIndexOfKey);
            }
            final float _tmpSpeed;
            _tmpSpeed = _cursor.getFloat(_cursorIndexOfSpeed);
            final double _tmpLongitude;
            _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
            final double _tmpLatitude;
            _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
            final float _tmpPrecision;
            _tmpPrecision = _cursor.getFloat(_cursorIndexOfPrecision);
            final float _tmpHeading;
            _tmpHeading = _cursor.getFloat(_cursorIndexOfHeading);
            final String _tmpMotionClassificationProbabilities;
            if (_cursor.isNull(_cursorIndexOfMotionClassificationProbabilities)) {
              _tmpMotionClassificationProbabilities = null;
            } else {
              _tmpMotionClassificationProbabilities = _cursor.getString(_cursorIndexOfMotionClassificationProbabilities);
            }
            final String _tmpMotionClassificationModes;
            if (_cursor.isNull(_cursorIndexOfMotionClassificationModes)) {
              _tmpMotionClassificationModes = null;
            } else {
              _tmpMotionClassificationModes = _cursor.getString(_cursorIndexOfMotionClassificationModes);
            }
            final String _tmpLocalTag;
            if (_cursor.isNull(_cursorIndexOfLocalTag)) {
              _tmpLocalTag = null;
            } else {
              _tmpLocalTag = _cursor.getString(_cursorIndexOfLocalTag);
            }
            final String _tmpSessionId;
            if (_cursor.isNull(_cursorIndexOfSessionId)) {
              _tmpSessionId = null;
            } else {
              _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
            }
            // The constructor does not take the id, so the id is read separately and applied with
            // setId before the item is added.
            _item = new CALocationRecord(_tmpCreationTime,_tmpKey,_tmpSpeed,_tmpLongitude,_tmpLatitude,_tmpPrecision,_tmpHeading,_tmpMotionClassificationProbabilities,_tmpMotionClassificationModes,_tmpLocalTag,_tmpSessionId);
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.setId(_tmpId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
      // Ties the query's release to the lifetime of the callable held by the LiveData, since there
      // is no single point after the last run.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns the record whose creationTime equals timeMillis, or null when there is none. With no
   * ORDER BY, which row is returned when several share the time is not fixed.
   */
  @Override
  public CALocationRecord getLocationForTimestamp(final long timeMillis) {
    final String _sql = "SELECT * from location_record WHERE creationTime = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, timeMillis);
    // Placed after binding and before the query, so a call inside a suspending transaction fails
    // before touching the database.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfCreationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "creationTime");
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfPrecision = CursorUtil.getColumnIndexOrThrow(_cursor, "precision");
      final int _cursorIndexOfHeading = CursorUtil.getColumnIndexOrThrow(_cursor, "heading");
      final int _cursorIndexOfMotionClassificationProbabilities = CursorUtil.getColumnIndexOrThrow(_cursor, "motionClassificationProbabilities");
      final int _cursorIndexOfMotionClassificationModes = CursorUtil.getColumnIndexOrThrow(_cursor, "motionClassificationModes");
      final int _cursorIndexOfLocalTag = CursorUtil.getColumnIndexOrThrow(_cursor, "localTag");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final CALocationRecord _result;
      // Only the first row is mapped. A false result from moveToFirst means no match, and the
      // method returns null.
      if(_cursor.moveToFirst()) {
        final long _tmpCreationTime;
        _tmpCreationTime = _cursor.getLong(_cursorIndexOfCreationTime);
        final String _tmpKey;
        if (_cursor.isNull(_cursorIndexOfKey)) {
          _tmpKey = null;
        } else {
          _tmpKey = _cursor.getString(_cursorIndexOfKey);
        }
        final float _tmpSpeed;
        _tmpSpeed = _cursor.getFloat(_cursorIndexOfSpeed);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        final float _tmpPrecision;
        _tmpPrecision = _cursor.getFloat(_cursorIndexOfPrecision);
        final float _tmpHeading;
        _tmpHeading = _cursor.getFloat(_cursorIndexOfHeading);
        final String _tmpMotionClassificationProbabilities;
        if (_cursor.isNull(_cursorIndexOfMotionClassificationProbabilities)) {
          _tmpMotionClassificationProbabilities = null;
        } else {
          _tmpMotionClassificationProbabilities = _cursor.getString(_cursorIndexOfMotionClassificationProbabilities);
        }
        final String _tmpMotionClassificationModes;
        if (_cursor.isNull(_cursorIndexOfMotionClassificationModes)) {
          _tmpMotionClassificationModes = null;
        } else {
          _tmpMotionClassificationModes = _cursor.getString(_cursorIndexOfMotionClassificationModes);
        }
        final String _tmpLocalTag;
        if (_cursor.isNull(_cursorIndexOfLocalTag)) {
          _tmpLocalTag = null;
        } else {
          _tmpLocalTag = _cursor.getString(_cursorIndexOfLocalTag);
        }
        final String _tmpSessionId;
        if (_cursor.isNull(_cursorIndexOfSessionId)) {
          _tmpSessionId = null;
        } else {
          _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
        }
        _result = new CALocationRecord(_tmpCreationTime,_tmpKey,_tmpSpeed,_tmpLongitude,_tmpLatitude,_tmpPrecision,_tmpHeading,_tmpMotionClassificationProbabilities,_tmpMotionClassificationModes,_tmpLocalTag,_tmpSessionId);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the query released on every path, including when a column lookup
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Blocking snapshot of every row. With no ORDER BY, rows come back in whatever order SQLite
   * yields, unlike the time-ordered queries in this class.
   */
  @Override
  public List<CALocationRecord> getAllLocations() {
    final String _sql = "SELECT * from location_record";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfCreationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "creationTime");
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfPrecision = CursorUtil.getColumnIndexOrThrow(_cursor, "precision");
      final int _cursorIndexOfHeading = CursorUtil.getColumnIndexOrThrow(_cursor, "heading");
      final int _cursorIndexOfMotionClassificationProbabilities = CursorUtil.getColumnIndexOrThrow(_cursor, "motionClassificationProbabilities");
      final int _cursorIndexOfMotionClassificationModes = CursorUtil.getColumnIndexOrThrow(_cursor, "motionClassificationModes");
      final int _cursorIndexOfLocalTag = CursorUtil.getColumnIndexOrThrow(_cursor, "localTag");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      // An empty table yields an empty list; the loop simply never runs.
      final List<CALocationRecord> _result = new ArrayList<CALocationRecord>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final CALocationRecord _item;
        final long _tmpCreationTime;
        _tmpCreationTime = _cursor.getLong(_cursorIndexOfCreationTime);
        final String _tmpKey;
        if (_cursor.isNull(_cursorIndexOfKey)) {
          _tmpKey = null;
        } else {
          _tmpKey = _cursor.getString(_cursorIndexOfKey);
        }
        final float _tmpSpeed;
        _tmpSpeed = _cursor.getFloat(_cursorIndexOfSpeed);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        final float _tmpPrecision;
        _tmpPrecision = _cursor.getFloat(_cursorIndexOfPrecision);
        final float _tmpHeading;
        _tmpHeading = _cursor.getFloat(_cursorIndexOfHeading);
        final String _tmpMotionClassificationProbabilities;
        if (_cursor.isNull(_cursorIndexOfMotionClassificationProbabilities)) {
          _tmpMotionClassificationProbabilities = null;
        } else {
          _tmpMotionClassificationProbabilities = _cursor.getString(_cursorIndexOfMotionClassificationProbabilities);
        }
        final String _tmpMotionClassificationModes;
        if (_cursor.isNull(_cursorIndexOfMotionClassificationModes)) {
          _tmpMotionClassificationModes = null;
        } else {
          _tmpMotionClassificationModes = _cursor.getString(_cursorIndexOfMotionClassificationModes);
        }
        final String _tmpLocalTag;
        if (_cursor.isNull(_cursorIndexOfLocalTag)) {
          _tmpLocalTag = null;
        } else {
          _tmpLocalTag = _cursor.getString(_cursorIndexOfLocalTag);
        }
        final String _tmpSessionId;
        if (_cursor.isNull(_cursorIndexOfSessionId)) {
          _tmpSessionId = null;
        } else {
          _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
        }
        _item = new CALocationRecord(_tmpCreationTime,_tmpKey,_tmpSpeed,_tmpLongitude,_tmpLatitude,_tmpPrecision,_tmpHeading,_tmpMotionClassificationProbabilities,_tmpMotionClassificationModes,_tmpLocalTag,_tmpSessionId);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Blocking lookup of rows matching both key and localTag, in no fixed order. A null argument
   * binds SQL NULL, which never compares equal, so it returns an empty list.
   */
  @Override
  public List<CALocationRecord> getAllLocations(final String key, final String localTag) {
    final String _sql = "SELECT * FROM location_record WHERE key = ? AND localTag = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }
    _argIndex = 2;
    if (localTag == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, localTag);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfCreationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "creationTime");
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfPrecision = CursorUtil.getColumnIndexOrThrow(_cursor, "precision");
      final int _cursorIndexOfHeading = CursorUtil.getColumnIndexOrThrow(_cursor, "heading");
      final int _cursorIndexOfMotionClassificationProbabilities = CursorUtil.getColumnIndexOrThrow(_cursor, "motionClassificationProbabilities");
      final int _cursorIndexOfMotionClassificationModes = CursorUtil.getColumnIndexOrThrow(_cursor, "motionClassificationModes");
      final int _cursorIndexOfLocalTag = CursorUtil.getColumnIndexOrThrow(_cursor, "localTag");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final List<CALocationRecord> _result = new ArrayList<CALocationRecord>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final CALocationRecord _item;
        final long _tmpCreationTime;
        _tmpCreationTime = _cursor.getLong(_cursorIndexOfCreationTime);
        final String _tmpKey;
        if (_cursor.isNull(_cursorIndexOfKey)) {
          _tmpKey = null;
        } else {
          _tmpKey = _cursor.getString(_cursorIndexOfKey);
        }
        final float _tmpSpeed;
        _tmpSpeed = _cursor.getFloat(_cursorIndexOfSpeed);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        final float _tmpPrecision;
        _tmpPrecision = _cursor.getFloat(_cursorIndexOfPrecision);
        final float _tmpHeading;
        _tmpHeading = _cursor.getFloat(_cursorIndexOfHeading);
        final String _tmpMotionClassificationProbabilities;
        if (_cursor.isNull(_cursorIndexOfMotionClassificationProbabilities)) {
          _tmpMotionClassificationProbabilities = null;
        } else {
          _tmpMotionClassificationProbabilities = _cursor.getString(_cursorIndexOfMotionClassificationProbabilities);
        }
        final String _tmpMotionClassificationModes;
        if (_cursor.isNull(_cursorIndexOfMotionClassificationModes)) {
          _tmpMotionClassificationModes = null;
        } else {
          _tmpMotionClassificationModes = _cursor.getString(_cursorIndexOfMotionClassificationModes);
        }
        final String _tmpLocalTag;
        if (_cursor.isNull(_cursorIndexOfLocalTag)) {
          _tmpLocalTag = null;
        } else {
          _tmpLocalTag = _cursor.getString(_cursorIndexOfLocalTag);
        }
        final String _tmpSessionId;
        if (_cursor.isNull(_cursorIndexOfSessionId)) {
          _tmpSessionId = null;
        } else {
          _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
        }
        _item = new CALocationRecord(_tmpCreationTime,_tmpKey,_tmpSpeed,_tmpLongitude,_tmpLatitude,_tmpPrecision,_tmpHeading,_tmpMotionClassificationProbabilities,_tmpMotionClassificationModes,_tmpLocalTag,_tmpSessionId);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * BETWEEN is inclusive at both ends. With start 1000 and end 2000, rows at 1000 and 2000 are
   * returned, in ascending creationTime. If start is greater than end, nothing matches and the
   * list is empty.
   */
  @Override
  public List<CALocationRecord> allLocationsFromTo(final long startTimeMillis,
      final long endTimeMillis) {
    final String _sql = "SELECT * FROM location_record WHERE creationTime BETWEEN ? AND ? ORDER BY creationTime ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, startTimeMillis);
    _argIndex = 2;
    _statement.bindLong(_argIndex, endTimeMillis);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfCreationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "creationTime");
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfPrecision = CursorUtil.getColumnIndexOrThrow(_cursor, "precision");
      final int _cursorIndexOfHeading = CursorUtil.getColumnIndexOrThrow(_cursor, "heading");
      final int _cursorIndexOfMotionClassificationProbabilities = CursorUtil.getColumnIndexOrThrow(_cursor, "motionClassificationProbabilities");
      final int _cursorIndexOfMotionClassificationModes = CursorUtil.getColumnIndexOrThrow(_cursor, "motionClassificationModes");
      final int _cursorIndexOfLocalTag = CursorUtil.getColumnIndexOrThrow(_cursor, "localTag");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final List<CALocationRecord> _result = new ArrayList<CALocationRecord>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final CALocationRecord _item;
        final long _tmpCreationTime;
        _tmpCreationTime = _cursor.getLong(_cursorIndexOfCreationTime);
        final String _tmpKey;
        if (_cursor.isNull(_cursorIndexOfKey)) {
          _tmpKey = null;
        } else {
          _tmpKey = _cursor.getString(_cursorIndexOfKey);
        }
        final float _tmpSpeed;
        _tmpSpeed = _cursor.getFloat(_cursorIndexOfSpeed);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        final float _tmpPrecision;
        _tmpPrecision = _cursor.getFloat(_cursorIndexOfPrecision);
        final float _tmpHeading;
        _tmpHeading = _cursor.getFloat(_cursorIndexOfHeading);
        final String _tmpMotionClassificationProbabilities;
        if (_cursor.isNull(_cursorIndexOfMotionClassificationProbabilities)) {
          _tmpMotionClassificationProbabilities = null;
        } else {
          _tmpMotionClassificationProbabilities = _cursor.getString(_cursorIndexOfMotionClassificationProbabilities);
        }
        final String _tmpMotionClassificationModes;
        if (_cursor.isNull(_cursorIndexOfMotionClassificationModes)) {
          _tmpMotionClassificationModes = null;
        } else {
          _tmpMotionClassificationModes = _cursor.getString(_cursorIndexOfMotionClassificationModes);
        }
        final String _tmpLocalTag;
        if (_cursor.isNull(_cursorIndexOfLocalTag)) {
          _tmpLocalTag = null;
        } else {
          _tmpLocalTag = _cursor.getString(_cursorIndexOfLocalTag);
        }
        final String _tmpSessionId;
        if (_cursor.isNull(_cursorIndexOfSessionId)) {
          _tmpSessionId = null;
        } else {
          _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
        }
        _item = new CALocationRecord(_tmpCreationTime,_tmpKey,_tmpSpeed,_tmpLongitude,_tmpLatitude,_tmpPrecision,_tmpHeading,_tmpMotionClassificationProbabilities,_tmpMotionClassificationModes,_tmpLocalTag,_tmpSessionId);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Combines the key filter with the inclusive time range of allLocationsFromTo. A null key
   * matches no rows, since key = NULL is never true.
   */
  @Override
  public List<CALocationRecord> locationsFromTo(final String key, final long startTimeMillis,
      final long endTimeMillis) {
    final String _sql = "SELECT * FROM location_record WHERE key = ? AND creationTime BETWEEN ? AND ? ORDER BY creationTime ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }
    // The key takes position 1 because it comes first in the WHERE clause; the start and end times
    // follow at 2 and 3.
    _argIndex = 2;
    _statement.bindLong(_argIndex, startTimeMillis);
    _argIndex = 3;
    _statement.bindLong(_argIndex, endTimeMillis);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfCreationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "creationTime");
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfPrecision = CursorUtil.getColumnIndexOrThrow(_cursor, "precision");
      final int _cursorIndexOfHeading = CursorUtil.getColumnIndexOrThrow(_cursor, "heading");
      final int _cursorIndexOfMotionClassificationProbabilities = CursorUtil.getColumnIndexOrThrow(_cursor, "motionClassificationProbabilities");
      final int _cursorIndexOfMotionClassificationModes = CursorUtil.getColumnIndexOrThrow(_cursor, "motionClassificationModes");
      final int _cursorIndexOfLocalTag = CursorUtil.getColumnIndexOrThrow(_cursor, "localTag");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final List<CALocationRecord> _result = new ArrayList<CALocationRecord>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final CALocationRecord _item;
        final long _tmpCreationTime;
        _tmpCreationTime = _cursor.getLong(_cursorIndexOfCreationTime);
        final String _tmpKey;
        if (_cursor.isNull(_cursorIndexOfKey)) {
          _tmpKey = null;
        } else {
          _tmpKey = _cursor.getString(_cursorIndexOfKey);
        }
        final float _tmpSpeed;
        _tmpSpeed = _cursor.getFloat(_cursorIndexOfSpeed);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        final float _tmpPrecision;
        _tmpPrecision = _cursor.getFloat(_cursorIndexOfPrecision);
        final float _tmpHeading;
        _tmpHeading = _cursor.getFloat(_cursorIndexOfHeading);
        final String _tmpMotionClassificationProbabilities;
        if (_cursor.isNull(_cursorIndexOfMotionClassificationProbabilities)) {
          _tmpMotionClassificationProbabilities = null;
        } else {
          _tmpMotionClassificationProbabilities = _cursor.getString(_cursorIndexOfMotionClassificationProbabilities);
        }
        final String _tmpMotionClassificationModes;
        if (_cursor.isNull(_cursorIndexOfMotionClassificationModes)) {
          _tmpMotionClassificationModes = null;
        } else {
          _tmpMotionClassificationModes = _cursor.getString(_cursorIndexOfMotionClassificationModes);
        }
        final String _tmpLocalTag;
        if (_cursor.isNull(_cursorIndexOfLocalTag)) {
          _tmpLocalTag = null;
        } else {
          _tmpLocalTag = _cursor.getString(_cursorIndexOfLocalTag);
        }
        final String _tmpSessionId;
        if (_cursor.isNull(_cursorIndexOfSessionId)) {
          _tmpSessionId = null;
        } else {
          _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
        }
        _item = new CALocationRecord(_tmpCreationTime,_tmpKey,_tmpSpeed,_tmpLongitude,_tmpLatitude,_tmpPrecision,_tmpHeading,_tmpMotionClassificationProbabilities,_tmpMotionClassificationModes,_tmpLocalTag,_tmpSessionId);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Blocking fetch of all rows for one key in ascending creationTime, whatever their localTag. A
   * null key returns an empty list.
   */
  @Override
  public List<CALocationRecord> getLocationsForKey(final String key) {
    final String _sql = "SELECT * from location_record WHERE key = ? ORDER BY creationTime ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfCreationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "creationTime");
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfPrecision = CursorUtil.getColumnIndexOrThrow(_cursor, "precision");
      final int _cursorIndexOfHeading = CursorUtil.getColumnIndexOrThrow(_cursor, "heading");
      final int _cursorIndexOfMotionClassificationProbabilities = CursorUtil.getColumnIndexOrThrow(_cursor, "motionClassificationProbabilities");
      final int _cursorIndexOfMotionClassificationModes = CursorUtil.getColumnIndexOrThrow(_cursor, "motionClassificationModes");
      final int _cursorIndexOfLocalTag = CursorUtil.getColumnIndexOrThrow(_cursor, "localTag");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final List<CALocationRecord> _result = new ArrayList<CALocationRecord>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final CALocationRecord _item;
        final long _tmpCreationTime;
        _tmpCreationTime = _cursor.getLong(_cursorIndexOfCreationTime);
        final String _tmpKey;
        if (_cursor.isNull(_cursorIndexOfKey)) {
          _tmpKey = null;
        } else {
          _tmpKey = _cursor.getString(_cursorIndexOfKey);
        }
        final float _tmpSpeed;
        _tmpSpeed = _cursor.getFloat(_cursorIndexOfSpeed);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        final float _tmpPrecision;
        _tmpPrecision = _cursor.getFloat(_cursorIndexOfPrecision);
        final float _tmpHeading;
        _tmpHeading = _cursor.getFloat(_cursorIndexOfHeading);
        final String _tmpMotionClassificationProbabilities;
        if (_cursor.isNull(_cursorIndexOfMotionClassificationProbabilities)) {
          _tmpMotionClassificationProbabilities = null;
        } else {
          _tmpMotionClassificationProbabilities = _cursor.getString(_cursorIndexOfMotionClassificationProbabilities);
        }
        final String _tmpMotionClassificationModes;
        if (_cursor.isNull(_cursorIndexOfMotionClassificationModes)) {
          _tmpMotionClassificationModes = null;
        } else {
          _tmpMotionClassificationModes = _cursor.getString(_cursorIndexOfMotionClassificationModes);
        }
        final String _tmpLocalTag;
        if (_cursor.isNull(_cursorIndexOfLocalTag)) {
          _tmpLocalTag = null;
        } else {
          _tmpLocalTag = _cursor.getString(_cursorIndexOfLocalTag);
        }
        final String _tmpSessionId;
        if (_cursor.isNull(_cursorIndexOfSessionId)) {
          _tmpSessionId = null;
        } else {
          _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
        }
        _item = new CALocationRecord(_tmpCreationTime,_tmpKey,_tmpSpeed,_tmpLongitude,_tmpLatitude,_tmpPrecision,_tmpHeading,_tmpMotionClassificationProbabilities,_tmpMotionClassificationModes,_tmpLocalTag,_tmpSessionId);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns an empty list because every mapped column is a primitive or a String, so no type
   * converters are needed.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
