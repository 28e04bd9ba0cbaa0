package de.talvevan.caframework.gpl.connectionmanager.requesthandler.requestStorage;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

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
        mCallbacks = super.mCallbacks;
    }

    @Override
    public void internalInitInvalidationTracker(SupportSQLiteDatabase db) {
        super.mDatabase = db;
        super.internalInitInvalidationTracker(db);
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config,
                new PostRequestOpenHelperDelegate(this), "f45fe1251a2a3822df7fa8ffcd250ba2");
        return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration
                .builder(config.context).name(config.name).callback(_openCallback).build());
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, "post_requests");
    }

    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `post_requests`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<>();
        _typeConvertersMap.put(PostRequestDao.class, PostRequestDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public PostRequestDao postRequestDao() {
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
