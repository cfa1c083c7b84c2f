/*
 * Checks how ApiErrorMessages.resolve chooses the line a user sees for a failed request. With a
 * status and a code, a trimmed, case-sensitive known code wins, otherwise the status picks the
 * copy. A 5xx with a non-blank request id adds a second line naming that id. For an exception, the
 * outermost known cause in the chain decides, an IOException anywhere means a transport error, and
 * anything else reads as a bad response. Without a context, only fixed English text comes back.
 */
package com.cyrotor.secretary.network;

import static com.cyrotor.secretary.network.ApiErrorMessages.resolve;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.cyrotor.secretary.R.string;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Copy for a failed request: known code, else status, else transport or response. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiErrorMessagesTest {
    private final Context c = RuntimeEnvironment.getApplication();

    /**
     * Compares the resolved text with the string resource whose id is copy.
     */
    private void is(int copy, String shown) {
        assertEquals(c.getString(copy), shown);
    }

    @Test
    public void knownCodeWinsTrimmedCaseSensitive() {
        is(string.api_error_quota, resolve(c, 404, " QUOTA_EXCEEDED ", "", ""));
        // The lower-case code is not the known one, so the 404 status decides.
        is(string.api_error_not_found, resolve(c, 404, "quota_exceeded", "", ""));
    }

    @Test
    public void unknownCodeFallsBackOnStatus() {
        int[][] cases = {{401, string.api_error_session}, {429, string.api_error_try_later}, {400, string.api_error_request}};
        // Each pair is a status followed by its expected copy; a null code and a null request id
        // still resolve by status.
        for (int[] k : cases) is(k[1], resolve(c, k[0], null, null, "x"));
    }

    @Test
    public void requestIdLineOnlyFor5xxWithAnId() {
        // The id is trimmed before it goes into the second line.
        assertEquals(c.getString(string.api_error_server) + "\n" + c.getString(string.error_request_id, "r-1"),
                resolve(c, 502, "", " r-1 ", ""));
        is(string.api_error_server, resolve(c, 502, "", " ", ""));
        // A 400 shows no id line, even when an id is present.
        is(string.api_error_request, resolve(c, 400, "", "r-1", ""));
    }

    @Test
    public void withoutContextStatusOrFixedLine() {
        // Without a context the known code is ignored and only the status is shown.
        assertEquals("HTTP 503", resolve(null, 503, "QUOTA_EXCEEDED", "r", " "));
        assertEquals("Request failed", resolve(null, new IOException()));
    }

    @Test
    public void outermostKnownCauseDecides() {
        Exception api = new ApiClient.ApiErrorException(new ApiErrorDto(409, "OPERATION_STALE", "m", null, null, ""));
        // SessionExpiredException sits outside the stale-operation error, so it decides first and
        // gives the session copy.
        is(string.api_error_session, resolve(c, new ApiClient.SessionExpiredException("x", api)));
        // With a plain wrapper outside it, the inner OPERATION_STALE code gives the stale copy.
        is(string.clarify_stale, resolve(c, new RuntimeException(api)));
    }

    @Test
    public void taskFailureReadsAsServerError() {
        // A task failure with a known code uses that code's copy, and without a code it falls back
        // to the server copy.
        is(string.api_error_quota, resolve(c, new ApiClient.AssistantTaskFailureException("e", "QUOTA_EXCEEDED")));
        is(string.api_error_server, resolve(c, new ApiClient.AssistantTaskFailureException("e", null)));
    }

    @Test
    public void ioExceptionInChainMeansTransport() {
        is(string.api_error_transport, resolve(c, new RuntimeException(new IOException())));
        is(string.api_error_response, resolve(c, new IllegalStateException()));
        // A null throwable also gives the response copy.
        is(string.api_error_response, resolve(c, null));
    }
}
