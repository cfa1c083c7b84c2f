/*
 * Keeps the app's settings and the signed-in account's session in one shared preferences file,
 * with tokens and account-scoped data held in secure preferences. Most per-account keys carry the
 * account id, so logging in as a different account or logging out removes the old account's
 * entries. Token reads, writes and account switches run under one static lock, and token refreshes
 * are serialised by a second lock that is always taken first. `api()` builds clients bound to the
 * token and account current at creation, and their callbacks re-check the account before touching
 * stored state. Pending request ids give retries a stable identity per request fingerprint until
 * the request completes. Quiet-hours changes stop ringing when needed, reschedule the boundary
 * alarm and refresh the widget.
 */
package com.cyrotor.secretary.session;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.assistant.ClarifySession;
import com.cyrotor.secretary.data.LocalAccountCleanup;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.SyncWorker;
import com.cyrotor.secretary.reminder.QuietHoursBoundary;
import com.cyrotor.secretary.reminder.ReminderBootstrap;
import com.cyrotor.secretary.reminder.ReminderRinging;
import com.cyrotor.secretary.shared.ProductDefaults;
import com.cyrotor.secretary.shared.QuietHoursWindow;
import com.cyrotor.secretary.ui.auth.LoginActivity;
import com.cyrotor.secretary.widget.SecretaryWidgetProvider;

import java.time.Clock;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Instances hold no session state of their own; every instance reads the same preferences file,
 * and the locks are static so separate instances still coordinate within the process.
 */
public final class SessionStore {
    /**
     * Shared by every instance; keys are either global (such as `deviceId`) or suffixed with an
     * account id.
     */
    private static final String PREFS = "astra-settings";
    /**
     * Guards reads and writes of the token, the refresh token and the account id in login, logout,
     * refresh and expiry, so a check and the action that depends on it see the same account.
     */
    private static final Object AUTH_EXPIRY_LOCK = new Object();
    /**
     * Serialises token refreshes. `refreshAccessToken` takes it before `AUTH_EXPIRY_LOCK`, and
     * `accessTokenForRealtime` releases the expiry lock before refreshing, so the two locks are
     * always taken in the same order.
     */
    private static final Object AUTH_REFRESH_LOCK = new Object();
    /**
     * A single worker thread, so scheduling jobs run one at a time in the order they are
     * submitted.
     */
    private static final java.util.concurrent.ExecutorService WORK_SCHEDULER =
            java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * Makes the read-then-create of pending request ids atomic, so two callers with the same
     * fingerprint get the same id.
     */
    private static final Object REQUEST_ID_LOCK = new Object();
    private final Context context;
    private final SharedPreferences prefs;
    private final SecurePrefs secrets;
    /**
     * Used for the access-token expiry check and `nowMillis()`.
     */
    private final Clock clock;
    /**
     * Built after the clock is set and is handed this store, so snapshots share its account and
     * preferences.
     */
    private final PageSnapshotStore pageSnapshots;

    public SessionStore(Context context) { this(context, Clock.systemUTC()); }

    public SessionStore(Context context, Clock clock) {
        // The application context is kept so the store never holds on to an activity.
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        secrets = new SecurePrefs(this.context);
        this.clock = Objects.requireNonNull(clock, "clock");
        pageSnapshots = new PageSnapshotStore(this, clock);
        // Only the current account's leftover key is checked; with no account the key becomes
        // `quietDuration:`.
        String obsoleteDuration = "quietDuration:" + accountId();
        if (prefs.contains(obsoleteDuration)) {
            prefs.edit().remove(obsoleteDuration).apply();
        }
    }

    /**
     * The stored value is a fresh random UUID each time. Only the fact that it changed matters,
     * because `observeBusinessWrites` refreshes when the value differs from the last one it saw.
     */
    public void notifyBusinessChange() {
        prefs.edit()
                .putString("businessWrite:" + accountId(), java.util.UUID.randomUUID().toString())
                .apply();
        SecretaryWidgetProvider.requestRefresh(context, true);
    }

