package de.talvevan.caframework.data;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Utility structure to stored a localized text.
 */
@SuppressWarnings( "unused" )
public class CALocatedText extends HashMap< String, String > implements Serializable {

    /** Needed for serialization. */
    private static final long serialVersionUID = 1068034392398153993L;

    /**
     * Default Constructor.
     */
    public CALocatedText() {
        // Needed for creation.
    }

    /**
     * Gets a text by a given language key.
     *
     * @param languageKey The text language key.
     *
     * @return The requested text.
     */
    public String getText( final String languageKey ) {

        // Returns null both for an unknown language key and for a key mapped to null. No fallback
        // language is tried.
        return get( languageKey );
    }

}
