package de.talvevan.caframework.gpl.connectionmanager.requesthandler;

import java.io.InputStream;

import okhttp3.Headers;

/**
 * This class contains the request result of the http request. The server response can also be handled here
 */
@SuppressWarnings("WeakerAccess")
public abstract class CAResponse {

    private final Object mCustomData;
    private final CARequest mRequest;

    private Exception mException;
    private Headers mHeaders;
    private Integer mServerResponseCode;
    private String mServerReasonPhrase;

    /**
     * constructor for the response, this is called from the request itself
     *
     * @param request the request for this response
     */
    public CAResponse(CARequest request, Exception exception, Object customData) {
        super();

        mRequest = request;
        mException = exception;
        mCustomData = customData;
    }

    /**
     * constructor for the response, this is called from the request itself
     *
     * @param request            the request for this response
     * @param serverResponseCode slot to fill in server response code
     * @param serverReasonPhrase  server context description
     * @param httpHeaders        http headers
     * @param content            the contents of the response
     */
    public CAResponse(CARequest request, Integer serverResponseCode, String serverReasonPhrase, Headers httpHeaders, InputStream content,
                      Object customData) {
        super();

        mRequest = request;
        mServerResponseCode = serverResponseCode;
        mServerReasonPhrase = serverReasonPhrase;
        mCustomData = customData;
        mHeaders = httpHeaders;

        // handleStream runs inside the super constructor. Subclass field initializers have not run
        // yet, so values it stores in fields with initializers get overwritten.
        handleStream(content);
    }

    /**
     * constructor for the response, this is called from the request itself
     *
     * @param request            the request for this response
     * @param serverResponseCode slot to fill in server response code
     * @param serverReasonPhrase  server context description
     * @param httpHeaders        http headers
     */
    public CAResponse(CARequest request, Integer serverResponseCode, String serverReasonPhrase, Headers httpHeaders, Object customData) {
        super();

        mRequest = request;
        mServerResponseCode = serverResponseCode;
        mServerReasonPhrase = serverReasonPhrase;
        mCustomData = customData;
        mHeaders = httpHeaders;
    }

    /**
     * the custom data object from construction time of the request
     *
     * @return the custom data object
     */
    public Object getCustomData() {
        return mCustomData;
    }

    /**
     * the exception catched during processing, maybe null
     *
     * @return the exception or null
     */
    public Exception getException() {
        return mException;
    }

    /**
     * the request for this response.
     *
     * @return the request object
     */
    public CARequest getRequest() {
        return mRequest;
    }

    /**
     * the response headers as okhttp3 Headers object
     */
    public Headers getResponseHeaders() {
        return mHeaders;
    }

    /**
     * the server context description
     *
     * @return the reason description
     */
    public String getServerReasonPhrase() {
        return mServerReasonPhrase;
    }

    /**
     * get the server response code
     *
     * @return the response code, for success should be 200
     */
    public Integer getServerResponseCode() {
        return mServerResponseCode;
    }

    /**
     * override this to get the stream and handle the response from server
     *
     * @param content the response content
     */
    protected abstract void handleStream(InputStream content);

    /**
     * check if the request catched an exception, here it was not possible to get any response
     *
     * @return true if we got an exception
     */
    public boolean hasException() {
        return mException != null;
    }

    /**
     * check if this response has a server response code
     *
     * @return true if the server answered
     */
    public boolean hasResponse() {
        // A response can carry an exception, a response code, or neither.
        return mServerResponseCode != null;
    }
}
