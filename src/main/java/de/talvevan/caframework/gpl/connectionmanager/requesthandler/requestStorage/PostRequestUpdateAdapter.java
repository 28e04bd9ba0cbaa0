/*
 * Binds a PostRequestRecord to Room's update statement, rewriting every column of the row that has
 * the record's id.
 */
package de.talvevan.caframework.gpl.connectionmanager.requesthandler.requestStorage;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

final class PostRequestUpdateAdapter extends EntityDeletionOrUpdateAdapter {
    final PostRequestDao_Impl dao;

    PostRequestUpdateAdapter(PostRequestDao_Impl dao, RoomDatabase db) {
        super(db);
        this.dao = dao;
    }

    @Override
    public final String createQuery() {
        // OR ABORT makes a constraint failure abort the statement and raise an error rather than
        // skip or replace the row.
        return "UPDATE OR ABORT `post_requests` SET `id` = ?,`serverUrl` = ?,`data` = ?,`timestamp` = ?,`headerMap` = ? WHERE `id` = ?";
    }

    @Override
    public final void bind(SupportSQLiteStatement stmt, Object value) {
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
        // The header map is turned into text by the DAO's shared converter; a null result binds
        // SQL NULL.
        _tmp = this.dao.__postRequestConverter().mapToString(value_.getHeaderMap());
        if (_tmp == null) {
            stmt.bindNull(5);
        } else {
            stmt.bindString(5, _tmp);
        }

        // The sixth parameter is the WHERE key; for a record with id 7, row 7 is rewritten and its
        // id is set to 7 again.
        stmt.bindLong(6, value_.getId());
    }
}
