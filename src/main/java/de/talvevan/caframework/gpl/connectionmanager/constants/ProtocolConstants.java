/*
 * Shared header names, content-type values, two timeouts and platform and version identifiers used
 * when building HTTP requests; the class holds only static constants.
 */
package de.talvevan.caframework.gpl.connectionmanager.constants;

public final class ProtocolConstants {
    public static final String HEADER_KEY_AUTHORIZATION = "Authorization";
    public static final String HEADER_KEY_ACCEPT = "Accept";
    public static final String HEADER_KEY_CONTENT_TYPE = "Content-type";
    /**
     * Conditional-request header names; under HTTP a server may answer a matching one with 304 Not
     * Modified.
     */
    public static final String HEADER_KEY_ETAG_KEY = "If-None-Match";
    public static final String HEADER_KEY_LAST_MODIFIED = "If-Modified-Since";

    public static final String HEADER_VALUE_APP_JSON = "application/json";
    public static final String HEADER_VALUE_TEXT_PLAIN = "text/plain";
    public static final String HEADER_VALUE_URL_ENCODED = "application/x-www-form-urlencoded";

    public static final int HTTP_CONNECTION_TIMEOUT = 60000;
    public static final int HTTP_READ_TIMEOUT = 60000;

    public static final String PLATFORM = "android";
    public static final String VERSION = "1";

    /**
     * Private so the class is never instantiated.
     */
    private ProtocolConstants() {
        super();
    }
}
