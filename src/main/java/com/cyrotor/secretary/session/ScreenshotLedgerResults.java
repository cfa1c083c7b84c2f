/*
 * Keeps a per-account list of screenshot-processing outcomes as a JSON array in the session's
 * secure storage, and shows them as a result screen, a notification or a toast. Outcomes are built
 * from server receipts or assistant turns, stored through record, read through unread and find,
 * and marked seen by acknowledge or resolveReview, which also cancel the matching notification.
 * Every read or write of the stored array runs under one static lock and does nothing unless the
 * instance's account is still the logged-in one. Progress for queued work uses separate, silent
 * notifications on their own channel, keyed by queued id.
 */
package com.cyrotor.secretary.session;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SecretaryApp;
import com.cyrotor.secretary.assistant.AssistantActionCardDto;
import com.cyrotor.secretary.assistant.AssistantTurnDto;
import com.cyrotor.secretary.assistant.OperationStatusDto;
import com.cyrotor.secretary.assistant.VisibleResultCards;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.dto.DeskDto;
import com.cyrotor.secretary.network.dto.LedgerEntryDto;
import com.cyrotor.secretary.ui.DisplayText;
import com.cyrotor.secretary.ui.home.ConversationWindowActivity;
import com.cyrotor.secretary.ui.home.HomeActivity;
import com.cyrotor.secretary.ui.life.ScreenshotLedgerResultActivity;
import com.cyrotor.secretary.ui.life.ScreenshotLedgerReviewActivity;
import com.cyrotor.secretary.ui.life.ScreenshotLedgerShareActivity;
import com.cyrotor.secretary.widget.SecretaryWidgetProvider;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Durable account-scoped screenshot receipt state and its notifications. */
public final class ScreenshotLedgerResults {
    /**
     * High-importance channel for result and confirmation notifications; announce and
     * notifyPendingConfirmation fall back to a toast when its importance is NONE.
     */
    public static final String CHANNEL = "screenshot-ledger-results";

    /**
     * Only read by clearNotifications, so notifications still posted on this channel with the
     * receipt tag prefix are removed too.
     */
    private static final String LEGACY_CHANNEL = "screenshot-ledger";

    /**
     * Prefix for result notification tags (followed by an item or request id) and for the storage
     * key (followed by the account).
     */
    private static final String TAG_PREFIX = "screenshot-ledger:";
    public static final String PROGRESS_CHANNEL = "screenshot-ledger-progress";
    /**
     * Shared by every progress notification; the per-queued-id tag keeps them apart, and the same
     * number is the PendingIntent request code.
     */
    public static final int PROGRESS_NOTIFICATION_ID = 5459015;
    private static final String PROGRESS_TAG_PREFIX = "screenshot-ledger-progress:";
    /**
     * Static, so separate instances for the same account cannot interleave the read-modify-write
     * of the stored array.
     */
    private static final Object LOCK = new Object();

    /**
     * Maximum number of non-REVIEW rows kept after a record, counting the new row.
     */
    private static final int LIMIT = 30;

