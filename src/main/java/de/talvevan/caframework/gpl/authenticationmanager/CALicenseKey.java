package de.talvevan.caframework.gpl.authenticationmanager;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Utility class storing the booking information needed to check if a license is valid.
 */
@SuppressWarnings( "unused" )
public class CALicenseKey implements Serializable {

    /** Serialization UID. */
    private static final long serialVersionUID = -2514218440938524700L;

    /**
     * The field spelling differs from the JSON key "licenseKey". Renaming the Java field leaves
     * the JSON unchanged; only the annotation value sets the key.
     */
    @SerializedName( "licenseKey" )
    private String mLicenceKey;

    @SerializedName( "customerId" )
    private String mCustomerId;

    @SerializedName( "appId" )
    private String mApplicationId;

    /**
     * This is a boxed Boolean, so isProduction() returns null when "production" is absent.
     * Unboxing that to boolean would throw.
     */
    @SerializedName( "production" )
    private Boolean mIsProduction;

    /**
     * Maps a service flag name to whether it is booked. The getter and setter hand over this same
     * map instance, so edits through a returned map change this object. It is null when "sflInfo"
     * is absent.
     */
    @SerializedName( "sflInfo" )
    private HashMap< String, Boolean > mSflsInfo;

    /**
     * Empty constructor.
     */
    public CALicenseKey() {

        // Do nothing
    }

    /**
     * Gets the application ID.
     *
     * @return The application ID.
     */
    public String getApplicationId() {

        return mApplicationId;
    }

    /**
     * Gets the customer ID.
     *
     * @return The customer ID.
     */
    public String getCustomerId() {

        return mCustomerId;
    }

    /**
     * Gets the current license key.
     *
     * @return The current license key.
     */
    public String getLicenseKey() {

        return mLicenceKey;
    }

    /**
     * Gets the available service flags for this booking.
     *
     * @return The map with the available service flags.
     */
    public HashMap< String, Boolean > getSflsInfo() {

        return mSflsInfo;
    }

    /**
     * Check if the current environment is a production ENV.
     *
     * @return TRUE if it's a production ENV; FALSE otherwise.
     */
    public Boolean isProduction() {

        return mIsProduction;
    }

    /**
     * Sets a new application ID.
     *
     * @param applicationId The new application ID.
     */
    public void setApplicationId( final String applicationId ) {

        mApplicationId = applicationId;
    }

    /**
     * Sets a new customer ID.
     *
     * @param customerId The new customer ID.
     */
    public void setCustomerId( final String customerId ) {

        mCustomerId = customerId;
    }

    /**
     * Sets if this configuration is for a production ENV.
     *
     * @param production TRUE if it's a production ENV; FALSE otherwise.
     */
    public void setIsProduction( final Boolean production ) {

        mIsProduction = production;
    }

    /**
     * Sets a new license key.
     *
     * @param licenseKey The new license key.
     */
    public void setLicenseKey( final String licenseKey ) {

        mLicenceKey = licenseKey;
    }

    /**
     * Sets the available service flags for this booking.
     *
     * @param sflsInfo The new service flags info.
     */
    public void setSflsInfo( final HashMap< String, Boolean > sflsInfo ) {

        mSflsInfo = sflsInfo;
    }

}
