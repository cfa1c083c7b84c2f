/*
 * Holds a normalized HTTP API error: status, code, message, an optional retryable flag, per-field
 * messages and a request ID. decode turns a status and a response body into an instance and never
 * throws for bad bodies; missing, blank or mistyped data falls back to a generic error whose
 * message is "HTTP <status>". The constructor trims and defaults every string and copies the field
 * map, so no field is null apart from retryable. equals, hashCode and toString all cover the same
 * six fields.
 */
package com.cyrotor.secretary.network;

import com.android.tools.r8.RecordTag;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public final class ApiErrorDto extends RecordTag {
    private final int httpStatus;
    private final String code;
    private final String message;
    /**
     * Null when the body had no retryable value or it was JSON null.
     */
    private final Boolean retryable;
    private final Map<String, String> fieldErrors;
    private final String requestId;

    /**
     * Example: (404, " nf ", "  ", null, null, null) stores code "nf", message "HTTP 404", an
     * empty map and an empty request ID.
     */
    public ApiErrorDto(int httpStatus, String code, String message, Boolean retryable, Map<String, String> fieldErrors, String requestId) {
        Map<String, String> validatedFields;
        String trimmedRequestId = "";
        String trimmedCode = code == null ? "" : code.trim();
        if (message == null || message.isBlank()) {
            message = "HTTP " + httpStatus;
        } else {
            message = message.trim();
        }
        if (fieldErrors == null) {
            validatedFields = Collections.emptyMap();
        } else {
            // Copying into a LinkedHashMap keeps the caller's iteration order and is unaffected by
            // later changes to the passed map; the wrapper makes it read-only.
            validatedFields = Collections.unmodifiableMap(new LinkedHashMap<>(fieldErrors));
        }
        if (requestId != null) {
            trimmedRequestId = requestId.trim();
        }
        this.httpStatus = httpStatus;
        this.code = trimmedCode;
        this.message = message;
        this.retryable = retryable;
        this.fieldErrors = validatedFields;
        this.requestId = trimmedRequestId;
    }

    public static ApiErrorDto decode(int statusCode, String body) {
        String code;
        String message;
        if (body == null || body.isBlank()) {
            return generic(statusCode, "");
        }
        try {
            JSONObject error = new JSONObject(body);
            // Read before the code and message check so the generic fallback below can still carry
            // it.
            String requestId = error.optString("requestId", "").trim();
            Object codeValue = error.opt("code");
            Object messageValue = error.opt("message");
            // Code and message must both be non-blank strings; a number, null or whitespace in
            // either yields the generic error.
            if (!(codeValue instanceof String) || ((String) codeValue).isBlank() || !(messageValue instanceof String) || ((String) messageValue).isBlank()) {
                return generic(statusCode, requestId);
            }
            code = (String) codeValue;
            message = (String) messageValue;
            // The two helpers throw IllegalStateException on wrongly typed values, and the catch
            // below turns that into a generic error.
            return new ApiErrorDto(statusCode, code, message, optionalBoolean(error, "retryable"), fieldErrors(error), requestId);
        } catch (Exception ignored) {
            return generic(statusCode, "");
        }
    }

    /**
     * Returns null for an absent or JSON-null key, the Boolean for a JSON boolean, and throws for
     * anything else, such as the string "true".
     */
    private static Boolean optionalBoolean(JSONObject error, String name) {
        if (!error.has(name) || error.isNull(name)) {
            return null;
        }
        Object value = error.opt(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        throw new IllegalStateException("API error retryable is invalid");
    }

    /**
     * An absent or null fieldErrors yields an empty map; otherwise it must be an object whose
     * values are all strings, or the whole decode falls back.
     */
    private static Map<String, String> fieldErrors(JSONObject error) {
        if (!error.has("fieldErrors") || error.isNull("fieldErrors")) {
            return Collections.emptyMap();
        }
        Object fields = error.opt("fieldErrors");
        if (!(fields instanceof JSONObject)) {
            throw new IllegalStateException("API field errors are invalid");
        }
        JSONObject fieldErrors = (JSONObject) fields;
        Map<String, String> decoded = new LinkedHashMap<>();
        Iterator<String> names = fieldErrors.keys();
        while (names.hasNext()) {
            String fieldName = names.next();
            Object message = fieldErrors.opt(fieldName);
            if (!(message instanceof String)) {
                throw new IllegalStateException("API field error is invalid");
            }
            decoded.put(fieldName, (String) message);
        }
        return decoded;
    }

    /**
     * Builds the fallback with an empty code, null retryable and no field errors.
     */
    private static ApiErrorDto generic(int statusCode, String requestId) {
        return new ApiErrorDto(statusCode, "", "HTTP " + statusCode, null, Collections.emptyMap(), requestId);
    }

    @Override
    public final String toString() {
        // The name list must stay in the same order as recordFieldValues, since names and values
        // are paired by position.
        return ApiClient$ConversationResume$$ExternalSyntheticRecord1.recordToString(recordFieldValues(), ApiErrorDto.class, "httpStatus;code;message;retryable;fieldErrors;requestId");
    }

    @Override
    public final int hashCode() {
        return hashValues(this.httpStatus, this.code, this.message, this.retryable, this.fieldErrors, this.requestId);
    }

    @Override
    public final boolean equals(Object obj) {
        return recordEquals(obj);
    }

    public int httpStatus() {
        return this.httpStatus;
    }

    public String code() {
        return this.code;
    }

    public String message() {
        return this.message;
    }

    public Boolean retryable() {
        return this.retryable;
    }

    public Map<String, String> fieldErrors() {
        return this.fieldErrors;
    }

    public String requestId() {
        return this.requestId;
    }

    private boolean recordEquals(Object obj) {
        if (obj instanceof ApiErrorDto) {
            ApiErrorDto other = (ApiErrorDto) obj;
            if (httpStatus == other.httpStatus && Objects.equals(code, other.code) && Objects.equals(message, other.message)
                    && Objects.equals(retryable, other.retryable) && Objects.equals(fieldErrors, other.fieldErrors)
                    && Objects.equals(requestId, other.requestId)) {
                return true;
            }
        }
        return false;
    }

    private Object[] recordFieldValues() {
        return new Object[]{httpStatus, code, message, retryable, fieldErrors, requestId};
    }

    /**
     * httpStatus enters the chain directly, and the other five go through Objects.hashCode,
     * matching the fields compared in recordEquals.
     */
    private static int hashValues(int httpStatus, Object code, Object message, Object retryable, Object fieldErrors, Object requestId) {
        return (((((((((httpStatus * 31) + Objects.hashCode(code)) * 31) + Objects.hashCode(message)) * 31) + Objects.hashCode(retryable)) * 31) + Objects.hashCode(fieldErrors)) * 31) + Objects.hashCode(requestId);
    }
}
