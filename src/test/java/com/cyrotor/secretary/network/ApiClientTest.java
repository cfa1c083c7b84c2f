/*
 * Runs ApiClient against a local HttpServer on a free loopback port. The server records each
 * request's Authorization and Idempotency-Key headers and answers from a queue of status and body
 * pairs. The tests check four things: an error body becomes ApiErrorException fields; a 401
 * triggers one token refresh before the session-expired callback fires; a refreshed token is
 * reused; and a mutation's idempotency key survives a failed attempt in the MutationIdentityStore
 * until an answer completes it.
 */
package com.cyrotor.secretary.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.cyrotor.secretary.assistant.AssistantTurnDto;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The request rules ApiClient rests on, against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiClientTest {
    private HttpServer server;
    private String baseUrl;
    /** Answers in order as status and body; the last one repeats. */
    private final ArrayDeque<Object[]> answers = new ArrayDeque<>();
    private final List<String> authorizations = new ArrayList<>();
    private final List<String> requestIds = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which baseUrl reads back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            authorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
            requestIds.add(exchange.getRequestHeaders().getFirst("Idempotency-Key"));
            exchange.getRequestBody().readAllBytes();
            // An answer is only removed while more than one is queued, so the last answer stays
            // and repeats.
            Object[] answer = answers.size() > 1 ? answers.poll() : answers.peek();
            byte[] body = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            // An empty body is sent with length -1, which HttpServer treats as no response body.
            exchange.sendResponseHeaders((int) answer[0], body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void errorAnswerIsDecodedIntoApiErrorException() throws Exception {
        // This 409 fills all four fields of the error body.
        answers.add(new Object[]{409, "{\"code\":\"OPERATION_STALE\",\"message\":\"已过期\",\"retryable\":false,"
                + "\"requestId\":\"r-1\"}"});
        try {
            new ApiClient(baseUrl, "t", "Asia/Shanghai").pollJobDto("j1");
            fail("expected an API error");
        } catch (ApiClient.ApiErrorException error) {
            assertEquals(409, error.httpStatus());
            assertEquals("OPERATION_STALE", error.code());
            assertEquals("已过期", error.getMessage());
            assertEquals(Boolean.FALSE, error.retryable());
            assertEquals("r-1", error.requestId());
        }
    }

    @Test
    public void rejectedTokenIsRefreshedOnceThenTheSessionExpires() throws Exception {
        // Only a 401 is queued, so it repeats for every request, including the one carrying the
        // refreshed token.
        answers.add(new Object[]{401, ""});
        AtomicInteger refreshes = new AtomicInteger();
        AtomicInteger expired = new AtomicInteger();
        // The constructor takes the session-expired callback and a refresher that receives the
        // rejected token; here each refresh returns fresh plus a running count.
        ApiClient api = new ApiClient(baseUrl, "old", "Asia/Shanghai", expired::incrementAndGet,
                rejected -> "fresh" + refreshes.incrementAndGet(), "device", null);
        try {
            api.checkModelQuota();
            fail("expected the session to expire");
        } catch (ApiClient.SessionExpiredException expected) {
            // The refreshed token was refused as well.
        }
        // There is one refresh, then the second 401 ends the session: two requests in all, sent
        // with old and then with fresh1.
        assertEquals(1, refreshes.get());
        assertEquals(1, expired.get());
        assertEquals(List.of("Bearer old", "Bearer fresh1"), authorizations);
    }

    @Test
    public void refreshedTokenIsKeptForLaterRequests() throws Exception {
        // A 401 comes first, then 200, which answers the refreshed request and repeats for the
        // next call.
        answers.add(new Object[]{401, ""});
        answers.add(new Object[]{200, ""});
        AtomicInteger expired = new AtomicInteger();
        ApiClient api = new ApiClient(baseUrl, "old", "Asia/Shanghai", expired::incrementAndGet,
                rejected -> "fresh", "device", null);
        api.checkModelQuota();
        api.checkModelQuota();
        // The second call sends fresh directly, without trying old again first.
        assertEquals(List.of("Bearer old", "Bearer fresh", "Bearer fresh"), authorizations);
        assertEquals(0, expired.get());
    }

    @Test
    public void mutationIdIsKeptAcrossARetryUntilAnswered() throws Exception {
        // A retryable 503 comes first, then 200, which repeats.
        answers.add(new Object[]{503, "{\"code\":\"UNAVAILABLE\",\"message\":\"稍后\",\"retryable\":true}"});
        answers.add(new Object[]{200, ""});
        Identities identities = new Identities();
        // There is no expiry callback and no refresher; the Identities store supplies the mutation
        // ids.
        ApiClient api = new ApiClient(baseUrl, "t", "Asia/Shanghai", null, null, "device", identities);
        try {
            api.cancelAssistantJob("j1");
            fail("expected a retryable error");
        } catch (ApiClient.ApiErrorException retryable) {
            assertEquals(503, retryable.httpStatus());
        }
        // The failed cancel leaves its id pending under the request's fingerprint.
        assertEquals(1, identities.pending.size());
        api.cancelAssistantJob("j1");
        // The retry reuses the same Idempotency-Key, and the success completes it, which empties
        // the store.
        assertEquals(requestIds.get(0), requestIds.get(1));
        assertTrue(identities.pending.isEmpty());
        api.cancelAssistantJob("j1");
        // A later cancel of the same job gets a new id, because the earlier one was completed.
        assertNotEquals(requestIds.get(1), requestIds.get(2));
    }

    /** Keeps one id per fingerprint until it is completed, as SessionStore does. */
    private static final class Identities implements ApiClient.MutationIdentityStore {
        final Map<String, String> pending = new HashMap<>();

        @Override public String pendingId(String fingerprint, String suppliedId) {
            // An id supplied by the caller wins; otherwise one id per fingerprint is created and
            // then reused.
            if (suppliedId != null && !suppliedId.isBlank()) return suppliedId;
            return pending.computeIfAbsent(fingerprint, unused -> UUID.randomUUID().toString());
        }

        @Override public void complete(String fingerprint, String requestId) {
            // The entry is removed only while it still holds this requestId, so completing an old
            // id leaves a newer one in place.
            pending.remove(fingerprint, requestId);
        }

        /**
         * The remaining callbacks do nothing, because these tests check only ids.
         */
        @Override public void materialsDeleted(List<String> materialIds) {}

        @Override public void assistantTaskAccepted(String jobId) {}

        @Override public void assistantTaskSettled(String jobId) {}

        @Override public void businessWriteCompleted(AssistantTurnDto turn) {}
    }
}
