/*
 * Holds update settings parsed from the "updateData" JSON object. Interval getters convert seconds
 * to milliseconds through getIntervalInMilliseconds and pass null through. Two settings have
 * defaults: the download timeout falls back to 60 seconds and pre-download to true. The failure
 * count and URL are returned as stored.
 */
package de.talvevan.caframework.administrativemanager;

import com.google.gson.annotations.SerializedName;

/**
 * Update settings for app and material packages.
 */
public class CAUpdateData {

    /**
     * Seconds-to-milliseconds factor used by getIntervalInMilliseconds.
     */
    private static final int MULTIPLIER = 1000;
    private static final int DEFAULT_TIMEOUT = 60;
    private static final int DEFAULT_INVALID_TIMEOUT = 1;
    private static final boolean DEFAULT_BINARY_DOWNLOAD = true;

    @SerializedName("backgroundUpdateInterval")
    private Integer mBackgroundUpdateInterval;
    @SerializedName("backgroundUpdates")
    private Boolean mBackgroundUpdates;
    @SerializedName("fileDownloadTimeout")
    private Integer mFileDownloadTimeout;
    @SerializedName("filePreDownload")
    private Boolean mFilePreDownload;
    @SerializedName("maxFailedUpdateRequests")
    private Integer mMaxFailedUpdateRequests;
    @SerializedName("maxUpdateInterval")
    private Integer mMaxUpdateInterval;
    @SerializedName("updateInterval")
    private Integer mUpdateInterval;
    @SerializedName("updateUrl")
    private String mUpdateUrl;

    /**
     * @param integerInSeconds the value in seconds
     * @return the value in Milliseconds or null
     */
    private Integer getIntervalInMilliseconds(Integer integerInSeconds) {
        // Plain int multiplication, for example 30 seconds gives 30000. Unlike the helpers in the
        // sibling classes, there is no Math.toIntExact check.
        return integerInSeconds != null ? Integer.valueOf(integerInSeconds * MULTIPLIER) : null;
    }

    public Integer getBackgroundUpdateInterval() {
        return getIntervalInMilliseconds(mBackgroundUpdateInterval);
    }

    public Boolean getBackgroundUpdates() {
        return mBackgroundUpdates;
    }

    /**
     *
     * @return a timeout value for the download
     */
    public int getBinaryFilesDownloadTimer() {
        // Absent gives 60, so 60000 ms. A value above 1 is kept, so 30 gives 30000 ms. A value of
        // 0, 1 or a negative number becomes 1, so 1000 ms.
        Integer tempInt = mFileDownloadTimeout == null ? DEFAULT_TIMEOUT
            : mFileDownloadTimeout > DEFAULT_INVALID_TIMEOUT ? mFileDownloadTimeout
            : DEFAULT_INVALID_TIMEOUT;
        // tempInt is never null here, so unboxing the helper's result into int cannot throw.
        return getIntervalInMilliseconds(tempInt);

    }

    /**
     * A count, so it is returned without millisecond conversion; null if absent.
     */
    public Integer getMaxFailedUpdateRequests() {
        return mMaxFailedUpdateRequests;
    }

    public Integer getMaxUpdateInterval() {
        return getIntervalInMilliseconds(mMaxUpdateInterval);
    }

    public Integer getUpdateInterval() {
        return getIntervalInMilliseconds(mUpdateInterval);
    }

    public String getUpdateUrl() {
        return mUpdateUrl;
    }

    /**
     *
     * @return whether files are downloaded in advance, true if not set
     */
    public boolean isFilePreDownloadEnabled() {
        // An absent key means files are downloaded in advance.
        return mFilePreDownload == null ? DEFAULT_BINARY_DOWNLOAD : mFilePreDownload;
    }
}