    /**
     * Called before each notification is built so both channels exist; both are private on the
     * lock screen.
     */
    public static void ensureChannels(Context context) {
        var manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        var channel = new NotificationChannel(CHANNEL,
                context.getString(R.string.screenshot_share_channel), NotificationManager.IMPORTANCE_HIGH);
        channel.enableVibration(true);
        channel.setShowBadge(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(channel);
        var progress = new NotificationChannel(PROGRESS_CHANNEL,
                context.getString(R.string.screenshot_share_progress_channel),
                NotificationManager.IMPORTANCE_DEFAULT);
        // The progress channel is made quiet: no sound, no vibration, no badge.
        progress.setSound(null, null);
        progress.enableVibration(false);
        progress.setShowBadge(false);
        progress.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(progress);
    }

    /**
     * Builds an ongoing, silent, indeterminate notification titled with the stage text; tapping it
     * opens HomeActivity with the widgetToday extra, reusing an existing instance through
     * CLEAR_TOP and SINGLE_TOP.
     */
    public static Notification progressNotification(Context context, String stage) {
        ensureChannels(context);
        Intent open = new Intent(context, HomeActivity.class)
                .putExtra("widgetToday", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return new NotificationCompat.Builder(context, PROGRESS_CHANNEL)
                .setSmallIcon(R.drawable.ic_tool_wallet)
                .setContentTitle(stage)
                .setProgress(0, 0, true)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setContentIntent(PendingIntent.getActivity(context, PROGRESS_NOTIFICATION_ID, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
    }

    /**
     * Does nothing for a null context, a blank queued id or disabled notifications; posting again
     * with the same id replaces that notification, so each queued job has one that updates by
     * stage.
     */
    public static void showProgress(Context context, String queuedId, String stage) {
        if (context == null || queuedId == null || queuedId.isBlank()) return;
        // The application context is used for both the manager and the builder so the notification
        // does not hold the caller's context.
        var notificationContext = context.getApplicationContext();
        var notifications = NotificationManagerCompat.from(notificationContext);
        if (!notifications.areNotificationsEnabled()) return;
        try {
            notifications.notify(PROGRESS_TAG_PREFIX + queuedId, PROGRESS_NOTIFICATION_ID,
                    progressNotification(notificationContext, stage));
        } catch (SecurityException ignored) {
            // Notification permission can be revoked after the enabled check.
        }
    }

    /**
     * Cancels by the same tag and ID pair showProgress posts with.
     */
    public static void cancelProgress(Context context, String queuedId) {
        if (context == null || queuedId == null || queuedId.isBlank()) return;
        var manager = context.getApplicationContext().getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.cancel(PROGRESS_TAG_PREFIX + queuedId, PROGRESS_NOTIFICATION_ID);
        }
    }

    public enum State { SAVED, FAILED, UNVERIFIED, REVIEW, DISCARDED }

    /**
     * One stored outcome; id is the queue operation id passed to the factory methods below, and it
     * is the key rows are matched by.
     */
    public record Item(
            String id,
            State state,
            String message,
            String entryId,
            String targetType,
            String operationId
    ) {
        /**
         * Null strings become empty so the isBlank and equals checks below need no null handling;
         * state is left as given.
         */
        public Item {
            id = id == null ? "" : id;
            message = message == null ? "" : message;
            entryId = entryId == null ? "" : entryId;
            targetType = targetType == null ? "" : targetType;
            operationId = operationId == null ? "" : operationId;
        }

        /**
         * Derives targetType from entryId: ("q1", SAVED, "m", "e9") gets "LEDGER", while a blank
         * entryId gets ""; operationId is always empty here.
         */
        public Item(String id, State state, String message, String entryId) {
            this(id, state, message, entryId,
                    entryId == null || entryId.isBlank() ? "" : "LEDGER", "");
        }

        /**
         * The states nest: success is SAVED only, complete adds DISCARDED, handled adds REVIEW;
         * FAILED and UNVERIFIED are none of these.
         */
        public boolean success() { return state == State.SAVED; }
        public boolean complete() { return success() || state == State.DISCARDED; }
        public boolean handled() { return complete() || state == State.REVIEW; }
        /**
         * && binds tighter than ||: true when targetType is set and is not LEDGER, or when
         * targetType and entryId are both blank and operationId is set. For example ("", "",
         * "op1") is true and ("LEDGER", "e1", "op1") is false.
         */
        public boolean nonLedger() {
            return !targetType.isBlank() && !"LEDGER".equals(targetType)
                    || targetType.isBlank() && entryId.isBlank() && !operationId.isBlank();
        }

        /**
         * Matches the trimmed, upper-cased type, so " ledger " and "LEDGER" pick the same title;
         * for ledger types a message starting with 退款 picks the refund title.
         */
        private static int savedTitleRes(String targetType, String message) {
            String normalizedTarget = targetType == null ? ""
                    : targetType.trim().toUpperCase(Locale.ROOT);
            return switch (normalizedTarget) {
                case "", "LEDGER", "LEDGER_BOOK" -> message != null && message.startsWith("退款")
                        ? R.string.smart_ledger_result_refund_saved
                        : R.string.smart_ledger_result_saved;
                case "SCHEDULE", "RECURRING", "CONFLICT" -> R.string.screenshot_share_title_schedule;
                case "NOTE" -> R.string.screenshot_share_title_note;
                case "MATTER" -> R.string.screenshot_share_title_matter;
                case "WAIT" -> R.string.screenshot_share_title_wait;
                case "EXPIRY" -> R.string.screenshot_share_title_expiry;
                case "PERSON", "PERSON_MEMORY" -> R.string.screenshot_share_title_person;
                case "NOTICE" -> R.string.screenshot_share_title_notice;
                case "MATERIAL", "MATERIAL_TASK" -> R.string.screenshot_share_title_material;
                case "INBOX" -> R.string.screenshot_share_title_inbox;
                case "LIST", "CHECKLIST_DRAFT" -> R.string.screenshot_share_title_checklist;
                case "OCCASION" -> R.string.screenshot_share_title_occasion;
                case "DECISION", "SELF", "EVENT", "EVENT_RESULT" ->
                        R.string.screenshot_share_title_decision;
                // Any unlisted type, including the "REPLY" that fromAssistantTurn stores, gets the
                // generic replied title.
                default -> R.string.screenshot_share_title_replied;
            };
        }

        /**
         * SAVED titles depend on targetType and message; every other state has one fixed title.
         */
        public String title(Context context) {
            int resource = switch (state) {
                case SAVED -> savedTitleRes(targetType, message);
                case FAILED -> R.string.smart_ledger_result_failed;
                case UNVERIFIED -> R.string.smart_ledger_result_pending;
                case REVIEW -> R.string.smart_ledger_review_title;
                case DISCARDED -> R.string.smart_ledger_review_discard;
            };
            return context.getString(resource);
        }

        /**
         * Wraps the item as a desk card of kind SCREENSHOT_LEDGER_RESULT, reusing its id and
         * message with the localized title.
         */
        public DeskDto.Card card(Context context) {
            return new DeskDto.Card(DeskDto.Kind.SCREENSHOT_LEDGER_RESULT, id,
                    title(context), message, true, Collections.emptyMap());
        }
    }

    private final SessionStore session;
    /**
     * Fixed at construction; after a logout or account switch, current() is false and every
     * storage operation becomes a no-op.
     */
    private final String account;

    /**
     * Binds to whichever account is signed in at the moment of construction.
     */
    public ScreenshotLedgerResults(SessionStore session) {
        this(session, session.accountId());
    }

    public ScreenshotLedgerResults(SessionStore session, String account) {
        this.session = session;
        this.account = account;
    }

    /**
     * For account "a1" this gives "screenshot-ledger:a1:", and key() appends "results".
     */
    static String accountPrefix(String account) {
        return TAG_PREFIX + account + ":";
    }

    private String key() {
        return accountPrefix(account) + "results";
    }

    /**
     * Requires both a login and the same account id, so an instance for a previous account cannot
     * read or overwrite the new account's rows.
     */
    private boolean current() {
        return session.isLoggedIn() && account.equals(session.accountId());
    }

    /**
     * A blank stored value means no rows yet; unparseable JSON raises IllegalStateException
     * instead of being treated as empty, which would let the next record overwrite it.
     */
    private JSONArray rows() {
        String raw = session.readSecureValue(key());
        try {
            return raw.isBlank() ? new JSONArray() : new JSONArray(raw);
        } catch (JSONException error) {
            throw new IllegalStateException("Invalid screenshot receipts", error);
        }
    }

    /**
     * Returns an immutable list of rows whose seen flag is false or missing, newest first because
     * record prepends; empty when the account is not current.
     */
    public List<Item> unread() {
        synchronized (LOCK) {
            if (!current()) return List.of();
            JSONArray rows = rows();
            ArrayList<Item> result = new ArrayList<>();
            for (int index = 0; index < rows.length(); index++) {
                JSONObject row = rows.optJSONObject(index);
                // Entries that are not JSON objects are skipped.
                if (row != null && !row.optBoolean("seen")) {
                    result.add(item(row));
                }
            }
            return List.copyOf(result);
        }
    }

    /**
     * Null when the account is not current or no row has this id.
     */
    public Item find(String id) {
        synchronized (LOCK) {
            if (!current()) return null;
            JSONObject row = find(rows(), id);
            return row == null ? null : item(row);
        }
    }

    /**
     * Uses the item id as the attempt key, so repeating an identical item is ignored.
     */
    public boolean record(Item next) {
        return record(next, next.id());
    }

    public boolean record(Item next, String attemptKey) {
        return record(next, attemptKey, false);
    }

    /** Records a complete outcome from the review screen as already seen. */
    public boolean resolveReview(Item completion) {
        // Items that are neither SAVED nor DISCARDED return false without touching storage.
        return completion.complete() && record(completion, completion.id(), true);
    }

    /**
     * Returns true when a row was written or newly marked seen, and false when the update was
     * refused.
     */
    private boolean record(Item next, String attemptKey, boolean touchedByReview) {
        synchronized (LOCK) {
            if (!current()) return false;
            JSONArray rows = rows();
            JSONObject existing = find(rows, next.id());
            // An existing row is kept when it is already complete, when a handled row (REVIEW)
            // would be replaced by FAILED or UNVERIFIED, or when the same attempt key repeats an
            // identical item. For example, REVIEW followed by FAILED is refused, REVIEW followed
            // by SAVED replaces it, and FAILED repeated under attempt "a" is refused but accepted
            // under attempt "b".
            if (existing != null
                    && (item(existing).complete()
                    || item(existing).handled() && !next.handled()
                    || attemptKey.equals(existing.optString("attempt"))
                    && next.equals(item(existing)))) {
                // A review resolution arriving for a row that is already complete only marks that
                // row seen.
                if (touchedByReview && item(existing).complete() && markSeen(rows, existing)) {
                    return true;
                }
                return false;
            }
            try {
                // The new row goes first, which keeps the array newest first; it is stored as seen
                // when it comes from review or is DISCARDED, so discards never appear in unread.
                JSONArray updated = new JSONArray().put(new JSONObject()
                        .put("id", next.id())
                        .put("state", next.state().name())
                        .put("message", next.message())
                        .put("entryId", next.entryId())
                        .put("targetType", next.targetType())
                        .put("operationId", next.operationId())
                        .put("attempt", attemptKey)
                        .put("seen", touchedByReview || next.state() == State.DISCARDED));
                ArrayList<String> evicted = new ArrayList<>();
                // Counts the new row toward LIMIT unless it is REVIEW. With a new SAVED row and 35
                // older non-review rows, completed runs 1..29 for the first 29 kept, then reaches
                // 30, so 6 are evicted and 30 remain.
                int completed = next.state() == State.REVIEW ? 0 : 1;
                for (int index = 0; index < rows.length(); index++) {
                    JSONObject row = rows.optJSONObject(index);
                    // The old copy of this id is dropped by identity so the replacement is not
                    // duplicated.
                    if (row == null || row == existing) continue;
                    // Review rows are always kept and never count towards the history limit.
                    if (State.REVIEW.name().equals(row.optString("state"))) {
                        updated.put(row);
                    } else if (completed++ < LIMIT) {
                        updated.put(row);
                    } else {
                        evicted.add(row.optString("id"));
                    }
                }
                // Storage is written before notifications are cancelled; if serialization fails,
                // nothing is cancelled.
                session.persistSecureValue(key(), updated.toString());
                // A notification for this id showed the outcome that was just replaced, so it is
                // cancelled.
                if (existing != null) cancelNotification(next.id());
                // Evicted rows are no longer stored, so their notifications go too.
                evicted.forEach(this::cancelNotification);
                return true;
            } catch (JSONException error) {
                throw new IllegalStateException("Cannot save screenshot receipt", error);
            }
        }
    }

    /**
     * The business-change signal and widget refresh run outside the lock, and only when a row
     * actually changed from unseen to seen.
     */
    public void acknowledge(String id) {
        synchronized (LOCK) {
            if (!current()) return;
            JSONArray rows = rows();
            if (!markSeen(rows, find(rows, id))) return;
        }
        session.notifyBusinessChange();
        SecretaryWidgetProvider.refreshAppearance(session.localStorageContext());
    }

    /**
     * Changes the row in place; the row belongs to rows, so persisting the whole array saves the
     * change. Null or already-seen rows return false without writing.
     */
    private boolean markSeen(JSONArray rows, JSONObject row) {
        if (row == null || row.optBoolean("seen")) return false;
        try {
            row.put("seen", true);
            session.persistSecureValue(key(), rows.toString());
        } catch (JSONException error) {
            throw new IllegalStateException("Cannot acknowledge screenshot receipt", error);
        }
        cancelNotification(row.optString("id"));
        return true;
    }

    /**
     * With no presentable activity it announces on the calling thread. Otherwise it rechecks on
     * the main thread, because the activity or the row may have changed before the post runs, and
     * shows the result screen only while the exact item is still unread.
     */
    public void presentOrAnnounce(Item item) {
        Activity active = presentableForegroundActivity(session);
        if (active == null) {
            announce(item);
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            Activity current = presentableForegroundActivity(session);
            boolean unread;
            synchronized (LOCK) {
                // isUnread reads storage, so it must run under LOCK.
                unread = isUnread(item);
            }
            if (!unread) return;
            if (current != null) {
                try {
                    current.startActivity(
                            ScreenshotLedgerResultActivity.intent(current, item.id()));
                    return;
                } catch (RuntimeException ignored) {
                    // Fall back to a notification.
                }
            }
            // Reached when no activity is presentable any more or starting the screen failed.
            announce(item);
        });
    }

    /** Shows a pending confirmation without persisting a receipt. */
    public void presentPendingConfirmation(String requestId, AssistantTurnDto turn) {
        // Needs the current account and an operation id; the preview is the message's first line
        // cut to 72 characters, or a generic needs-input text when that is blank.
        if (!current() || turn == null || turn.operationId().isBlank()) return;
        String preview = firstSentenceLine(DisplayText.userFacing(turn.message()), 72);
        if (preview.isBlank()) {
            preview = session.localStorageContext().getString(
                    R.string.assistant_result_needs_input);
        }
        String finalPreview = preview;
        String operationId = turn.operationId();
        Activity active = presentableForegroundActivity(session);
        if (active == null) {
            notifyPendingConfirmation(requestId, operationId, finalPreview);
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            // Rechecked because the account may change before the main-thread post runs.
            if (!current()) return;
            Activity current = presentableForegroundActivity(session);
            if (current != null) {
                try {
                    current.startActivity(ScreenshotLedgerResultActivity.confirmIntent(
                            current, operationId, finalPreview));
                    return;
                } catch (RuntimeException ignored) {
                    // Fall back to a notification.
                }
            }
            notifyPendingConfirmation(requestId, operationId, finalPreview);
        });
    }

    /**
     * The notification is tagged with the request id and ID 0, the same tag family as result
     * notifications, so clearNotifications also removes it.
     */
    private void notifyPendingConfirmation(
            String requestId,
            String operationId,
            String preview
    ) {
        synchronized (LOCK) {
            if (!current()) return;
            Context context = session.localStorageContext();
            ensureChannels(context);
            var manager = context.getSystemService(NotificationManager.class);
            var notifications = NotificationManagerCompat.from(context);
            // The toast is posted to the main looper because this can run off the main thread.
            if (!notifications.areNotificationsEnabled()
                    || manager.getNotificationChannel(CHANNEL).getImportance()
                    == NotificationManager.IMPORTANCE_NONE) {
                new Handler(Looper.getMainLooper()).post(() ->
                        Toast.makeText(context, preview, Toast.LENGTH_LONG).show());
                return;
            }
            // A data URI per operation id makes each intent distinct to Intent.filterEquals, so
            // PendingIntents sharing request code 0 do not overwrite each other's extras under
            // FLAG_UPDATE_CURRENT.
            Intent open = new Intent(context, ConversationWindowActivity.class)
                    .setData(Uri.parse("allsec://screenshot-confirm/" + operationId))
                    .putExtra("resumeOperationId", operationId)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // During quiet hours the notification is still posted, only without sound or
            // vibration.
            var notification = new NotificationCompat.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.ic_tool_wallet)
                    .setContentTitle(context.getString(R.string.screenshot_share_result_confirm))
                    .setContentText(preview)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(preview))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_STATUS)
                    .setAutoCancel(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .setSilent(session.inQuietHours(Instant.now()))
                    .setContentIntent(PendingIntent.getActivity(context, 0, open,
                            PendingIntent.FLAG_IMMUTABLE
                                    | PendingIntent.FLAG_UPDATE_CURRENT));
            try {
                notifications.notify(
                        TAG_PREFIX + requestId, 0, notification.build());
            } catch (SecurityException ignored) {
                // Permission revoked after the check: fall back to a toast.
                new Handler(Looper.getMainLooper()).post(() ->
                        Toast.makeText(context, preview, Toast.LENGTH_LONG).show());
            }
        }
    }

    /**
     * Returns the resumed activity only if the session is logged in and unlocked, and the activity
     * is a LockedActivity other than the three screenshot screens; while one of those screens is
     * in front, results go to a notification instead.
     */
    private static Activity presentableForegroundActivity(SessionStore session) {
        if (session == null || !session.isLoggedIn() || session.needsUnlock()) return null;
        Activity active = SecretaryApp.resumedActivity();
        if (!(active instanceof LockedActivity)) return null;
        if (active instanceof ScreenshotLedgerShareActivity
                || active instanceof ScreenshotLedgerResultActivity
                || active instanceof ScreenshotLedgerReviewActivity) return null;
        return active;
    }

    /**
     * Precedence: discarded, then any review count, then SAVED with a message chosen by the
     * counts. Saved 0 with skipped 2 gives the already-saved message; saved 3 gives the
     * saved-count message; saved 1 with a blank entryId gives the unavailable message; a refund
     * entry gets its formatted amount.
     */
    public static Item fromReceipt(Context context, String queueOperationId,
            ApiClient.ScreenshotLedgerReceipt receipt) {
        if (receipt.discarded()) return discarded(queueOperationId);
        if (receipt.reviewCount() > 0) {
            return new Item(queueOperationId, State.REVIEW,
                    context.getString(R.string.smart_ledger_review_summary,
                            receipt.reviewCount()), "");
        }
        String message;
        if (receipt.savedCount() == 0 && receipt.skippedCount() > 0) {
            message = context.getString(R.string.smart_ledger_review_already_saved,
                    receipt.skippedCount());
        } else if (receipt.savedCount() > 1) {
            message = context.getString(R.string.smart_ledger_review_saved_count,
                    receipt.savedCount(), receipt.bookName());
        } else if (receipt.entryId().isBlank()) {
            message = context.getString(R.string.smart_ledger_result_entry_unavailable);
        } else if (receipt.entry() != null
                && receipt.entry().entryType() == LedgerEntryDto.EntryType.REFUND) {
            message = context.getString(R.string.smart_ledger_refund_saved,
                    formatYuan(receipt.entry().amountCents()), receipt.bookName());
        } else {
            message = context.getString(R.string.smart_ledger_saved, receipt.bookName());
        }
        // Adds the skipped note only when something was also saved; the saved-0 case already uses
        // it as the whole message. Saved 3 with skipped 1 gives "<saved-count> · <already-saved>".
        if (receipt.savedCount() > 0 && receipt.skippedCount() > 0) {
            message += " · " + context.getString(R.string.smart_ledger_review_already_saved,
                    receipt.skippedCount());
        }
        return new Item(queueOperationId, State.SAVED, message,
                receipt.entryId(), "LEDGER", "");
    }

    /**
     * Drops trailing zero decimals: 1200 gives ¥12, 1250 gives ¥12.5, 1234 gives ¥12.34.
     */
    private static String formatYuan(long cents) {
        if (cents % 100L == 0L) return "¥" + cents / 100L;
        if (cents % 10L == 0L) {
            return String.format(Locale.ROOT, "¥%d.%d",
                    cents / 100L, cents % 100L / 10L);
        }
        return String.format(Locale.ROOT, "¥%d.%02d",
                cents / 100L, cents % 100L);
    }

    /**
     * record stores this state as seen, so it never shows in unread or gets announced.
     */
    public static Item discarded(String queueOperationId) {
        return new Item(queueOperationId, State.DISCARDED, "", "");
    }

    /**
     * FAILED turns become FAILED with the first line cut to 80 characters; the first visible
     * RESULT card with a type and id becomes SAVED against that target; otherwise a SAVED "REPLY"
     * item is made. Every branch keeps the operation id, so FAILED and REPLY items count as
     * nonLedger when it is set.
     */
    public static Item fromAssistantTurn(
            Context context,
            String queueOperationId,
            AssistantTurnDto turn
    ) {
        String plain = DisplayText.userFacing(turn.message()).strip();
        if (turn.status() == OperationStatusDto.FAILED) {
            if (plain.isBlank()) plain = context.getString(R.string.process_failed);
            return new Item(queueOperationId, State.FAILED,
                    firstSentenceLine(plain, 80), "", "", turn.operationId());
        }
        for (AssistantActionCardDto card : VisibleResultCards.from(turn.cards())) {
            if (card.kind() == AssistantActionCardDto.Kind.RESULT
                    && !card.resultType().isBlank()
                    && !card.resultId().isBlank()) {
                String message = compactResultSummary(context, card, plain);
                return new Item(queueOperationId, State.SAVED, message,
                        card.resultId(), card.resultType(), turn.operationId());
            }
        }
        String message = firstSentenceLine(plain, 90);
        if (message.isBlank()) {
            message = context.getString(R.string.screenshot_share_title_replied);
        }
        return new Item(queueOperationId, State.SAVED, message, "", "REPLY",
                turn.operationId());
    }

    /**
     * Summarizes a result card by its type, using fields matched by exact label, and falls back to
     * the first line of the assistant message when the card gives nothing usable.
     */
    private static String compactResultSummary(
            Context context,
            AssistantActionCardDto card,
            String plainMessage
    ) {
        String type = card.resultType().trim().toUpperCase(Locale.ROOT);
        String title = card.resultTitle().strip();
        return switch (type) {
            case "LEDGER" -> {
                String kind = fieldValue(card, "收支类型");
                String amount = fieldValue(card, "金额");
                // Refunds get the refund text with its whitespace collapsed, placed under the
                // title cut to 24 characters when a title exists.
                if ("退款".equals(kind)) {
                    String saved = context.getString(R.string.smart_ledger_refund_assistant_saved, amount.isBlank() ? "" : amount)
                            .replaceAll("\\s+", " ")
                            .strip();
                    yield title.isBlank() ? saved : truncateText(title, 24) + "\n" + saved;
                }
                // For kind "K", amount "¥5" and title "Lunch", this gives "K ¥5 · Lunch"; with
                // only a title, just the title.
                String core = (kind + (amount.isBlank() ? "" : " " + amount)).strip();
                if (!title.isBlank()) {
                    core = core.isBlank() ? title : core + " · " + truncateText(title, 24);
                }
                yield core.isBlank() ? firstSentenceLine(plainMessage, 60) : core;
            }
            case "SCHEDULE", "RECURRING" -> {
                String time = fieldValue(card, "时间");
                // Falls back to the next-occurrence field when there is no time field, as
                // recurring cards may use it.
                if (time.isBlank()) time = fieldValue(card, "下次安排");
                String location = fieldValue(card, "地点");
                String meta = time;
                if (!location.isBlank()) meta = meta.isBlank() ? location : meta + " · " + location;
                // With both a title and time or location, the title (28 characters) goes above
                // "time · location"; otherwise the title alone up to 40 characters.
                if (!title.isBlank() && !meta.isBlank()) {
                    yield truncateText(title, 28) + "\n" + meta;
                }
                yield !title.isBlank() ? truncateText(title, 40) : firstSentenceLine(plainMessage, 72);
            }
            default -> {
                String content = fieldValue(card, "内容");
                // Content is shown under the title only when it adds text the title does not
                // already have.
                if (!title.isBlank() && !content.isBlank() && !content.equals(title)) {
                    yield truncateText(title, 28) + "\n" +
                            truncateText(content.replaceAll("\\s+", " "), 40);
                }
                if (!title.isBlank()) yield truncateText(title, 48);
                yield firstSentenceLine(plainMessage, 72);
            }
        };
    }

    /**
     * Returns the stripped value of the first field whose label matches exactly and whose value is
     * not blank, or "" when none does.
     */
    private static String fieldValue(AssistantActionCardDto card, String label) {
        for (AssistantActionCardDto.Field field : card.fields()) {
            if (label.equals(field.label()) && !field.value().isBlank()) {
                return field.value().strip();
            }
        }
        return "";
    }

    /**
     * Keeps only the text before the first line break, then collapses whitespace: "Hello
     * world\nSecond" gives "Hello world", which is then truncated.
     */
    private static String firstSentenceLine(String value, int maxChars) {
        if (value == null || value.isBlank()) return "";
        String firstParagraph = value.strip().split("\\R+")[0];
        String compact = firstParagraph.replaceAll("\\s+", " ").strip();
        return truncateText(compact, maxChars);
    }

    /**
     * The result is at most maxChars characters: "abcdef" with 4 gives "abc…", with the ellipsis
     * as the last character.
     */
    private static String truncateText(String value, int maxChars) {
        if (value == null) return "";
        String compact = value.strip();
        if (compact.length() <= maxChars) return compact;
        return compact.substring(0, maxChars - 1).strip() + "…";
    }

    /**
     * The caller must hold LOCK. The stored row must equal the item, so an item whose row was
     * rewritten with a different outcome, or acknowledged, is not shown.
     */
    private boolean isUnread(Item item) {
        if (!current() || item.state() == State.DISCARDED) return false;
        JSONObject row = find(rows(), item.id());
        return row != null && !row.optBoolean("seen") && item.equals(item(row));
    }

    /**
     * The whole check-and-post runs under LOCK so acknowledge cannot mark the row seen between the
     * unread check and the notify.
     */
    public void announce(Item item) {
        synchronized (LOCK) {
            if (!isUnread(item)) return;
            Context context = session.localStorageContext();
            ensureChannels(context);
            NotificationManager androidManager = context.getSystemService(NotificationManager.class);
            var manager = NotificationManagerCompat.from(context);
            if (!manager.areNotificationsEnabled()
                    || androidManager.getNotificationChannel(CHANNEL).getImportance()
                    == NotificationManager.IMPORTANCE_NONE) {
                // The toast rechecks unread on the main thread, because the row may be
                // acknowledged before the post runs.
                new Handler(Looper.getMainLooper()).post(() -> {
                    synchronized (LOCK) {
                        if (isUnread(item)) {
                            Toast.makeText(context, item.message(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                return;
            }
            // The per-item data URI keeps PendingIntents with request code 0 from replacing one
            // another's target id.
            Intent open = ScreenshotLedgerResultActivity.intent(context, item.id())
                    .setData(Uri.parse("allsec://screenshot-ledger/" + item.id()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            var notification = new NotificationCompat.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.ic_tool_wallet)
                    .setContentTitle(item.title(context))
                    .setContentText(item.message())
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(item.message()))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_STATUS)
                    .setAutoCancel(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .setSilent(session.inQuietHours(Instant.now()))
                    .setContentIntent(PendingIntent.getActivity(context, 0, open,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                    .build();
            try {
                // Tag plus ID 0 is the pair cancelNotification uses, so acknowledging or replacing
                // the row removes this notification.
                manager.notify(TAG_PREFIX + item.id(), 0, notification);
            } catch (SecurityException ignored) {
                // Permission revoked after the check: fall back to a toast.
                new Handler(Looper.getMainLooper()).post(() -> {
                    synchronized (LOCK) {
                        if (isUnread(item)) {
                            Toast.makeText(context, item.message(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Cancels the TAG_PREFIX plus id, ID 0 pair used by announce.
     */
    private void cancelNotification(String id) {
        session.localStorageContext().getSystemService(NotificationManager.class)
                .cancel(TAG_PREFIX + id, 0);
    }

    /** Removes all screenshot receipt and progress notifications. */
    static void clearNotifications(Context context) {
        // Both tag prefix and channel must match, so other notifications stay; tags are not
        // account-scoped, so this clears every account's receipts.
        synchronized (LOCK) {
            var manager = context.getSystemService(NotificationManager.class);
            for (var active : manager.getActiveNotifications()) {
                String tag = active.getTag();
                String channel = active.getNotification().getChannelId();
                if (tag != null && (tag.startsWith(TAG_PREFIX)
                        && (CHANNEL.equals(channel) || LEGACY_CHANNEL.equals(channel))
                        || tag.startsWith(PROGRESS_TAG_PREFIX)
                        && PROGRESS_CHANNEL.equals(channel))) {
                    manager.cancel(tag, active.getId());
                }
            }
        }
    }

    /**
     * Linear scan that returns the first object row with this id, or null.
     */
    private static JSONObject find(JSONArray rows, String id) {
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.optJSONObject(index);
            if (row != null && id.equals(row.optString("id"))) return row;
        }
        return null;
    }

    /**
     * Rows stored without a targetType key default to LEDGER when they have an entryId; an unknown
     * state name makes State.valueOf throw IllegalArgumentException.
     */
    private static Item item(JSONObject row) {
        String entryId = row.optString("entryId");
        return new Item(row.optString("id"),
                State.valueOf(row.optString("state")),
                row.optString("message"),
                entryId,
                row.optString("targetType", entryId.isBlank() ? "" : "LEDGER"),
                row.optString("operationId"));
    }
}
