/*
 * Serializable Gson model of one location sample. It holds time, device, coordinates, distance,
 * heading, precision, speed, session, transport guesses, packet type and uuid, each under its JSON
 * key. It has the same keys as CACrowdSensingDataUpload, but stores transport modes and
 * probabilities as single strings instead of lists.
 */
package de.talvevan.caframework.sfl.crowd.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CACrowdSensingData implements Serializable {

    /**
     * Java serialization compares this id with the one in a stored stream. Keep it when fields
     * change compatibly, or earlier stored samples fail to load.
     */
    private static final long serialVersionUID = 6914745520166586414L;
    @SerializedName("creationTime")
    private Double mCreationTime;
    @SerializedName("device")
    private String mDevice;
    @SerializedName("distance")
    private Double mDistance;
    /**
     * Starts at 0 instead of null, so a sample built without setHeading still serializes a heading
     * of 0.
     */
    @SerializedName("heading")
    private Integer mHeading = 0;
    @SerializedName("latitude")
    private Double mLatitude;
    @SerializedName("longitude")
    private Double mLongitude;
    /**
     * Starts at 0.0 as well. Every other boxed field stays null until it is set, and Gson leaves
     * null fields out of the JSON by default.
     */
    @SerializedName("precision")
    private Double mPrecision = 0.0;
    @SerializedName("sessionId")
    private String mSessionId;
    @SerializedName("speed")
    private Float mSpeed;
    /**
     * Holds a single string. How several modes are packed into it is up to the caller that sets
     * it.
     */
    @SerializedName("transportModes")
    private String transportModes;
    @SerializedName("transportProbabilities")
    private String transportProbabilities;
    /**
     * Written to JSON as "location" through the SerializedName on the enum constant.
     */
    @SerializedName("type")
    private CADataPacketType mType;
    @SerializedName("uuid")
    private String uuid;


    /**
     * Gson builds instances through this constructor, so the heading and precision defaults also
     * apply to JSON that lacks those keys.
     */
    public CACrowdSensingData() {
        // Empty default constructor to make serialization possible.
    }

    public Double getCreationTime() {
        return mCreationTime;
    }

    public String getDevice() {
        return mDevice;
    }

    public Double getDistance() {
        return mDistance;
    }

    public Integer getHeading() {
        return mHeading;
    }

    public Double getLatitude() {
        return mLatitude;
    }

    public Double getLongitude() {
        return mLongitude;
    }

    public Double getPrecision() {
        return mPrecision;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public Float getSpeed() {
        return mSpeed;
    }

    public String getTransportModes() {
        return transportModes;
    }

    public String getTransportProbabilities() {
        return transportProbabilities;
    }

    public CADataPacketType getType() {
        return mType;
    }

    public String getUuid() {
        return uuid;
    }

    public void setCreationTime(Double creationTime) {
        mCreationTime = creationTime;
    }

    public void setDevice(String device) {
        mDevice = device;
    }

    public void setDistance(Double distance) {
        mDistance = distance;
    }

    public void setHeading(Integer heading) {
        mHeading = heading;
    }

    public void setLatitude(Double latitude) {
        mLatitude = latitude;
    }

    public void setLongitude(Double longitude) {
        mLongitude = longitude;
    }

    public void setPrecision(Double precision) {
        mPrecision = precision;
    }

    public void setSessionId(String sessionId) {
        mSessionId = sessionId;
    }

    public void setSpeed(Float speed) {
        mSpeed = speed;
    }

    public void setTransportModes(String transportModes) {
        this.transportModes = transportModes;
    }

    public void setTransportProbabilities(String transportProbabilities) {
        this.transportProbabilities = transportProbabilities;
    }

    public void setType(CADataPacketType type) {
        mType = type;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
