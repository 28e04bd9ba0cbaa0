package de.talvevan.caframework.sfl.crowd.data;

import com.google.gson.annotations.SerializedName;

/**
 * Defines the crowd data packet type.
 */
public enum CADataPacketType {

    /**
     * Gson reads and writes "location" through the annotation. mValue only feeds toString.
     */
    @SerializedName("location")
    LOCATION("location");

    private String mValue;

    private CADataPacketType(String value) {
        mValue = value;
    }

    /**
     * Returns the string value.
     *
     * @return the string value
     */
    @Override
    public String toString() {
        return mValue;
    }

}
