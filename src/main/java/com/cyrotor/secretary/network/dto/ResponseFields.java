/*
 * Shared key-set check for decoded response objects. It rejects a null object, any key not in
 * allowed, and the absence of any allowed key that is not also in nullable.
 */
package com.cyrotor.secretary.network.dto;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

final class ResponseFields {
    private ResponseFields() {}

    /**
     * Only key presence is checked, not value types. A non-nullable key that holds JSON null
     * passes here.
     */
    static void require(
            JSONObject value,
            Set<String> allowed,
            Set<String> nullable,
            String label) {
        if (value == null) {
            throw new IllegalStateException(label + " response is missing");
        }
        Iterator<String> keys = value.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!allowed.contains(key)) {
                throw new IllegalStateException(
                        label + " contains an unknown field: " + key);
            }
        }
        for (String key : allowed) {
            if (!nullable.contains(key) && !value.has(key)) {
                throw new IllegalStateException(label + " is missing " + key);
            }
        }
    }
}
