/*
 * Turns each server call of the app into a method that builds a path under /api/v1 and, for
 * writes, a JSON or multipart body, sends it and decodes the answer into a DTO. Reads go through
 * get, which may answer from or refresh a ToolLocalStore, and through bytes, which caches files.
 * Writes go through post, put, delete and upload into mutate, then mutation, which takes an
 * Idempotency-Key from MutationIdentityStore, and finally send, which handles a 401 by refreshing
 * the token once and resending. The token and the protected-note access value are mutable state on
 * each instance, while withLocalTools and localReadsOnly return copies with their own fields.
 * Assistant jobs are started by a write and then followed by polling in awaitAssistantTaskDto or
 * by an event stream read on a daemon thread.
 */
package com.cyrotor.secretary.network;

import com.cyrotor.secretary.assistant.AssistantCoordinator;
import com.cyrotor.secretary.assistant.AssistantJobDto;
import com.cyrotor.secretary.assistant.AssistantProgressEventDto;
import com.cyrotor.secretary.assistant.AssistantTurnDto;
import com.cyrotor.secretary.assistant.FollowUpNotificationsDto;
import com.cyrotor.secretary.assistant.OperationHistoryPageDto;
import com.cyrotor.secretary.assistant.OperationStatusDto;
import com.cyrotor.secretary.network.dto.AccountPreferencesDto;
import com.cyrotor.secretary.network.dto.AppReleaseDto;
import com.cyrotor.secretary.network.dto.AuthApiDtos;
import com.cyrotor.secretary.network.dto.BillingApiDtos;
import com.cyrotor.secretary.network.dto.CalendarDayDto;
import com.cyrotor.secretary.network.dto.CalendarDto;
import com.cyrotor.secretary.network.dto.CalendarMonthDto;
import com.cyrotor.secretary.network.dto.ChecklistDraftDto;
import com.cyrotor.secretary.network.dto.ChecklistDto;
import com.cyrotor.secretary.network.dto.ChecklistItemDto;
import com.cyrotor.secretary.network.dto.ChecklistOverviewDto;
import com.cyrotor.secretary.network.dto.ConflictResolutionDto;
import com.cyrotor.secretary.network.dto.DecisionDto;
import com.cyrotor.secretary.network.dto.DeskDto;
import com.cyrotor.secretary.network.dto.DeviceCalendarLinkDto;
import com.cyrotor.secretary.network.dto.EventMemoryDto;
import com.cyrotor.secretary.network.dto.ExpiryDto;
import com.cyrotor.secretary.network.dto.FileConversionDto;
import com.cyrotor.secretary.network.dto.LedgerBookDto;
import com.cyrotor.secretary.network.dto.LedgerDashboardDto;
import com.cyrotor.secretary.network.dto.LedgerEntryDto;
import com.cyrotor.secretary.network.dto.LedgerSharingDto;
import com.cyrotor.secretary.network.dto.LedgerTrashDto;
import com.cyrotor.secretary.network.dto.MaterialDto;
import com.cyrotor.secretary.network.dto.MaterialReadDto;
import com.cyrotor.secretary.network.dto.MaterialTaskDto;
import com.cyrotor.secretary.network.dto.MaterialVersionDto;
import com.cyrotor.secretary.network.dto.MatterDto;
import com.cyrotor.secretary.network.dto.MatterInboxDto;
import com.cyrotor.secretary.network.dto.MatterPlanDto;
import com.cyrotor.secretary.network.dto.MatterRiskDto;
import com.cyrotor.secretary.network.dto.MemoryFactDto;
import com.cyrotor.secretary.network.dto.MessageDraftDto;
import com.cyrotor.secretary.network.dto.NoteFolderDto;
import com.cyrotor.secretary.network.dto.NoticeDto;
import com.cyrotor.secretary.network.dto.OccasionDto;
import com.cyrotor.secretary.network.dto.PersonDto;
import com.cyrotor.secretary.network.dto.PrivateCycleDto;
import com.cyrotor.secretary.network.dto.ProfileQuestionsDto;
import com.cyrotor.secretary.network.dto.RecurringScheduleDto;
import com.cyrotor.secretary.network.dto.RuleDto;
import com.cyrotor.secretary.network.dto.ScheduleDto;
import com.cyrotor.secretary.network.dto.SelfMemoryDto;
import com.cyrotor.secretary.network.dto.SessionSecurityDto;
import com.cyrotor.secretary.network.dto.SpecialDateDto;
import com.cyrotor.secretary.network.dto.StickyNoteDto;
import com.cyrotor.secretary.network.dto.WaitItemDto;
import com.cyrotor.secretary.session.ToolLocalStore;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The app's client of its server: JSON over HttpURLConnection against the configured base URL.
 *
 * Path conventions (the backend stand-in serves exactly these):
 * - Every path is under /api/v1/. A collection is a plural noun ("/api/v1/notices"), one item is
 *   "<collection>/{id}", a part of an item is a further noun ("/api/v1/materials/{id}/versions").
 * - GET reads; POST creates, or runs the action its last segment names ("/{id}/cancel");
 *   PUT replaces an item, one field of it ("/{id}/title") or one settings group; DELETE removes.
 * - A named segment wins over an {id} in the same place ("/api/v1/ledgers/books" is not the
 *   entry "books"; likewise overview, batches, config, portal, voice, sync, open, deferred).
 * - Ids and query values are URL-encoded; blank query values are left out.
 * - Bodies are JSON objects, except uploads: multipart/form-data whose text fields sit beside a
 *   "file" part (several for conversions). Answers are JSON (object, array or empty), or raw
 *   bytes for files ("/file", "/image", "/preview", "/voice", "export.ics").
 * - Headers: Authorization: Bearer <token>, X-Timezone, X-Device-Id, X-Note-Access (protected
 *   notes), and on every non-GET outside /api/v1/auth/ an Idempotency-Key: the caller's
 *   clientOpId or requestId when the body has one, else the id MutationIdentityStore keeps for
 *   the same request until it is answered.
 * - A non-2xx answer is {code, message, retryable, fieldErrors, requestId} (ApiErrorDto).
 *   401 refreshes the token once and resends; a second 401 ends the session.
 * - Assistant work runs as jobs ("/api/v1/assistant/jobs/{id}", events as text/event-stream
 *   lines "data: {...}"); acts and operation controls answer a turn or a job.
 */
public final class ApiClient {
    /**
     * Prefix of every path built here; mutation also checks it to spot the auth paths, which get
     * no Idempotency-Key.
     */
    private static final String API = "/api/v1";
    /**
     * Pause between job polls in awaitAssistantTaskDto.
     */
    private static final long POLL_MILLIS = 1_000;
    /**
     * Five minutes, 300_000 ms, counted from the first poll; after that the last job read is
     * returned even if it is unsettled.
     */
    private static final long AWAIT_MILLIS = 5 * 60_000;

    /**
     * Kept without trailing slashes, so appending a path that starts with "/" gives a single
     * slash.
     */
    private final String baseUrl;
    /**
     * Volatile because send replaces it after a refresh while other threads read it for their next
     * request; a copy made by withLocalTools or localReadsOnly starts from the value current at
     * copying and then changes on its own.
     */
    private volatile String token;
    /**
     * Sent as X-Timezone when not null, and parsed by ZoneId.of in calendarDay.
     */
    private final String timezone;
    /**
     * Run just before a SessionExpiredException is thrown, once the session cannot be renewed; may
     * be null.
     */
    private final Runnable rejected;
    /**
     * When null, a 401 is not refreshed and surfaces as ApiErrorException.
     */
    private final TokenRefresher refresher;
    private final String deviceId;
    /**
     * When null, no Idempotency-Key is sent and the job, material and receipt notifications are
     * skipped.
     */
    private final MutationIdentityStore identities;
    /**
     * When null, reads always go to the server and files are not cached.
     */
    private final ToolLocalStore local;
    /**
     * When true, a read that would need the network throws IOException instead; writes still go to
     * the server.
     */
    private final boolean localOnly;
    /**
     * "" means no X-Note-Access header; volatile because withNoteAccess can change it while other
     * threads send.
     */
    private volatile String noteAccess = "";

    /**
     * The short form has no refresher, device id or identity store, so a 401 throws
     * ApiErrorException, no Idempotency-Key is sent and no session-end callback runs.
     */
    public ApiClient(String baseUrl, String token, String timezone) {
        this(baseUrl, token, timezone, null, null, null, null);
    }

    public ApiClient(String baseUrl, String token, String timezone, Runnable rejected,
                     TokenRefresher refresher, String deviceId, MutationIdentityStore identities) {
        // Public clients start with no local store and localOnly false.
        this(baseUrl, token, timezone, rejected, refresher, deviceId, identities, null, false);
    }

    private ApiClient(String baseUrl, String token, String timezone, Runnable rejected,
                      TokenRefresher refresher, String deviceId, MutationIdentityStore identities,
                      ToolLocalStore local, boolean localOnly) {
        // The regex removes only a trailing run of slashes, so "host:8080//" becomes "host:8080";
        // a null baseUrl throws NullPointerException here.
        this.baseUrl = baseUrl.replaceAll("/+$", "");
        this.token = token;
        this.timezone = timezone;
        this.rejected = rejected;
        this.refresher = refresher;
        this.deviceId = deviceId;
        this.identities = identities;
        this.local = local;
        this.localOnly = localOnly;
    }

    /** Reads of cached paths go through the store; null reads the server only. */
    public ApiClient withLocalTools(ToolLocalStore store) {
        // The copy shares the refresher, identity store and callback but has its own token and
        // noteAccess fields, so a refresh made through the copy leaves this instance on the old
        // token.
        ApiClient copy = new ApiClient(baseUrl, token, timezone, rejected, refresher, deviceId, identities, store, false);
        copy.noteAccess = noteAccess;
        return copy;
    }

    /** Answers reads from the local store only; a path with no saved copy fails. */
    public ApiClient localReadsOnly() {
        // Keeps this client's store; if there is none, every read and file fetch of the copy
        // throws IOException.
        ApiClient copy = new ApiClient(baseUrl, token, timezone, rejected, refresher, deviceId, identities, local, true);
        copy.noteAccess = noteAccess;
        return copy;
    }

    /** Sets (or with "" clears) the protected-note access token on this client. */
    public ApiClient withNoteAccess(String access) {
        // Unlike the two copying methods, this changes the current instance and returns it; copies
        // made earlier keep the value they were given.
        noteAccess = access == null ? "" : access;
        return this;
    }

    // ---- assistant jobs, conversations and operations