    public void saveQuietHours(String account, String start, String end) {
        // Writes for any account other than the current one are dropped. Null bounds are stored as
        // "", and when both bounds already match, the method returns early, so there is no extra
        // alarm rescheduling or widget refresh.
        if (!account.equals(accountId())) return;
        if (Objects.equals(prefs.getString("quietStart:" + account, ""),
                        start == null ? "" : start)
                && Objects.equals(prefs.getString("quietEnd:" + account, ""),
                        end == null ? "" : end)) return;
        prefs.edit()
                .putString("quietStart:" + account, start == null ? "" : start)
                .putString("quietEnd:" + account, end == null ? "" : end)
                .apply();
        // `apply()` updates the in-memory preferences at once, so this check already sees the new
        // window.
        if (inQuietHours(Instant.now())) {
            ReminderRinging.stopForQuietHours(context);
        }
        QuietHoursBoundary.schedule(context);
        SecretaryWidgetProvider.refreshAppearance(context);
    }
    /**
     * Combines the configured daily window, the quiet-mode flag and its optional end time, and
     * evaluates them at `at` in the account's zone.
     */
    public boolean inQuietHours(Instant at) {
        return QuietHoursWindow.contains(
                prefs.getString("quietStart:" + accountId(), ""),
                prefs.getString("quietEnd:" + accountId(), ""),
                quietModeUntil(),
                prefs.getBoolean("quietMode:" + accountId(), false),
                at,
                AccountZones.of(this));
    }
    public Instant nextQuietHoursTransition(Instant at) {
        return QuietHoursWindow.nextTransition(
                prefs.getString("quietStart:" + accountId(), ""),
                prefs.getString("quietEnd:" + accountId(), ""),
                quietModeUntil(),
                prefs.getBoolean("quietMode:" + accountId(), false),
                at,
                AccountZones.of(this));
    }
    public java.time.Instant quietModeUntil() {
        // A stored 0 means quiet mode has no end, so it comes back as null.
        long end = prefs.getLong("quietModeUntil:" + accountId(), 0);
        return end == 0 ? null : java.time.Instant.ofEpochMilli(end);
    }
    public void saveQuietMode(String account, boolean on, Instant endsAt) {
        if (!account.equals(accountId())) return;
        // A null `endsAt` is stored as 0, which `quietModeUntil()` reads back as null.
        prefs.edit().putBoolean("quietMode:" + account, on)
                .putLong("quietModeUntil:" + account, endsAt == null ? 0 : endsAt.toEpochMilli())
                .apply();
        // Same follow-up as `saveQuietHours`: stop ringing if the new state is quiet now, then
        // reschedule the boundary and refresh the widget.
        if (inQuietHours(Instant.now())) {
            ReminderRinging.stopForQuietHours(context);
        }
        QuietHoursBoundary.schedule(context);
        SecretaryWidgetProvider.refreshAppearance(context);
    }
    public String quietHoursStart() { return prefs.getString("quietStart:" + accountId(), ""); }
    public String quietHoursEnd() { return prefs.getString("quietEnd:" + accountId(), ""); }

    // Skips a transition that still lies inside the configured window to reach its end.
    public java.time.Instant configuredQuietEnd(Instant now) {
        // The four-argument calls pass only the configured start and end, with no quiet-mode flag
        // or end time. If no transition is found, null is returned unchanged. At most one
        // transition is skipped.
        var zone = AccountZones.of(this);
        var next = QuietHoursWindow.nextTransition(quietHoursStart(), quietHoursEnd(), now, zone);
        if (next != null
                && QuietHoursWindow.contains(
                        quietHoursStart(), quietHoursEnd(), next, zone)) {
            next = QuietHoursWindow.nextTransition(
                    quietHoursStart(), quietHoursEnd(), next, zone);
        }
        return next;
    }
    public String quietHoursLabel(Instant now) {
        // Returns "" outside quiet time. Otherwise the next transition is formatted as HH:mm in
        // the account zone; a transition at 07:00 local time becomes "07:00".
        if (!inQuietHours(now)) return "";
        return context.getString(R.string.quiet_hours_active_until,
                DateTimeFormatter.ofPattern("HH:mm").withZone(AccountZones.of(this))
                        .format(nextQuietHoursTransition(now)));
    }

    public void observeBusinessWrites(LifecycleOwner owner, Runnable refresh) {
        // The account and key are fixed at registration. After an account switch, `deliver()`
        // stops refreshing because the captured account no longer matches.
        String account = accountId();
        String key = "businessWrite:" + account;
        owner.getLifecycle().addObserver(new DefaultLifecycleObserver() {
            // Taken when the observer is created, so a write made before the first `onStart` still
            // triggers a refresh when `deliver()` runs in `onStart`.
            private String observed = prefs.getString(key, "");
            private final SharedPreferences.OnSharedPreferenceChangeListener listener =
                    (settings, changed) -> {
                        if (key.equals(changed)) deliver();
                    };

            private void deliver() {
                String current = prefs.getString(key, "");
                // Refreshes only while the owner is at least STARTED, the account is unchanged and
                // the stored marker differs from the last one delivered.
                if (owner.getLifecycle().getCurrentState()
                                .isAtLeast(Lifecycle.State.STARTED)
                        && account.equals(accountId())
                        && !current.equals(observed)) {
                    // Updated before `refresh` runs, so a second delivery of the same value does
                    // not refresh again.
                    observed = current;
                    refresh.run();
                }
            }

            @Override
            public void onStart(LifecycleOwner source) {
                // The listener is attached only between start and stop. Writes made while stopped
                // are picked up by the `deliver()` call that follows, because it compares against
                // `observed` rather than relying on the event.
                prefs.registerOnSharedPreferenceChangeListener(listener);
                deliver();
            }

            @Override
            public void onStop(LifecycleOwner source) {
                prefs.unregisterOnSharedPreferenceChangeListener(listener);
            }
        });
    }


