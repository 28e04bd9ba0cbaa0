/*
 * Serializable Gson model of the recording settings in a session's "recordingQos" JSON. It covers
 * angle and distance filters, sampling rate, sensing modality and mode, and a zone threshold
 * distance. There are no setters: the fields are filled only by deserialization, and any key
 * missing from the JSON stays null, so every getter can return null.
 */
package de.talvevan.caframework.sfl.crowd.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CARecordingQoS implements Serializable {

    private static final long serialVersionUID = 3556001141258261968L;
    @SerializedName("angleFilter")
    private Float mAngleFilter;
    @SerializedName("distanceFilter")
    private Integer mDistanceFilter;
    @SerializedName("samplingRate")
    private Integer mSamplingRate;
    @SerializedName("sensingModality")
    private Integer mSensingModality;
    @SerializedName("sensingMode")
    private String mSensingMode;
    @SerializedName("zoneThresholdDistance")
    private Integer mZoneThresholdDistance;


    /**
     * Gson builds instances through this constructor, and no field has an initializer, so absent
     * keys give null rather than a default.
     */
    public CARecordingQoS() {
        // Empty default constructor to make serialization possible.
    }

    public Float getAngleFilter() {
        return mAngleFilter;
    }

    public Integer getDistanceFilter() {
        return mDistanceFilter;
    }

    public Integer getSamplingRate() {
        return mSamplingRate;
    }

    public Integer getSensingModality() {
        return mSensingModality;
    }

    public String getSensingMode() {
        return mSensingMode;
    }

    public Integer getZoneThresholdDistance() {
        return mZoneThresholdDistance;
    }

}
