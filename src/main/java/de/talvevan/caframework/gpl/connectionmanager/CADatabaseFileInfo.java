/*
 * An immutable description of a stored file, assembled through the nested Builder. URL and hash
 * are fixed when the Builder is created and the id is optional. Creation time, last-access time
 * and status are set by chained calls before build(). The input and output file classes use the
 * hash as the file name inside their directory.
 */
package de.talvevan.caframework.gpl.connectionmanager;

import java.util.Date;

@SuppressWarnings("WeakerAccess")
public class CADatabaseFileInfo {
    private final Integer mId;
    private final String mHash;
    private final String mUrl;
    private final Date mCreationTime;
    private final Date mLastAccessTime;
    private final CAFileStatus mFileStatus;

    private CADatabaseFileInfo(Builder b) {
        mId = b.mId;
        mHash = b.mHash;
        mUrl = b.mUrl;
        mCreationTime = b.mCreationTime;
        mLastAccessTime = b.mLastAccessTime;
        mFileStatus = b.mFileStatus;
    }

    /**
     * Returns the held Date object itself, as the last-access getter does, so changing that Date
     * changes this record.
     */
    public Date getCreationTime() {
        return mCreationTime;
    }

    public CAFileStatus getFileStatus() {
        return mFileStatus;
    }

    public String getHash() {
        return mHash;
    }

    public Integer getId() {
        return mId;
    }

    public Date getLastAccessTime() {
        return mLastAccessTime;
    }

    public String getUrl() {
        return mUrl;
    }

    public static class Builder {
        private Date mCreationTime;
        private CAFileStatus mFileStatus;
        private final String mHash;
        private Integer mId;
        private Date mLastAccessTime;
        private final String mUrl;

        public Builder(Integer id, String url, String hash) {
            mId = id;
            mUrl = url;
            mHash = hash;
        }

        /**
         * Leaves the id null, and any Builder field not set by a chained call also stays null in
         * the built record.
         */
        public Builder(String url, String hash) {
            mUrl = url;
            mHash = hash;
        }

        /**
         * Each call produces a new record from the Builder's current fields, so one Builder can
         * produce several records.
         */
        public CADatabaseFileInfo build() {
            return new CADatabaseFileInfo(this);
        }

        public Builder creationTime(Date creationTime) {
            mCreationTime = creationTime;
            return this;
        }

        public Builder fileStatus(CAFileStatus fileStatus) {
            mFileStatus = fileStatus;
            return this;
        }

        public Builder lastAccessTime(Date lastAccessTime) {
            mLastAccessTime = lastAccessTime;
            return this;
        }
    }
}
