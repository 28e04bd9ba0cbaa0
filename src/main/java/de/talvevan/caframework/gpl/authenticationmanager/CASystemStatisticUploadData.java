package de.talvevan.caframework.gpl.authenticationmanager;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Class containing system statistics.
 */
@SuppressWarnings( "unused" )
public class CASystemStatisticUploadData implements Serializable {

    /** Class Serial id. */
    private static final long serialVersionUID = -5005700544973561298L;

    /**
     * With default Gson settings, null string fields are left out of the uploaded JSON.
     */
    @SerializedName( "licenseKey" )
    private String mLicenseKey;

    @SerializedName( "userId" )
    private String mUserId;

    @SerializedName( "os" )
    private String mOs;

    @SerializedName( "osVersion" )
    private String mOsVersion;

    /**
     * Sent as "command". Because it is a primitive, it is always written as true or false and
     * defaults to false when never set.
     */
    @SerializedName( "command" )
    private boolean mCommandEnabled;

    /**
     * The push token is sent as "token". It can only be set; no getter reads it back.
     */
    @SerializedName( "token" )
    private String mPushToken;

    /**
     * Default Constructor.
     */
    public CASystemStatisticUploadData() {

        // Do nothing.
    }

    /**
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals( final Object o ) {

        if ( o == null ) {
            return false;
        }
        if ( o instanceof CASystemStatisticUploadData ) {
            final CASystemStatisticUploadData instance = (CASystemStatisticUploadData) o;
            // Comparison is over the full Gson JSON of both objects, all six fields including
            // command and token. The strings are compared with regard to case, as hashCode is.
            final Gson gson = new Gson();
            final String data1 = gson.toJson( instance );
            final String data2 = gson.toJson( this );
            return data1.equals( data2 );
        }
        return false;
    }

    /**
     * Gets the current license key.
     *
     * @return The current license key.
     */
    public String getLicenseKey() {

        return mLicenseKey;
    }

    /**
     * Gets the current Android OS.
     *
     * @return The current Android OS.
     */
    public String getOs() {

        return mOs;
    }

    /**
     * Gets the current OS Version.
     *
     * @return The current OS Version.
     */
    public String getOsVersion() {

        return mOsVersion;
    }

    /**
     * Gets the current application user id.
     *
     * @return The current application user id.
     */
    public String getUserId() {

        return mUserId;
    }

    /**
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {

        // Only licenseKey, os, osVersion and userId feed the hash; command and token never change
        // it. With all four null the result is 31^4 = 923521. Larger values wrap silently in int
        // arithmetic.
        final int prime = 31;
        int result = 1;
        result = prime * result + ( ( mLicenseKey == null ) ? 0 : mLicenseKey.hashCode() );
        result = prime * result + ( ( mOs == null ) ? 0 : mOs.hashCode() );
        result = prime * result + ( ( mOsVersion == null ) ? 0 : mOsVersion.hashCode() );
        result = prime * result + ( ( mUserId == null ) ? 0 : mUserId.hashCode() );
        return result;
    }

    /**
     * Sets the flag that indicates if this device allows to skip phases on services.
     *
     * @param commandEnabled TRUE if it's allowed; FALSE otherwise.
     */
    public void setCommandEnabled( final boolean commandEnabled ) {

        mCommandEnabled = commandEnabled;
    }

    /**
     * Sets the current license key.
     *
     * @param licenseKey The current license key.
     */
    public void setLicenseKey( final String licenseKey ) {

        mLicenseKey = licenseKey;
    }

    /**
     * Sets the current operating system.
     *
     * @param os The current operating system.
     */
    public void setOs( final String os ) {

        mOs = os;
    }

    /**
     * Sets the current os version.
     *
     * @param osVersion The current os version.
     */
    public void setOsVersion( final String osVersion ) {

        mOsVersion = osVersion;
    }

    /**
     * Sets the push token.
     *
     * @param token The current push token..
     */
    public void setToken( final String token ) {

        mPushToken = token;
    }

    /**
     * Sets the current application user id.
     *
     * @param userId The current application user id.
     */
    public void setUserId( final String userId ) {

        mUserId = userId;
    }

}
