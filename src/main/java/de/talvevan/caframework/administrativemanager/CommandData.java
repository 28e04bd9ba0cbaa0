/*
 * Holds team command settings parsed from the "commandData" JSON object. The two team upload
 * intervals are converted from seconds to milliseconds. The other getters return stored values
 * unchanged, and null when a key is absent.
 */
package de.talvevan.caframework.administrativemanager;

import com.google.gson.annotations.SerializedName;

import java.util.concurrent.TimeUnit;

public class CommandData {
    @SerializedName("maxFailedTeamUploadRequests")
    private Integer mMaxFailedTeamUploadRequests;
    @SerializedName("maxTeamUploadInterval")
    private Integer mMaxTeamUploadInterval;
    @SerializedName("pin")
    private Boolean mPin;
    @SerializedName("registrationKey")
    private String mRegistrationKey;
    @SerializedName("staticTime")
    private Integer mStaticTime;
    @SerializedName("teamAuthenticationUrl")
    private String mTeamAuthenticationUrl;
    @SerializedName("teamReportUrl")
    private String mTeamReportUrl;
    @SerializedName("teamUploadInterval")
    private Integer mTeamUploadInterval;
    @SerializedName("teamUploadUrl")
    private String mTeamUploadUrl;

    private Integer getIntervalInMilliseconds(Integer integerInSeconds) {
        // TimeUnit yields a long, and Math.toIntExact throws ArithmeticException once the result
        // exceeds Integer.MAX_VALUE. For example, 2147483 seconds gives 2147483000 ms and fits,
        // while 2147484 seconds throws.
        return integerInSeconds != null ? Math.toIntExact(TimeUnit.SECONDS.toMillis(integerInSeconds)) : null;
    }

    /**
     * A count, so it is not converted.
     */
    public Integer getMaxFailedTeamUploadRequests() {
        return mMaxFailedTeamUploadRequests;
    }

    public Integer getMaxTeamUploadInterval() {
        return getIntervalInMilliseconds(mMaxTeamUploadInterval);
    }

    /**
     * Boxed Boolean, so it is null when absent.
     */
    public Boolean getPin() {
        return mPin;
    }

    public String getRegistrationKey() {
        return mRegistrationKey;
    }

    /**
     * Unlike the intervals, staticTime is returned exactly as parsed, without millisecond
     * conversion.
     */
    public Integer getStaticTime() {
        return mStaticTime;
    }

    public String getTeamAuthenticationUrl() {
        return mTeamAuthenticationUrl;
    }

    public String getTeamReportUrl() {
        return mTeamReportUrl;
    }

    public Integer getTeamUploadInterval() {
        // Null when the key is absent; otherwise seconds times 1000, for example 300 gives 300000.
        return getIntervalInMilliseconds(mTeamUploadInterval);
    }

    public String getTeamUploadUrl() {
        return mTeamUploadUrl;
    }
}