    public String serverUrl() {
        // The base URL is fixed at build time, and a blank value fails fast with
        // IllegalStateException.
        String baked = com.cyrotor.secretary.BuildConfig.API_BASE_URL;
        if (baked.isBlank()) {
            throw new IllegalStateException("API_BASE_URL is not configured in this build");
        }
        return trimUrl(baked);
    }

    private static String trimUrl(String url) {
        return url.replaceAll("/$", "");
    }

    public String token() { return secrets.get("token"); }

    /**
     * Returns the stored token unless it expires within 60 seconds. For example, with expiry at
     * now+30000 ms, 30000 is not above 60000, so a refresh follows. An expiry of 0 or less is
     * treated as unknown and returns the token as-is.
     */
    public String accessTokenForRealtime() throws Exception {
        String current;
        synchronized (AUTH_EXPIRY_LOCK) {
            current = token();
            if (current == null || current.isBlank()) {
                // A missing or blank token is reported as an expired session rather than an empty
                // string.
                throw new ApiClient.SessionExpiredException("登录令牌不存在");
            }
            long expiresAt = prefs.getLong("accessExpiresAt", 0);
            if (expiresAt <= 0 || expiresAt - clock.millis() > 60_000) return current;
        }
        // Runs outside the expiry lock, passing the token read under it, so the refresh can tell
        // whether another thread has already replaced it.
        return refreshRejectedAccessToken(current);
    }

    public String refreshToken() { return secrets.get("refreshToken"); }

    public String accountLabel() { return prefs.getString("accountLabel", ""); }
    /**
     * `hasAccount` depends on the stored account id and `isLoggedIn` on the token; after an
     * expired session, the account can remain while the token is gone.
     */
    public boolean hasAccount() { return !accountId().isBlank(); }
    public boolean isLoggedIn() { return !token().isBlank(); }

    // Runs the scheduling off the caller thread, only while the same account is still logged in.
    public void scheduleForLoggedInAccount(Consumer<String> schedule) {
        // The account is captured on the caller thread and checked again on the worker under the
        // expiry lock, so a logout or account switch between submission and execution skips the
        // work. Runtime failures are only logged.
        String requestedAccount = accountId();
        if (requestedAccount.isBlank()) return;
        WORK_SCHEDULER.execute(() -> {
            try {
                synchronized (AUTH_EXPIRY_LOCK) {
                    if (!requestedAccount.equals(accountId()) || !isLoggedIn()) return;
                }
                schedule.accept(requestedAccount);
            } catch (RuntimeException error) {
                android.util.Log.w("SessionStore", "Work scheduling failed; saved local changes are retained", error);
            }
        });
    }
    /**
     * Returns a trimmed account id, and "" when none is stored.
     */
    public String accountId() { var value = prefs.getString("accountId", ""); return value == null ? "" : value.trim(); }

    public void login(String accountLabel, String userId, String token, String refreshToken, String timezone, long accessExpiresAtMillis) {
        // Every check and write below runs under the expiry lock, so token refreshes and expiry
        // see either the old account or the new one, never a mix. A blank userId throws before
        // anything is changed.
        synchronized (AUTH_EXPIRY_LOCK) {
            String next = userId == null ? "" : userId.trim();
            if (next.isBlank()) throw new IllegalArgumentException("server userId is required");
            String previous = accountId();
            // Only a switch from one non-blank account to a different one wipes the previous
            // account's data; logging in again as the same account keeps it.
            if (!previous.isBlank() && !previous.equals(next)) {
                // Must run before `accountId` is overwritten, because every key it removes is
                // built from the previous id.
                clearPendingRequestIds(previous);
                secrets.removePrefix(PageSnapshotStore.accountPrefix(previous));
                secrets.removePrefix(PurchaseSessionStore.accountPrefix(previous));
                secrets.removePrefix(CalendarEventStore.accountPrefix(previous));
                secrets.removePrefix(MessageDraftEdits.accountPrefix(previous));
                secrets.removePrefix(PendingToolInputStore.accountPrefix(previous));
                secrets.removePrefix(ScreenshotLedgerResults.accountPrefix(previous));
                LocalAccountCleanup.clear(context, previous);
                com.cyrotor.secretary.assistant.ClarifySession.clear(prefs);
                clearConversationState();
                prefs.edit().remove("secretaryDraft").remove("offlineUtterances").apply();
            }
            // A blank or null timezone falls back to Asia/Shanghai, the same default `timezone()`
            // returns.
            prefs.edit()
                    .putString("accountLabel", accountLabel == null ? "" : accountLabel.trim())
                    .putString("accountId", next)
                    .putString("timezone", timezone == null || timezone.isBlank() ? "Asia/Shanghai" : timezone)
                    .putLong("accessExpiresAt", accessExpiresAtMillis)
                    .apply();
            secrets.put("token", token);
            // A blank refresh token removes any stored one, so a later refresh fails with
            // SessionExpiredException instead of using a stale token.
            if (refreshToken == null || refreshToken.isBlank()) {
                secrets.remove("refreshToken");
            } else {
                secrets.put("refreshToken", refreshToken);
            }
            // Signing in counts as authentication, so the app lock is opened.
            markUnlocked();
            // This also fires on a first login, because a blank previous id differs from any new
            // id.
            if (!previous.equals(next)) ScreenshotLedgerResults.clearNotifications(context);
        }
        // Widget calls run after the lock is released.
        com.cyrotor.secretary.widget.SecretaryWidgetProvider.ensureRefreshScheduled(context);
        com.cyrotor.secretary.widget.SecretaryWidgetProvider.requestRefresh(context, true);
    }

