/*
 * Binds a PostRequestRecord to Room's insert statement for post_requests, using the owning DAO's
 * converter to turn the header map into text.
 */
package de.talvevan.caframework.gpl.connectionmanager.requesthandler.requestStorage;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

final class PostRequestInsertionAdapter extends EntityInsertionAdapter {
    final PostRequestDao_Impl dao;

    PostRequestInsertionAdapter(PostRequestDao_Impl dao, RoomDatabase db) {
        super(db);
        this.dao = dao;
    }

    @Override
    public final String createQuery() {
        // nullif turns an id of 0 into NULL, so SQLite assigns a fresh autoincrement id; a nonzero
        // id such as 5 instead replaces any existing row 5.
        return "INSERT OR REPLACE INTO `post_requests` (`id`,`serverUrl`,`data`,`timestamp`,`headerMap`) VALUES (nullif(?, 0),?,?,?,?)";
    }

    @Override
    public final void bind(SupportSQLiteStatement stmt, Object value) {
        // Parameter positions 1 to 5 follow the column list in createQuery; a null url or data
        // binds SQL NULL.
        PostRequestRecord value_ = (PostRequestRecord) value;
        stmt.bindLong(1, value_.getId());
        if (value_.getUrl() == null) {
            stmt.bindNull(2);
        } else {
            stmt.bindString(2, value_.getUrl());
        }

        if (value_.getData() == null) {
            stmt.bindNull(3);
        } else {
            stmt.bindString(3, value_.getData());
        }

        stmt.bindLong(4, value_.getTimestamp());
        final String _tmp;
        _tmp = this.dao.__postRequestConverter().mapToString(value_.getHeaderMap());
        if (_tmp == null) {
            stmt.bindNull(5);
        } else {
            stmt.bindString(5, _tmp);
        }

    }
}
