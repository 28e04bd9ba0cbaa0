/*
 * Holds map statistics upload settings parsed from the "mapStatisticsData" JSON object. Both
 * intervals are converted from seconds to milliseconds with overflow checking. The enable flag,
 * URL and failure count are returned as stored, and all are null when absent.
 */
package de.talvevan.caframework.administrativemanager;

import com.google.gson.annotations.SerializedName;

import java.util.concurrent.TimeUnit;

/**
 * Settings for uploading map statistics.
 */
public class MapStatisticsData {

    /**
     * Boxed Boolean, so it is null, not false, when the key is absent.
     */
    @SerializedName("mapStatistics")
    private Boolean mMapStatistics;
    @SerializedName("mapStatisticsUploadInterval")
    private Integer mMapStatisticsUploadInterval;
    @SerializedName("mapStatisticsUploadUrl")
    private String mMapStatisticsUploadUrl;
    @SerializedName("maxFailedMapStatisticsUploadRequests")
    private Integer mMaxFailedMapStatisticsUploadRequests;
    @SerializedName("maxMapStatisticsUploadInterval")
    private Integer mMaxMapStatisticsUploadInterval;

    private Integer getIntervalInMilliseconds(Integer integerInSeconds) {
        // Math.toIntExact throws ArithmeticException when the milliseconds exceed int range. For
        // example, 3600 seconds gives 3600000.
        return integerInSeconds != null ? Math.toIntExact(TimeUnit.SECONDS.toMillis(integerInSeconds)) : null;
    }

    public Boolean getMapStatistics() {
        return mMapStatistics;
    }

    public Integer getMapStatisticsUploadInterval() {
        return getIntervalInMilliseconds(mMapStatisticsUploadInterval);
    }

    public String getMapStatisticsUploadUrl() {
        return mMapStatisticsUploadUrl;
    }

    /**
     * A count, so it is not converted to milliseconds.
     */
    public Integer getMaxFailedMapStatisticsUploadRequests() {
        return mMaxFailedMapStatisticsUploadRequests;
    }

    public Integer getMaxMapStatisticsUploadInterval() {
        return getIntervalInMilliseconds(mMaxMapStatisticsUploadInterval);
    }
}