    public String timezone() { var value = prefs.getString("timezone", ""); return value.isBlank() ? "Asia/Shanghai" : value; }

    public void logout() {
        // The app is locked and the account id is read first, because every cleanup step below is
        // keyed by that id and `accountId` is removed further down.
        synchronized (AUTH_EXPIRY_LOCK) {
            AppLock.lock();
            String account = accountId();
            clearPendingRequestIds(account);
            ReminderBootstrap.cancelAccountAlarms(context);
            // With no account there are no account prefixes to clear, so each secure removal is
            // skipped; `clearPendingRequestIds` performs its own blank check.
            if (!account.isBlank()) secrets.removePrefix(PageSnapshotStore.accountPrefix(account));
            if (!account.isBlank()) secrets.removePrefix(PurchaseSessionStore.accountPrefix(account));
            if (!account.isBlank()) secrets.removePrefix(CalendarEventStore.accountPrefix(account));
            if (!account.isBlank()) secrets.removePrefix(MessageDraftEdits.accountPrefix(account));
            if (!account.isBlank()) {
                secrets.removePrefix(PendingToolInputStore.accountPrefix(account));
                secrets.removePrefix(ScreenshotLedgerResults.accountPrefix(account));
            }
            secrets.remove("token");
            secrets.remove("refreshToken");
            com.cyrotor.secretary.assistant.ClarifySession.clear(prefs);
            // Also drops the lock setting and the last unlock time. `deviceId` and the quiet-hours
            // keys are not removed here.
            prefs.edit().remove("accountLabel").remove("accountId").remove("timezone")
                    .remove("lastUnlock").remove("lockEnabled").remove("secretaryDraft")
                    .remove("offlineUtterances").remove("homeTab").apply();
            clearConversationState();
            LocalAccountCleanup.clear(context, account);
            ScreenshotLedgerResults.clearNotifications(context);
        }
        SecretaryWidgetProvider.ensureRefreshScheduled(context);
        SecretaryWidgetProvider.refreshAppearance(context);
    }

    public SharedPreferences prefs() { return prefs; }
    public PageSnapshotStore pageSnapshots() { return pageSnapshots; }
    /**
     * True whenever the system reports an active network; this does not check that the network
     * actually reaches the internet.
     */
    boolean networkConnected() {
        return context.getSystemService(ConnectivityManager.class).getActiveNetwork() != null;
    }

    Context localStorageContext() { return context; }
    String readSecureValue(String key) { return secrets.get(key); }
    void writeSecureValue(String key, String value) { secrets.put(key, value); }
    /**
     * Used for the calendar checkpoint through `putCommitted`, while `writeSecureValue` goes
     * through `put`.
     */
    void persistSecureValue(String key, String value) { secrets.putCommitted(key, value); }
    void removeSecureValue(String key) { secrets.remove(key); }
    void removeSecurePrefix(String prefix) { secrets.removePrefix(prefix); }
    Set<String> secureKeys(String prefix) { return secrets.keys(prefix); }

    /**
     * Falls back to the product default when nothing is saved. `setDefaultReminderTime` ignores
     * blank input and stores other values without checking them.
     */
    public String defaultReminderTime() { return prefs.getString("defaultReminderTime", ProductDefaults.DEFAULT_REMINDER_TIME.toString()); }
    public void setDefaultReminderTime(String value) {
        if (value == null || value.isBlank()) return;
        prefs.edit().putString("defaultReminderTime", value).apply();
    }

    public com.cyrotor.secretary.assistant.ClarifySession clarify() {
        return com.cyrotor.secretary.assistant.ClarifySession.load(prefs);
    }

    /**
     * A null or inactive session clears the stored one, so an inactive session is never saved.
     */
    public void saveClarify(com.cyrotor.secretary.assistant.ClarifySession value) {
        if (value == null || !value.active()) {
            com.cyrotor.secretary.assistant.ClarifySession.clear(prefs);
            return;
        }
        value.save(prefs);
    }

    public void clearClarify() {
        com.cyrotor.secretary.assistant.ClarifySession.clear(prefs);
    }

    /**
     * Off by default, so `needsUnlock` is false for accounts that never enabled the lock.
     */
    public boolean lockEnabled() { return prefs.getBoolean("lockEnabled", false); }

    public void setLockEnabled(boolean enabled) {
        // Changing the setting drops the saved unlock time and locks the app again.
        var editor = prefs.edit().putBoolean("lockEnabled", enabled);
        // The lock is engaged before the synchronous `commit()`, so the app is already locked when
        // the new setting is stored.
        editor.remove("lastUnlock");
        AppLock.lock();
        editor.commit();
    }

