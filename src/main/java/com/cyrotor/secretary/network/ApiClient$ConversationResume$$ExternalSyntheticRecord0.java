package com.cyrotor.secretary.network;

import java.util.Objects;

public final class ApiClient$ConversationResume$$ExternalSyntheticRecord0 {
    /**
     * For example, (true, null) gives 1231 * 31 + 0 = 38161. Swapping the argument order changes
     * the result.
     */
    public static int hashValues(boolean interrupted, Object animationStartTimerRunning) {
        return (Boolean.hashCode(interrupted) * 31) + Objects.hashCode(animationStartTimerRunning);
    }
}
