package de.talvevan.caframework.sfl.crowd.data;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import de.talvevan.caframework.gpl.sensormanager.CAZone;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

public class CACrowdSession implements Serializable {

    private static final long serialVersionUID = 4320779709583187205L;
    @SerializedName("id")
    private String mId;
    @SerializedName("recordingQos")
    private CARecordingQoS mCARecordingQoS;
    @SerializedName("schedule")
    private String mSchedule;
    @SerializedName("zones")
    private List<CAZone> mZones;
    @SerializedName("uploadInterval")
    private Long mUploadInterval;
    @SerializedName("userParticipation")
    private Boolean mUserParticipation;

    /**
     * Converts the server's upload interval from seconds to milliseconds.
     */
    private static final int MULTIPLIER = 1_000;


    public CACrowdSession() {
        // Empty default constructor to make serialization possible.
    }

    /**
     * Two sessions are equal when their full Gson JSON matches with letter case ignored. hashCode
     * looks only at the id, with letter case ignored too.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof CACrowdSession)) {
            return false;
        }
        Gson gson = new Gson();
        return gson.toJson(this).equalsIgnoreCase(gson.toJson(object));
    }

    public String getId() {
        return mId;
    }

    public CARecordingQoS getRecordingQoS() {
        return mCARecordingQoS;
    }

    public String getSchedule() {
        return mSchedule;
    }

    /**
     * Returns the upload interval in milliseconds
     *
     * @return The upload interval in milliseconds
     */
    public Long getUploadInterval() {
        // For example, a stored 60 becomes 60000. A missing interval stays null.
        return (mUploadInterval == null) ? null : mUploadInterval * MULTIPLIER;
    }

    public Boolean getUserParticipation() {
        return mUserParticipation;
    }

    public List<CAZone> getZones() {
        return mZones;
    }

    @Override
    public int hashCode() {
        int result = 1;
        result = 31 * result + ((mId == null) ? 0 : mId.toLowerCase(Locale.ROOT).hashCode());
        return result;
    }

}
