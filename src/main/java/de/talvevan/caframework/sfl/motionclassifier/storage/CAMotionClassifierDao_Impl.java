/*
 * Reads and writes trip legs (tripleg rows) and their location points (LocationRecord rows) for
 * the motion classifier. Reads go through query, which flattens and binds the arguments. readAll
 * or readFirstTripleg then run the query on Room's query executor and map rows with readTripleg,
 * readLocation or a single-column reader. Whole-record inserts, updates and deletes use the
 * adapters built in the constructor, while the SQL deletes go through write and executeUpdate.
 * Suspending writes run inside transaction on Room's transaction executor; the two blocking
 * deletes use runInTransaction on the caller's thread.
 */
package de.talvevan.caframework.sfl.motionclassifier.storage;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room access layer for the tripleg and LocationRecord tables, written by hand in the form
 * room-compiler gives it. Suspending calls run through CoroutinesRoom; writes run in a transaction.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CAMotionClassifierDao_Impl implements CAMotionClassifierDao {
    // Every adapter, query and transaction in this class runs against this database.
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<CATriplegRecord> __insertionAdapterOfCATriplegRecord;

    private final EntityInsertionAdapter<CATriplegCoordinateRecord> __insertionAdapterOfCATriplegCoordinateRecord;

    private final EntityDeletionOrUpdateAdapter<CATriplegRecord> __deletionAdapterOfCATriplegRecord;

    private final EntityDeletionOrUpdateAdapter<CATriplegRecord> __updateAdapterOfCATriplegRecord;

    // The column order fixes the bind indexes that bindTripleg uses: id is 1, the nine counts
    // 2–10, the nine c-prefixed values 11–19, timestamp 20, endTime 21, localTag 22, isCompleted
    // 23 and finalTag 24. The timestamp column holds the record's start time.
    private static final String TRIPLEG_COLUMNS = "`id`,`ferry`,`bike`,`bus`,`car`,`train`,`tram`,`subway`,`scooter`,`onFoot`,`cferry`,`cbike`,`cbus`,`ccar`,`ctrain`,`ctram`,`csubway`,`conFoot`,`cscooter`,`timestamp`,`endTime`,`localTag`,`isCompleted`,`finalTag`";

    public CAMotionClassifierDao_Impl(final RoomDatabase __db) {
        this.__db = __db;
        // Used by insert(CATriplegRecord); OR REPLACE replaces a row that clashes on a unique key
        // instead of failing.
        this.__insertionAdapterOfCATriplegRecord = new EntityInsertionAdapter<CATriplegRecord>(__db) {
            @Override
            protected String createQuery() {
                // An id of 0 becomes NULL, so SQLite assigns the next id.
                return "INSERT OR REPLACE INTO `tripleg` (" + TRIPLEG_COLUMNS + ") VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(final SupportSQLiteStatement stmt, final CATriplegRecord entity) {
                bindTripleg(stmt, entity);
            }
        };
        // Location points use the same scheme: nullif turns an id of 0 into NULL, and the other
        // four values follow the column order.
        this.__insertionAdapterOfCATriplegCoordinateRecord = new EntityInsertionAdapter<CATriplegCoordinateRecord>(__db) {
            @Override
            protected String createQuery() {
                return "INSERT OR REPLACE INTO `LocationRecord` (`id`,`triplegId`,`latitude`,`longitude`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            protected void bind(final SupportSQLiteStatement stmt, final CATriplegCoordinateRecord entity) {
                stmt.bindLong(1, entity.getId());
                stmt.bindLong(2, entity.getTriplegId());
                stmt.bindDouble(3, entity.getLatitude());
                stmt.bindDouble(4, entity.getLongitude());
                stmt.bindLong(5, entity.getTimestamp());
            }
        };
        // Deletes by id alone; the other fields of the record passed in play no part.
        this.__deletionAdapterOfCATriplegRecord = new EntityDeletionOrUpdateAdapter<CATriplegRecord>(__db) {
            @Override
            protected String createQuery() {
                return "DELETE FROM `tripleg` WHERE `id` = ?";
            }

            @Override
            protected void bind(final SupportSQLiteStatement stmt, final CATriplegRecord entity) {
                stmt.bindLong(1, entity.getId());
            }
        };
        this.__updateAdapterOfCATriplegRecord = new EntityDeletionOrUpdateAdapter<CATriplegRecord>(__db) {
            @Override
            protected String createQuery() {
                // Twenty-four SET placeholders come in TRIPLEG_COLUMNS order, then the WHERE id as
                // the 25th. OR ABORT makes a constraint violation end this statement with an
                // error.
                return "UPDATE OR ABORT `tripleg` SET `id` = ?,`ferry` = ?,`bike` = ?,`bus` = ?,`car` = ?,`train` = ?,`tram` = ?,`subway` = ?,`scooter` = ?,`onFoot` = ?,`cferry` = ?,`cbike` = ?,`cbus` = ?,`ccar` = ?,`ctrain` = ?,`ctram` = ?,`csubway` = ?,`conFoot` = ?,`cscooter` = ?,`timestamp` = ?,`endTime` = ?,`localTag` = ?,`isCompleted` = ?,`finalTag` = ? WHERE `id` = ?";
            }

            @Override
            protected void bind(final SupportSQLiteStatement stmt, final CATriplegRecord entity) {
                bindTripleg(stmt, entity);
                // The SET list also writes id from the same value, so the row keeps its id; index
                // 25 selects the row to change.
                stmt.bindLong(25, entity.getId());
            }
        };
    }

    // Returns an empty list, because none of the queries here needs a type converter.
    public static List<Class<?>> getRequiredConverters() {
        return new ArrayList<Class<?>>();
    }

    // Binds one tripleg in TRIPLEG_COLUMNS order, for both insert and update. The two arrays list
    // their fields in column order, so slot i lands at 2 + i and 11 + i. For i = 7 that puts
    // scooter at 9 and conFoot at 18.
    static void bindTripleg(final SupportSQLiteStatement stmt, final CATriplegRecord entity) {
        stmt.bindLong(1, entity.getId());
        long[] counts = {entity.getFerry(), entity.getBike(), entity.getBus(), entity.getCar(), entity.getTrain(),
                entity.getTram(), entity.getSubway(), entity.getScooter(), entity.getOnFoot()};
        double[] confidences = {entity.getCferry(), entity.getCbike(), entity.getCbus(), entity.getCcar(), entity.getCtrain(),
                entity.getCtram(), entity.getCsubway(), entity.getConFoot(), entity.getCscooter()};
        for (int i = 0; i < 9; i++) {
            stmt.bindLong(2 + i, counts[i]);
            stmt.bindDouble(11 + i, confidences[i]);
        }
        stmt.bindLong(20, entity.getStartTime());
        stmt.bindLong(21, entity.getEndTime());
        bindStringOrNull(stmt, 22, entity.getLocalTag());
        // Stored as 1 or 0; readTripleg turns any non-zero value back into true.
        stmt.bindLong(23, entity.isCompleted() ? 1 : 0);
        bindStringOrNull(stmt, 24, entity.getFinalTag());
    }

    // bindString does not take null, so a null string goes through bindNull and is stored as SQL
    // NULL.
    private static void bindStringOrNull(final SupportSQLiteStatement stmt, final int index, final String value) {
        if (value == null) {
            stmt.bindNull(index);
        } else {
            stmt.bindString(index, value);
        }
    }

    /**
     * Reads the columns the query returned; a record field without a column keeps its default.
     */
    static CATriplegRecord readTripleg(final Cursor cursor) {
        // Matching by column name lets the same reader serve SELECT * and any select with fewer
        // columns. A column with another name falls to the default branch. A row holding only id 5
        // yields id 5 with every other field at the record's default.
        final CATriplegRecord record = new CATriplegRecord();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            switch (cursor.getColumnName(i)) {
                case "id": record.setId(cursor.getLong(i)); break;
                case "ferry": record.setFerry(cursor.getInt(i)); break;
                case "bike": record.setBike(cursor.getInt(i)); break;
                case "bus": record.setBus(cursor.getInt(i)); break;
                case "car": record.setCar(cursor.getInt(i)); break;
                case "train": record.setTrain(cursor.getInt(i)); break;
                case "tram": record.setTram(cursor.getInt(i)); break;
                case "subway": record.setSubway(cursor.getInt(i)); break;
                case "scooter": record.setScooter(cursor.getInt(i)); break;
                case "onFoot": record.setOnFoot(cursor.getInt(i)); break;
                case "cferry": record.setCferry(cursor.getDouble(i)); break;
                case "cbike": record.setCbike(cursor.getDouble(i)); break;
                case "cbus": record.setCbus(cursor.getDouble(i)); break;
                case "ccar": record.setCcar(cursor.getDouble(i)); break;
                case "ctrain": record.setCtrain(cursor.getDouble(i)); break;
                case "ctram": record.setCtram(cursor.getDouble(i)); break;
                case "csubway": record.setCsubway(cursor.getDouble(i)); break;
                case "conFoot": record.setConFoot(cursor.getDouble(i)); break;
                case "cscooter": record.setCscooter(cursor.getDouble(i)); break;
                // The timestamp column goes back into the start time, mirroring bindTripleg.
                case "timestamp": record.setStartTime(cursor.getLong(i)); break;
                case "endTime": record.setEndTime(cursor.getLong(i)); break;
                // A NULL column stays null in the record, matching bindStringOrNull.
                case "localTag": record.setLocalTag(cursor.isNull(i) ? null : cursor.getString(i)); break;
                case "isCompleted": record.setCompleted(cursor.getInt(i) != 0); break;
                case "finalTag": record.setFinalTag(cursor.isNull(i) ? null : cursor.getString(i)); break;
                default: break;
            }
        }
        return record;
    }

    static CATriplegCoordinateRecord readLocation(final Cursor cursor) {
        // Unlike readTripleg, all five columns must be present, because getColumnIndexOrThrow
        // throws IllegalArgumentException for a missing one. The id is read as an int.
        return new CATriplegCoordinateRecord(cursor.getInt(cursor.getColumnIndexOrThrow("id")),
                cursor.getLong(cursor.getColumnIndexOrThrow("triplegId")),
                cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")),
                cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")),
                cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")));
    }

    // Maps the cursor's current row to one result; readAll calls it once per row.
    private interface RowReader<T> {
        T read(Cursor cursor);
    }

    /**
     * Binds the arguments (Long, Integer, String or a list of them for an IN list, in the order of
     * their placeholders) to a query.
     */
    private static RoomSQLiteQuery query(final String sql, final Object... args) {
        // List arguments are flattened in place, so query(sql, 5L, List.of(4L, 9L)) binds 5, 4 and
        // 9 to placeholders 1, 2 and 3. The SQL must hold exactly that many placeholders.
        final List<Object> values = new ArrayList<Object>();
        for (Object arg : args) {
            if (arg instanceof List) {
                values.addAll((List<Object>) arg);
            } else {
                values.add(arg);
            }
        }
        // acquire takes a pooled statement sized to the flattened count. readAll, readFirstTripleg
        // and executeUpdate each release it when they are done.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(sql, values.size());
        for (int i = 0; i < values.size(); i++) {
            final Object value = values.get(i);
            if (value == null) {
                _statement.bindNull(i + 1);
            } else if (value instanceof String) {
                _statement.bindString(i + 1, (String) value);
            } else {
                // Long and Integer both bind through longValue. An argument that is neither null,
                // String nor Number makes this cast throw ClassCastException.
                _statement.bindLong(i + 1, ((Number) value).longValue());
            }
        }
        return _statement;
    }

    /**
     * Writes an IN list's placeholders where the query has "(:list)".
     */
    private static String inList(final String sql, final List<?> list) {
        // Example: three ids turn "id in (:list)" into "id in (?,?,?)", which query then fills
        // from the list. An empty list leaves "()", which SQLite accepts and which matches no row.
        final StringBuilder _placeholders = StringUtil.newStringBuilder();
        StringUtil.appendPlaceholders(_placeholders, list.size());
        return sql.replace(":list", _placeholders.toString());
    }

    private <T> Object readAll(final RoomSQLiteQuery _statement, final RowReader<T> reader,
            final Continuation<? super List<T>> $completion) {
        // inTransaction false runs the callable on Room's query executor. The cancellation signal
        // lets a cancelled coroutine cancel the running query.
        return CoroutinesRoom.execute(__db, false, DBUtil.createCancellationSignal(), new Callable<List<T>>() {
            @Override
            public List<T> call() {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // The list is sized to the row count up front; rows arrive in the order the
                    // SQL sets.
                    final List<T> _result = new ArrayList<T>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        _result.add(reader.read(_cursor));
                    }
                    return _result;
                } finally {
                    // The cursor is closed and the pooled statement released even when a reader
                    // throws; the statement must not be used after this.
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    /**
     * The first row, or null when there is none.
     */
    private Object readFirstTripleg(final RoomSQLiteQuery _statement, final Continuation<? super CATriplegRecord> $completion) {
        return CoroutinesRoom.execute(__db, false, DBUtil.createCancellationSignal(), new Callable<CATriplegRecord>() {
            @Override
            public CATriplegRecord call() {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // moveToFirst is false for an empty result, which gives null; any further rows
                    // are left unread.
                    return _cursor.moveToFirst() ? readTripleg(_cursor) : null;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    // Runs one UPDATE or DELETE. query does the binding, bindTo copies the bindings onto a
    // statement compiled from the same SQL, and the pooled query goes back right away. Every
    // caller here runs it inside a transaction.
    private void executeUpdate(final String sql, final Object... args) {
        final RoomSQLiteQuery _query = query(sql, args);
        final SupportSQLiteStatement _stmt = __db.compileStatement(sql);
        _query.bindTo(_stmt);
        _query.release();
        try {
            // The affected-row count is discarded, so a statement that matches no row ends without
            // error.
            _stmt.executeUpdateDelete();
        } finally {
            try {
                _stmt.close();
            } catch (java.io.IOException ignored) {
                // closing a compiled statement does not fail
            }
        }
    }

    /**
     * Runs body in a transaction on Room's transaction executor.
     */
    private <T> Object transaction(final Callable<T> body, final Continuation<? super T> $completion) {
        // inTransaction true runs body on Room's transaction executor. If body throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back every change made
        // inside. The exception then reaches the awaiting coroutine.
        return CoroutinesRoom.execute(__db, true, new Callable<T>() {
            @Override
            public T call() throws Exception {
                __db.beginTransaction();
                try {
                    final T _result = body.call();
                    __db.setTransactionSuccessful();
                    return _result;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    // Wraps one SQL write in transaction and yields Unit for the suspend functions that return
    // Unit. $completion comes first so the SQL arguments can trail as varargs.
    private Object write(final Continuation<? super Unit> $completion, final String sql, final Object... args) {
        return transaction(() -> {
            executeUpdate(sql, args);
            return Unit.INSTANCE;
        }, $completion);
    }

    @Override
    public Object insert(final CATriplegRecord tripleg, final Continuation<? super Long> $completion) {
        // insertAndReturnId gives the row id of the inserted row, so a record sent with id 0
        // learns the id SQLite chose.
        return transaction(() -> __insertionAdapterOfCATriplegRecord.insertAndReturnId(tripleg), $completion);
    }

    @Override
    public Object insert(final CATriplegCoordinateRecord location, final Continuation<? super Unit> $completion) {
        return transaction(() -> {
            __insertionAdapterOfCATriplegCoordinateRecord.insert(location);
            return Unit.INSTANCE;
        }, $completion);
    }

    @Override
    public Object update(final CATriplegRecord trip, final Continuation<? super Unit> $completion) {
        return transaction(() -> {
            // handle binds the record's id into the WHERE clause. When no row has that id, nothing
            // changes and no error is raised.
            __updateAdapterOfCATriplegRecord.handle(trip);
            return Unit.INSTANCE;
        }, $completion);
    }

    @Override
    public Object delete(final CATriplegRecord tripRecord, final Continuation<? super Unit> $completion) {
        return transaction(() -> {
            // A record whose id matches no row deletes nothing.
            __deletionAdapterOfCATriplegRecord.handle(tripRecord);
            return Unit.INSTANCE;
        }, $completion);
    }

    @Override
    public Object triplegRecordWithId(final long id, final Continuation<? super CATriplegRecord> $completion) {
        // SQLite column names ignore case, so ID matches the id column; no matching row gives
        // null.
        return readFirstTripleg(query("SELECT * FROM tripleg WHERE ID = ?", id), $completion);
    }

    @Override
    public Object triplegRecordWithTimestamp(final int id, final Continuation<? super CATriplegRecord> $completion) {
        // The int argument is compared with the timestamp column, not the id column. When several
        // rows are at or after that value, the first row SQLite returns is used.
        return readFirstTripleg(query("SELECT * FROM tripleg WHERE timestamp >= ?", id), $completion);
    }

    @Override
    public Object getTriplegs(final long from, final long to, final Continuation<? super List<CATriplegRecord>> $completion) {
        // BETWEEN includes both ends: from 100 and to 200 match timestamps 100 through 200, and
        // from greater than to matches nothing.
        return readAll(query("SELECT * FROM tripleg WHERE timestamp BETWEEN ? AND ?", from, to),
                CAMotionClassifierDao_Impl::readTripleg, $completion);
    }

    @Override
    public Object getTriplegIds(final long from, final long to, final Continuation<? super List<Long>> $completion) {
        // Reads only column 0, which is the id of each row.
        return readAll(query("SELECT id FROM tripleg WHERE timestamp BETWEEN ? AND ?", from, to),
                _cursor -> _cursor.getLong(0), $completion);
    }

    @Override
    public Object getTriplegsByLocalTag(final String tag, final long from, final long to,
            final Continuation<? super List<CATriplegRecord>> $completion) {
        // tag is a LIKE pattern, so % and _ in it match any text, and SQLite's LIKE ignores ASCII
        // case. Newest legs come first.
        return readAll(query("SELECT * FROM tripleg WHERE timestamp BETWEEN ? AND ? and localTag LIKE ? ORDER BY timestamp DESC", from, to, tag),
                CAMotionClassifierDao_Impl::readTripleg, $completion);
    }

    @Override
    public Object getTriplegIdsByTag(final String tag, final long from, final long to,
            final Continuation<? super List<Long>> $completion) {
        // Same filter and order as the record query above, returning ids only.
        return readAll(query("SELECT id FROM tripleg WHERE timestamp BETWEEN ? AND ? and localTag LIKE ? ORDER BY timestamp DESC", from, to, tag),
                _cursor -> _cursor.getLong(0), $completion);
    }

    @Override
    public Object getTriplegsByLocalTag(final String tag, final Continuation<? super List<CATriplegRecord>> $completion) {
        // Has no time bound: every leg whose localTag matches is returned, newest first.
        return readAll(query("SELECT * FROM tripleg WHERE localTag LIKE ? ORDER BY timestamp DESC", tag),
                CAMotionClassifierDao_Impl::readTripleg, $completion);
    }

    @Override
    public Object getCompletedTriplegsByLocalTag(final String tag, final long from, final long to,
            final Continuation<? super List<CATriplegRecord>> $completion) {
        // Filters on the finalTag column within the time range, newest first.
        return readAll(query("SELECT * FROM tripleg WHERE timestamp BETWEEN ? AND ? and finalTag LIKE ? ORDER BY timestamp DESC", from, to, tag),
                CAMotionClassifierDao_Impl::readTripleg, $completion);
    }

    @Override
    public Object getTriplegs(final Continuation<? super List<CATriplegRecord>> $completion) {
        return readAll(query("SELECT * FROM tripleg ORDER BY timestamp DESC"), CAMotionClassifierDao_Impl::readTripleg, $completion);
    }

    @Override
    public Object locationRecordsFor(final long triplegId, final Continuation<? super List<CATriplegCoordinateRecord>> $completion) {
        // Returns all points of one leg in time order, oldest first.
        return readAll(query("SELECT * FROM LocationRecord WHERE triplegId = ? ORDER BY timestamp", triplegId),
                CAMotionClassifierDao_Impl::readLocation, $completion);
    }

    @Override
    public Object locationRecordsFor(final long triplegId, final int limit, final int offset,
            final Continuation<? super List<CATriplegCoordinateRecord>> $completion) {
        // limit 50 with offset 100 gives the 101st to 150th points of the leg in timestamp order.
        return readAll(query("SELECT * FROM LocationRecord WHERE triplegId = ? ORDER BY timestamp limit ? offset ?", triplegId, limit, offset),
                CAMotionClassifierDao_Impl::readLocation, $completion);
    }

    @Override
    public Object deleteTriplegs(final long from, final long to, final Continuation<? super Unit> $completion) {
        // NOT BETWEEN keeps the window and deletes outside it: with from 100 and to 200, legs at
        // 99 and 201 go, and those from 100 through 200 stay.
        return write($completion, "DELETE FROM tripleg WHERE timestamp NOT BETWEEN ? AND ?", from, to);
    }

    @Override
    public Object deleteTriplegsByIds(final List<Long> ids, final Continuation<? super Unit> $completion) {
        // inList writes one placeholder per id, and query flattens the same list into them: ids
        // [4, 9] give "id in (?,?)" bound to 4 and 9.
        return write($completion, inList("DELETE FROM tripleg WHERE id in (:list)", ids), ids);
    }

    @Override
    public Object deleteTriplegWithTripId(final int triplegId, final Continuation<? super Unit> $completion) {
        return write($completion, "DELETE FROM tripleg WHERE id = ?", triplegId);
    }

    @Override
    public Object deleteLocationWithTriplegId(final int triplegId, final Continuation<? super Unit> $completion) {
        // Removes the points of one leg; the tripleg row itself stays.
        return write($completion, "DELETE FROM LocationRecord WHERE triplegId = ?", triplegId);
    }

    @Override
    public Object deleteLocationsByDate(final long from, final long to, final Continuation<? super Unit> $completion) {
        // Keeps the window here too: points with timestamps outside from..to are deleted, and
        // those inside stay.
        return write($completion, "DELETE FROM LocationRecord WHERE timestamp NOT BETWEEN ? AND ?", from, to);
    }

    @Override
    public Object deleteTriplegsByTag(final String localTag, final long from, final long to, final Continuation<? super Unit> $completion) {
        // A leg is deleted only when it lies outside the window and its localTag does not match
        // the pattern. A NULL localTag makes NOT LIKE evaluate to NULL, so such legs stay.
        return write($completion, "DELETE FROM tripleg WHERE timestamp NOT BETWEEN ? AND ? AND localTag NOT LIKE ? ", from, to, localTag);
    }

    @Override
    public void deleteTriplegCoordinates(final List<Integer> idList) {
        // Room rejects this blocking call from a thread that is inside a suspending transaction.
        __db.assertNotSuspendingTransaction();
        // Runs on the caller's thread; the int ids are bound through longValue.
        __db.runInTransaction(() -> executeUpdate(inList("DELETE FROM LocationRecord WHERE id IN (:list)", idList), idList));
    }

    @Override
    public Object deleteAllTriplegCoordinates(final List<Long> triplegId, final Continuation<? super Unit> $completion) {
        // Suspending form for many legs: one placeholder per leg id, all deleted in one
        // transaction.
        return write($completion, inList("DELETE FROM LocationRecord WHERE triplegId IN (:list)", triplegId), triplegId);
    }

    @Override
    public void deleteAllTriplegCoordinates(final long triplegId) {
        __db.assertNotSuspendingTransaction();
        // Blocking form for one leg, with the same transaction and thread check as
        // deleteTriplegCoordinates.
        __db.runInTransaction(() -> executeUpdate("DELETE FROM LocationRecord WHERE triplegId = ?", triplegId));
    }
}
