/*
 * Declares the "admin" data type and the parser that turns its text into CAAdministrativeData. The
 * parser clears the caller's values and dataTypes collections and adds a new
 * CAAdministrativeDataType to dataTypes. It reports success or error depending on whether Gson
 * yields an object. The parsed object is then discarded, so getCAAdministrativeData has to be
 * called again to obtain it.
 */
package de.talvevan.caframework.administrativemanager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import de.talvevan.caframework.DataType;
import de.talvevan.caframework.DataTypeParser;
import de.talvevan.caframework.DataTypeParserResult;

import timber.log.Timber;

/**
 * {@link DataType} containing data for administrative purposes.
 */
public class CAAdministrativeDataType extends DataType {

    private static final String DATA_TYPE = "admin";
    /**
     * A single static lambda shared by every instance and returned by getDataTypeParser.
     */
    private static final DataTypeParser mAdministrativeDataTypeParser = (text, values, dataTypes) -> {
        Timber.v("parseText(): CAAdministrativeData");
        values.clear();
        dataTypes.clear();
        dataTypes.add(new CAAdministrativeDataType());
        // Gson returns null for empty input, so empty text leads to PARSER_ERROR just as malformed
        // JSON does.
        return (getCAAdministrativeData(text) != null) ?
            DataTypeParserResult.PARSER_SUCCESS_NOTIFICATION : DataTypeParserResult.PARSER_ERROR;
    };

    public static CAAdministrativeData getCAAdministrativeData(String administrativeDataString) {
        Gson gson = new GsonBuilder()
            .create();

        try {
            return gson.fromJson(administrativeDataString, CAAdministrativeData.class);
        } catch (JsonSyntaxException jse) {
            Timber.e(jse);
            return null;
        }
    }

    @Override
    public DataTypeParser getDataTypeParser() {
        return mAdministrativeDataTypeParser;
    }

    @Override
    public String getName() {
        return DATA_TYPE;
    }
}
