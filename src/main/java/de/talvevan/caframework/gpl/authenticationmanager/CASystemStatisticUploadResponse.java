package de.talvevan.caframework.gpl.authenticationmanager;

import de.talvevan.caframework.gpl.connectionmanager.requesthandler.CARequest;
import de.talvevan.caframework.gpl.connectionmanager.requesthandler.CAResponse;

import java.io.InputStream;

import okhttp3.Headers;

/**
 * Class containing system statistics upload response.
 */
public class CASystemStatisticUploadResponse extends CAResponse {

    /** Class tag. */
    private static final String TAG = "CASystemStatisticUploadResponse";

    /**
     * Creates a new system statistic response, based on the original request, with the given exception.
     *
     * @param request   The HTTP request.
     * @param exception The HTTP Exception.
     * @param tag       The user-defined custom parameter.
     */
    public CASystemStatisticUploadResponse( final CARequest request, final Exception exception, final Object tag ) {

        // Used when the upload ended in an exception, so there is no HTTP status and no body.
        super( request, exception, tag );
    }

    /**
     * Creates a new system statistic response, based on the original request, with the given parameters.
     *
     * @param request          The HTTP request.
     * @param httpStatusCode   The HTTP status code.
     * @param httpStatusString The HTTP status string.
     * @param headers          The HTTP response header.
     * @param inputStream      The HTTP Response body stream.
     * @param tag              The user-defined custom parameter.
     */
    public CASystemStatisticUploadResponse( final CARequest request, final Integer httpStatusCode, final String httpStatusString, final Headers headers, final InputStream inputStream, final Object tag ) {

        // The stream given here reaches handleStream, which discards it.
        super( request, httpStatusCode, httpStatusString, headers, inputStream, tag );
    }

    /**
     * Creates a new system statistic response, based on the original request, with the given parameters.
     *
     * @param request          The HTTP request.
     * @param httpStatusCode   The HTTP status code.
     * @param httpStatusString The HTTP status string.
     * @param headers          The HTTP response header.
     * @param tag              The user-defined custom parameter.
     */
    public CASystemStatisticUploadResponse( final CARequest request, final Integer httpStatusCode, final String httpStatusString, final Headers headers, final Object tag ) {

        super( request, httpStatusCode, httpStatusString, headers, tag );
    }

    /**
     * The body is not read or parsed. Only the status code, message, headers or exception passed
     * to the constructors describe the upload outcome.
     */
    @Override
    protected void handleStream( final InputStream response ) {

        // The response body is ignored.
    }

}
