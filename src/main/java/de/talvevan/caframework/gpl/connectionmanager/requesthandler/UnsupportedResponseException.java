/*
 * Checked exception holding the status code, reason phrase and headers of an unsupported server
 * response, so whoever catches it can inspect them.
 */
package de.talvevan.caframework.gpl.connectionmanager.requesthandler;

import java.util.Locale;

import okhttp3.Headers;

/**
 * Exception thrown when response of the server is not supported/unknown.
 */
public class UnsupportedResponseException extends Exception {

    private static final long serialVersionUID = 2529313019909411282L;
    private final int mStatusCode;
    private final String mPhrase;
    private final Headers mHeaders;

    public UnsupportedResponseException(int statusCode, String phrase, Headers headers) {
        // The message uses the default locale; for example 413 with phrase "Payload Too Large"
        // gives "Not supported response [413 / Payload Too Large]".
        super(String.format(Locale.getDefault(), "Not supported response [%d / %s]", statusCode, phrase));

        // set values
        mStatusCode = statusCode;
        mPhrase = phrase;
        mHeaders = headers;
    }

    public Headers getHeaders() {
        return mHeaders;
    }

    public String getPhrase() {
        return mPhrase;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