    public AssistantJobDto submitAssistantJob(String text, String contextType, String contextId, String conversationId,
                                              boolean startNewConversation, String clientOpId) throws Exception {
        // The body's clientOpId becomes the Idempotency-Key, and null values such as an absent
        // conversationId are left out of the body.
        AssistantJobDto job = AssistantJobDto.decode((JSONObject) post(API + "/assistant/jobs", json("text", text,
                "contextType", contextType, "contextId", contextId, "conversationId", conversationId,
                "startNewConversation", startNewConversation, "clientOpId", clientOpId)));
        // Tracking starts only after the server accepted the job, so a failed submit throws before
        // anything is registered.
        trackAssistantTask(job.id());
        return job;
    }

    public AssistantJobDto pollJobDto(String jobId) throws Exception {
        return AssistantJobDto.decode((JSONObject) get(API + "/assistant/jobs/" + e(jobId)));
    }

    public AssistantJobDto retryJobDto(String jobId) throws Exception {
        // Posts without a body; the answer is the job as retried.
        return AssistantJobDto.decode((JSONObject) post(API + "/assistant/jobs/" + e(jobId) + "/retry", null));
    }

    public void cancelAssistantJob(String jobId) throws Exception {
        post(API + "/assistant/jobs/" + e(jobId) + "/cancel", null);
    }

    public void readAssistantReply(String jobId, Integer version) throws Exception {
        // A null version leaves the body as an empty JSON object.
        post(API + "/assistant/jobs/" + e(jobId) + "/read", json("version", version));
    }

    /** Registers a job this device waits for, so it can be resumed later. */
    public void trackAssistantTask(String jobId) {
        // Does nothing when the client was built without an identity store;
        // completeAssistantTaskTracking below behaves the same way.
        if (identities != null) identities.assistantTaskAccepted(jobId);
    }

    public void completeAssistantTaskTracking(String jobId) {
        if (identities != null) identities.assistantTaskSettled(jobId);
    }

    /**
     * Polls until the job and its turn are settled or five minutes pass (then the last unsettled
     * job is returned). A failure that recoverableStatusQueryFailure accepts reports unavailable
     * and keeps polling.
     */
    public AssistantJobDto awaitAssistantTaskDto(String jobId, Consumer<AssistantJobDto> progress,
                                                 Runnable unavailable) throws Exception {
        // The deadline is fixed before the first poll, so slow requests count against the five
        // minutes.
        long deadline = System.currentTimeMillis() + AWAIT_MILLIS;
        AssistantJobDto job = null;
        while (true) {
            try {
                // Each pass reads the job once; the progress callback sees every successful read,
                // settled or not.
                job = pollJobDto(jobId);
                if (progress != null) progress.accept(job);
                // A job without a result turn is finished once its own status settles; a job with
                // a turn also waits for the turn to settle.
                if (job.status().settled() && (job.resultTurn() == null || job.resultTurn().status().settled())) {
                    // The turn's receipts are reported only once, on the settled answer.
                    if (job.resultTurn() != null) reported(job.resultTurn());
                    return job;
                }
            } catch (Exception error) {
                // Any other failure, such as a 404 or a SessionExpiredException, ends the wait at
                // once.
                if (!recoverableStatusQueryFailure(error)) throw error;
                if (unavailable != null) unavailable.run();
            }
            // Checked after failed polls too, so an unreachable server still ends the loop after
            // five minutes.
            if (System.currentTimeMillis() >= deadline) {
                // If no poll ever succeeded there is no job to return.
                if (job == null) throw new IOException("assistant task status is unavailable");
                return job;
            }
            // With 1 s between polls, five minutes allow about 300 polls at most, fewer when
            // requests are slow.
            Thread.sleep(POLL_MILLIS);
        }
    }

    /** A transport failure or a retryable answer (flagged, 408, 429, 5xx) of a status query. */
    public static boolean recoverableStatusQueryFailure(Exception exception) {
        // For example a 503, or a 429 with retryable unset, is recoverable, while a 404 is not
        // unless the answer sets retryable to true.
        if (exception instanceof ApiErrorException api)
            return Boolean.TRUE.equals(api.retryable()) || api.httpStatus() >= 500
                    || api.httpStatus() == 408 || api.httpStatus() == 429;
        // Transport failures arrive as IOException; a SessionExpiredException or a JSONException
        // is neither and counts as unrecoverable.
        return exception instanceof IOException;
    }

