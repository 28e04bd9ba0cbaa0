package de.talvevan.caframework.gpl.authenticationmanager;

import com.google.gson.annotations.SerializedName;

import de.talvevan.caframework.gpl.connectionmanager.requesthandler.CARequest;
import de.talvevan.caframework.utils.Utils;

import timber.log.Timber;

/**
 * Utility class representing a request sent to the services in order to validate the current license-key.
 */
@SuppressWarnings( "WeakerAccess" )
public class CALicenseValidityCheckRequest extends CARequest {

    /**
     * Creates a new Request to the services to validate the current license-key.
     *
     * @param serviceUrl Endpoint where perform the service call.
     * @param licenceKey Booking key
     */
    public CALicenseValidityCheckRequest( final String serviceUrl, final CALicenseKey licenceKey ) {

        // The whole key object goes to super, but only its license key string is written into the
        // body below. licenceKey must not be null, because getLicenseKey() is called unchecked.
        super( serviceUrl, CALicenseValidityCheckResponse.class, licenceKey );
        addHeader( "Content-type", "application/json" );
        addHeader( "Accept", "text/plain" );

        final String licenseKeyValue = licenceKey.getLicenseKey();
        // The payload is limited to {"licenseKey": ...}. Customer, app, production and flag fields
        // are not sent.
        final LicenceKeyBody keyBody = new LicenceKeyBody( licenseKeyValue );
        final String body = Utils.createStringEntityWithJson( keyBody );
        // When no body can be built, setMethod is skipped and the error is only logged. The
        // constructor still returns normally.
        if ( body != null ) {
            Timber.v( "Body: %s", body );
            setMethod( "POST", body );
        }
        else {
            Timber.e( new IllegalStateException( "Missing license key to create verification payload." ) );
        }
    }

    /**
     * Utility class representing only a license key body.
     */
    private static class LicenceKeyBody {

        /**
         * Gson reads this private final field directly. The annotation fixes the JSON key whatever
         * the field is named.
         */
        @SerializedName( "licenseKey" )
        private final String mLicenseKey;

        /**
         * Creates a license-key body.
         *
         * @param licenseKey The license-key.
         */
        LicenceKeyBody( final String licenseKey ) {

            mLicenseKey = licenseKey;
        }

    }

}
