/*
 * Formats values as ClassName[name=value, ...], taking field names from a semicolon-separated
 * string and pairing them with values by position.
 */
package com.cyrotor.secretary.network;

public final class ApiClient$ConversationResume$$ExternalSyntheticRecord1 {
    public static String recordToString(Object[] values, Class recordClass, String names) {
        String[] fieldNames;
        if (names.length() == 0) {
            fieldNames = new String[0];
        } else {
            fieldNames = names.split(";");
        }
        StringBuilder sb = new StringBuilder(recordClass.getSimpleName());
        sb.append("[");
        // values must have at least as many entries as there are names; names "a;b" with values
        // {1, 2} on class X give X[a=1, b=2].
        for (int i = 0; i < fieldNames.length; i++) {
            StringBuilder fieldName = sb.append(fieldNames[i]);
            fieldName.append("=");
            fieldName.append(values[i]);
            if (i != fieldNames.length - 1) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
