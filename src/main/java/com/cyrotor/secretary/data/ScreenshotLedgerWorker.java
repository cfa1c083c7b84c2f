/*
 * Takes an image shared into the app, stages it on local storage and runs a WorkManager job that
 * sends it for ledger recognition and publishes the outcome. enqueue runs on the caller's thread:
 * it reads the image, converts it to JPEG when it is neither JPEG nor PNG, derives a request id
 * from the account, the book and the bytes, saves the bytes under a random queue id and enqueues
 * unique work carrying both ids. doWork then reuses a complete local result or uploads the image,
 * falls back to asking the server for a stored result, polls while the server reports the
 * screenshot as still running and follows any assistant job the receipt hands off to. Between
 * network steps the signed-in account is checked again, so work for an account that has signed out
 * or switched ends with success and publishes nothing. Outcomes pass through finish, which records
 * the item, announces it and deletes the staged file, while the progress notification for the
 * queue id is kept only while a retry is pending.
 */
package com.cyrotor.secretary.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.assistant.AssistantJobDto;
import com.cyrotor.secretary.assistant.AssistantTurnDto;
import com.cyrotor.secretary.assistant.OperationStatusDto;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.ApiErrorMessages;
import com.cyrotor.secretary.session.LedgerLocalStore;
import com.cyrotor.secretary.session.ScreenshotLedgerResults;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.session.ToolFileStore;
import com.cyrotor.secretary.session.ToolLocalStore;
import com.cyrotor.secretary.session.WorkbenchTips;
import com.cyrotor.secretary.widget.SecretaryWidgetProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Background worker that holds no state of its own between calls; everything it needs arrives as
 * input data (request, queued, account, book) or is read from the session and local stores.
 */
public final class ScreenshotLedgerWorker extends Worker {
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes, applied both to the raw shared stream and to the JPEG
     * produced when an image has to be converted.
     */
    private static final int MAX_IMAGE_BYTES = 10 * 1024 * 1024;
    /**
     * With a one-second pause between polls, one run follows an assistant job for roughly a minute
     * before giving up and asking for a retry.
     */
    private static final int ASSISTANT_POLL_ATTEMPTS = 60;
    private static final long ASSISTANT_POLL_INTERVAL_MS = 1_000L;
    /**
     * Same budget for waiting on a screenshot the server reports as still running: up to 60 result
     * lookups, each preceded by a one-second sleep.
     */
    private static final int RUNNING_POLL_ATTEMPTS = 60;
    private static final long RUNNING_POLL_INTERVAL_MS = 1_000L;

    public ScreenshotLedgerWorker(
            @NonNull Context context,
            @NonNull WorkerParameters parameters) {
        super(context, parameters);
    }

