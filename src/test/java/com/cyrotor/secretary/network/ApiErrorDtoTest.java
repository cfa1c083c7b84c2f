/*
 * Checks ApiErrorDto.decode on lenient JSON error bodies. String fields are trimmed, fieldErrors
 * keeps the key order of the body, and a null retryable or fieldErrors decodes as null or empty. A
 * blank or non-string code or message falls back to an empty code and an HTTP status message, but
 * the requestId is kept. An unreadable body gives the same generic error with an empty requestId.
 */
package com.cyrotor.secretary.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

/** Decoding an error body; a bad body never throws. */
public class ApiErrorDtoTest {
    @Test
    public void fullBodyIsTrimmedAndKeepsFieldOrder() {
        ApiErrorDto e = ApiErrorDto.decode(422, "{code:' LEDGER_AMOUNT ',message:' bad ',retryable:true,"
                + "requestId:' r ',fieldErrors:{b:'x',a:'y'}}");
        assertEquals(List.of("LEDGER_AMOUNT", "bad", true, "r"), List.of(e.code(), e.message(), e.retryable(), e.requestId()));
        // b comes before a, following the body rather than sorted order.
        assertEquals(List.of("b", "a"), List.copyOf(e.fieldErrors().keySet()));
        ApiErrorDto nulls = ApiErrorDto.decode(400, "{code:'X',message:'m',retryable:null,fieldErrors:null}");
        assertNull(nulls.retryable());
        assertEquals(0, nulls.fieldErrors().size());
    }

    @Test
    public void missingOrBlankCodeOrMessageIsGenericButKeepsRequestId() {
        ApiErrorDto generic = new ApiErrorDto(503, "", "HTTP 503", null, null, "r");
        assertEquals(generic, ApiErrorDto.decode(503, "{code:'X',message:' ',requestId:'r'}"));
        // A numeric code counts as missing, the same as a blank message.
        assertEquals(generic, ApiErrorDto.decode(503, "{code:5,message:'m',requestId:'r'}"));
    }

    @Test
    public void unreadableBodyIsGenericWithoutRequestId() {
        ApiErrorDto generic = new ApiErrorDto(500, "", "HTTP 500", null, null, "");
        String ok = "{code:'X',message:'m',requestId:'r',";
        // A null, blank or non-JSON body, a string retryable, a non-string field-error value and
        // an array for fieldErrors all decode to the generic error.
        for (String body : new String[]{null, " ", "<html>", ok + "retryable:'yes'}", ok + "fieldErrors:{a:1}}",
                ok + "fieldErrors:['a']}"}) {
            assertEquals(body, generic, ApiErrorDto.decode(500, body));
        }
    }
}
