/*
 * Registers the "schedule" packet type with the framework parser and turns schedule JSON into
 * CACrowdScheduleData using Gson. The parser lambda adds an empty CACrowdScheduleDataType to the
 * parsed list and clears the unparsed list before it checks the JSON. The packet is therefore
 * recorded whether parsing succeeds or not, and only the returned result separates success from
 * error.
 */
package de.talvevan.caframework.sfl.crowd.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import de.talvevan.caframework.DataType;
import de.talvevan.caframework.DataTypeParser;
import de.talvevan.caframework.DataTypeParserResult;

import timber.log.Timber;

public class CACrowdScheduleDataType extends DataType {

    private static final DataTypeParser mScheduleDataTypeParser = (data, unparsedPackets, parsedPackets) -> {
        Timber.v("parseText(): CACrowdScheduleDataType");
        CACrowdScheduleDataType sflScheduleDataType = new CACrowdScheduleDataType();
        parsedPackets.add(sflScheduleDataType);
        unparsedPackets.clear();
        // The JSON is parsed here only as a check and the resulting object is not kept, so
        // getCACrowdScheduleData must be called again to read the schedule.
        return getCACrowdScheduleData(data) != null ? DataTypeParserResult.PARSER_SUCCESS_NOTIFICATION : DataTypeParserResult.PARSER_ERROR;
    };

    private static final String DATA_TYPE = "schedule";

    @Override
    public DataTypeParser getDataTypeParser() {
        return mScheduleDataTypeParser;
    }

    @Override
    public String getName() {
        return DATA_TYPE;
    }

    /**
     * Parse the content string to a result object which contains the schedule information from the server.
     *
     * @param sflScheduleDataTypeDataAsString the content as string
     * @return the result
     */
    public static CACrowdScheduleData getCACrowdScheduleData(String sflScheduleDataTypeDataAsString) {
        Gson parser = new GsonBuilder().create();
        // Stays null when Gson throws on malformed JSON. Gson also returns null for null input,
        // and the parser reports both cases as PARSER_ERROR.
        CACrowdScheduleData result = null;
        try {
            result = parser.fromJson(sflScheduleDataTypeDataAsString, CACrowdScheduleData.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return result;
    }
}