    /**
     * Throws IllegalStateException with a sign-in message when there is no account, the session is
     * signed out or needs unlocking, and ShareInputException with a string resource when the image
     * is unreadable, empty or too large. getResult().get() blocks until WorkManager accepts the
     * request, and any error from that step propagates after the staged file is removed.
     */
    public static void enqueue(
            @NonNull Context context,
            @NonNull SessionStore session,
            @NonNull Uri uri) throws Exception {
        String account = session.accountId();
        if (account.isBlank() || !session.isLoggedIn() || session.needsUnlock()) {
            throw new IllegalStateException(context.getString(R.string.smart_ledger_sign_in));
        }
        String id = UUID.randomUUID().toString();
        String book = new LedgerLocalStore(session).screenshotTarget();
        ToolFileStore files = new ToolLocalStore(session).files();
        byte[] bytes;
        try (InputStream input = context.getContentResolver().openInputStream(uri);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            if (input == null) {
                throw new ShareInputException(R.string.smart_ledger_image_unreadable);
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // The check runs before writing, so an oversized stream is never fully buffered:
                // with 10,485,000 bytes held and a read of 8,192, the sum 10,493,192 exceeds the
                // cap and the read stops there.
                if (output.size() + read > MAX_IMAGE_BYTES) {
                    throw new ShareInputException(R.string.smart_ledger_image_size);
                }
                output.write(buffer, 0, read);
            }
            bytes = output.toByteArray();
        } catch (ShareInputException exception) {
            throw exception;
        } catch (IOException | SecurityException exception) {
            throw new ShareInputException(R.string.smart_ledger_image_unreadable);
        }
        // A stream that opens but yields no bytes is treated the same as one that cannot be
        // opened.
        if (bytes.length == 0) {
            throw new ShareInputException(R.string.smart_ledger_image_unreadable);
        }
        // Conversion happens before hashing, so the request id describes the exact bytes that will
        // be uploaded.
        bytes = ensureSupportedImageFormat(bytes);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The account and book are hashed ahead of the image, separated by newlines, so the same
        // screenshot shared to another account or book gets a different request id, while
        // resharing the same image to the same book repeats the id and lets executeWork find the
        // earlier result.
        digest.update((account + "\n" + book + "\n").getBytes(StandardCharsets.UTF_8));
        // nameUUIDFromBytes turns the 32-byte digest into a name-based UUID string, giving a
        // fixed-format id that is stable for the same input.
        String request = UUID.nameUUIDFromBytes(digest.digest(bytes)).toString();
        // The request is derived from the image, while the staged file is named
        // by this queue entry.
        files.save(path(id), Instant.now().plus(Duration.ofDays(1)), bytes);
        try {
            // The unique work name uses the random queue id, so KEEP never matches another share;
            // each share gets its own job. Network is required, expedited execution falls back to
            // normal work when quota runs out, and retries back off linearly from 10 seconds.
            OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(ScreenshotLedgerWorker.class)
                    .setInputData(new Data.Builder()
                            .putString("request", request)
                            .putString("queued", id)
                            .putString("account", account)
                            .putString("book", book)
                            .build())
                    .setConstraints(new Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build())
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
                    .build();
            // Wait until WorkManager has accepted the request.
            WorkManager.getInstance(context)
                    .enqueueUniqueWork("screenshot-ledger:" + id,
                            ExistingWorkPolicy.KEEP, work)
                    .getResult().get();
            // Recorded only after WorkManager has accepted the request, so a share that failed to
            // enqueue does not count as used.
            WorkbenchTips.markScreenshotShareUsed(session);
            ScreenshotLedgerResults.showProgress(
                    context,
                    id,
                    context.getString(R.string.screenshot_share_progress_recognizing));
        } catch (Exception exception) {
            // Deletes the staged bytes so a failed enqueue leaves no orphaned file, then rethrows
            // the original error to the caller.
            files.remove(path(id));
            throw exception;
        }
    }

    /**
     * Supplies the notification WorkManager shows when it runs this expedited work in the
     * foreground; it reuses the shared progress notification id so it matches the progress shown
     * for the share.
     */
    @NonNull
    @Override
    public ForegroundInfo getForegroundInfo() {
        Context context = getApplicationContext();
        return new ForegroundInfo(
                ScreenshotLedgerResults.PROGRESS_NOTIFICATION_ID,
                ScreenshotLedgerResults.progressNotification(
                        context,
                        context.getString(R.string.screenshot_share_progress_recognizing)));
    }

