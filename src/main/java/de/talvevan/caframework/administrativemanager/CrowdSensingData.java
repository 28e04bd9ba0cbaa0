/*
 * Holds crowd sensing settings parsed from the "crowdSensingData" JSON object. The two upload
 * intervals are converted from seconds to milliseconds, while the remaining getters return stored
 * values unchanged. All fields are boxed types, so they are null when absent.
 */
package de.talvevan.caframework.administrativemanager;

import com.google.gson.annotations.SerializedName;

import java.util.concurrent.TimeUnit;

/**
 * Settings needed for crowd sensing.
 */
public class CrowdSensingData {

    /**
     * Returned exactly as parsed; no range is checked.
     */
    @SerializedName("batteryThreshold")
    private Integer mBatteryThreshold;
    @SerializedName("crowdUploadInterval")
    private Integer mCrowdUploadInterval;
    @SerializedName("crowdUploadUrl")
    private String mCrowdUploadUrl;
    @SerializedName("maxCrowdUploadInterval")
    private Integer mMaxCrowdUploadInterval;
    @SerializedName("maxFailedCrowdUploadRequests")
    private Integer mMaxFailedCrowdUploadRequests;
    @SerializedName("sensingMandatory")
    private Boolean mSensingMandatory;
    /**
     * Returned as parsed, without the millisecond conversion applied to the intervals.
     */
    @SerializedName("staticTime")
    private Integer mStaticTime;

    private Integer getIntervalInMilliseconds(Integer integerInSeconds) {
        // Math.toIntExact throws ArithmeticException above 2147483 seconds. For example, 600
        // seconds gives 600000 ms.
        return integerInSeconds != null ? Math.toIntExact(TimeUnit.SECONDS.toMillis(integerInSeconds)) : null;
    }

    public Integer getBatteryThreshold() {
        return mBatteryThreshold;
    }

    public Integer getCrowdUploadInterval() {
        return getIntervalInMilliseconds(mCrowdUploadInterval);
    }

    public String getCrowdUploadUrl() {
        return mCrowdUploadUrl;
    }

    public Integer getMaxCrowdUploadInterval() {
        return getIntervalInMilliseconds(mMaxCrowdUploadInterval);
    }

    /**
     * A count, so it is not converted.
     */
    public Integer getMaxFailedCrowdUploadRequests() {
        return mMaxFailedCrowdUploadRequests;
    }

    /**
     * Null when absent; unboxing that in a caller throws NullPointerException.
     */
    public Boolean getSensingMandatory() {
        return mSensingMandatory;
    }

    public Integer getStaticTime() {
        return mStaticTime;
    }
}
