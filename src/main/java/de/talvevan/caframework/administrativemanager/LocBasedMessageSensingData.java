package de.talvevan.caframework.administrativemanager;

import com.google.gson.annotations.SerializedName;

/**
 * @link #activityTime: the time used to detect whether the user is active or not
 * @link #distanceThreshold: the distance from the previous recorded/sensed location
 * @link #zoneDistanceThreshold: the distance from the perimeter/borders of the zone
 * @link #sensingModality: the modality used to record location
 * @link #backgroundSensingMode: how and how frequently the user's location is recorded while the app is in the background
 */
public class LocBasedMessageSensingData {

    /**
     * All fields are boxed and returned as stored, without unit conversion. Each is null when its
     * key is missing.
     */
    @SerializedName("activityTime")
    private Float activityTime;

    @SerializedName("backgroundSensingMode")
    private Integer backgroundSensingMode;

    @SerializedName("distanceThreshold")
    private Float distanceThreshold;

    @SerializedName("sensingModality")
    private Integer sensingModality;

    /**
     * The JSON key is "zoneThresholdDistance", while the field and getter say
     * zoneDistanceThreshold. Renaming either side breaks the mapping.
     */
    @SerializedName("zoneThresholdDistance")
    private Float zoneDistanceThreshold;

    public Float getActivityTime() {
        return activityTime;
    }

    public Integer getBackgroundSensingMode() {
        return backgroundSensingMode;
    }

    public Float getDistanceThreshold() {
        return distanceThreshold;
    }

    public Integer getSensingModality() {
        return sensingModality;
    }

    public Float getZoneDistanceThreshold() {
        return zoneDistanceThreshold;
    }

    /**
     * This checks only distanceThreshold. zoneDistanceThreshold can be set while this still
     * returns false.
     */
    public boolean hasThreshold() {
        return distanceThreshold != null;
    }
}
