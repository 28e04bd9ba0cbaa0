/*
 * Parses a JSON object of string values. The "etag" and "last-modified" keys, matched ignoring
 * case, go into their own fields, and every other key goes into a map of data type name to
 * content. All parsing happens in the constructor, and the getters only return what it found.
 */
package de.talvevan.caframework.gpl.connectionmanager;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

final class CAInitialFileParser {
    private String etag;
    private String lastModified;
    private HashMap dataTypesMap;

    /**
     * Example: {"ETag":"e1","map":"m"} gives etag "e1" and a map holding only map to m; if
     * getString throws midway, the entries read so far stay in the map.
     */
    private void parseEntries(JSONObject input) throws JSONException {
        dataTypesMap = new HashMap();
        Iterator iterator = input.keys();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            String value = input.getString(key);

            if ("etag".equalsIgnoreCase(key)) {
                Timber.v("createDataTypesMap(): etag, value[%s]", value);
                etag = value;
            } else if ("last-modified".equalsIgnoreCase(key)) {
                Timber.v("createDataTypesMap(): last-modified, value[%s]", value);
                lastModified = value;
            } else {
                Timber.v("createDataTypesMap(): key[%s], value[%s]", key, value);
                dataTypesMap.put(key, value);
            }
        }
    }

    public final HashMap<String, String> getDataTypesMap() {
        return dataTypesMap;
    }

    /**
     * A null file or any parse failure is only logged, so the fields can stay null and
     * getDataTypesMap can return null.
     */
    public CAInitialFileParser(String file) {
        Timber.d("CAInitialFileParser(): file[%s]", file);
        if (file != null) {
            try {
                parseEntries(new JSONObject(file));
            } catch (Exception e) {
                Timber.e(e);
            }
        }
    }

    public final String getEtag() {
        return etag;
    }

    public final String getLastModified() {
        return lastModified;
    }
}