    public void markUnlocked() {
        AppLock.unlock();
    }

    public boolean needsUnlock() {
        // Combines whether an account exists, whether the lock is enabled and whether the app lock
        // is currently authenticated.
        return AppLockPolicy.needsUnlock(hasAccount(), lockEnabled(), AppLock.authenticated());
    }

    public String deviceId() {
        // Created lazily and kept across logouts, because `logout` does not remove `deviceId`.
        var id = prefs.getString("deviceId", "");
        if (id.isBlank()) {
            id = java.util.UUID.randomUUID().toString();
            prefs.edit().putString("deviceId", id).apply();
        }
        return id;
    }

    public String pendingAssistantSubmissionId(String payloadFingerprint) {
        // Assistant submissions never accept a caller-supplied id.
        return pendingRequestId("assistantSubmission", payloadFingerprint, "");
    }

    public String pendingApiMutationId(String requestFingerprint, String suppliedId) {
        return pendingRequestId("apiMutation", requestFingerprint, suppliedId);
    }

    private String pendingRequestId(
            String namespace,
            String fingerprint,
            String suppliedId) {
        // The fingerprint must be exactly 64 lowercase hex characters; anything else throws before
        // any lookup. A non-blank supplied id is returned trimmed and is not stored.
        if (fingerprint == null || !fingerprint.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("request fingerprint is invalid");
        }
        String explicit = suppliedId == null ? "" : suppliedId.trim();
        if (!explicit.isBlank()) return explicit;
        String account = accountId();
        if (account.isBlank()) {
            throw new IllegalStateException("request identity requires an account");
        }
        // The key is namespace.account.fingerprint, so the same request for two accounts gets
        // separate ids.
        String key = namespace + "." + account + "." + fingerprint;
        synchronized (REQUEST_ID_LOCK) {
            // An existing id is reused, so a retry of the same request sends the same identity
            // until `completeRequestId` clears it.
            String current = prefs.getString(key, "").trim();
            if (!current.isBlank()) return current;
            String created = UUID.randomUUID().toString();
            // Uses synchronous `commit()` so the id is on disk before it is used. A failed write
            // throws instead of returning an id that a retry could not find.
            if (!prefs.edit().putString(key, created).commit()) {
                throw new IllegalStateException("request identity could not be saved");
            }
            return created;
        }
    }

    public void completeApiMutation(String requestFingerprint, String requestId) {
        completeRequestId("apiMutation", requestFingerprint, requestId);
    }

    private void completeRequestId(
            String namespace,
            String fingerprint,
            String requestId) {
        // Invalid fingerprints or blank ids are ignored without raising.
        if (fingerprint == null || !fingerprint.matches("[0-9a-f]{64}")
                || requestId == null || requestId.isBlank()) {
            return;
        }
        String key = namespace + "." + accountId() + "." + fingerprint;
        synchronized (REQUEST_ID_LOCK) {
            // The key is removed only when it still holds this id, so completing an older attempt
            // does not clear a newer one.
            if (requestId.trim().equals(prefs.getString(key, ""))
                    && !prefs.edit().remove(key).commit()) {
                throw new IllegalStateException("request identity could not be cleared");
            }
        }
    }

    private void clearPendingRequestIds(String account) {
        if (account == null || account.isBlank()) return;
        // Covers every request namespace for the account, including queued outbox messages and
        // assistant task flags and links.
        String[] prefixes = {
                "apiMutation." + account + ".",
                "assistantSubmission." + account + ".",
                "assistantTask." + account + ".",
                "assistantTaskSubmission." + account + ".",
                "outbox." + account + "."};
        synchronized (REQUEST_ID_LOCK) {
            var editor = prefs.edit();
            boolean changed = false;
            // Builds a single editor and commits once. When no key matches, the commit is skipped.
            for (String key : prefs.getAll().keySet()) {
                if (Arrays.stream(prefixes).anyMatch(key::startsWith)) {
                    editor.remove(key);
                    changed = true;
                }
            }
            if (changed && !editor.commit()) {
                throw new IllegalStateException("API mutation identities could not be cleared");
            }
        }
    }

    public void completeAssistantSubmission(
            String payloadFingerprint,
            String requestId) {
        completeRequestId("assistantSubmission", payloadFingerprint, requestId);
    }

    public void assistantTaskAccepted(String jobId) {
        String account = accountId();
        if (account.isBlank() || jobId == null || jobId.isBlank()) return;
        // Job ids are trimmed. The flag stays until `assistantTaskSettled` removes it.
        String key = "assistantTask." + account + "." + jobId.trim();
        if (!prefs.edit().putBoolean(key, true).commit()) {
            throw new IllegalStateException("assistant task state could not be saved");
        }
    }

