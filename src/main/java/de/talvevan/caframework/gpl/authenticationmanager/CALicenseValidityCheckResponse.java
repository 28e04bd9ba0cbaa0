package de.talvevan.caframework.gpl.authenticationmanager;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import de.talvevan.caframework.gpl.connectionmanager.requesthandler.CARequest;
import de.talvevan.caframework.gpl.connectionmanager.requesthandler.CAResponse;
import de.talvevan.caframework.utils.Utils;

import java.io.InputStream;

import okhttp3.Headers;

import timber.log.Timber;

/**
 * Utility class storing a CA-response object.
 */
public class CALicenseValidityCheckResponse extends CAResponse {

    /** It's true if the licence is valid; false otherwise. */
    private Boolean mIsLicenseValid;

    /**
     * Main constructor.
     *
     * @param request   The request which generated this object.
     * @param exception Thrown Exception.
     * @param tag       The user-defined custom parameter.
     */
    public CALicenseValidityCheckResponse( final CARequest request, final Exception exception, final Object tag ) {

        // No stream is passed here, so no body reaches handleStream through this path.
        super( request, exception, tag );
    }

    /**
     * Second constructor, used when the server responds with an InputStream.
     *
     * @param request    The request which generated this object.
     * @param statusCode Status code or null if exception.
     * @param message    HTTP status message.
     * @param headers    Received headers.
     * @param stream     Stream which contains the response body.
     * @param tag        The user-defined custom parameter.
     */
    public CALicenseValidityCheckResponse( final CARequest request, final Integer statusCode, final String message, final Headers headers, final InputStream stream, final Object tag ) {

        super( request, statusCode, message, headers, stream, tag );
    }

    /**
     * Third constructor.
     *
     * @param request    The request which generated this object.
     * @param statusCode The status code or null if exception.
     * @param message    HTTP status message.
     * @param headers    Received headers.
     * @param tag        The user-defined custom parameter.
     */
    public CALicenseValidityCheckResponse( final CARequest request, final Integer statusCode, final String message, final Headers headers, final Object tag ) {

        // This constructor also takes no body stream.
        super( request, statusCode, message, headers, tag );
    }

    @SuppressWarnings( "SameParameterValue" )
    @Override
    protected void handleStream( final InputStream iStrean ) {

        // The whole body is read into a String before parsing and logged at debug level. Large
        // responses are held in memory in full.
        final String response = Utils.streamToString( iStrean );
        Timber.d( "handleStream(): response[%s]", response );
        // mIsLicenseValid stays null until this method runs. It also stays null when the JSON has
        // no "valid" key.
        final ResponseParser responseParser = new ResponseParser( response );
        mIsLicenseValid = responseParser.isValid();
    }

    /**
     * Gets a Boolean which represents if the current license is valid or not.
     *
     * @return true if the current license is valid; false otherwise.
     */
    public Boolean isLicenseValid() {

        // The result may be null, which callers must treat as distinct from FALSE. For example, a
        // body of {"valid": true} gives TRUE.
        return mIsLicenseValid;
    }

    /**
     * Utility class used to parse the response.
     */
    private class ResponseParser {

        /**
         * Bound to the JSON key "valid". Any other keys in the response are ignored.
         */
        @SerializedName( "valid" )
        private final Boolean mIsValid;

        /**
         * Constructor.
         *
         * @param rawString The raw json response string.
         */
        ResponseParser( final String rawString ) {

            final Gson gson = new Gson();
            // Gson builds a second ResponseParser from the JSON. Only its flag is copied into this
            // instance.
            final ResponseParser instance = gson.fromJson( rawString, ResponseParser.class );
            mIsValid = instance.mIsValid;
        }

        /**
         * Check if it's a valid license.
         *
         * @return TRUE if it's valid, otherwise FALSE.
         */
        Boolean isValid() {

            return mIsValid;
        }

    }

}
