/*
 * Holds the administrative settings that Gson builds from one JSON object in
 * CAAdministrativeDataType.getCAAdministrativeData. Each field is bound to a JSON key through
 * @SerializedName. Nested objects become CommandData, ContactTracingData, CrowdSensingData,
 * LocBasedMessageSensingData, MapStatisticsData and CAUpdateData. The class has no setters, so the
 * getters only expose what was parsed. Every field is a reference type, so a key missing from the
 * JSON leaves its field and getter result null.
 */
package de.talvevan.caframework.administrativemanager;

import com.google.gson.annotations.SerializedName;

import de.talvevan.caframework.administrativemanager.profile.ProfileProperty;

import java.util.List;

public class CAAdministrativeData {

    @SerializedName("commandData")
    private CommandData mCommandData;
    @SerializedName("contactTracing")
    private ContactTracingData mContactTracingData;
    @SerializedName("crowdSensingData")
    private CrowdSensingData mCrowdSensingData;
    @SerializedName("languages")
    private List<String> mLanguages;
    /**
     * Boxed Boolean, so an absent key gives null; unboxing that in a caller throws
     * NullPointerException.
     */
    @SerializedName("locbasedMessages")
    private Boolean mLocbasedMessages;
    @SerializedName("locationAccuracyFilter")
    private Float mLocationAccuracyFilter;
    @SerializedName("locbasedMessageSensing")
    private LocBasedMessageSensingData locBasedMessageSensingData;
    @SerializedName("mapStatisticsData")
    private MapStatisticsData mMapStatisticsData;
    /**
     * Filled from the JSON key "profile" and read through getProfileData, not a getter named after
     * the field.
     */
    @SerializedName("profile")
    private List<ProfileProperty> mProfileProperties;
    @SerializedName("pushTokenUploadUrl")
    private String mPushTokenUploadUrl;
    @SerializedName("systemStatisticsUploadUrl")
    private String mSystemStatisticsUploadUrl;
    @SerializedName("updateData")
    private CAUpdateData mUpdateData;

    public CommandData getCommandData() {
        return mCommandData;
    }

    public ContactTracingData getContactTracingData() {
        return mContactTracingData;
    }

    public CrowdSensingData getCrowdSensingData() {
        return mCrowdSensingData;
    }

    public List<String> getLanguages() {
        return mLanguages;
    }

    public LocBasedMessageSensingData getLocBasedMessageSensingData() {
        return locBasedMessageSensingData;
    }

    public Float getLocationAccuracyFilter() {
        return mLocationAccuracyFilter;
    }

    public Boolean getLocbasedMessages() {
        return mLocbasedMessages;
    }

    public MapStatisticsData getMapStatisticsData() {
        return mMapStatisticsData;
    }

    /**
     * Returns the "profile" list; null when the key is absent.
     */
    public List<ProfileProperty> getProfileData() {
        return mProfileProperties;
    }

    public String getPushTokenUploadUrl() {
        return mPushTokenUploadUrl;
    }

    public String getSystemStatisticsUploadUrl() {
        return mSystemStatisticsUploadUrl;
    }

    public CAUpdateData getUpdateData() {
        return mUpdateData;
    }
}
