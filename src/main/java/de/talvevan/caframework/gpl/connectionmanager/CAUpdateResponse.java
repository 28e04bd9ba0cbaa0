/*
 * Reads an update response. handleStream turns the body, a JSON object, into a map of data type
 * name to string content, while getEtag and getLastModified take values from the response headers.
 * The map stays null until a body has been handled, and becomes null again when a body is not
 * valid JSON.
 */
package de.talvevan.caframework.gpl.connectionmanager;

import de.talvevan.caframework.gpl.connectionmanager.requesthandler.CARequest;
import de.talvevan.caframework.gpl.connectionmanager.requesthandler.CAResponse;
import de.talvevan.caframework.utils.Utils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import kotlin.Pair;

import okhttp3.Headers;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class CAUpdateResponse extends CAResponse
{
    private static final String ETAG = "ETag";
    private static final String LAST_MODIFIED = "Last-Modified";

    private HashMap<String, String> mDataTypesMap;

    public CAUpdateResponse(final CARequest caRequest, final Exception e, final Object data)
    {
        super(caRequest, e, data);
    }


    public CAUpdateResponse(final CARequest caRequest, final Integer responseCode,
            final String message, final Headers headers, final InputStream inputStream,
            final Object data)
    {
        super(caRequest, responseCode, message, headers, inputStream, data);
    }


    public CAUpdateResponse(final CARequest caRequest, final Integer responseCode,
            final String message, final Headers headers, final Object data)
    {
        super(caRequest, responseCode, message, headers, data);
    }


    /**
     * Every top-level key is copied with getString, so the map mirrors the body's keys one to one;
     * a previous map is replaced, not merged.
     */
    private void createDataTypesMap(final JSONObject jsonObject) throws JSONException
    {
        mDataTypesMap = new HashMap<>();

        for (Iterator iterator = jsonObject.keys(); iterator.hasNext(); )
        {
            String key = (String) iterator.next();
            String value = jsonObject.getString(key);

            Timber.v("createDataTypesMap(): key[%s], value[%s]", key, value);

            mDataTypesMap.put(key, value);
        }
    }


    public HashMap<String, String> getDataTypesMap()
    {
        return mDataTypesMap;
    }


    /**
     * Takes the first header whose name equals "ETag" ignoring case, then removes every double
     * quote, so "\"abc\"" becomes abc. Returns null when there are no headers or no such header.
     */
    public String getEtag()
    {
        String result = null;
        Headers headers = getResponseHeaders();

        if (headers != null)
        {
            for (Pair<? extends String, ? extends String> it : headers)
            {
                if (it.component1().equalsIgnoreCase(ETAG))
                {
                    result = it.component2();
                    break;
                }
            }

            if (result != null)
            {
                result = result.replaceAll("\"", "");
            }
        }

        return result;
    }


    /**
     * Same lookup as getEtag for the Last-Modified header, including the removal of double quotes.
     */
    public String getLastModified()
    {
        String result = null;
        Headers headers = getResponseHeaders();

        if (headers != null)
        {
            for (Pair<? extends String, ? extends String> it : headers)
            {
                if (it.component1().equalsIgnoreCase(LAST_MODIFIED))
                {
                    result = it.component2();
                    break;
                }
            }

            if (result != null)
            {
                result = result.replaceAll("\"", "");
            }
        }

        return result;
    }


    /**
     * Reads the whole stream into one string before parsing, so the full body is held in memory at
     * once.
     */
    @Override
    protected void handleStream(final InputStream inputStream)
    {
        String responseString = Utils.streamToString(inputStream);
        Timber.v("handleStream");

        try
        {
            createDataTypesMap(new JSONObject(responseString));
        }
        catch (JSONException e)
        {
            Timber.e(e);
            // Without this, an invalid body would leave the map from an earlier body in place, and
            // a failure partway through createDataTypesMap would leave a partial map.
            mDataTypesMap = null;
        }
    }
}
