package de.talvevan.caframework.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Utility structure to stored an image used for the in-app messages.
 */
@SuppressWarnings( "unused" )
public class CAImage implements Serializable {

    /** Needed for serialization. */
    private static final long serialVersionUID = 130863114405019992L;

    /**
     * Only the string from the JSON key "image" is kept here. The getter's doc calls it a URL.
     */
    @SerializedName( "image" )
    private String mImage;

    /**
     * The caption is a language-keyed map, so one image has one caption per language. It is null
     * when "caption" is absent.
     */
    @SerializedName( "caption" )
    private CALocatedText mCaption;

    /**
     * Default Constructor.
     */
    public CAImage() {
        // Needed for creation.
    }

    /**
     * Gets the image caption.
     *
     * @return The image caption.
     */
    public CALocatedText getCaption() {

        return mCaption;
    }

    /**
     * Gets the image URL.
     *
     * @return The image URL.
     */
    public String getImage() {

        return mImage;
    }

}