    /** Reads the job's progress events on a background thread until closed or complete. */
    public AutoCloseable streamAssistantJobEvents(String jobId, Consumer<AssistantProgressEventDto> listener)
            throws Exception {
        // Opened with the current token directly, bypassing send, so a 401 here is not refreshed,
        // and no Idempotency-Key is sent because requestId is null.
        HttpURLConnection connection = open("GET", API + "/assistant/jobs/" + e(jobId) + "/events", token, null);
        connection.setRequestProperty("Accept", "text/event-stream");
        // Zero turns off the read timeout, so the stream may stay idle between events.
        connection.setReadTimeout(0);
        // The request is only made when getInputStream is first called inside the thread, so
        // connection errors happen there and are swallowed.
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                    // Lines that are not data lines, such as blank separators or event names, are
                    // skipped.
                    if (!line.startsWith("data:")) continue;
                    // Drops the five characters of "data:" and the space after them before
                    // parsing; a malformed line ends the stream through the catch below.
                    AssistantProgressEventDto event = AssistantProgressEventDto.decode(new JSONObject(line.substring(5).trim()));
                    listener.accept(event);
                    // The thread stops after a COMPLETE event and disconnects in finally.
                    if (event.kind() == AssistantProgressEventDto.Kind.COMPLETE) break;
                }
            } catch (Exception ignored) {
                // Events only show progress; the job's own status decides the outcome.
            } finally {
                connection.disconnect();
            }
        }, "assistant-events");
        // A daemon thread, so a stream left open does not keep the process alive.
        reader.setDaemon(true);
        reader.start();
        // Closing the returned handle disconnects from outside, which makes the blocked readLine
        // fail and lets the thread end quietly.
        return connection::disconnect;
    }

    public List<AssistantJobDto> conversationDto(String conversationId) throws Exception {
        return conversationDto(conversationId, false);
    }

    public List<AssistantJobDto> conversationDto(String conversationId, boolean repliesOnly) throws Exception {
        // replies=true is added only when repliesOnly is set; query drops the null otherwise.
        return AssistantJobDto.decodeList((JSONArray) get(query(API + "/assistant/conversations/" + e(conversationId)
                + "/jobs", "replies", repliesOnly ? "true" : null)));
    }

    public ConversationResume resumeConversation(String conversationId) throws Exception {
        JSONObject value = (JSONObject) get(API + "/assistant/conversations/" + e(conversationId) + "/resume");
        // A missing expired flag or items array throws JSONException.
        return new ConversationResume(value.getBoolean("expired"), AssistantJobDto.decodeList(value.getJSONArray("items")));
    }

    public FollowUpNotificationsDto followUpNotifications() throws Exception {
        return FollowUpNotificationsDto.decode((JSONObject) get(API + "/assistant/follow-ups"));
    }

    public AssistantTurnDto assistantOperationDto(String operationId) throws Exception {
        return AssistantTurnDto.decode((JSONObject) get(API + "/assistant/operations/" + e(operationId)));
    }

    public AssistantTurnDto openAssistantForDto(String contextType, String contextId) throws Exception {
        return AssistantTurnDto.decode((JSONObject) get(API + "/assistant/contexts/" + e(contextType) + "/" + e(contextId)));
    }

    public AssistantTurnDto prepareAssistantActDto(String kind, String targetId, String operation) throws Exception {
        return prepareAssistantActDto(kind, targetId, operation, null);
    }

    public AssistantTurnDto prepareAssistantActDto(String kind, String targetId, String operation,
                                                   JSONObject arguments) throws Exception {
        return act("prepare", kind, targetId, operation, arguments);
    }

    /** A FAILED turn is thrown as AssistantTaskFailureException carrying its code. */
    public AssistantTurnDto commitAssistantActDto(String kind, String targetId, String operation,
                                                  JSONObject arguments) throws Exception {
        // FAILED turns become exceptions here, so callers only receive turns in other states.
        AssistantTurnDto turn = act("commit", kind, targetId, operation, arguments);
        if (turn.status() == OperationStatusDto.FAILED)
            throw new AssistantTaskFailureException(turn.error().isBlank() ? turn.message() : turn.error(), turn.code());
        return turn;
    }

    private AssistantTurnDto act(String step, String kind, String targetId, String operation,
                                 JSONObject arguments) throws Exception {
        // arguments default to an empty object, and their clientOpId, if present, is copied to the
        // top level so supplied picks it as the Idempotency-Key.
        return turn(post(API + "/assistant/acts/" + step, json("kind", kind, "targetId", targetId,
                "operation", operation, "arguments", arguments == null ? new JSONObject() : arguments,
                "clientOpId", arguments == null ? null : arguments.optString("clientOpId", null))));
    }

    public AssistantTurnDto confirmOperationDto(String operationId, int version, List<String> actionIds,
                                                Map<?, ?> values, AssistantCoordinator.Listener listener) throws Exception {
        // The server answers with a job, and settle waits on it until its turn is ready.
        return settle(post(API + "/assistant/operations/" + e(operationId) + "/confirm",
                json("version", version, "actionIds", actionIds, "values", values)), listener);
    }

    public AssistantTurnDto clarifyOperationControlsDto(String operationId, int version, String plan, String option,
                                                        Map<?, ?> values, AssistantCoordinator.Listener listener)
            throws Exception {
        return settle(post(API + "/assistant/operations/" + e(operationId) + "/clarify",
                json("version", version, "plan", plan, "option", option, "values", values)), listener);
    }

    public AssistantTurnDto rejectOperationDto(String operationId) throws Exception {
        // Reject and undo answer a turn directly, with no job to wait for.
        return turn(post(API + "/assistant/operations/" + e(operationId) + "/reject", null));
    }

    public AssistantTurnDto undoOperationDto(String operationId) throws Exception {
        return turn(post(API + "/assistant/operations/" + e(operationId) + "/undo", null));
    }

    public void archiveOperation(String operationId) throws Exception {
        post(API + "/assistant/operations/" + e(operationId) + "/archive", null);
    }

    public void restoreOperation(String operationId) throws Exception {
        post(API + "/assistant/operations/" + e(operationId) + "/restore", null);
    }

    public void deleteOperation(String operationId) throws Exception {
        delete(API + "/assistant/operations/" + e(operationId));
    }

    public void deleteOperations(JSONArray operationIds) throws Exception {
        // Deleting several operations is a POST to a named action, not a DELETE on the collection.
        post(API + "/assistant/operations/delete", json("operationIds", operationIds));
    }

    public OperationHistoryPageDto operationHistory(int page, boolean archivedOnly, int statusFilter) throws Exception {
        // Booleans and ints are never null, so archived and filter always appear in the query,
        // e.g. archived=false&filter=0.
        return OperationHistoryPageDto.decode((JSONObject) get(query(API + "/assistant/operations", "page", page,
                "archived", archivedOnly, "filter", statusFilter)));
    }

    /** Hands the chosen protected notes to a waiting operation; answers the job it resumes. */
    public JSONObject authorizeNotes(String operationId, int version, List<String> noteIds) throws Exception {
        // Returns the raw job object, which the caller passes to awaitAuthorizedNotes.
        return (JSONObject) post(API + "/assistant/operations/" + e(operationId) + "/note-authorization",
                json("version", version, "noteIds", noteIds));
    }

    public AssistantTurnDto awaitAuthorizedNotes(JSONObject accepted, AssistantCoordinator.Listener listener)
            throws Exception {
        return settle(accepted, listener);
    }

    /** Waits for the job an operation control answered and returns its turn. */
    private AssistantTurnDto settle(Object accepted, AssistantCoordinator.Listener listener) throws Exception {
        // accepted must be a job JSON object; any other answer fails on the cast.
        AssistantJobDto job = AssistantJobDto.decode((JSONObject) accepted);
        // Only non-blank status labels reach the listener, and unavailable is null, so recoverable
        // poll failures are retried silently.
        AssistantJobDto done = awaitAssistantTaskDto(job.id(), listener == null ? null : next -> {
            if (!next.statusLabel().isBlank()) listener.onProgress(next.statusLabel());
        }, null);
        // Called once after the wait ends, whether or not the job settled, with true as the second
        // argument.
        if (listener != null) listener.onProcess(done.steps(), true);
        // A job that ended, or ran out of time, without a turn is thrown with the job's error text
        // and code.
        if (done.resultTurn() == null) throw new AssistantTaskFailureException(done.error(), done.code());
        return done.resultTurn();
    }

    /** Decodes a turn a write answered and reports it when it carries receipts of applied work. */
    private AssistantTurnDto turn(Object value) {
        return reported(AssistantTurnDto.decode((JSONObject) value));
    }

    private AssistantTurnDto reported(AssistantTurnDto turn) {
        // Only turns with at least one action receipt are reported.
        if (identities != null && !turn.actionReceipts().isEmpty()) identities.businessWriteCompleted(turn);
        return turn;
    }

    public AssistantJobDto analyzeChecklistDraft(String draftId, String title, List<String> items) throws Exception {
        // Answers a job, which the job methods above can follow.
        return AssistantJobDto.decode((JSONObject) post(API + "/checklist-drafts/" + e(draftId) + "/analysis",
                json("title", title, "items", items)));
    }

    public ChecklistDraftDto checklistDraft(String draftId) throws Exception {
        return ChecklistDraftDto.decode((JSONObject) get(API + "/checklist-drafts/" + e(draftId)));
    }

    // ---- authentication and account

    public AuthApiDtos.Session refreshSession(String refreshToken, String device) throws Exception {
        return AuthApiDtos.Session.decode((JSONObject) post(API + "/auth/refresh",
                json("refreshToken", refreshToken, "deviceId", device)));
    }

    public AuthApiDtos.Session loginPhoneSession(String phone, String password, String device) throws Exception {
        return AuthApiDtos.Session.decode((JSONObject) post(API + "/auth/login",
                json("phone", phone, "password", password, "deviceId", device)));
    }

    public AuthApiDtos.Session loginPhoneByProof(String proofToken, String device) throws Exception {
        return AuthApiDtos.Session.decode((JSONObject) post(API + "/auth/login/proof",
                json("proofToken", proofToken, "deviceId", device)));
    }

    public AuthApiDtos.Session registerPhoneSession(String proofToken, String password, String displayName,
                                                    String device, String invitationCode) throws Exception {
        // A null invitationCode is left out of the body.
        return AuthApiDtos.Session.decode((JSONObject) post(API + "/auth/register", json("proofToken", proofToken,
                "password", password, "displayName", displayName, "deviceId", device,
                "invitationCode", invitationCode)));
    }

    public AuthApiDtos.NumberProof numberProof(String verificationToken, String phone) throws Exception {
        return AuthApiDtos.NumberProof.decode((JSONObject) post(API + "/auth/phone/number-proof",
                json("token", verificationToken, "phone", phone)));
    }

    public void resetPhonePassword(String proofToken, String password) throws Exception {
        post(API + "/auth/password/reset", json("proofToken", proofToken, "password", password));
    }

    public AuthApiDtos.PhoneSdkConfig phoneSdkConfig() throws Exception {
        return AuthApiDtos.PhoneSdkConfig.decode((JSONObject) get(API + "/auth/phone/config"));
    }

    public AuthApiDtos.FusionToken fusionAuthToken() throws Exception {
        return AuthApiDtos.FusionToken.decode((JSONObject) get(API + "/auth/phone/fusion-token"));
    }

    public void logout() throws Exception {
        post(API + "/auth/logout", null);
    }

    public String accountPhone() throws Exception {
        // Of the decoded answer only the phone is returned.
        return AuthApiDtos.AccountPhone.decode((JSONObject) get(API + "/account/phone")).phone();
    }

    public AuthApiDtos.AccountDeletion requestAccountDeletion(String password) throws Exception {
        return AuthApiDtos.AccountDeletion.decode((JSONObject) post(API + "/account/deletion", json("password", password)));
    }

    public List<SessionSecurityDto.Device> loginDevices() throws Exception {
        return SessionSecurityDto.devices((JSONArray) get(API + "/account/devices"));
    }

    public void revokeLoginDevice(String id) throws Exception {
        delete(API + "/account/devices/" + e(id));
    }

    public List<SessionSecurityDto.LoginAlert> loginAlerts() throws Exception {
        return SessionSecurityDto.alerts((JSONArray) get(API + "/account/login-alerts"));
    }

    public void acknowledgeLoginAlert(String id) throws Exception {
        post(API + "/account/login-alerts/" + e(id) + "/acknowledge", null);
    }

    public AccountPreferencesDto.QuietHours quietHours() throws Exception {
        return AccountPreferencesDto.decodeQuietHours((JSONObject) get(API + "/account/preferences/quiet-hours"));
    }

    public AccountPreferencesDto.QuietMode quietMode() throws Exception {
        return AccountPreferencesDto.decodeQuietMode((JSONObject) get(API + "/account/preferences/quiet-mode"));
    }

    public AccountPreferencesDto.QuietMode setQuietMode(boolean quiet, Instant until) throws Exception {
        // JSONObject.NULL keeps the until key as an explicit JSON null; a plain null would drop
        // it.
        return AccountPreferencesDto.decodeQuietMode((JSONObject) put(API + "/account/preferences/quiet-mode",
                json("quiet", quiet, "until", until == null ? JSONObject.NULL : until.toString())));
    }

    public String defaultReminderTime() throws Exception {
        return AccountPreferencesDto.decodeReminderTime((JSONObject) get(API + "/account/preferences/reminder-time"));
    }

    public String morningDefaultTime() throws Exception {
        return AccountPreferencesDto.decodeMorningDefaultTime((JSONObject) get(API + "/account/preferences/morning-time"));
    }

    public int defaultTravelTime() throws Exception {
        // The answer is decoded to whole minutes.
        return AccountPreferencesDto.decodeTravelMinutes((JSONObject) get(API + "/account/preferences/travel-time"));
    }

    // ---- billing and invitations

    public void checkModelQuota() throws Exception {
        get(API + "/billing/quota");
    }

    public List<BillingApiDtos.Plan> subscriptionPlans() throws Exception {
        return BillingApiDtos.plans((JSONArray) get(API + "/billing/plans"));
    }

    public BillingApiDtos.Subscription currentSubscription() throws Exception {
        return BillingApiDtos.Subscription.decode((JSONObject) get(API + "/billing/subscription"));
    }

    public BillingApiDtos.Usage usage() throws Exception {
        return BillingApiDtos.Usage.decode((JSONObject) get(API + "/billing/usage"));
    }

    public BillingApiDtos.PaymentStatus paymentStatus() throws Exception {
        return BillingApiDtos.PaymentStatus.decode((JSONObject) get(API + "/billing/payment-status"));
    }

    public List<BillingApiDtos.Order> subscriptionOrders() throws Exception {
        // The list helper requires the answer to be a JSON array of objects.
        return list(get(API + "/billing/orders"), BillingApiDtos.Order::decode);
    }

    public BillingApiDtos.Order subscriptionOrder(String orderId) throws Exception {
        return BillingApiDtos.Order.decode((JSONObject) get(API + "/billing/orders/" + e(orderId)));
    }

    public BillingApiDtos.Order createSubscriptionOrder(String planCode) throws Exception {
        return BillingApiDtos.Order.decode((JSONObject) post(API + "/billing/orders", json("planCode", planCode)));
    }

    public BillingApiDtos.Order checkoutSubscriptionOrder(String orderId) throws Exception {
        return BillingApiDtos.Order.decode((JSONObject) post(API + "/billing/orders/" + e(orderId) + "/checkout", null));
    }

    public BillingApiDtos.Order cancelSubscriptionOrder(String orderId) throws Exception {
        return BillingApiDtos.Order.decode((JSONObject) post(API + "/billing/orders/" + e(orderId) + "/cancel", null));
    }

    public void deleteSubscriptionOrder(String orderId) throws Exception {
        delete(API + "/billing/orders/" + e(orderId));
    }

    public BillingApiDtos.Pickup subscriptionPickup(String orderId) throws Exception {
        return BillingApiDtos.Pickup.decode((JSONObject) get(API + "/billing/orders/" + e(orderId) + "/pickup"));
    }

    public void retainSubscriptionPickup(String orderId, String contact, String password, String merchantOrderNo,
                                         String paymentUrl) throws Exception {
        // PUT replaces the pickup details of the order as a whole.
        put(API + "/billing/orders/" + e(orderId) + "/pickup", json("contact", contact, "password", password,
                "merchantOrderNo", merchantOrderNo, "paymentUrl", paymentUrl));
    }

    public BillingApiDtos.Order activateSubscription(String code, String orderId, String merchantOrderNo)
            throws Exception {
        return BillingApiDtos.Order.decode((JSONObject) post(API + "/billing/activations",
                json("code", code, "orderId", orderId, "merchantOrderNo", merchantOrderNo)));
    }

    public List<BillingApiDtos.Invitation> invitations() throws Exception {
        return BillingApiDtos.invitations((JSONArray) get(API + "/billing/invitations"));
    }

    public BillingApiDtos.InvitationBenefits invitationBenefits() throws Exception {
        return BillingApiDtos.InvitationBenefits.decode((JSONObject) get(API + "/billing/invitations/benefits"));
    }

    public BillingApiDtos.PersonalInvitationCode personalInvitationCode() throws Exception {
        return BillingApiDtos.PersonalInvitationCode.decode((JSONObject) get(API + "/billing/invitations/code"));
    }

    public BillingApiDtos.PersonalInvitationCode rotateInvitationCode() throws Exception {
        // POST to the same path the GET reads, which gives a new code.
        return BillingApiDtos.PersonalInvitationCode.decode((JSONObject) post(API + "/billing/invitations/code", null));
    }

    public BillingApiDtos.InvitationAccepted redeemInvitation(String code) throws Exception {
        return BillingApiDtos.InvitationAccepted.decode((JSONObject) post(API + "/billing/invitations/redeem",
                json("code", code)));
    }

    // ---- app release

    public AppReleaseDto appRelease() throws Exception {
        return AppReleaseDto.decode((JSONObject) get(API + "/app/releases/latest"));
    }

    /** Resolves a release's server path ("/...") against the base URL. */
    public String apkUrl(String path) {
        // Rejects null, paths without a leading "/", paths starting with "//" and any path
        // containing ".."; for example "/files/app.apk" becomes the base URL followed by that
        // path.
        if (path == null || !path.startsWith("/") || path.startsWith("//") || path.contains(".."))
            throw new IllegalArgumentException("invalid apk path");
        // URI.create also throws IllegalArgumentException if the joined text is not a valid URI.
        return URI.create(baseUrl + path).toString();
    }

    // ---- notes, folders, lists

    public List<StickyNoteDto> notes() throws Exception {
        return StickyNoteDto.decodeList((JSONArray) get(API + "/notes"));
    }

    public StickyNoteDto note(String id) throws Exception {
        return StickyNoteDto.decode((JSONObject) get(API + "/notes/" + e(id)));
    }

    public void moveNoteToFolder(String noteId, String folderId) throws Exception {
        // A null folderId is sent as an explicit JSON null instead of being left out.
        put(API + "/notes/" + e(noteId) + "/folder", json("folderId", folderId == null ? JSONObject.NULL : folderId));
    }

    public List<NoteFolderDto> noteFolders() throws Exception {
        return NoteFolderDto.decodeList((JSONArray) get(API + "/note-folders"));
    }

    /** Creates or renames; a new folder keeps the id the client chose. */
    public void saveNoteFolder(String folderId, String name) throws Exception {
        // The id is in the path of the PUT, so the same call creates or renames.
        put(API + "/note-folders/" + e(folderId), json("name", name));
    }

    public void deleteNoteFolder(String folderId) throws Exception {
        delete(API + "/note-folders/" + e(folderId));
    }

    public JSONObject noteDeviceChallenge(String folder, String publicKey) throws Exception {
        // The folder is URL-encoded as a path segment; the answer is returned as raw JSON.
        return (JSONObject) post(API + "/notes/protected/" + e(folder) + "/challenge", json("publicKey", publicKey));
    }

    public JSONObject unlockNotes(String folder, String challengeId, String signature) throws Exception {
        return (JSONObject) post(API + "/notes/protected/" + e(folder) + "/unlock",
                json("challengeId", challengeId, "signature", signature));
    }

    public void lockNotes(String folder) throws Exception {
        post(API + "/notes/protected/" + e(folder) + "/lock", null);
    }

    public List<StickyNoteDto> protectedNotes(String folder) throws Exception {
        return StickyNoteDto.decodeList((JSONArray) get(API + "/notes/protected/" + e(folder)));
    }

    /** A null id creates the note. */
    public StickyNoteDto saveProtectedNote(String folder, String id, String title, String body) throws Exception {
        JSONObject note = json("title", title, "content", body);
        // Without an id the note is POSTed to the folder collection; with one, that note is
        // replaced by PUT.
        return StickyNoteDto.decode((JSONObject) (id == null ? post(API + "/notes/protected/" + e(folder), note)
                : put(API + "/notes/protected/" + e(folder) + "/" + e(id), note)));
    }

    public void deleteProtectedNote(String folder, String id) throws Exception {
        delete(API + "/notes/protected/" + e(folder) + "/" + e(id));
    }

    public List<ChecklistOverviewDto> listOverview() throws Exception {
        return ChecklistOverviewDto.decodeList((JSONArray) get(API + "/lists/overview"));
    }

    public ChecklistDto list(String id) throws Exception {
        return ChecklistDto.decode((JSONObject) get(API + "/lists/" + e(id)));
    }

    public List<ChecklistItemDto> listItems(String listId) throws Exception {
        return ChecklistItemDto.decodeList((JSONArray) get(API + "/lists/" + e(listId) + "/items"));
    }

    public ChecklistItemDto setListItemDone(String itemId, boolean done, String clientOpId, long expectedVersion)
            throws Exception {
        // expectedVersion and clientOpId go with the new done flag; the clientOpId becomes the
        // Idempotency-Key.
        return ChecklistItemDto.decode((JSONObject) put(API + "/lists/items/" + e(itemId) + "/done",
                json("done", done, "expectedVersion", expectedVersion, "clientOpId", clientOpId)));
    }

    public DecisionDto decision(String id) throws Exception {
        return DecisionDto.decode((JSONObject) get(API + "/decisions/" + e(id)));
    }

    public List<DecisionDto> decisions() throws Exception {
        return list(get(API + "/decisions"), DecisionDto::decode);
    }

    public ExpiryDto expiry(String id) throws Exception {
        return ExpiryDto.decode((JSONObject) get(API + "/expiries/" + e(id)));
    }

    public List<ExpiryDto> expiries() throws Exception {
        return ExpiryDto.decodeList((JSONArray) get(API + "/expiries"));
    }

    public List<WaitItemDto> waits() throws Exception {
        return WaitItemDto.decodeList((JSONArray) get(API + "/waits"));
    }

    public WaitItemDto wait(String id) throws Exception {
        return WaitItemDto.decode((JSONObject) get(API + "/waits/" + e(id)));
    }

    public DeskDto desk() throws Exception {
        return DeskDto.decode((JSONObject) get(API + "/desk"));
    }

    public MessageDraftDto messageDraft(String id) throws Exception {
        return MessageDraftDto.decode((JSONObject) get(API + "/message-drafts/" + e(id)));
    }

    public MessageDraftDto saveMessageDraft(String id, String body, String expectedBody) throws Exception {
        // expectedBody is sent beside the new body.
        return MessageDraftDto.decode((JSONObject) put(API + "/message-drafts/" + e(id),
                json("body", body, "expectedBody", expectedBody)));
    }

    // ---- ledger

    public List<LedgerBookDto> ledgerBooks() throws Exception {
        // "books" is a named segment here, not an entry id.
        return LedgerBookDto.decodeList((JSONArray) get(API + "/ledgers/books"));
    }

    public List<LedgerTrashDto> ledgerBookTrash() throws Exception {
        return LedgerTrashDto.decodeList((JSONArray) get(API + "/ledgers/books/trash"));
    }

    public LedgerEntryDto ledger(String id) throws Exception {
        return LedgerEntryDto.decode((JSONObject) get(API + "/ledgers/" + e(id)));
    }

    public LedgerDashboardDto ledgerDashboard(String periodType, String anchor, String bookId) throws Exception {
        return LedgerDashboardDto.decode((JSONObject) get(query(API + "/ledgers/dashboard",
                "periodType", periodType, "anchor", anchor, "bookId", bookId)));
    }

    public List<LedgerCategory> ledgerCategories() throws Exception {
        return list(get(API + "/ledgers/categories"), LedgerCategory::decode);
    }

    /** A null id creates the category. */
    public LedgerCategory saveLedgerCategory(String id, String entryType, String name) throws Exception {
        JSONObject category = json("entryType", entryType, "name", name);
        // Same choice as saveProtectedNote: POST to the collection without an id, PUT to the item
        // with one.
        return LedgerCategory.decode((JSONObject) (id == null ? post(API + "/ledgers/categories", category)
                : put(API + "/ledgers/categories/" + e(id), category)));
    }

    public void deleteLedgerCategory(String id) throws Exception {
        delete(API + "/ledgers/categories/" + e(id));
    }

    public List<LedgerCategory> reorderLedgerCategories(String entryType, List<String> categoryIds) throws Exception {
        // The answer is the reordered list of categories.
        return list(put(API + "/ledgers/categories/order", json("entryType", entryType, "categoryIds", categoryIds)),
                LedgerCategory::decode);
    }

    public List<LedgerSharingDto.Summary> ledgerShares() throws Exception {
        return LedgerSharingDto.summaries((JSONArray) get(API + "/ledgers/shares"));
    }

    /** A blank bookId shares a new book. */
    public LedgerSharingDto.Summary inviteLedgerShare(String phone, String name, String bookId) throws Exception {
        // A null bookId is left out of the body.
        return LedgerSharingDto.summary((JSONObject) post(API + "/ledgers/shares",
                json("phone", phone, "name", name, "bookId", bookId)));
    }

    public LedgerSharingDto.Summary acceptLedgerShare(String id) throws Exception {
        return LedgerSharingDto.summary((JSONObject) post(API + "/ledgers/shares/" + e(id) + "/accept", null));
    }

    public void blockLedgerInvitation(String id) throws Exception {
        post(API + "/ledgers/shares/" + e(id) + "/block", null);
    }

    public void revokeLedgerShare(String id) throws Exception {
        delete(API + "/ledgers/shares/" + e(id));
    }

    public LedgerSharingDto.InvitationPreferences ledgerInvitationPreferences() throws Exception {
        return LedgerSharingDto.invitationPreferences((JSONObject) get(API + "/ledgers/shares/preferences"));
    }

    public LedgerSharingDto.InvitationPreferences setLedgerInvitationsAccepting(boolean accepting) throws Exception {
        return LedgerSharingDto.invitationPreferences((JSONObject) put(API + "/ledgers/shares/preferences",
                json("accepting", accepting)));
    }

    public LedgerSharingDto.InvitationPreferences unblockLedgerInvitationSender(String userId) throws Exception {
        // The DELETE answer is decoded as the updated preferences.
        return LedgerSharingDto.invitationPreferences((JSONObject) delete(API + "/ledgers/shares/preferences/blocked/"
                + e(userId)));
    }

    public LedgerSharingDto.Book sharedLedgerBook(String bookId) throws Exception {
        return LedgerSharingDto.book((JSONObject) get(API + "/ledgers/shares/books/" + e(bookId)));
    }

    public void endLedgerSharing(String bookId) throws Exception {
        delete(API + "/ledgers/shares/books/" + e(bookId));
    }

    public List<LedgerSharingDto.Settlement> sharedLedgerSettlements(String bookId) throws Exception {
        return LedgerSharingDto.settlements((JSONArray) get(API + "/ledgers/shares/books/" + e(bookId) + "/settlements"));
    }

    public List<LedgerSharingDto.PendingSettlement> pendingLedgerSettlements() throws Exception {
        return LedgerSharingDto.pendingSettlements((JSONArray) get(API + "/ledgers/shares/settlements/pending"));
    }

    public LedgerSharingDto.Settlement approveLedgerSettlement(String bookId, String settlementId) throws Exception {
        return LedgerSharingDto.settlement((JSONObject) post(API + "/ledgers/shares/books/" + e(bookId)
                + "/settlements/" + e(settlementId) + "/approve", null));
    }

    public void cancelLedgerSettlement(String bookId, String settlementId) throws Exception {
        post(API + "/ledgers/shares/books/" + e(bookId) + "/settlements/" + e(settlementId) + "/cancel", null);
    }

    public ScreenshotLedgerReceipt recordLedgerScreenshot(byte[] image, String bookId, String requestId) throws Exception {
        // Multipart upload with bookId and requestId as text fields and the image as one file part
        // named "screenshot"; requestId becomes the Idempotency-Key.
        return ScreenshotLedgerReceipt.decode((JSONObject) upload(API + "/ledgers/screenshots",
                json("bookId", bookId, "requestId", requestId), List.of(new Part("screenshot", "application/octet-stream", image))));
    }

    public ScreenshotLedgerReceipt screenshotLedgerResult(String requestId) throws Exception {
        return ScreenshotLedgerReceipt.decode((JSONObject) get(API + "/ledgers/screenshots/" + e(requestId)));
    }

    public ScreenshotReview screenshotLedgerReview(String resultId) throws Exception {
        return ScreenshotReview.decode((JSONObject) get(API + "/ledgers/screenshots/" + e(resultId) + "/review"));
    }

    /** No selections and a blank book discard the screenshot. */
    public ScreenshotLedgerReceipt confirmScreenshotLedger(String resultId, List<ScreenshotSelection> selections,
                                                           String bookId) throws Exception {
        JSONArray rows = new JSONArray();
        // Each selection becomes a JSON object; an empty list sends an empty array.
        for (ScreenshotSelection row : selections) rows.put(json("id", row.id(), "occurredDate", row.occurredDate(),
                "approvedDuplicate", row.approvedDuplicate()));
        return ScreenshotLedgerReceipt.decode((JSONObject) post(API + "/ledgers/screenshots/" + e(resultId) + "/confirm",
                json("bookId", bookId, "selections", rows)));
    }

    // ---- schedules and calendars

    public ScheduleDto schedule(String id) throws Exception {
        return ScheduleDto.decode((JSONObject) get(API + "/schedules/" + e(id)));
    }

    public List<ScheduleDto> schedulesForSync() throws Exception {
        return ScheduleDto.decodeList((JSONArray) get(API + "/schedules/sync"));
    }

    public List<ScheduleDto> openSchedules() throws Exception {
        return ScheduleDto.decodeList((JSONArray) get(API + "/schedules/open"));
    }

    public List<ScheduleDto> deferredSchedules() throws Exception {
        return ScheduleDto.decodeList((JSONArray) get(API + "/schedules/deferred"));
    }

    public void completeSchedule(String id) throws Exception {
        post(API + "/schedules/" + e(id) + "/complete", null);
    }

    public ScheduleDto rescheduleSchedule(String id, String startAt) throws Exception {
        // PUT on the start field of the schedule; startAt is sent exactly as given.
        return ScheduleDto.decode((JSONObject) put(API + "/schedules/" + e(id) + "/start", json("startAt", startAt)));
    }

    public ConflictResolutionDto conflictResolution(String pair) throws Exception {
        return ConflictResolutionDto.decode((JSONObject) get(API + "/schedule-conflicts/" + e(pair)));
    }

    public ConflictResolutionDto applyConflictResolution(String pair, String revision,
                                                         ConflictResolutionDto.Option option) throws Exception {
        // The option's start and end go as their toString text, together with the revision.
        return ConflictResolutionDto.decode((JSONObject) post(API + "/schedule-conflicts/" + e(pair) + "/apply",
                json("revision", revision, "scheduleId", option.scheduleId(), "startAt", option.startAt().toString(),
                        "endAt", option.endAt().toString())));
    }

    public CalendarDayDto calendarDay(LocalDate date) throws Exception {
        // LocalDate.toString gives the ISO form yyyy-MM-dd; the client's timezone goes through
        // ZoneId.of, which throws for an unknown zone id.
        return CalendarDayDto.decode((JSONObject) get(API + "/calendar/days/" + date), date, ZoneId.of(timezone));
    }

    public CalendarMonthDto calendarMonth(YearMonth month) throws Exception {
        // YearMonth.toString gives the form yyyy-MM.
        return CalendarMonthDto.decode((JSONObject) get(API + "/calendar/months/" + month));
    }

    public List<CalendarDto> calendars() throws Exception {
        return CalendarDto.decodeList((JSONArray) get(API + "/calendars"));
    }

    public byte[] exportCalendarIcs() throws Exception {
        // Goes through bytes, so with a local store a saved copy is returned without a request.
        return bytes(API + "/calendars/export.ics");
    }

    public List<DeviceCalendarLinkDto> deviceCalendarLinks() throws Exception {
        return DeviceCalendarLinkDto.decode((JSONArray) get(API + "/calendars/device-links"));
    }

    public void replaceDeviceCalendarEvent(String scheduleId, String calendarExternalId, String previousEventId,
                                           String eventId) throws Exception {
        // The schedule id is the path item; the calendar, previous event and new event ids go in
        // the body, nulls left out.
        put(API + "/calendars/device-links/" + e(scheduleId), json("calendarExternalId", calendarExternalId,
                "previousEventId", previousEventId, "eventId", eventId));
    }

    public List<RecurringScheduleDto> recurringSchedules() throws Exception {
        return RecurringScheduleDto.decodeList((JSONArray) get(API + "/recurring-schedules"));
    }

    public RecurringScheduleDto recurringSchedule(String id) throws Exception {
        return RecurringScheduleDto.decode((JSONObject) get(API + "/recurring-schedules/" + e(id)));
    }

    // ---- people, memories, occasions, private cycles

    public List<PersonDto> people() throws Exception {
        return PersonDto.decodeList((JSONArray) get(API + "/people"));
    }

    public PersonDto person(String id) throws Exception {
        return PersonDto.decode((JSONObject) get(API + "/people/" + e(id)));
    }

    public List<MemoryFactDto> memories(String personId) throws Exception {
        return MemoryFactDto.decodeList((JSONArray) get(API + "/people/" + e(personId) + "/memories"));
    }

    public MemoryFactDto memory(String id) throws Exception {
        return MemoryFactDto.decode((JSONObject) get(API + "/memories/" + e(id)));
    }

    public ProfileQuestionsDto profileQuestions(String personId) throws Exception {
        return ProfileQuestionsDto.decode((JSONObject) get(API + "/people/" + e(personId) + "/profile-questions"));
    }

    public List<SelfMemoryDto> selfMemories() throws Exception {
        return SelfMemoryDto.decodeList((JSONArray) get(API + "/self-memories"));
    }

    public List<EventMemoryDto> eventMemories() throws Exception {
        return EventMemoryDto.decodeList((JSONArray) get(API + "/event-memories"));
    }

    public List<SpecialDateDto> specialDates() throws Exception {
        return list(get(API + "/special-dates"), SpecialDateDto::decode);
    }

    public List<OccasionDto> briefing() throws Exception {
        return OccasionDto.decodeBriefing((JSONObject) get(API + "/occasions/briefing"), null);
    }

    public List<OccasionDto> briefing(int days) throws Exception {
        // days is an int, so it is always added to the query.
        return OccasionDto.decodeBriefing((JSONObject) get(query(API + "/occasions/briefing", "days", days)), null);
    }

    public OccasionDto occasion(String id) throws Exception {
        return OccasionDto.decode((JSONObject) get(API + "/occasions/" + e(id)));
    }

    public String occasionProgress(String id) throws Exception {
        // Only the status field of the answer is kept; getString throws if it is missing.
        return ((JSONObject) get(API + "/occasions/" + e(id) + "/progress")).getString("status");
    }

    public List<ScheduleDto> occasionStages(String id) throws Exception {
        return ScheduleDto.decodeList((JSONArray) get(API + "/occasions/" + e(id) + "/stages"));
    }

    public void setOccasionRemindersSkipped(String id, boolean skipped) throws Exception {
        put(API + "/occasions/" + e(id) + "/reminders", json("skipped", skipped));
    }

    public List<PrivateCycleDto.Display> privateCycleDisplays() throws Exception {
        return PrivateCycleDto.decodeDisplays((JSONArray) get(API + "/private-cycles/displays"));
    }

    public void ignorePrivateCycleDisplay(PrivateCycleDto.Display display) throws Exception {
        // cycleStart is sent as its toString text.
        post(API + "/private-cycles/" + e(display.id()) + "/displays/ignore",
                json("cycleStart", display.cycleStart().toString()));
    }

    public PrivateCycleDto privateCycle(String id) throws Exception {
        return PrivateCycleDto.decodeDetail((JSONObject) get(API + "/private-cycles/" + e(id)));
    }

    public PrivateCycleDto privateCycleForPerson(String personId) throws Exception {
        return PrivateCycleDto.decodeDetail((JSONObject) get(API + "/people/" + e(personId) + "/private-cycle"));
    }

    public PrivateCycleDto createPrivateCycle(String subjectType, String personId, String startDate, String endDate,
                                              Integer typicalCycleDays, String clientOpId) throws Exception {
        // A null typicalCycleDays or clientOpId is left out of the body.
        return PrivateCycleDto.decodeDetail((JSONObject) post(API + "/private-cycles", json("subjectType", subjectType,
                "personId", personId, "startDate", startDate, "endDate", endDate,
                "typicalCycleDays", typicalCycleDays, "clientOpId", clientOpId)));
    }

    public PrivateCycleDto addPrivateCycleRecord(String id, String startDate, String endDate,
                                                 String supersedesRecordId, String clientOpId) throws Exception {
        return PrivateCycleDto.decodeDetail((JSONObject) post(API + "/private-cycles/" + e(id) + "/records",
                json("startDate", startDate, "endDate", endDate, "supersedesRecordId", supersedesRecordId,
                        "clientOpId", clientOpId)));
    }

    public void retractPrivateCycleRecord(String id, String recordId) throws Exception {
        delete(API + "/private-cycles/" + e(id) + "/records/" + e(recordId));
    }

    /** Only the non-null fields change. */
    public PrivateCycleDto updatePrivateCycle(String id, Integer typicalCycleDays, Boolean enabled) throws Exception {
        // With both arguments null the body is an empty JSON object.
        return PrivateCycleDto.decodeDetail((JSONObject) put(API + "/private-cycles/" + e(id),
                json("typicalCycleDays", typicalCycleDays, "enabled", enabled)));
    }

    public PrivateCycleDto setPrivateCycleDisplay(String id, boolean display) throws Exception {
        return PrivateCycleDto.decodeDetail((JSONObject) put(API + "/private-cycles/" + e(id) + "/display",
                json("display", display)));
    }

    public void deletePrivateCycle(String id) throws Exception {
        delete(API + "/private-cycles/" + e(id));
    }

    // ---- matters, inbox, rules

    public List<MatterDto> matters(boolean includeArchived) throws Exception {
        // A false flag is still sent, as includeArchived=false.
        return MatterDto.decodeList((JSONArray) get(query(API + "/matters", "includeArchived", includeArchived)));
    }

    public MatterDto matter(String id) throws Exception {
        return MatterDto.decode((JSONObject) get(API + "/matters/" + e(id)));
    }

    public List<MatterRiskDto> matterRisks(String id) throws Exception {
        return MatterRiskDto.decodeList((JSONArray) get(API + "/matters/" + e(id) + "/risks"));
    }

    public MatterPlanDto plan(String matterId) throws Exception {
        return MatterPlanDto.decode((JSONObject) get(API + "/matters/" + e(matterId) + "/plan"));
    }

    public List<MatterInboxDto> inbox(String matterId) throws Exception {
        // A null or blank matterId gives the plain inbox path.
        return MatterInboxDto.decodeList((JSONArray) get(query(API + "/inbox", "matterId", matterId)));
    }

    public MatterInboxDto inboxItem(String id) throws Exception {
        return MatterInboxDto.decode((JSONObject) get(API + "/inbox/" + e(id)));
    }

    public MatterInboxDto extractInboxItem(String id) throws Exception {
        return MatterInboxDto.decode((JSONObject) post(API + "/inbox/" + e(id) + "/extract", null));
    }

    public List<RuleDto> rules(String search) throws Exception {
        // A blank search is left out of the query.
        return RuleDto.decodeList((JSONArray) get(query(API + "/rules", "q", search)));
    }

    public RuleDto rule(String id) throws Exception {
        return RuleDto.decode((JSONObject) get(API + "/rules/" + e(id)));
    }

    // ---- materials and conversions

    public List<MaterialDto> materials(String search, String relatedType, String relatedId) throws Exception {
        return MaterialDto.decodeList((JSONArray) get(query(API + "/materials", "q", search,
                "relatedType", relatedType, "relatedId", relatedId)));
    }

    public MaterialDto material(String id) throws Exception {
        return MaterialDto.decode((JSONObject) get(API + "/materials/" + e(id)));
    }

    public MaterialReadDto readMaterial(String id, Integer version) throws Exception {
        // A null version is left out of the query.
        return MaterialReadDto.decode((JSONObject) get(query(API + "/materials/" + e(id) + "/read", "version", version)));
    }

    public List<MaterialVersionDto> materialVersions(String id) throws Exception {
        return MaterialVersionDto.decodeList((JSONArray) get(API + "/materials/" + e(id) + "/versions"));
    }

    public byte[] downloadMaterial(String id, Integer version) throws Exception {
        return bytes(query(API + "/materials/" + e(id) + "/file", "version", version));
    }

    public void reviewMaterial(String id) throws Exception {
        post(API + "/materials/" + e(id) + "/review", null);
    }

    public void deleteMaterial(String id) throws Exception {
        // The identity store hears of the deletion only after the server accepted it; a failed
        // DELETE throws before this line.
        delete(API + "/materials/" + e(id));
        if (identities != null) identities.materialsDeleted(List.of(id));
    }

    /** Deletes one by one and stops at the first failure, which the result carries. */
    public MaterialDeletionResult deleteMaterials(List<String> ids) {
        // For ids a, b and c where b fails, the result has deleted [a], remaining [b, c] and b's
        // exception; this method itself never throws.
        List<String> deleted = new ArrayList<>();
        for (String id : ids) {
            try {
                deleteMaterial(id);
                deleted.add(id);
            } catch (Exception failure) {
                // subList starts at the failing id, which counts as remaining.
                return new MaterialDeletionResult(deleted, ids.subList(deleted.size(), ids.size()), failure);
            }
        }
        return new MaterialDeletionResult(deleted, List.of(), null);
    }

    public List<MaterialTaskDto> materialTasks(String relatedType, String relatedId) throws Exception {
        return MaterialTaskDto.decodeList((JSONArray) get(query(API + "/material-tasks",
                "relatedType", relatedType, "relatedId", relatedId)));
    }

    public MaterialTaskDto materialTask(String id) throws Exception {
        return MaterialTaskDto.decode((JSONObject) get(API + "/material-tasks/" + e(id)));
    }

    public void deleteMaterialTask(String id) throws Exception {
        delete(API + "/material-tasks/" + e(id));
    }

    public MaterialTaskDto createFileMaterial(File file, String filename, String mediaType, String title,
                                              String relatedType, String relatedId, String requestId) throws Exception {
        // The whole file is read into memory; a null media type falls back to
        // application/octet-stream.
        return MaterialTaskDto.decode((JSONObject) upload(API + "/material-tasks/file", json("title", title,
                "relatedType", relatedType, "relatedId", relatedId, "requestId", requestId),
                List.of(new Part(filename, mediaType == null ? "application/octet-stream" : mediaType, read(file)))));
    }

    public MaterialTaskDto createTextMaterial(String title, String body, String format, String relatedType,
                                              String relatedId) throws Exception {
        return MaterialTaskDto.decode((JSONObject) post(API + "/material-tasks/text", json("title", title,
                "body", body, "format", format, "relatedType", relatedType, "relatedId", relatedId)));
    }

    public MaterialTaskDto createUrlMaterial(String url, String title, String relatedType, String relatedId)
            throws Exception {
        return MaterialTaskDto.decode((JSONObject) post(API + "/material-tasks/url", json("url", url,
                "title", title, "relatedType", relatedType, "relatedId", relatedId)));
    }

    public List<FileConversionDto> fileConversions() throws Exception {
        return FileConversionDto.decodeList((JSONArray) get(API + "/conversions"));
    }

    public void convertFiles(List<File> files, List<String> names, String format, String requestId) throws Exception {
        List<Part> parts = new ArrayList<>();
        // names are matched to files by index, so names needs at least as many entries as files.
        for (int i = 0; i < files.size(); i++) parts.add(new Part(names.get(i), "application/octet-stream", read(files.get(i))));
        // The answer is parsed and then discarded.
        upload(API + "/conversions", json("format", format, "requestId", requestId), parts);
    }

    public byte[] downloadConversion(String id) throws Exception {
        return bytes(API + "/conversions/" + e(id) + "/file");
    }

    // ---- essay reviews

    public EssayReviewDto.Config essayReviewConfig() throws Exception {
        return EssayReviewDto.Config.decode((JSONObject) get(API + "/essay-reviews/config"));
    }

    public List<EssayReviewDto.Batch> essayBatches() throws Exception {
        return list(get(API + "/essay-reviews/batches"), EssayReviewDto.Batch::decode);
    }

    public EssayReviewDto.Batch essayBatch(String batchId) throws Exception {
        return EssayReviewDto.Batch.decode((JSONObject) get(API + "/essay-reviews/batches/" + e(batchId)));
    }

    public EssayReviewDto.Batch essayBatchForReview(String reviewId) throws Exception {
        return EssayReviewDto.Batch.decode((JSONObject) get(API + "/essay-reviews/" + e(reviewId) + "/batch"));
    }

    public EssayReviewDto.Batch openEssayBatch(String requestId) throws Exception {
        return EssayReviewDto.Batch.decode((JSONObject) post(API + "/essay-reviews/batches", json("requestId", requestId)));
    }

    public void closeEssayBatch(String batchId) throws Exception {
        post(API + "/essay-reviews/batches/" + e(batchId) + "/close", null);
    }

    public EssayReviewDto.Review createEssayReview(String requestId, String batchId) throws Exception {
        return EssayReviewDto.Review.decode((JSONObject) post(API + "/essay-reviews",
                json("requestId", requestId, "batchId", batchId)));
    }

    public EssayReviewDto.Review essayReview(String id) throws Exception {
        return EssayReviewDto.Review.decode((JSONObject) get(API + "/essay-reviews/" + e(id)));
    }

    public EssayReviewDto.Review renameEssayReview(String id, String title) throws Exception {
        return EssayReviewDto.Review.decode((JSONObject) put(API + "/essay-reviews/" + e(id) + "/title", json("title", title)));
    }

    public EssayReviewDto.Review selectEssayReviewGrade(String id, int grade) throws Exception {
        return EssayReviewDto.Review.decode((JSONObject) put(API + "/essay-reviews/" + e(id) + "/grade", json("grade", grade)));
    }

    public EssayReviewDto.Page uploadEssayReviewPage(String id, String requestId, File image) throws Exception {
        // The part takes the file's own name and a fixed image/jpeg type.
        return EssayReviewDto.Page.decode((JSONObject) upload(API + "/essay-reviews/" + e(id) + "/pages",
                json("requestId", requestId), List.of(new Part(image.getName(), "image/jpeg", read(image)))));
    }

    public EssayReviewDto.Page replaceEssayReviewPage(String id, String pageId, String clientReplaceId, File image)
            throws Exception {
        // clientReplaceId is sent as requestId, so it becomes the Idempotency-Key of the
        // replacement.
        return EssayReviewDto.Page.decode((JSONObject) upload(API + "/essay-reviews/" + e(id) + "/pages/" + e(pageId)
                + "/replace", json("requestId", clientReplaceId), List.of(new Part(image.getName(), "image/jpeg", read(image)))));
    }

    public void deleteEssayReviewPage(String id, String pageId) throws Exception {
        delete(API + "/essay-reviews/" + e(id) + "/pages/" + e(pageId));
    }

    public void orderEssayReviewPages(String id, List<String> pageIds) throws Exception {
        put(API + "/essay-reviews/" + e(id) + "/pages/order", json("pageIds", pageIds));
    }

    public byte[] essayReviewImage(String id, String pageId) throws Exception {
        return bytes(API + "/essay-reviews/" + e(id) + "/pages/" + e(pageId) + "/image");
    }

    public EssayReviewDto.Review submitEssayReview(String id) throws Exception {
        return EssayReviewDto.Review.decode((JSONObject) post(API + "/essay-reviews/" + e(id) + "/submit", null));
    }

    public EssayReviewDto.Review updateEssayReview(String id, EssayReviewDto.EditRequest request) throws Exception {
        return EssayReviewDto.Review.decode((JSONObject) put(API + "/essay-reviews/" + e(id), request.encode()));
    }

    public void approveEssayReview(String id) throws Exception {
        post(API + "/essay-reviews/" + e(id) + "/approve", null);
    }

    public void reanalyzeEssayReview(String id, int grade) throws Exception {
        post(API + "/essay-reviews/" + e(id) + "/reanalyze", json("grade", grade));
    }

    public void retryEssayReview(String id, int grade) throws Exception {
        post(API + "/essay-reviews/" + e(id) + "/retry", json("grade", grade));
    }

    public EssayReviewDto.DeleteResult deleteEssayReview(String id) throws Exception {
        // The DELETE answer is decoded into the delete result.
        return EssayReviewDto.DeleteResult.decode((JSONObject) delete(API + "/essay-reviews/" + e(id)));
    }

    // ---- notices

    public List<NoticeDto> notices() throws Exception {
        return list(get(API + "/notices"), NoticeDto::decode);
    }

    public NoticeDto notice(String id) throws Exception {
        return NoticeDto.decode((JSONObject) get(API + "/notices/" + e(id)));
    }

    public byte[] noticeImage(String id) throws Exception {
        return bytes(API + "/notices/" + e(id) + "/image");
    }

    public byte[] noticePreview(String id) throws Exception {
        return bytes(API + "/notices/" + e(id) + "/preview");
    }

    public byte[] noticeVoice(String id) throws Exception {
        return bytes(API + "/notices/" + e(id) + "/voice");
    }

    public NoticeDto createNotice(String title, String body, File image, String requestId) throws Exception {
        // Without an image the request is still multipart, with text fields only.
        return NoticeDto.decode((JSONObject) upload(API + "/notices", json("title", title, "body", body,
                "requestId", requestId), image == null ? List.of() : List.of(new Part("image", "image/jpeg", read(image)))));
    }

    public NoticeDto createVoiceNotice(String title, File audio, String recordingSession, String requestId)
            throws Exception {
        // The audio always goes under the file name voice.wav with type audio/wav.
        return NoticeDto.decode((JSONObject) upload(API + "/notices/voice", json("title", title,
                "recordingSession", recordingSession, "requestId", requestId),
                List.of(new Part("voice.wav", "audio/wav", read(audio)))));
    }

    public NoticeDto updateNotice(String id, String expectedRequestId, String title, String body, File image,
                                  String requestId) throws Exception {
        // Updates go as a multipart POST to the item path, carrying expectedRequestId beside the
        // new requestId.
        return NoticeDto.decode((JSONObject) upload(API + "/notices/" + e(id), json("expectedRequestId", expectedRequestId,
                "title", title, "body", body, "requestId", requestId),
                image == null ? List.of() : List.of(new Part("image", "image/jpeg", read(image)))));
    }

    public NoticeDto sendNotice(String id) throws Exception {
        return NoticeDto.decode((JSONObject) post(API + "/notices/" + e(id) + "/send", null));
    }

    public NoticeDto endNoticeDisplay(String id) throws Exception {
        return NoticeDto.decode((JSONObject) post(API + "/notices/" + e(id) + "/end", null));
    }

    public void closeNotice(String id) throws Exception {
        post(API + "/notices/" + e(id) + "/close", null);
    }

    public void deleteNotice(String id) throws Exception {
        delete(API + "/notices/" + e(id));
    }

    public String noticePortal() throws Exception {
        // Only the url field is returned; getString throws if it is missing.
        return ((JSONObject) get(API + "/notices/portal")).getString("url");
    }

    public String noticeLoginVerificationCode(String challenge) throws Exception {
        return ((JSONObject) post(API + "/notices/portal/logins/" + e(challenge) + "/code", null)).getString("code");
    }

    public void approveNoticeLogin(String challenge) throws Exception {
        post(API + "/notices/portal/logins/" + e(challenge) + "/approve", null);
    }

    // ---- requests

    private Object post(String path, JSONObject body) throws Exception {
        // post and put differ only in the method passed to mutate.
        return mutate("POST", path, body);
    }

    private Object put(String path, JSONObject body) throws Exception {
        return mutate("PUT", path, body);
    }

    /** Removing a kept item forgets its local copy too. */
    private Object delete(String path) throws Exception {
        // The local copy is forgotten only after a 2xx answer and only for single-item paths; a
        // failed DELETE throws first and keeps it.
        Object answer = mutate("DELETE", path, null);
        if (local != null && item(path)) local.forget(path);
        return answer;
    }

    private Object mutate(String method, String path, JSONObject body) throws Exception {
        // The JSON text is sent as UTF-8, and the same text feeds the fingerprint, so an identical
        // body repeated on the same path maps to the same pending id.
        byte[] bytes = body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
        return parse(mutation(method, path, bytes, "application/json; charset=utf-8",
                body == null ? "" : body.toString(), supplied(body)));
    }

    /** Multipart POST: the fields as text parts, then each file as a "file" part. */
    private Object upload(String path, JSONObject fields, List<Part> files) throws Exception {
        // The boundary is random on each call, so the bytes differ between retries; the
        // fingerprint is therefore built from the fields' JSON and the file hashes instead of the
        // body.
        String boundary = "----secretary" + UUID.randomUUID();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder source = new StringBuilder(fields.toString());
        for (var names = fields.keys(); names.hasNext(); ) {
            String name = names.next();
            // Each field becomes a text part with the value's string form; a nested array or
            // object goes in as its JSON text.
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
                    + fields.get(name) + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        for (Part file : files) {
            // Every file part uses the field name "file", and double quotes are removed from the
            // filename so it stays inside its quoted header value.
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                    + file.filename().replace("\"", "") + "\"\r\nContent-Type: " + file.type() + "\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.write(file.bytes());
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            // Each file enters the fingerprint as a line with its SHA-256 hex, in upload order.
            source.append('\n').append(sha256(file.bytes()));
        }
        // The closing delimiter ends the multipart body.
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return parse(mutation("POST", path, out.toByteArray(), "multipart/form-data; boundary=" + boundary,
                source.toString(), supplied(fields)));
    }

    /** The caller's own id for the request: its clientOpId, else its requestId. */
    private static String supplied(JSONObject body) {
        // clientOpId takes precedence over requestId; when the body has neither, an empty string
        // goes to pendingId.
        return body == null ? "" : body.optString("clientOpId", body.optString("requestId", ""));
    }

    /**
     * Sends a write under the id MutationIdentityStore keeps for it, so a retry of the same request
     * reuses that id. The id is completed once the server answered, unless the answer asks for a
     * retry; transport failures keep it.
     */
    private byte[] mutation(String method, String path, byte[] body, String type, String source, String supplied)
            throws Exception {
        // Without an identity store, and on every auth path, the write goes out with no
        // Idempotency-Key and nothing is recorded.
        if (identities == null || path.startsWith(API + "/auth/")) return send(method, path, body, type, null);
        // The fingerprint covers method, path and body source, e.g. the hash of "POST
        // /api/v1/notices/n1/send" plus a newline for a bodiless send, so the same request
        // repeated gives the same hash.
        String fingerprint = sha256((method + " " + path + "\n" + source).getBytes(StandardCharsets.UTF_8));
        // The store returns the id to send, given the caller's own id when there is one.
        RequestIdentity identity = new RequestIdentity(fingerprint, identities.pendingId(fingerprint, supplied));
        try {
            byte[] answer = send(method, path, body, type, identity.id());
            // The id is marked complete with the store once the server answered 2xx.
            identities.complete(identity.fingerprint(), identity.id());
            return answer;
        } catch (ApiErrorException error) {
            // An error the store cannot retry completes the id; a retryable one keeps it, so a
            // resend carries the same key. IOException and SessionExpiredException are not caught
            // here and also keep it.
            if (!ToolLocalStore.canRetry(error)) identities.complete(identity.fingerprint(), identity.id());
            throw error;
        }
    }

    /**
     * Reads a path. Paths the local store keeps are remembered (and answered with its pending
     * writes applied); offline, local-only or unsynced (local-) paths are answered from the store.
     */
    private Object get(String path) throws Exception {
        // With no store, or for a path the store does not retain, the read goes straight to the
        // server unless the client is local-only.
        if (local == null || !ToolLocalStore.retains(path)) {
            if (localOnly) throw new IOException("no local copy of " + path);
            return parse(send("GET", path, null, null, null));
        }
        // The remaining steps use the canonical form of the path.
        path = local.canonicalReadPath(path);
        // In these cases no request is sent at all, and a missing copy throws IOException.
        if (localOnly || local.offline() || path.contains("/local-")) {
            Object saved = local.read(path);
            if (saved == null) throw new IOException("no local copy of " + path);
            return saved;
        }
        // Read before the request, so the store can tell whether its copy changed while the answer
        // was on its way.
        long revision = local.readRevision(path);
        Object value;
        try {
            value = parse(send("GET", path, null, null, null));
        } catch (ApiErrorException error) {
            // A 404 or 410 on a kept single item with no local changes drops the saved copy,
            // passing the revision read before the request; the error is rethrown either way.
            if ((error.httpStatus() == 404 || error.httpStatus() == 410) && item(path) && !local.hasLocalChanges(path))
                local.forgetIfCurrent(path, revision);
            throw error;
        }
        // Returns the store's result, not the parsed answer itself.
        return local.rememberAndRead(path, value, revision);
    }

    /** A file; one the store can keep is saved until its resource expires. */
    private byte[] bytes(String path) throws Exception {
        // A saved file is used even when online, before any request.
        if (local != null) {
            byte[] saved = local.files().read(path);
            if (saved != null) return saved;
        }
        if (localOnly) throw new IOException("no local copy of " + path);
        byte[] body = send("GET", path, null, null, null);
        // The downloaded file is saved under its path with the expiry the store computes for it.
        if (local != null) local.files().save(path, local.binaryExpiry(path), body);
        return body;
    }

    /**
     * A 401 goes through the refresher once and the request is resent with the new token; a
     * refused refresh or a second 401 ends the session. Other non-2xx answers throw
     * ApiErrorException.
     */
    private byte[] send(String method, String path, byte[] body, String type, String requestId) throws Exception {
        // The token actually used is captured, so the refresher gets that one even if another
        // thread replaced the field meanwhile.
        String used = token;
        Response response = exchange(method, path, body, type, requestId, used);
        // A refresh is tried only with a refresher and a non-blank token; otherwise a 401 falls
        // through to ApiErrorException below.
        if (response.status() == 401 && refresher != null && used != null && !used.isBlank()) {
            String next;
            try {
                next = refresher.refresh(used);
            } catch (SessionExpiredException expired) {
                if (rejected != null) rejected.run();
                throw expired;
            }
            // Later requests on this instance use the new token.
            token = next;
            // The resend reuses the same body and Idempotency-Key, so the server can treat both
            // attempts as one write.
            response = exchange(method, path, body, type, requestId, next);
            // A second 401, this time with the new token, ends the session.
            if (response.status() == 401) {
                if (rejected != null) rejected.run();
                throw new SessionExpiredException("登录已失效");
            }
        }
        // Any status outside 200..299, including a 401 that was not refreshed, is decoded from the
        // body text into ApiErrorException.
        if (response.status() < 200 || response.status() > 299)
            throw new ApiErrorException(ApiErrorDto.decode(response.status(),
                    new String(response.body(), StandardCharsets.UTF_8)));
        return response.body();
    }

    private Response exchange(String method, String path, byte[] body, String type, String requestId, String bearer)
            throws IOException {
        // One connection per attempt, disconnected in finally.
        HttpURLConnection connection = open(method, path, bearer, requestId);
        try {
            if (body != null) {
                // Output is enabled only for a body, so GETs and bodiless POSTs send no
                // Content-Type.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", type);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            // Bodies of 4xx and 5xx answers come from the error stream, since getInputStream
            // throws for them.
            InputStream answer = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // When the error stream is null the body is treated as empty.
            return new Response(status, answer == null ? new byte[0] : read(answer));
        } finally {
            connection.disconnect();
        }
    }

    private HttpURLConnection open(String method, String path, String bearer, String requestId) throws IOException {
        // The base URL and the path are joined as text; the path already holds the encoded ids and
        // query.
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        connection.setRequestMethod(method);
        // 15 s to connect and 60 s per read; streamAssistantJobEvents sets its own read timeout
        // afterwards.
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(60_000);
        connection.setRequestProperty("Accept", "application/json");
        // No Authorization header is sent without a token.
        if (bearer != null && !bearer.isBlank()) connection.setRequestProperty("Authorization", "Bearer " + bearer);
        if (timezone != null) connection.setRequestProperty("X-Timezone", timezone);
        if (deviceId != null) connection.setRequestProperty("X-Device-Id", deviceId);
        if (!noteAccess.isBlank()) connection.setRequestProperty("X-Note-Access", noteAccess);
        // Only writes routed through mutation with an identity store pass a requestId.
        if (requestId != null) connection.setRequestProperty("Idempotency-Key", requestId);
        return connection;
    }

    // ---- helpers

    /** A single item the local store keeps: /api/v1/<root>/<id>. */
    private static boolean item(String path) {
        // Splitting "/api/v1/notes/abc" on "/" gives an empty first piece plus four segments, five
        // in all; "/api/v1/notes" gives four and "/api/v1/notes/abc/items" six, so only a single
        // id under the root counts.
        return ToolLocalStore.retains(path) && !path.contains("?") && path.split("/").length == 5;
    }

    private static Object parse(byte[] body) throws JSONException {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        // An empty or whitespace body yields null; otherwise the first JSON value in the text is
        // returned.
        return text.isEmpty() ? null : new JSONTokener(text).nextValue();
    }

    /** Name/value pairs; a null value is left out, lists become arrays and maps objects. */
    private static JSONObject json(Object... pairs) throws JSONException {
        JSONObject value = new JSONObject();
        // Arguments alternate name and value; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            Object item = pairs[i + 1];
            if (item instanceof Collection<?> items) item = new JSONArray(items);
            else if (item instanceof Map<?, ?> map) item = new JSONObject(map);
            // org.json removes the key when the value is null, so absent fields are left out
            // rather than sent as null.
            value.put((String) pairs[i], item);
        }
        return value;
    }

    private static String query(String path, Object... pairs) {
        StringBuilder out = new StringBuilder(path);
        for (int i = 0; i < pairs.length; i += 2) {
            Object item = pairs[i + 1];
            if (item == null || item.toString().isBlank()) continue;
            // For example query("/x", "q", "a b", "n", null) gives "/x?q=a%20b"; names are
            // appended as given, values are encoded.
            out.append(out.indexOf("?") < 0 ? '?' : '&').append(pairs[i]).append('=').append(e(item.toString()));
        }
        return out.toString();
    }

    private static String e(String value) {
        // URLEncoder form-encodes a space as "+" and a literal plus as "%2B", so this replace
        // changes only spaces, into %20, which paths and queries both read as a space.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static <T> List<T> list(Object rows, Decoder<T> decoder) throws Exception {
        JSONArray array = (JSONArray) rows;
        List<T> values = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) values.add(decoder.decode(array.getJSONObject(i)));
        // The result is unmodifiable and rejects null elements.
        return List.copyOf(values);
    }

    private static byte[] read(File file) throws IOException {
        // The stream is closed by the try-with-resources in the InputStream overload.
        return read(new FileInputStream(file));
    }

    private static byte[] read(InputStream stream) throws IOException {
        try (InputStream in = stream; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Reads 64 KiB at a time; the whole content is held in memory.
            byte[] buffer = new byte[64 * 1024];
            for (int count = in.read(buffer); count != -1; count = in.read(buffer)) out.write(buffer, 0, count);
            return out.toByteArray();
        }
    }

    private static String sha256(byte[] value) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(value))
            hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return hex.toString();
    }

    private interface Decoder<T> {
        /**
         * Lets list take the DTO decode methods as method references.
         */
        T decode(JSONObject value) throws Exception;
    }

    /**
     * Status and full body of one exchange; the body is empty when there was none.
     */
    private record Response(int status, byte[] body) {}

    /**
     * One file part of an upload: its filename, content type and content.
     */
    private record Part(String filename, String type, byte[] bytes) {}

    // ---- types

    /** Swaps a rejected access token for a fresh one; throws SessionExpiredException if refused. */
    public interface TokenRefresher {
        /**
         * send passes the token that got the 401 and uses the returned token for the resend and
         * later requests.
         */
        String refresh(String rejectedToken) throws Exception;
    }

    /** Keeps one id per pending write and hears of the writes' effects. */
    public interface MutationIdentityStore {
        /**
         * Called before each identified write with its fingerprint and the caller's id, empty when
         * none; the returned id becomes the Idempotency-Key.
         */
        String pendingId(String fingerprint, String suppliedId);

        /**
         * Called with the same pair after a 2xx answer or a non-retryable error.
         */
        void complete(String fingerprint, String requestId);

        /**
         * deleteMaterial calls it after each successful delete, with a one-element list.
         */
        void materialsDeleted(List<String> materialIds);

        /**
         * Called through trackAssistantTask, which submitAssistantJob calls once the job is
         * accepted.
         */
        void assistantTaskAccepted(String jobId);

        void assistantTaskSettled(String jobId);

        /**
         * Receives only turns that carry at least one action receipt.
         */
        void businessWriteCompleted(AssistantTurnDto turn);
    }

    /** A write's SHA-256 fingerprint (method, path, body) and the id it is sent under. */
    public record RequestIdentity(String fingerprint, String id) {}

    /**
     * The expired flag and jobs from a conversation's resume answer.
     */
    public record ConversationResume(boolean expired, List<AssistantJobDto> items) {}

    public record LedgerCategory(String id, String entryType, String name) {
        static LedgerCategory decode(JSONObject value) throws JSONException {
            // getString throws JSONException if any of the three fields is missing.
            return new LedgerCategory(value.getString("id"), value.getString("entryType"), value.getString("name"));
        }
    }

    public record MaterialDeletionResult(List<String> deletedIds, List<String> remainingIds, Exception failure) {
        /**
         * The lists are copied, so later changes to the caller's lists, such as the subList view
         * in deleteMaterials, cannot affect the result.
         */
        public MaterialDeletionResult {
            deletedIds = List.copyOf(deletedIds);
            remainingIds = List.copyOf(remainingIds);
        }
    }

    public record ScreenshotSelection(String id, String occurredDate, boolean approvedDuplicate) {}

    /** duplicate is "", "POSSIBLE" or "RECORDED"; occurredDate and time may be "". */
    public record ScreenshotReviewRow(String id, long amountCents, String entryType, String note,
                                      String occurredDate, String time, String duplicate) {
        static ScreenshotReviewRow decode(JSONObject value) throws JSONException {
            // id, amountCents and entryType are required; the optString fields become "" when
            // missing.
            return new ScreenshotReviewRow(value.getString("id"), value.getLong("amountCents"),
                    value.getString("entryType"), value.optString("note"), value.optString("occurredDate"),
                    value.optString("time"), value.optString("duplicate"));
        }
    }

    public record ScreenshotReview(String bookId, String today, List<ScreenshotReviewRow> rows,
                                   ScreenshotLedgerReceipt result) {
        static ScreenshotReview decode(JSONObject value) throws Exception {
            // bookId is null when the JSON holds null, while today, rows and result are required.
            return new ScreenshotReview(value.isNull("bookId") ? null : value.getString("bookId"),
                    value.getString("today"), list(value.getJSONArray("rows"), ScreenshotReviewRow::decode),
                    ScreenshotLedgerReceipt.decode(value.getJSONObject("result")));
        }
    }

    public record ScreenshotLedgerReceipt(boolean discarded, int savedCount, int skippedCount, int reviewCount,
                                          String entryId, LedgerEntryDto entry, String bookId, String bookName,
                                          String assistantJobId) {
        static ScreenshotLedgerReceipt decode(JSONObject value) throws JSONException {
            // entry is null when the JSON holds null; the optString fields become "" when missing.
            return new ScreenshotLedgerReceipt(value.getBoolean("discarded"), value.getInt("savedCount"),
                    value.getInt("skippedCount"), value.getInt("reviewCount"), value.optString("entryId"),
                    value.isNull("entry") ? null : LedgerEntryDto.decode(value.getJSONObject("entry")),
                    value.optString("bookId"), value.optString("bookName"), value.optString("assistantJobId"));
        }
    }

    /** The session can no longer be used: its token was refused and could not be refreshed. */
    public static final class SessionExpiredException extends Exception {
        public SessionExpiredException(String message) {
            super(message);
        }

        public SessionExpiredException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** A non-2xx answer, decoded by ApiErrorDto. */
    public static final class ApiErrorException extends Exception {
        private final ApiErrorDto error;

        public ApiErrorException(ApiErrorDto error) {
            // The exception message is the decoded error message.
            super(error.message());
            this.error = error;
        }

        public int httpStatus() {
            return error.httpStatus();
        }

        public String code() {
            return error.code();
        }

        /**
         * A boxed Boolean, so it can be null; recoverableStatusQueryFailure treats only TRUE as
         * retryable.
         */
        public Boolean retryable() {
            return error.retryable();
        }

        public String requestId() {
            return error.requestId();
        }
    }

    /** An assistant task or act that ended FAILED, with its error text and code. */
    public static final class AssistantTaskFailureException extends Exception {
        private final String errorCode;

        public AssistantTaskFailureException(String error, String code) {
            // A null or blank error gets a generic message, and a null code is stored as "".
            super(error == null || error.isBlank() ? "assistant task failed" : error);
            errorCode = code == null ? "" : code;
        }

        public String errorCode() {
            return errorCode;
        }
    }
}
