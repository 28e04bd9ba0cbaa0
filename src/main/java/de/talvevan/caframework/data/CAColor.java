package de.talvevan.caframework.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Utility structure to store a color used in the in-app messages.
 */
@SuppressWarnings("unused")
public class CAColor implements Serializable {

    /** Needed for serialization. */
    private static final long serialVersionUID = 10733452214956200L;

    /**
     * All channels are boxed Integers, so a channel missing from the JSON stays null rather than
     * 0. Callers must null-check each getter before unboxing.
     */
    @SerializedName("r")
    private Integer mR;

    @SerializedName("g")
    private Integer mG;

    @SerializedName("b")
    private Integer mB;

    /**
     * The alpha channel is read from the JSON key "alpha", not "a". The key must match exactly.
     */
    @SerializedName("alpha")
    private Integer mAlpha;

    /**
     * Default Constructor.
     */
    public CAColor() {
        // Needed for creation.
    }

    /**
     * Gets the alpha value of the ARGB representation.
     *
     * @return The alpha value of the ARGB representation.
     */
    public Integer getAlpha() {

        return mAlpha;
    }

    /**
     * Gets the blue amount.
     *
     * @return The blue amount.
     */
    public Integer getB() {

        return mB;
    }

    /**
     * Gets the green amount.
     *
     * @return The green amount.
     */
    public Integer getG() {

        return mG;
    }

    /**
     * Gets the red amount.
     *
     * @return The red amount.
     */
    public Integer getR() {

        return mR;
    }

}
