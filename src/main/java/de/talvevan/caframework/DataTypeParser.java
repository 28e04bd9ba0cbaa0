package de.talvevan.caframework;

import java.util.List;

/**
 * Converts a text message to a data type object, or extracts a substring which is relevant.
 *
 */
public interface DataTypeParser {
    /**
     * Returns PARSER_ERROR when the message cannot be processed.
     */
    DataTypeParserResult parseText(String message, List<String> criticalProviders, List<DataType> onDataTypeListeners);
}
