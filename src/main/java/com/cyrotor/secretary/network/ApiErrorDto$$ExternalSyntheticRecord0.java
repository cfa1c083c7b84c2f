package com.cyrotor.secretary.network;

import java.util.Objects;

public final class ApiErrorDto$$ExternalSyntheticRecord0 {
    /**
     * The status enters as its own hash. The five object hashes then follow in field order, each
     * after multiplying by 31.
     */
    public static int hashValues(int httpStatus, Object code, Object message, Object retryable, Object fieldErrors, Object requestId) {
        return (((((((((httpStatus * 31) + Objects.hashCode(code)) * 31) + Objects.hashCode(message)) * 31) + Objects.hashCode(retryable)) * 31) + Objects.hashCode(fieldErrors)) * 31) + Objects.hashCode(requestId);
    }
}
