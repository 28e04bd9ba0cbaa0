package de.talvevan.caframework.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Utility structure to store an URI used in the in-App messages, with localized names.
 */
@SuppressWarnings( "unused" )
public class CAUri implements Serializable {

    /** Needed for serialization. */
    private static final long serialVersionUID = -4832136620448347371L;

    /**
     * The names are per language, while mUrl is one string shared by all languages. Each is null
     * when its JSON key is absent.
     */
    @SerializedName( "name" )
    private CALocatedText mName;

    @SerializedName( "url" )
    private String mUrl;

    /**
     * Default Constructor.
     */
    public CAUri() {
        // Needed for creating.
    }

    /**
     * Gets the localized names for this URI.
     *
     * @return The corresponding URI name.
     */
    public CALocatedText getName() {

        return mName;
    }

    /**
     * Gets the URL.
     *
     * @return The corresponding URL.
     */
    public String getUrl() {

        return mUrl;
    }

}
