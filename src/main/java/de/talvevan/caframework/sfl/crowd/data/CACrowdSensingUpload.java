/*
 * Request body for a crowd-sensing upload: the sample list, license key, user id and upload time,
 * each under its JSON key.
 */
package de.talvevan.caframework.sfl.crowd.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CACrowdSensingUpload {


    @SerializedName("data")
    private List<CACrowdSensingDataUpload> mData;
    @SerializedName("licenseKey")
    private String mLicenseKey;
    /**
     * Epoch seconds as a fraction, taken when the object is created, not when it is sent. The cast
     * makes the division floating point, so 1234567 ms becomes 1234.567 instead of 1234.
     */
    @SerializedName("uploadTime")
    private Double mUploadTime = (double) System.currentTimeMillis() / 1_000;
    @SerializedName("userId")
    private String mUserId;


    public CACrowdSensingUpload() {
        // Empty default constructor to make serialization possible.
    }

    public List<CACrowdSensingDataUpload> getData() {
        return mData;
    }

    public String getLicenseKey() {
        return mLicenseKey;
    }

    public Double getUploadTime() {
        return mUploadTime;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setData(List<CACrowdSensingDataUpload> data) {
        mData = data;
    }

    public void setLicenseKey(String licenseKey) {
        mLicenseKey = licenseKey;
    }

    public void setUploadTime(Double uploadTime) {
        mUploadTime = uploadTime;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

}
