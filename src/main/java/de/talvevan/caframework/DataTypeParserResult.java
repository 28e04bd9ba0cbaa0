package de.talvevan.caframework;

/**
 * Both success values mean the input was processed. They differ only in whether a notification was
 * made.
 */
public enum DataTypeParserResult {
    /**
     *  {@link DataTypeParser#parseText(String, java.util.List, java.util.List)} processed the input successfully, without notification
     */
    PARSER_SUCCESS_NO_NOTIFICATION,
    /**
     *  {@link DataTypeParser#parseText(String, java.util.List, java.util.List)} processed the input successfully, with notification
     */
    PARSER_SUCCESS_NOTIFICATION,
    /**
     * {@link DataTypeParser#parseText(String, java.util.List, java.util.List)} encountered some error, input can not be processed
     */
    PARSER_ERROR
}