    public java.util.List<String> pendingAssistantTaskIds() {
        String account = accountId();
        if (account.isBlank()) return Collections.emptyList();
        String prefix = "assistantTask." + account + ".";
        // The prefix ends in ".", so the `assistantTaskSubmission.` link keys never match. For
        // example, "assistantTask.a1.job7" yields "job7".
        return prefs.getAll().keySet().stream()
                .filter(key -> key.startsWith(prefix))
                .map(key -> key.substring(prefix.length()))
                .filter(value -> !value.isBlank())
                .sorted()
                .toList();
    }

    public void associateAssistantSubmission(
            String jobId,
            String fingerprint,
            String requestId) {
        // Stored as "fingerprint:requestId". Because a valid fingerprint is hex and contains no
        // colon, the first colon splits the value correctly in `assistantTaskSettled`. The job id
        // is used untrimmed here.
        if (!prefs.edit().putString(
                "assistantTaskSubmission." + accountId() + "." + jobId,
                fingerprint + ':' + requestId).commit()) {
            throw new IllegalStateException("assistant submission link could not be saved");
        }
    }

    public void assistantTaskSettled(String jobId) {
        String account = accountId();
        if (account.isBlank() || jobId == null || jobId.isBlank()) return;
        String linkKey = "assistantTaskSubmission." + account + "." + jobId.trim();
        String link = prefs.getString(linkKey, "");
        // `separator > 0` requires a non-empty fingerprint before the colon; a missing link gives
        // -1 and skips completion.
        int separator = link.indexOf(':');
        if (separator > 0) {
            completeAssistantSubmission(
                    link.substring(0, separator), link.substring(separator + 1));
        }
        String key = "assistantTask." + account + "." + jobId.trim();
        // The task flag and its link are removed in one commit, but only when the flag exists.
        if (prefs.contains(key)
                && !prefs.edit().remove(key).remove(linkKey).commit()) {
            throw new IllegalStateException("assistant task state could not be cleared");
        }
    }

    public void abandonAssistantSubmission(String payloadFingerprint) {
        if (payloadFingerprint == null
                || !payloadFingerprint.matches("[0-9a-f]{64}")) return;
        // Removes the stored id whatever its value, unlike `completeRequestId`, which checks for a
        // match first.
        String key = "assistantSubmission." + accountId() + "."
                + payloadFingerprint;
        synchronized (REQUEST_ID_LOCK) {
            if (prefs.contains(key) && !prefs.edit().remove(key).commit()) {
                throw new IllegalStateException("assistant submission identity could not be cleared");
            }
        }
    }

    public com.cyrotor.secretary.calendar.CalendarSyncCheckpoint calendarSyncCheckpoint(
            String account) throws Exception {
        // Refuses to read or write a checkpoint for an account that is no longer current, so a
        // running sync cannot cross accounts.
        if (!account.equals(accountId())) {
            throw new IllegalStateException("calendar account changed during sync");
        }
        return com.cyrotor.secretary.calendar.CalendarSyncCheckpoint.decode(readSecureValue(
                CalendarEventStore.accountPrefix(account) + "import"));
    }

    public void saveCalendarSyncCheckpoint(
            String account,
            com.cyrotor.secretary.calendar.CalendarSyncCheckpoint checkpoint) throws Exception {
        if (!account.equals(accountId())) {
            throw new IllegalStateException("calendar account changed during sync");
        }
        // Written through the committing secure write; the plain `calendarSync.` preference for
        // the account is then removed.
        persistSecureValue(CalendarEventStore.accountPrefix(account) + "import", checkpoint.encode());
        prefs.edit().remove("calendarSync." + account).apply();
    }

