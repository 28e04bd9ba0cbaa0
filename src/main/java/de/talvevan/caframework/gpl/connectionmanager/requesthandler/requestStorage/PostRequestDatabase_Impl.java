/*
 * Builds the Room database for the post_requests table and hands out its single DAO. init copies
 * the base class's callbacks into this class's field. internalInitInvalidationTracker stores the
 * opened database in the base class before the tracker starts on it. The DAO is created lazily,
 * once per database object.
 */
package de.talvevan.caframework.gpl.connectionmanager.requesthandler.requestStorage;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import de.talvevan.caframework.storage.RoomDatabaseSupport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Room implementation of PostRequestDatabase. The schema work is done by
 * PostRequestOpenHelperDelegate, which lies outside this class: it reads the callbacks and writes
 * the opened database through the package-visible fields below.
 */
public final class PostRequestDatabase_Impl extends PostRequestDatabase {
    List<? extends RoomDatabase.Callback> mCallbacks;

    volatile SupportSQLiteDatabase mDatabase;

    private volatile PostRequestDao _postRequestDao;

    @Override
    public void init(DatabaseConfiguration configuration) {
        super.init(configuration);
        // super.init runs first, so the inherited list is already set when it is copied.
        mCallbacks = super.mCallbacks;
    }

    @Override
    public void internalInitInvalidationTracker(SupportSQLiteDatabase db) {
        // The base class's database field is set before the tracker is initialized on that
        // database.
        super.mDatabase = db;
        super.internalInitInvalidationTracker(db);
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        return RoomDatabaseSupport.openHelper(config, new PostRequestOpenHelperDelegate(this), "f45fe1251a2a3822df7fa8ffcd250ba2");
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Only the post_requests table is watched for changes.
        return new InvalidationTracker(this, "post_requests");
    }

    @Override
    public void clearAllTables() {
        RoomDatabaseSupport.clearTables(this, "post_requests");
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<>();
        _typeConvertersMap.put(PostRequestDao.class, PostRequestDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public PostRequestDao postRequestDao() {
        // This is double-checked locking. The volatile read skips the lock once the DAO exists,
        // and the second check under the lock stops two threads that both saw null from each
        // creating a DAO.
        if (_postRequestDao == null) {
            synchronized (this) {
                if (_postRequestDao == null) {
                    _postRequestDao = new PostRequestDao_Impl(this);
                }
            }
        }
        return _postRequestDao;
    }
}
