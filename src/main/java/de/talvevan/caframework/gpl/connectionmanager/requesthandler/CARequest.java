package de.talvevan.caframework.gpl.connectionmanager.requesthandler;

import de.talvevan.caframework.gpl.connectionmanager.constants.ProtocolConstants;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import timber.log.Timber;

/**
 * the request of the library, wraps a server connection request
 */
@SuppressWarnings("WeakerAccess")
public abstract class CARequest {
    private final AtomicBoolean mIsCanceled = new AtomicBoolean(false);
    private final Object mCustomData;

    private Map<String, String> headers = new HashMap<>();
    private String mBody = null;
    private String mMethod = null;
    private Class<? extends CAResponse> mResponseClass;
    private String mServerUrl;
    private Integer mConnectionTimeout;
    private Integer mReadTimeout;

    /**
     * creates the response object for this request.
     * This method uses the response class which was set.
     *
     * @param exception the exception
     * @return the new response object
     */
    public CAResponse createResponse(Exception exception) {
        CAResponse response = null;

        if (mResponseClass != null) {
            // The response class needs a public constructor with exactly these parameter types,
            // because getConstructor matches only public constructors with exact types.
            Class types[] = new Class[]{CARequest.class, Exception.class, Object.class};
            Object args[] = new Object[]{this, exception, mCustomData};

            try {
                Constructor constructor = mResponseClass.getConstructor(types);
                response = (CAResponse) constructor.newInstance(args);
            } catch (Exception e) {
                Timber.e(e);
            }
        }

        // Null when no response class is set or its constructor cannot be found or throws.
        return response;
    }

    /**
     * creates the response object for this request.
     * This method uses the response class which was set.
     *
     * @param serverResponseCode slot to fill in server response code
     * @param serverReasonPhrase  server context description
     * @param headers            the response headers
     * @return the new response object
     */
    public CAResponse createResponse(Integer serverResponseCode, String serverReasonPhrase, Headers headers) {
        CAResponse response = null;

        if (mResponseClass != null) {
            Class types[] = new Class[]{CARequest.class, Integer.class, String.class, Headers.class, Object.class};
            Object args[] = new Object[]{this, serverResponseCode, serverReasonPhrase, headers, mCustomData};

            try {
                Constructor constructor = mResponseClass.getConstructor(types);
                response = (CAResponse) constructor.newInstance(args);
            } catch (Exception e) {
                Timber.e(e);
            }
        }

        return response;
    }

    /**
     * creates the response object for this request.
     * This method uses the response class which was set.
     *
     * @param serverResponseCode slot to fill in server response code
     * @param serverReasonPhrase  server context description
     * @param headers            the response headers
     * @param stream             the response content stream
     * @return the new response object
     */
    public CAResponse createResponse(Integer serverResponseCode, String serverReasonPhrase, Headers headers, InputStream stream) {
        CAResponse response = null;

        if (mResponseClass != null) {
            // Besides the public constructor with these exact types, this overload falls back to
            // the exception constructor on failure. If handleStream throws, the fallback holds the
            // InvocationTargetException wrapping it.
            Class types[] = new Class[]{CARequest.class, Integer.class, String.class, Headers.class, InputStream.class, Object.class};
            Object args[] = new Object[]{this, serverResponseCode, serverReasonPhrase, headers, stream, mCustomData};

            try {
                Constructor constructor = mResponseClass.getConstructor(types);
                response = (CAResponse) constructor.newInstance(args);
            } catch (Exception e) {
                Timber.e(e);
                // This may still yield null if the response class lacks the exception constructor.
                response = createResponse(e);
            }
        }

        return response;
    }

    /**
     * The constructor of request object.
     *
     * @param serverUrl     the url to point to
     * @param responseClass the class which will create the response class, or null when no return object is expected
     * @param customData    custom data, this data will also be set in the response
     */
    public CARequest(String serverUrl, Class<? extends CAResponse> responseClass, Object customData) {
        super();

        mResponseClass = responseClass;
        mCustomData = customData;
        mServerUrl = serverUrl;
    }

