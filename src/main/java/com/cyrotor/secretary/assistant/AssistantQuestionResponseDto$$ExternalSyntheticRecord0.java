/*
 * Combines a boolean and three objects into one hash by multiplying the running value by 31 before
 * adding each next hash, with null objects counting as zero.
 */
package com.cyrotor.secretary.assistant;

import java.util.Objects;

public final class AssistantQuestionResponseDto$$ExternalSyntheticRecord0 {
    public static int m(boolean flag, Object first, Object second, Object third) {
        return ((Boolean.hashCode(flag) * 31 + Objects.hashCode(first)) * 31 + Objects.hashCode(second)) * 31
                + Objects.hashCode(third);
    }
}