    /**
     * Missing ids or an account that is no longer the signed-in one end in success so WorkManager
     * neither retries nor reports failure; only the progress notification is cleared.
     */
    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        SessionStore session = new SessionStore(context);
        String account = getInputData().getString("account");
        String request = getInputData().getString("request");
        String queued = getInputData().getString("queued");
        if (request == null || queued == null || !current(session, account)) {
            ScreenshotLedgerResults.cancelProgress(context, queued);
            return Result.success();
        }
        ScreenshotLedgerResults.showProgress(
                context,
                queued,
                context.getString(R.string.screenshot_share_progress_recognizing));
        // Starts as failure so that if executeWork throws an unchecked exception, the finally
        // block still treats the run as final and cancels the progress notification.
        Result result = Result.failure();
        try {
            result = executeWork(context, session, account, request, queued);
            return result;
        } finally {
            // WorkManager's Result values compare by kind, so comparing with a fresh retry result
            // detects whether another run is coming.
            if (Result.retry().equals(result)) {
                // A pending retry keeps a notification up with the retrying text, unless the
                // account changed in the meantime, in which case nothing for this share should
                // remain visible.
                if (current(session, account)) {
                    ScreenshotLedgerResults.showProgress(
                            context,
                            queued,
                            context.getString(R.string.screenshot_share_progress_retrying));
                } else {
                    ScreenshotLedgerResults.cancelProgress(context, queued);
                }
            } else {
                ScreenshotLedgerResults.cancelProgress(context, queued);
            }
        }
    }

    /**
     * Order matters: a complete local result for the same request id wins, then the staged image
     * is read, then it is uploaded, and upload errors are sorted into retry, server-side recovery
     * or a published failure. getRunAttemptCount starts at zero, so the checks against 10 allow
     * retries on runs 0 to 9 and settle the outcome from the eleventh run on.
     */
    @NonNull
    private Result executeWork(
            @NonNull Context context,
            @NonNull SessionStore session,
            String account,
            @NonNull String request,
            String queued) {
        ToolLocalStore local = new ToolLocalStore(session);
        ToolFileStore files = local.files();
        ScreenshotLedgerResults results = new ScreenshotLedgerResults(session, account);
        try {
            // Only complete items short-circuit; an unfinished earlier record for this request
            // lets the upload go ahead.
            ScreenshotLedgerResults.Item existing = results.find(request);
            if (existing != null && existing.complete()) {
                return finish(session, account, queued, existing);
            }
            byte[] bytes;
            try {
                bytes = files.read(path(queued));
            } catch (InterruptedIOException retry) {
                return Result.retry();
            } catch (Exception ignored) {
                bytes = null;
            }
            if (!current(session, account)) {
                return Result.success();
            }
            // The staged file is gone or could not be read, so the only remaining source is the
            // result the server may have stored for this request; recover is given no upload
            // error, which selects the expired-image message if the server has nothing saved.
            if (bytes == null) {
                return recover(session, account, request, queued, null);
            }
            ApiClient.ScreenshotLedgerReceipt receipt;
            ApiClient api = session.api();
            if (!current(session, account)) {
                return Result.success();
            }
            // A missing book is sent as an empty string rather than null.
            String book = getInputData().getString("book");
            try {
                receipt = uploadOrRecoverImmediately(
                        session,
                        api,
                        account,
                        bytes,
                        book == null ? "" : book,
                        request);
            } catch (Exception exception) {
                if (!current(session, account)) {
                    return Result.success();
                }
                // Retryable errors, including the server still running, retry while attempts
                // remain; once attempts run out they, like a missing book or ledger, fall through
                // to asking the server for a stored result before anything is shown as failed.
                if (canRetry(exception) && getRunAttemptCount() < 10) {
                    return Result.retry();
                } else if (canRetry(exception) || hasCode(exception, "BOOK_NOT_FOUND")) {
                    return recover(session, account, request, queued, exception);
                } else if (hasCode(exception, "LEDGER_NOT_FOUND")) {
                    return recover(session, account, request, queued, exception);
                } else {
                    // Any other error is final: it becomes a failed item carrying a localized
                    // message for the exception.
                    return finish(session, account, queued,
                            failure(request,
                                    ApiErrorMessages.resolve(context, exception)));
                }
            }
            if (!current(session, account)) {
                return Result.success();
            }
            return settleReceipt(session, api, local, account, request, queued, receipt);
        } catch (IllegalStateException exception) {
            if (!current(session, account)) {
                return Result.success();
            }
            // Local storage failed; keep the staged image and retry while
            // attempts remain.
            Log.w("ScreenshotLedger", "Could not persist screenshot result", exception);
            return getRunAttemptCount() < 10 ? Result.retry() : Result.failure();
        }
    }

    /**
     * Within one run, a failed upload is not simply retried: a running answer switches to polling,
     * a retryable error first asks the server for a stored result, and only when that answer is
     * not-saved or retryable is the image uploaded once more after a 600 ms pause. Interruption, a
     * stop request or an account change during the pause rethrows the original upload error.
     */
    private ApiClient.ScreenshotLedgerReceipt uploadOrRecoverImmediately(
            @NonNull SessionStore session,
            @NonNull ApiClient api,
            @NonNull String account,
            @NonNull byte[] bytes,
            @NonNull String book,
            @NonNull String request) throws Exception {
        try {
            return api.recordLedgerScreenshot(bytes, book, request);
        } catch (Exception exception) {
            if (!current(session, account)) {
                throw exception;
            }
            if (hasCode(exception, "LEDGER_SCREENSHOT_RUNNING")) {
                return pollWhileRunning(session, api, account, request);
            }
            if (!ToolLocalStore.canRetry(exception)) {
                throw exception;
            }
            // Ask the server for a stored result for this request before
            // uploading the image again.
            try {
                return api.screenshotLedgerResult(request);
            } catch (Exception recoveryFailure) {
                // The lookup can itself report running, in which case the result is awaited by
                // polling instead of re-uploading.
                if (hasCode(recoveryFailure, "LEDGER_SCREENSHOT_RUNNING")) {
                    return pollWhileRunning(session, api, account, request);
                }
                if (!hasCode(recoveryFailure, "LEDGER_SCREENSHOT_NOT_SAVED")
                        && !ToolLocalStore.canRetry(recoveryFailure)) {
                    throw recoveryFailure;
                }
            }
            if (isStopped() || !sleepQuietly(600L) || !current(session, account)) {
                throw exception;
            }
            try {
                // The second upload uses the same request id, so the server can match it to the
                // first attempt; a running answer again turns into polling, and any other error is
                // thrown to executeWork for classification.
                return api.recordLedgerScreenshot(bytes, book, request);
            } catch (Exception reclaimFailure) {
                if (hasCode(reclaimFailure, "LEDGER_SCREENSHOT_RUNNING")) {
                    return pollWhileRunning(session, api, account, request);
                }
                throw reclaimFailure;
            }
        }
    }

    /**
     * Sleeps before every lookup, so the first query goes out one second after entry; the loop
     * ends on a result, a non-retryable error, a stop request, an interrupted sleep, an account
     * change or after 60 lookups. When it ends without a result, the last retryable error is
     * rethrown, or an IOException when no lookup was made.
     */
    private ApiClient.ScreenshotLedgerReceipt pollWhileRunning(
            @NonNull SessionStore session,
            @NonNull ApiClient api,
            @NonNull String account,
            @NonNull String request) throws Exception {
        Exception lastFailure = null;
        for (int attempt = 0;
             attempt < RUNNING_POLL_ATTEMPTS
                     && !isStopped()
                     && sleepQuietly(RUNNING_POLL_INTERVAL_MS);
             attempt++) {
            if (!current(session, account) || isStopped()) {
                break;
            }
            try {
                return api.screenshotLedgerResult(request);
            } catch (Exception exception) {
                if (!hasCode(exception, "LEDGER_SCREENSHOT_RUNNING")
                        && !ToolLocalStore.canRetry(exception)) {
                    throw exception;
                }
                lastFailure = exception;
            }
        }
        if (lastFailure != null) {
            throw lastFailure;
        }
        throw new IOException("正在识别这张截图");
    }

    @NonNull
    private Result settleReceipt(
            @NonNull SessionStore session,
            @NonNull ApiClient api,
            @NonNull ToolLocalStore local,
            String account,
            @NonNull String request,
            String queued,
            @NonNull ApiClient.ScreenshotLedgerReceipt receipt) {
        // A receipt naming an assistant job is not itself the result; the outcome comes from that
        // job, and nothing in the receipt is cached here.
        if (!receipt.assistantJobId().isBlank()) {
            // The receipt hands off to an assistant job; follow it to its result.
            return settleAssistantJob(
                    session,
                    api,
                    account,
                    request,
                    queued,
                    receipt.assistantJobId());
        }
        try {
            // The returned entry is cached under its ledger API path and, when something was saved
            // and not discarded, a ledger sync is requested; failures here are only logged,
            // because the server already holds the entry and the result is still published.
            if (receipt.entry() != null) {
                local.remember("/api/v1/ledgers/" + receipt.entryId(),
                        receipt.entry().encode());
            }
            if (!receipt.discarded() && receipt.savedCount() > 0) {
                LedgerSyncWorker.request(getApplicationContext(), true);
            }
        } catch (Exception exception) {
            Log.w("ScreenshotLedger", "Saved entry will appear on refresh", exception);
        }
        return finish(session, account, queued,
                ScreenshotLedgerResults.fromReceipt(
                        getApplicationContext(),
                        request,
                        receipt));
    }

    /**
     * Follows an assistant job for up to 60 polls within this run and updates the notification
     * with the job's status label as it goes. Running out of polls, or being interrupted, yields a
     * retry while attempts remain and otherwise failure with no item published.
     */
    @NonNull
    private Result settleAssistantJob(
            @NonNull SessionStore session,
            @NonNull ApiClient api,
            String account,
            @NonNull String request,
            String queued,
            @NonNull String jobId) {
        Context context = getApplicationContext();
        ScreenshotLedgerResults.showProgress(
                context,
                queued,
                context.getString(R.string.screenshot_share_progress_acting));
        for (int attempt = 0;
             attempt < ASSISTANT_POLL_ATTEMPTS && !isStopped();
             attempt++) {
            if (!current(session, account)) {
                return Result.success();
            }
            AssistantJobDto job;
            try {
                job = api.pollJobDto(jobId);
            } catch (Exception exception) {
                // Retryable poll errors pause and poll again, except on the last allowed poll,
                // where they fall through to the retry-or-fail decision instead.
                if (ToolLocalStore.canRetry(exception)
                        && attempt + 1 < ASSISTANT_POLL_ATTEMPTS) {
                    if (!sleepQuietly(ASSISTANT_POLL_INTERVAL_MS)) {
                        break;
                    }
                    continue;
                }
                return getRunAttemptCount() < 10
                        ? Result.retry()
                        : finish(session, account, queued,
                        failure(request,
                                ApiErrorMessages.resolve(context, exception)));
            }
            OperationStatusDto status = job.status();
            if (status.settled()) {
                // A cancelled job is published as a discarded item rather than a failure.
                if (status == OperationStatusDto.CANCELLED) {
                    return finish(session, account, queued,
                            ScreenshotLedgerResults.discarded(request));
                }
                AssistantTurnDto turn = job.resultTurn();
                if (turn == null) {
                    // A settled job with no result turn is shown as a failure, using the job's own
                    // error text when it has any and a generic processing message otherwise.
                    String message = job.error().isBlank()
                            ? context.getString(R.string.process_failed)
                            : job.error();
                    return finish(session, account, queued,
                            failure(request, message));
                }
                // The turn is reconciled into the session before either path below uses it.
                session.reconcileAssistantTurn(account, turn);
                // A turn that still needs the user's input is not settled through finish: a
                // discarded item is recorded, the staged image is deleted, progress is cleared,
                // the widget is refreshed and the pending question is presented for the user to
                // answer.
                if (turn.status() == OperationStatusDto.NEEDS_CLARIFICATION
                        || turn.status() == OperationStatusDto.NEEDS_CONFIRMATION) {
                    ScreenshotLedgerResults results =
                            new ScreenshotLedgerResults(session, account);
                    results.record(ScreenshotLedgerResults.discarded(request),
                            queued);
                    removeStagedFile(session, account, queued);
                    ScreenshotLedgerResults.cancelProgress(context, queued);
                    SecretaryWidgetProvider.requestRefresh(context, true);
                    results.presentPendingConfirmation(request, turn);
                    return Result.success();
                }
                return finish(session, account, queued,
                        ScreenshotLedgerResults.fromAssistantTurn(
                                context,
                                request,
                                turn));
            }
            String progress = job.statusLabel().isBlank()
                    ? context.getString(R.string.screenshot_share_progress_acting)
                    : job.statusLabel();
            ScreenshotLedgerResults.showProgress(context, queued, progress);
            if (!sleepQuietly(ASSISTANT_POLL_INTERVAL_MS)) {
                break;
            }
        }
        return getRunAttemptCount() < 10 ? Result.retry() : Result.failure();
    }

    /**
     * Settles the outcome from the server's stored result for the request id, with original being
     * the upload error that led here or null when the staged image could not be read. A running
     * answer waits by polling; retryable errors retry while attempts remain; otherwise a final
     * item is built from the error codes.
     */
    @NonNull
    private Result recover(
            @NonNull SessionStore session,
            String account,
            @NonNull String request,
            String queued,
            Exception original) {
        Context context = getApplicationContext();
        ApiClient api = session.api();
        ApiClient.ScreenshotLedgerReceipt receipt;
        try {
            receipt = api.screenshotLedgerResult(request);
        } catch (Exception exception) {
            if (!current(session, account)) {
                return Result.success();
            }
            if (hasCode(exception, "LEDGER_SCREENSHOT_RUNNING")) {
                try {
                    receipt = pollWhileRunning(session, api, account, request);
                } catch (Exception finalException) {
                    if (!current(session, account)) {
                        return Result.success();
                    }
                    if (canRetry(finalException) && getRunAttemptCount() < 10) {
                        return Result.retry();
                    }
                    return finish(session, account, queued,
                            failure(request,
                                    ApiErrorMessages.resolve(context, finalException)));
                }
            } else if (canRetry(exception) && getRunAttemptCount() < 10) {
                return Result.retry();
            } else {
                // Message choice, traced: not saved with no upload error gives the expired-image
                // text, not saved after a failed upload repeats that upload's error, unclear uses
                // the server's own message, and any other error gives the unverified text.
                String message = hasCode(exception, "LEDGER_SCREENSHOT_NOT_SAVED")
                        ? (original == null
                        ? context.getString(R.string.smart_ledger_image_expired)
                        : ApiErrorMessages.resolve(context, original))
                        : hasCode(exception, "LEDGER_SCREENSHOT_UNCLEAR")
                        ? ApiErrorMessages.resolve(context, exception)
                        : context.getString(R.string.smart_ledger_result_unverified);
                // Not saved and unclear are published as failed; any other lookup error becomes an
                // unverified item, since the server may hold a result that could not be confirmed.
                ScreenshotLedgerResults.Item item = hasCode(exception, "LEDGER_SCREENSHOT_NOT_SAVED")
                        || hasCode(exception, "LEDGER_SCREENSHOT_UNCLEAR")
                        ? failure(request, message)
                        : new ScreenshotLedgerResults.Item(
                        request,
                        ScreenshotLedgerResults.State.UNVERIFIED,
                        message,
                        "");
                return finish(session, account, queued, item);
            }
        }
        ToolLocalStore local = new ToolLocalStore(session);
        return settleReceipt(session, api, local, account, request, queued, receipt);
    }

    /**
     * Returns false when interrupted and restores the interrupt flag, so every later sleepQuietly
     * in this run also returns false at once and the polling loops stop.
     */
    private static boolean sleepQuietly(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
            return true;
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * A null or different stored account never counts as current, so work queued for one account
     * cannot publish into another.
     */
    private static boolean current(
            @NonNull SessionStore session,
            String account) {
        return session.isLoggedIn() && session.accountId().equals(account);
    }

    /**
     * Only API errors carry a server code; network and local exceptions never match any code.
     */
    private static boolean hasCode(
            @NonNull Exception exception,
            String code) {
        return exception instanceof ApiClient.ApiErrorException
                && code.equals(((ApiClient.ApiErrorException) exception).code());
    }

    /**
     * A running answer from the server counts as retryable in addition to whatever
     * ToolLocalStore.canRetry accepts.
     */
    private static boolean canRetry(@NonNull Exception exception) {
        return hasCode(exception, "LEDGER_SCREENSHOT_RUNNING")
                || ToolLocalStore.canRetry(exception);
    }

    /**
     * Builds a failed item for the given id with an empty value in its last field.
     */
    @NonNull
    private static ScreenshotLedgerResults.Item failure(
            @NonNull String id,
            String message) {
        return new ScreenshotLedgerResults.Item(
                id,
                ScreenshotLedgerResults.State.FAILED,
                message,
                "");
    }

    /**
     * Publishes a failure for a share that never reached the queue; a fresh random id keeps each
     * report separate, and no staged file or progress notification is involved.
     */
    public static void reportShareFailure(
            @NonNull Context context,
            @NonNull SessionStore session,
            String account,
            int messageId) {
        String id = UUID.randomUUID().toString();
        String message = context.getString(messageId);
        publish(context, session, account, failure(id, message), id);
    }

    /**
     * Steps run in order: confirm the account, clear progress, publish the item, delete the staged
     * file, then return success or failure according to item.handled(). An IllegalStateException
     * from deleting the file reaches executeWork's storage handler, which retries.
     */
    @NonNull
    private Result finish(
            @NonNull SessionStore session,
            String account,
            String queued,
            @NonNull ScreenshotLedgerResults.Item item) {
        if (!current(session, account)) {
            return Result.success();
        }
        ScreenshotLedgerResults.cancelProgress(getApplicationContext(), queued);
        publish(getApplicationContext(), session, account, item, queued);
        removeStagedFile(session, account, queued);
        return item.handled() ? Result.success() : Result.failure();
    }

    /**
     * Storage errors are swallowed only when the account is no longer current; for the current
     * account they propagate so the caller can retry.
     */
    private static void removeStagedFile(
            @NonNull SessionStore session,
            String account,
            String queued) {
        try {
            new ToolLocalStore(session).files().remove(path(queued));
        } catch (IllegalStateException exception) {
            if (current(session, account)) {
                throw exception;
            }
        }
    }

    /**
     * When record reports that nothing was recorded, no change notice, widget refresh or
     * announcement follows.
     */
    private static void publish(
            @NonNull Context context,
            @NonNull SessionStore session,
            String account,
            @NonNull ScreenshotLedgerResults.Item item,
            String queued) {
        ScreenshotLedgerResults results = new ScreenshotLedgerResults(session, account);
        if (!results.record(item, queued)) {
            return;
        }
        session.notifyBusinessChange();
        SecretaryWidgetProvider.refreshAppearance(context);
        results.presentOrAnnounce(item);
    }

    /**
     * JPEG and PNG pass through untouched; any other format the platform decoder can read is
     * re-encoded as JPEG at quality 92 and checked against the size cap again, and undecodable
     * input is reported as unreadable.
     */
    @NonNull
    private static byte[] ensureSupportedImageFormat(@NonNull byte[] original)
            throws ShareInputException {
        if (isJpeg(original) || isPng(original)) {
            return original;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(
                original,
                0,
                original.length);
        if (bitmap == null) {
            throw new ShareInputException(R.string.smart_ledger_image_unreadable);
        }
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 92, output)) {
                throw new ShareInputException(R.string.smart_ledger_image_unreadable);
            }
            byte[] converted = output.toByteArray();
            if (converted.length == 0 || converted.length > MAX_IMAGE_BYTES) {
                throw new ShareInputException(R.string.smart_ledger_image_size);
            }
            return converted;
        } finally {
            // Frees the decoded pixels whether compression succeeded or threw.
            bitmap.recycle();
        }
    }

    /**
     * Matches the JPEG start-of-image marker followed by the first byte of the next marker.
     */
    private static boolean isJpeg(@NonNull byte[] value) {
        return value.length >= 3
                && (value[0] & 0xff) == 0xff
                && (value[1] & 0xff) == 0xd8
                && (value[2] & 0xff) == 0xff;
    }

    /**
     * Matches the eight-byte PNG file signature.
     */
    private static boolean isPng(@NonNull byte[] value) {
        return value.length >= 8
                && (value[0] & 0xff) == 0x89
                && value[1] == 'P'
                && value[2] == 'N'
                && value[3] == 'G'
                && value[4] == '\r'
                && value[5] == '\n'
                && value[6] == 0x1a
                && value[7] == '\n';
    }

    /**
     * Callers pass the queue id, not the request id, so each share has its own staged file even
     * when two shares hash to the same request.
     */
    @NonNull
    private static String path(String request) {
        return "/pending/ledgers/screenshots/" + request;
    }

    /**
     * Carries a string resource id instead of message text so callers can show a localized reason;
     * the private constructor means only this worker creates it.
     */
    public static final class ShareInputException extends IOException {
        private final int messageId;

        private ShareInputException(int messageId) {
            this.messageId = messageId;
        }

        public int messageId() {
            return messageId;
        }
    }
}
