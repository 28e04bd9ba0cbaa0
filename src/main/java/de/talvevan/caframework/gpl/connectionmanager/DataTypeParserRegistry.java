/*
 * Keeps the data types that have parsers and routes downloaded text to the parser whose data type
 * name matches, ignoring case. Types must be registered before parseText, which consults only
 * registered types.
 */
package de.talvevan.caframework.gpl.connectionmanager;

import de.talvevan.caframework.CAStatus;
import de.talvevan.caframework.DataType;
import de.talvevan.caframework.DataTypeParser;
import de.talvevan.caframework.DataTypeParserResult;

import java.util.ArrayList;
import java.util.LinkedList;

import timber.log.Timber;

final class DataTypeParserRegistry {

    private final ArrayList dataTypes = new ArrayList();

    final CAStatus registerDataType(DataType dt) {
        CAStatus status;

        Timber.v("setDataTypeParser(): dataType[%s]", dt.getName());

        status = CAStatus.GENERAL_ERROR;

        if (dt.getDataTypeParser() != null) {
            // ArrayList.add always returns true, so any type with a parser yields OK, and a type
            // already present by equals is not added twice.
            if (dataTypes.contains(dt) || dataTypes.add(dt)) {
                status = CAStatus.OK;
            }
        } else {
            Timber.v("setDataTypeParser(): no parser for data type[%s]", dt.getName());
        }

        return status;
    }

    final LinkedList<DataType> parseText(String dataTypeName, String text, ArrayList items) {
        Timber.v("parseText()");

        // Types are tried in registration order. A matching parser that reports anything other
        // than PARSER_SUCCESS_NOTIFICATION does not stop the loop. Null is returned when no match
        // produced notifications.
        for (DataType dt : (ArrayList<DataType>) dataTypes) {
            DataTypeParser parser = dt.getDataTypeParser();
            String name = dt.getName();

            if (dataTypeName.equalsIgnoreCase(name)) {
                Timber.v("parseText(): parsing [%s]", name);

                LinkedList<DataType> notifications = new LinkedList<>();
                DataTypeParserResult result = parser.parseText(text, items, notifications);

                if (result == DataTypeParserResult.PARSER_SUCCESS_NOTIFICATION) {
                    return notifications;
                }
                if (result == DataTypeParserResult.PARSER_ERROR) {
                    Timber.e("parseText(): FAILED to parse [%s]", name);
                }
            }
        }

        return null;
    }
}
