/*
 * Combines a boolean and an object into one hash; for example, true and null give 1231 * 31 =
 * 38161.
 */
package com.cyrotor.secretary.network;

import java.util.Objects;

public final class ApiClient$ConversationResume$$ExternalSyntheticRecord0 {
    public static int hashValues(boolean expired, Object items) {
        return (Boolean.hashCode(expired) * 31) + Objects.hashCode(items);
    }
}
