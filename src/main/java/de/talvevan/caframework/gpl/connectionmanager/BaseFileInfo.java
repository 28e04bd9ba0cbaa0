/*
 * Holds the shared record of a stored file (URL, id, status, creation and last-access times) for
 * the input and output file classes in this package. One constructor takes the fields from a
 * CADatabaseFileInfo. The other copies another BaseFileInfo through private accessors that clone
 * each Date, so a copy never shares Date objects with its source. Subclasses change only the
 * status, through the package-private setFileStatus.
 */
package de.talvevan.caframework.gpl.connectionmanager;

import java.util.Date;

abstract class BaseFileInfo {
    private String mUrl;
    private Date mCreationTime;
    private Date mLastAccessTime;
    private CAFileStatus mFileStatus;
    private Integer mId;

    /**
     * Keeps the Date references returned by the database info as they are, unlike the copy
     * constructor below.
     */
    BaseFileInfo(CADatabaseFileInfo input) {
        mCreationTime = input.getCreationTime();
        mLastAccessTime = input.getLastAccessTime();
        mFileStatus = input.getFileStatus();
        mUrl = input.getUrl();
        mId = input.getId();
    }

    BaseFileInfo(BaseFileInfo input) {
        setCreationTime(input.getCreationTime());
        setLastAccessTime(input.getLastAccessTime());
        setId(input.getId());
        setUrl(input.getUrl());
        setFileStatus(input.getFileStatus());
    }

    private Date getCreationTime() {
        return mCreationTime != null ? new Date(mCreationTime.getTime()) : null;
    }

    private Date getLastAccessTime() {
        return mLastAccessTime != null ? new Date(mLastAccessTime.getTime()) : null;
    }

    private void setId(Integer id) {
        mId = id;
    }

    private void setCreationTime(Date creationTime) {
        mCreationTime = creationTime != null ? new Date(creationTime.getTime()) : null;
    }

    private void setLastAccessTime(Date lastAccessTime) {
        mLastAccessTime = lastAccessTime != null ? new Date(lastAccessTime.getTime()) : null;
    }

    private void setUrl(String url) {
        mUrl = url;
    }

    public CAFileStatus getFileStatus() {
        return mFileStatus;
    }

    public Integer getId() {
        return mId;
    }

    public String getUrl() {
        return mUrl;
    }

    void setFileStatus(CAFileStatus fileStatus) {
        mFileStatus = fileStatus;
    }
}
