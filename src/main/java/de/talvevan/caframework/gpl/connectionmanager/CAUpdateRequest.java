/*
 * Builds the update request: conditional headers from the stored ETag and Last-Modified values,
 * then a server URL made from the base URL and the credentials. One constructor uses a license
 * key; the other uses an app identifier and secret plus an Authorization header carrying a JWT.
 */
package de.talvevan.caframework.gpl.connectionmanager;

import de.talvevan.caframework.gpl.connectionmanager.requesthandler.CARequest;

public class CAUpdateRequest extends CARequest
{
    public CAUpdateRequest(String url, String etag, String lastModified, String licenseKey)
    {
        super(url, CAUpdateResponse.class, licenseKey);
        // If-None-Match and If-Modified-Since make the request conditional, so the server may
        // answer Not Modified when nothing changed.
        if (etag != null)
        {
            addHeader("If-None-Match", etag);
        }
        if (lastModified != null)
        {
            addHeader("If-Modified-Since", lastModified);
        }
        setServerUrl(getUpdateUrl(url));
    }

    public CAUpdateRequest(String url, String etag, String lastModified, String appIdentifier, String appSecret, String jwt)
    {
        super(url, CAUpdateResponse.class, new ClientIdentity(appIdentifier, appSecret));
        if (etag != null)
        {
            addHeader("If-None-Match", etag);
        }
        if (lastModified != null)
        {
            addHeader("If-Modified-Since", lastModified);
        }

        addHeader("Authorization", String.format("CA %s", jwt));

        setServerUrl(getUpdateUrl(url));
    }

    /**
     * Strips one trailing slash, then appends the credentials. String custom data "K" turns
     * "base/" into "base/android/1/K", and a ClientIdentity adds identifier and secret as two path
     * segments. Any other data yields null.
     */
    String getUpdateUrl(String serverUrl)
    {
        String url = null;
        Object data = getCustomData();

        if (serverUrl.endsWith("/"))
        {
            serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
        }

        if (data instanceof String)
        {
            url = String.format("%s/%s/%s/%s", serverUrl, "android", "1", data);
        }
        else if (data instanceof ClientIdentity)
        {
            ClientIdentity ci = (ClientIdentity) data;
            url = String.format(
                    "%s/%s/%s/%s/%s",
                    serverUrl,
                    "android",
                    "1",
                    ci.getIdentifier(),
                    ci.getSecret()
            );
        }

        return url;
    }
}