    /**
     * adds a header to the request header map
     *
     * @param headerName  the header name
     * @param headerValue the header value / content
     */
    public void addHeader(String headerName, String headerValue) {
        // Keys are stored lower-cased, so names that differ only in case overwrite each other.
        // Only one value per name is kept.
        headers.put(headerName.toLowerCase(), headerValue);
    }

    /**
     * replaces the request header map
     *
     * @param headers a complete header map
     */
    public void addHeaders(Map<String, String> headers) {
        // The given map replaces the current one as is. Its keys are not lower-cased, and it is
        // not copied.
        this.headers = headers;
    }

    /**
     * Cancels the request. This is does not interrupt a running request but the
     * response listeners will be called with null as response object.
     */
    public void cancel() {
        try {
            Thread th = new Thread(() -> {
                mIsCanceled.set(true);
            });
            th.start();
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * get timeout to connect to server
     *
     * @return the timeout to connect to server
     */
    public Integer getConnectionTimeout() {
        return mConnectionTimeout;
    }

    /**
     * the custom data object from construction
     *
     * @return the custom data object
     */
    public Object getCustomData() {
        return mCustomData;
    }

    /**
     * get the header map as okhttp3 Headers object
     *
     * @return okhttp3 Headers object
     */
    public Headers getHeaders() {
        // Builds a new okhttp3 Headers snapshot on each call. Later header changes do not affect
        // it.
        return Headers.of(headers);
    }

    /**
     * get this headers as a map
     *
     * @return a map of all headers
     */
    public Map<String, String> getHeadersMap() {
        return headers;
    }

    /**
     * create the request object for the http request
     *
     * @return the configures http request
     */
    public Request getHttpRequest() {
        Request.Builder builder = new Request.Builder();
        builder.url(mServerUrl);
        builder.headers(Headers.of(headers));

        // Without a method the builder's default GET is used; a method without a body is sent
        // without one.
        if (mMethod != null) {
            // The body is always sent as JSON, whatever content-type header was added.
            builder.method(mMethod, mBody == null ? null : RequestBody.create(mBody, MediaType.parse(ProtocolConstants.HEADER_VALUE_APP_JSON)));
        }

        return builder.build();
    }

    /**
     * get timeout for request
     *
     * @return the timeout for request
     */
    public Integer getReadTimeout() {
        return mReadTimeout;
    }

    /**
     * the server url, this is the target of the request
     *
     * @return the server url
     */
    public String getServerUrl() {
        return mServerUrl;
    }

    /**
     * check if this request was canceled.
     *
     * @return true if this request is still valid.
     */
    public boolean isNotCanceled() {
        return !mIsCanceled.get();
    }

    /**
     * Set some method and body.
     * NOTE: It must be the method PUT or POST to set a body.
     *
     * @param method the method
     * @param body   the optional body
     */
    public void setMethod(String method, String body) {
        mMethod = method;
        mBody = body;
    }

    /**
     * Set the class for the response object
     *
     * @param responseClass the class
     */
    public void setResponseClass(Class<? extends CAResponse> responseClass) {
        mResponseClass = responseClass;
    }

    /**
     * the server url, this is the target of the request
     *
     * @param serverUrl the new server url
     */
    public void setServerUrl(String serverUrl) {
        mServerUrl = serverUrl;
    }

    /**
     * set timeouts
     *
     * @param connectionTimeout timeout to connect to server
     * @param readTimeout timeout for request
     */
    public void setTimeouts(Integer connectionTimeout, Integer readTimeout) {
        // Null means no per-request timeout. Zero and negative values are rejected, and both
        // values are checked before either is stored, so a failed call changes nothing.
        if((connectionTimeout != null && connectionTimeout <= 0)
                || (readTimeout != null && readTimeout <= 0)) {
            throw new IllegalArgumentException("Timeout must be positive values");
        }

        mConnectionTimeout = connectionTimeout;
        mReadTimeout = readTimeout;
    }
}
