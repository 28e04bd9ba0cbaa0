/*
 * Builds a Gson instance that writes Double values through PlainDoubleNumber, so they appear in
 * plain decimal form rather than in exponent form.
 */
package de.talvevan.caframework.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

public final class GsonUtils {

    private GsonUtils() {

        // not used
    }

    /*
    |-----------------------------------------------------------------------------------------------
    | Builders
    |-----------------------------------------------------------------------------------------------
    */

    public static Gson newSerializerInstance() {

        GsonBuilder builder = new GsonBuilder();

        builder.registerTypeAdapter(
                Double.class,
                (JsonSerializer<Double>) (src, typeOfSrc, context) -> {
                    PlainDoubleNumber number = new PlainDoubleNumber(src);
                    // Gson prints a numeric JsonPrimitive through its toString, so 1.0E7 is
                    // written as 10000000.
                    return new JsonPrimitive(number);
                }
        );

        return builder.create();
    }
}