    public String secretaryDraft() { return prefs.getString("secretaryDraft", ""); }
    public void saveSecretaryDraft(String text) {
        // Null is stored as "". The draft is global, not per account, and login and logout clear
        // it.
        prefs.edit().putString("secretaryDraft", text == null ? "" : text).apply();
    }
    public String conversationId() { return prefs.getString("conversationId", ""); }
    public void saveConversationId(String value) {
        // The class monitor is reentrant, so callers that already hold it can call this method.
        // Blank ids are ignored.
        if (value == null || value.isBlank()) return;
        synchronized (SessionStore.class) {
            prefs.edit().putString("conversationId", value.trim()).apply();
        }
    }
    public String ensureConversationId() {
        synchronized (SessionStore.class) {
            // Check-and-create under the class monitor keeps two callers from creating different
            // ids.
            String current = conversationId();
            if (current.isBlank()) {
                current = UUID.randomUUID().toString();
                saveConversationId(current);
            }
            return current;
        }
    }
    public String startConversation() {
        synchronized (SessionStore.class) {
            String id = UUID.randomUUID().toString();
            saveConversationId(id);
            return id;
        }
    }
    public void resolveConversation(String submitted, String resolved) {
        synchronized (SessionStore.class) {
            // Replaces the id only if it is still the one submitted, so a conversation started in
            // the meantime is not overwritten.
            if (conversationId().equals(submitted)) saveConversationId(resolved);
        }
    }
    public void clearConversationId() {
        synchronized (SessionStore.class) {
            prefs.edit().remove("conversationId").apply();
        }
    }
    private void clearConversationState() {
        // Removes the conversation id and every `conversationScope:` key. These keys are not
        // account-scoped, which is why account switches and logout call this method.
        var editor = prefs.edit().remove("conversationId");
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith("conversationScope:")) editor.remove(key);
        }
        editor.apply();
    }
    public String pendingMessages(String scope) {
        // Returns "[]" when nothing is queued. Outbox keys are per account and scope, and
        // `clearPendingRequestIds` removes them.
        return prefs.getString("outbox." + accountId() + "." + scope, "[]");
    }
    public void savePendingMessages(String scope, String value) {
        // Written with `commit()`, and a failed write throws so that queued messages are not
        // silently lost.
        if (!prefs.edit().putString("outbox." + accountId() + "." + scope, value)
                .commit()) {
            throw new IllegalStateException("pending messages could not be saved");
        }
    }

    public String selectedTool() { return prefs.getString("selectedTool", "LEDGER"); }
    public void saveSelectedTool(String tool) { prefs.edit().putString("selectedTool", tool).apply(); }
    public String homeTab() { return prefs.getString("homeTab", "today"); }
    public void saveHomeTab(String tab) {
        // A null tab is stored as "today", the same default that `homeTab()` returns.
        prefs.edit().putString("homeTab", tab == null ? "today" : tab).apply();
    }

    public ApiClient api() {
        // The token and account are captured once. The expiry callback acts only if this token is
        // still current, and the refresh callback is bound to this account.
        String requestToken = token();
        String requestAccount = accountId();
        return new ApiClient(serverUrl(), requestToken, timezone(),
                () -> expireRejectedSession(requestToken),
                rejected -> refreshAccessToken(rejected, requestAccount), deviceId(),
                new ApiClient.MutationIdentityStore() {
                    @Override
                    public String pendingId(String fingerprint, String suppliedId) {
                        // A new identity is refused with an exception if the account has changed,
                        // while the callbacks below silently drop work for a stale account.
                        requireAccount(requestAccount);
                        return pendingApiMutationId(fingerprint, suppliedId);
                    }

                    @Override
                    public void complete(String fingerprint, String requestId) {
                        if (!requestAccount.equals(accountId())) return;
                        completeApiMutation(fingerprint, requestId);
                    }

                    @Override
                    public void materialsDeleted(List<String> materialIds) {
                        if (!requestAccount.equals(accountId())) return;
                        // Cleanup failures are logged so the delete result itself is not lost.
                        try {
                            pageSnapshots.removeReferences(materialIds);
                            ToolLocalStore local = new ToolLocalStore(SessionStore.this);
                            for (String id : materialIds) {
                                local.forget("/api/v1/materials/" + id);
                                local.files().removeResource("materials", id);
                            }
                        } catch (RuntimeException error) {
                            android.util.Log.w("SessionStore",
                                    "Could not invalidate deleted material snapshots", error);
                        }
                    }

                    @Override
                    public void assistantTaskAccepted(String jobId) {
                        if (!requestAccount.equals(accountId())) return;
                        SessionStore.this.assistantTaskAccepted(jobId);
                    }

                    @Override
                    public void assistantTaskSettled(String jobId) {
                        if (!requestAccount.equals(accountId())) return;
                        SessionStore.this.assistantTaskSettled(jobId);
                    }

                    @Override
                    public void businessWriteCompleted(
                            com.cyrotor.secretary.assistant.AssistantTurnDto turn) {
                        // `reconcileAssistantTurn` performs its own account check.
                        reconcileAssistantTurn(requestAccount, turn);
                    }
                }).withLocalTools(new ToolLocalStore(this));
    }

    public void reconcileAssistantTurn(
            String expectedAccount,
            com.cyrotor.secretary.assistant.AssistantTurnDto turn) {
        // Does nothing for a null turn or when the expected account is no longer current.
        if (turn == null || expectedAccount == null
                || !expectedAccount.equals(accountId())) {
            return;
        }
        boolean hasLedgerWrite = false;
        try {
            var local = new ToolLocalStore(this);
            // Only RESULT cards count. A LEDGER_BOOK result is settled locally, and a LEDGER
            // result is settled only when it is a DELETE; both mark a ledger write for the sync
            // request below.
            for (var card : com.cyrotor.secretary.assistant.VisibleResultCards.from(turn.cards())) {
                if (card.kind() != com.cyrotor.secretary.assistant.AssistantActionCardDto.Kind.RESULT) {
                    continue;
                }
                if ("LEDGER_BOOK".equals(card.resultType())) {
                    local.settleLedgerBook(card.resultId(), card.operation());
                    hasLedgerWrite = true;
                } else if ("LEDGER".equals(card.resultType())) {
                    hasLedgerWrite = true;
                    if ("DELETE".equals(card.operation())) {
                        local.settleLedgerEntryDeletion(card.resultId());
                    }
                }
            }
        } catch (RuntimeException error) {
            android.util.Log.w("SessionStore",
                    "Could not reconcile saved ledger catalog", error);
        }
        // Runs even when no card matched, so observers refresh after every business write.
        notifyBusinessChange();
        try {
            // A fresh client is built from the current session; reminder sync failures are logged.
            new com.cyrotor.secretary.reminder.LocalReminderStore(context)
                    .syncAppliedSchedules(turn, api());
        } catch (Exception error) {
            android.util.Log.w("SessionStore",
                    "Could not reconcile applied schedule reminders", error);
        }
        // Checked again, because the account can change during the reminder sync above.
        if (expectedAccount.equals(accountId())) {
            SyncWorker.enqueue(context);
            if (hasLedgerWrite) {
                com.cyrotor.secretary.data.LedgerSyncWorker.request(context, true);
            }
        }
    }

    long nowMillis() { return clock.millis(); }

    private void requireAccount(String expected) {
        if (!expected.equals(accountId())) {
            throw new IllegalStateException("account changed during request");
        }
    }

    private String refreshAccessToken(String rejectedToken, String requestAccount) throws Exception {
        // Holding the refresh lock for the whole call means concurrent rejections produce one
        // network refresh, and later callers find the token already replaced and return it.
        synchronized (AUTH_REFRESH_LOCK) {
            String refresh;
            synchronized (AUTH_EXPIRY_LOCK) {
                // A logged-out or switched account fails as an expired session instead of
                // refreshing someone else's token.
                if (!requestAccount.equals(accountId()) || !isLoggedIn()) {
                    throw new ApiClient.SessionExpiredException("请求所属账号已退出");
                }
                String current = token();
                if (!current.equals(rejectedToken)) return current;
                refresh = refreshToken();
                if (refresh == null || refresh.isBlank()) {
                    throw new ApiClient.SessionExpiredException("刷新令牌不存在");
                }
            }
            // The network call runs outside the expiry lock, so login, logout and token reads are
            // not blocked while it waits.
            try {
                var response = new ApiClient(serverUrl(), "", timezone())
                        .refreshSession(refresh, deviceId());
                String access = response.accessToken();
                String nextRefresh = response.refreshToken();
                String refreshedAccount = response.userId();
                synchronized (AUTH_EXPIRY_LOCK) {
                    // The response must belong to the requesting account, which must still be
                    // current and logged in.
                    if (!refreshedAccount.equals(requestAccount)
                            || !requestAccount.equals(accountId()) || !isLoggedIn()) {
                        throw new ApiClient.SessionExpiredException("刷新响应账号不匹配");
                    }
                    String current = token();
                    // If the token or refresh token changed during the call, the stored token is
                    // returned and the response is discarded.
                    if (!current.equals(rejectedToken) || !refresh.equals(refreshToken())) {
                        return current;
                    }
                    long expiry = response.expiresAt().toEpochMilli();
                    secrets.put("token", access);
                    secrets.put("refreshToken", nextRefresh);
                    prefs.edit().putLong("accessExpiresAt", expiry).apply();
                    return access;
                }
            } catch (ApiClient.SessionExpiredException error) {
                throw error;
            } catch (Exception error) {
                // Only 401 and 403 on the refresh call become an expired session; other failures,
                // such as network errors, propagate unchanged and leave the session in place.
                if (error instanceof ApiClient.ApiErrorException api
                        && (api.httpStatus() == 401 || api.httpStatus() == 403)) {
                    throw new ApiClient.SessionExpiredException("刷新令牌已失效", error);
                }
                throw error;
            }
        }
    }

    /** Refreshes a rejected access token and expires the session when the refresh is refused. */
    public String refreshRejectedAccessToken(String rejectedToken) throws Exception {
        try {
            // Uses the current account id, not one captured earlier.
            return refreshAccessToken(rejectedToken, accountId());
        } catch (ApiClient.SessionExpiredException expired) {
            expireRejectedSession(rejectedToken);
            throw expired;
        }
    }

    /** Expires the session if the rejected token is still the current one. */
    public void expireRejectedAccessToken(String rejectedToken) {
        expireRejectedSession(rejectedToken);
    }

    private void expireRejectedSession(String rejectedToken) {
        synchronized (AUTH_EXPIRY_LOCK) {
            // Acts only when the rejected token is still the current one, so a late rejection of a
            // token that was already refreshed or replaced does not end the session.
            if (rejectedToken == null || rejectedToken.isBlank()
                    || !rejectedToken.equals(token())) {
                return;
            }
            // Removes both tokens, the clarify state and the unlock time, but keeps the account id
            // and account data, so `hasAccount` stays true while `isLoggedIn` becomes false.
            secrets.remove("token");
            secrets.remove("refreshToken");
            ClarifySession.clear(prefs);
            prefs.edit().remove("lastUnlock").apply();
            AppLock.lock();
            // Posted to the main looper. NEW_TASK is needed to start an activity from the
            // application context, and CLEAR_TASK drops the existing back stack before the login
            // screen opens.
            new Handler(Looper.getMainLooper()).post(() -> {
                Intent intent = new Intent(context, LoginActivity.class);
                intent.putExtra("sessionExpired", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            });
        }
    }
}
