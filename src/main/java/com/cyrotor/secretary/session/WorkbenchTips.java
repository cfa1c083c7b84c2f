/*
 * Chooses at most one workbench tip to show for the signed-in account, and records when tips are
 * shown and dismissed in one JSON string per account in SharedPreferences. current loads that
 * state and moves legacy keys into it, latches usage it can observe on the device into flags,
 * builds the eligible set, and hands the string to evaluate, which applies the scheduling rules.
 * Those rules are: one active tip at a time, a 24-hour hold after a tip is activated or dismissed,
 * at most three exposures per kind in a rolling 7-day window, and rest periods for the slot. The
 * mark methods set usage flags that take kinds out of eligibility. dismiss clears the active tip
 * and starts a rest. evaluate, dismissJson and eligibleFromFlags work only on strings, flags and
 * times, with no Context.
 */
package com.cyrotor.secretary.session;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.reminder.ReminderRinging;
import com.cyrotor.secretary.ui.home.FirstUseGuide;
import com.cyrotor.secretary.ui.settings.ReminderPermissionActivity;
import com.cyrotor.secretary.widget.WidgetSetup;

import java.time.Duration;
import java.util.EnumSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WorkbenchTips {
    /**
     * Declaration order is the priority order: evaluate walks Kind.values() and activates the
     * first eligible kind, and an active tip can only be replaced by a kind declared before it.
     */
    public enum Kind {
        REMINDER_PERMISSION(R.string.workbench_tip_permission_title, R.string.workbench_tip_permission_body, R.string.workbench_tip_permission_action),
        WIDGET(R.string.workbench_tip_widget_title, R.string.workbench_tip_widget_body, R.string.workbench_tip_widget_action),
        RINGING(R.string.workbench_tip_ringing_title, R.string.workbench_tip_ringing_body, R.string.workbench_tip_ringing_action),
        /**
         * An action resource of 0 means this tip has no primary button, which is what
         * hasPrimaryAction reports.
         */
        SCREENSHOT_SHARE(R.string.screenshot_share_tip_title, R.string.screenshot_share_tip_body, 0);

        private final int titleRes;
        private final int bodyRes;
        private final int actionRes;

        Kind(int titleRes, int bodyRes, int actionRes) {
            this.titleRes = titleRes;
            this.bodyRes = bodyRes;
            this.actionRes = actionRes;
        }

        public int titleRes() {
            return titleRes;
        }

        public int bodyRes() {
            return bodyRes;
        }

        public int actionRes() {
            return actionRes;
        }

        public boolean hasPrimaryAction() {
            return actionRes != 0;
        }
    }

    /**
     * These two keys carry no account id, so once a device flag is set it hides that tip for every
     * account using the same preferences; eligibleKinds ORs them with the per-account flags.
     */
    private static final String DEVICE_PERMISSION_USED = "workbenchTipDevice:permissionUsed";
    private static final String DEVICE_WIDGET_USED = "workbenchTipDevice:widgetUsed";
    static final long WINDOW_MS = Duration.ofDays(7).toMillis();
    static final int MAX_PER_WINDOW = 3;
    static final long TIP_COOLDOWN_MS = Duration.ofHours(24).toMillis();
    /**
     * A 12-hour rest follows a user dismissal; the shorter 6-hour rest below follows an active tip
     * whose kind stopped being eligible.
     */
    static final long DISMISS_SLOT_REST_MS = Duration.ofHours(12).toMillis();
    static final long COMPLETE_SLOT_REST_MS = Duration.ofHours(6).toMillis();

    private WorkbenchTips() {
    }

    /**
     * Returns null with no tip when the account is blank, signed out, or the first-use guide is
     * still pending. Otherwise it may write state as a side effect, even when it returns null.
     */
    public static Kind current(Context context, SessionStore store) {
        if (context == null || store == null) {
            return null;
        }
        String accountId = store.accountId();
        if (accountId.isBlank() || !store.isLoggedIn() || FirstUseGuide.isPending(store)) {
            return null;
        }
        SharedPreferences prefs = store.prefs();
        String raw = loadAndMigrate(prefs, accountId);
        JSONObject state = parseState(raw);
        // latchObservedUsage edits state in place, so raw is serialized again so that evaluate
        // parses the latched flags.
        boolean latched = latchObservedUsage(context, prefs, accountId, state);
        if (latched) {
            raw = state.toString();
        }
        EnumSet<Kind> eligible = eligibleKinds(context, prefs, accountId, state);
        Evaluation result = evaluate(raw, eligible, store.nowMillis());
        // The evaluation JSON was built from the latched raw, so it already holds the new flags;
        // when evaluation changed nothing, the latched flags still need their own write.
        if (result.updatedJson() != null) {
            prefs.edit().putString(key(accountId), result.updatedJson()).apply();
        } else if (latched) {
            prefs.edit().putString(key(accountId), raw).apply();
        }
        return result.kind();
    }

    /**
     * A null kind dismisses whatever kind is currently active. Unlike current, this does not check
     * sign-in state.
     */
    public static void dismiss(SessionStore store, Kind kind) {
        if (store == null) {
            return;
        }
        String accountId = store.accountId();
        if (accountId.isBlank()) {
            return;
        }
        SharedPreferences prefs = store.prefs();
        String raw = loadAndMigrate(prefs, accountId);
        String updated = dismissJson(raw, kind, store.nowMillis());
        prefs.edit().putString(key(accountId), updated).apply();
    }

    /**
     * The device flag is written even when no account is signed in; the account flag is skipped in
     * that case by updateFlag.
     */
    public static void markPermissionUsed(Context context) {
        if (context == null) {
            return;
        }
        SessionStore store = new SessionStore(context);
        store.prefs().edit().putBoolean(DEVICE_PERMISSION_USED, true).apply();
        updateFlag(store, "permissionUsed", true);
    }

    public static void markWidgetUsed(Context context) {
        if (context == null) {
            return;
        }
        SessionStore store = new SessionStore(context);
        store.prefs().edit().putBoolean(DEVICE_WIDGET_USED, true).apply();
        updateFlag(store, "widgetUsed", true);
    }

    /**
     * Takes an explicit account id, trimmed, rather than the store's current account, and sets no
     * device-wide flag.
     */
    public static void markRingingUsed(Context context, String accountId) {
        if (context == null || accountId == null || accountId.isBlank()) {
            return;
        }
        SessionStore store = new SessionStore(context);
        updateAccountFlag(store.prefs(), accountId.trim(), "ringingUsed", true);
    }

    public static void markScreenshotShareUsed(SessionStore store) {
        updateFlag(store, "screenshotShareUsed", true);
    }

    public static void markFutureReminderCreated(SessionStore store) {
        updateFlag(store, "futureReminderCreated", true);
    }

    private static void updateFlag(SessionStore store, String field, boolean value) {
        if (store == null) {
            return;
        }
        String accountId = store.accountId();
        if (accountId.isBlank()) {
            return;
        }
        updateAccountFlag(store.prefs(), accountId, field, value);
    }

    /**
     * Skips the write when the flag already has the requested value. optBoolean treats a missing
     * field as false.
     */
    private static void updateAccountFlag(SharedPreferences prefs, String accountId, String field, boolean value) {
        String raw = loadAndMigrate(prefs, accountId);
        JSONObject state = parseState(raw);
        if (state.optBoolean(field, false) == value) {
            return;
        }
        putQuietly(state, field, value);
        prefs.edit().putString(key(accountId), state.toString()).apply();
    }

    /**
     * Turns states visible on the device into sticky flags: permission no longer needing
     * attention, widget added, ringing enabled. The device keys are batched into one editor and
     * applied once. The return value reports only changes to the account JSON, because the caller
     * persists that JSON separately.
     */
    private static boolean latchObservedUsage(Context context, SharedPreferences prefs, String accountId, JSONObject state) {
        boolean changed = false;
        SharedPreferences.Editor appEditor = null;
        if (!ReminderPermissionActivity.needsAttention(context)) {
            if (!prefs.getBoolean(DEVICE_PERMISSION_USED, false)) {
                appEditor = prefs.edit().putBoolean(DEVICE_PERMISSION_USED, true);
            }
            if (!state.optBoolean("permissionUsed", false)) {
                putQuietly(state, "permissionUsed", true);
                changed = true;
            }
        }
        if (WidgetSetup.isAdded(context)) {
            if (!prefs.getBoolean(DEVICE_WIDGET_USED, false)) {
                if (appEditor == null) {
                    appEditor = prefs.edit();
                }
                appEditor.putBoolean(DEVICE_WIDGET_USED, true);
            }
            if (!state.optBoolean("widgetUsed", false)) {
                putQuietly(state, "widgetUsed", true);
                changed = true;
            }
        }
        if (ReminderRinging.enabled(context, accountId) && !state.optBoolean("ringingUsed", false)) {
            putQuietly(state, "ringingUsed", true);
            changed = true;
        }
        if (appEditor != null) {
            appEditor.apply();
        }
        return changed;
    }

    /**
     * Permission and widget usage count if either the device flag or the account flag is set;
     * ringing and screenshot usage are per-account only.
     */
    private static EnumSet<Kind> eligibleKinds(Context context, SharedPreferences prefs, String accountId, JSONObject state) {
        boolean permissionUsed = prefs.getBoolean(DEVICE_PERMISSION_USED, false) || state.optBoolean("permissionUsed", false);
        boolean widgetUsed = prefs.getBoolean(DEVICE_WIDGET_USED, false) || state.optBoolean("widgetUsed", false);
        boolean ringingUsed = state.optBoolean("ringingUsed", false);
        boolean screenshotUsed = state.optBoolean("screenshotShareUsed", false);
        return eligibleFromFlags(
                permissionUsed,
                ReminderPermissionActivity.needsAttention(context),
                widgetUsed,
                WidgetSetup.isAdded(context),
                ringingUsed,
                state.optBoolean("futureReminderCreated", false),
                ReminderRinging.enabled(context, accountId),
                screenshotUsed
        );
    }

    /**
     * For example, permissionUsed=false with permissionNeedsAttention=true adds
     * REMINDER_PERMISSION. RINGING needs a future reminder to exist and ringing to be off, and any
     * used flag removes its kind.
     */
    static EnumSet<Kind> eligibleFromFlags(
            boolean permissionUsed,
            boolean permissionNeedsAttention,
            boolean widgetUsed,
            boolean widgetAdded,
            boolean ringingUsed,
            boolean futureReminderCreated,
            boolean ringingEnabled,
            boolean screenshotShareUsed
    ) {
        EnumSet<Kind> kinds = EnumSet.noneOf(Kind.class);
        if (!permissionUsed && permissionNeedsAttention) {
            kinds.add(Kind.REMINDER_PERMISSION);
        }
        if (!widgetUsed && !widgetAdded) {
            kinds.add(Kind.WIDGET);
        }
        if (!ringingUsed && futureReminderCreated && !ringingEnabled) {
            kinds.add(Kind.RINGING);
        }
        // 截图识别长期低频展示：不依赖历史创建，直接进入统一冷却、窗口限额和互斥调度。
        if (!screenshotShareUsed) {
            kinds.add(Kind.SCREENSHOT_SHARE);
        }
        return kinds;
    }

    /**
     * Returns the kind to show now, plus the new JSON when state changed; a null updatedJson means
     * nothing needs writing.
     */
    static Evaluation evaluate(String raw, EnumSet<Kind> eligible, long nowMillis) {
        JSONObject state = parseState(raw);
        JSONObject tips = ensureTips(state);
        boolean changed = false;
        Kind activeKind = parseKind(state.optString("activeKind", ""));
        long activeAt = state.optLong("activeAt", 0L);
        long slotRestUntil = state.optLong("slotRestUntil", 0L);

        if (activeKind != null) {
            // The active kind became ineligible, for example because the user completed it. The
            // slot is cleared and rests for at least 6 hours; Math.max keeps any longer rest
            // already set. No tip is shown on this call.
            if (!eligible.contains(activeKind)) {
                putQuietly(state, "activeKind", "");
                putQuietly(state, "activeAt", 0L);
                putQuietly(state, "slotRestUntil", Math.max(slotRestUntil, nowMillis + COMPLETE_SLOT_REST_MS));
                return new Evaluation(null, state.toString());
            }
            // The active tip keeps showing for 24 hours after activation. A missing activeAt, or
            // one in the future, fails this test and clears the tip below.
            if (activeAt > 0L && nowMillis >= activeAt && nowMillis - activeAt < TIP_COOLDOWN_MS) {
                // During that hold, and only while the slot is not resting, a higher-priority kind
                // that passes canStartExposure takes over and records its own exposure.
                if (slotRestUntil <= nowMillis) {
                    for (Kind candidate : Kind.values()) {
                        if (candidate.ordinal() >= activeKind.ordinal()) {
                            break;
                        }
                        if (eligible.contains(candidate) && canStartExposure(tips.optJSONObject(candidate.name()), nowMillis)) {
                            return activate(state, tips, candidate, nowMillis);
                        }
                    }
                }
                // Nothing has been modified on this path, so no JSON is returned.
                return new Evaluation(activeKind, changed ? state.toString() : null);
            }
            // The hold has expired, so the active marker is cleared and selection falls through.
            // The same kind can be picked again; for example, a tip activated at t and evaluated
            // at t+25h is reactivated if it has fewer than three recent exposures.
            putQuietly(state, "activeKind", "");
            putQuietly(state, "activeAt", 0L);
            changed = true;
        }

        // A resting slot shows nothing, but still returns the cleared active marker if one was
        // removed above.
        if (slotRestUntil > nowMillis) {
            return new Evaluation(null, changed ? state.toString() : null);
        }
        for (Kind kind : Kind.values()) {
            if (!eligible.contains(kind)) {
                continue;
            }
            JSONObject tip = tipObject(tips, kind);
            long dismissedAt = tip.optLong("dismissedAt", 0L);
            // A kind dismissed within the last 24 hours is skipped.
            if (dismissedAt > 0L && nowMillis >= dismissedAt && nowMillis - dismissedAt < TIP_COOLDOWN_MS) {
                continue;
            }
            JSONArray oldExposures = tip.optJSONArray("exposures");
            JSONArray exposures = recentExposures(oldExposures, nowMillis);
            // For example, with exposures on days 0, 2 and 5 and now day 8, the day-0 entry falls
            // out of the window. That leaves two exposures, fewer than three, so the kind
            // activates.
            if (exposures.length() < MAX_PER_WINDOW) {
                return activate(state, tips, kind, nowMillis);
            }
            // At the cap, stale entries are pruned and stored, but only when pruning actually
            // dropped something.
            if (oldExposures != null && oldExposures.length() != exposures.length()) {
                putQuietly(tip, "exposures", exposures);
                putQuietly(tips, kind.name(), tip);
                changed = true;
            }
        }
        return new Evaluation(null, changed ? state.toString() : null);
    }

    static String dismissJson(String raw, Kind requestedKind, long nowMillis) {
        JSONObject state = parseState(raw);
        JSONObject tips = ensureTips(state);
        Kind kind = requestedKind == null ? parseKind(state.optString("activeKind", "")) : requestedKind;
        if (kind != null) {
            JSONObject tip = tipObject(tips, kind);
            JSONArray exposures = recentExposures(tip.optJSONArray("exposures"), nowMillis);
            // A dismissal always leaves at least one exposure inside the window, so a tip
            // dismissed before any exposure was recorded still counts against the 3-per-week cap.
            if (exposures.length() == 0) {
                exposures.put(nowMillis);
            }
            putQuietly(tip, "dismissedAt", nowMillis);
            putQuietly(tip, "exposures", exposures);
            putQuietly(tips, kind.name(), tip);
        }
        putQuietly(state, "tips", tips);
        putQuietly(state, "activeKind", "");
        putQuietly(state, "activeAt", 0L);
        // Replaces any previous rest value rather than extending it, and clears the active marker
        // whether or not a kind was found.
        putQuietly(state, "slotRestUntil", nowMillis + DISMISS_SLOT_REST_MS);
        return state.toString();
    }

    /**
     * kind is null when no tip should show; updatedJson is null when stored state is unchanged.
     */
    record Evaluation(Kind kind, String updatedJson) {
    }

    /**
     * Appends now to the kind's pruned exposure list and clears slotRestUntil, so an active tip
     * ends any rest in progress.
     */
    private static Evaluation activate(JSONObject state, JSONObject tips, Kind kind, long nowMillis) {
        JSONObject tip = tipObject(tips, kind);
        JSONArray exposures = recentExposures(tip.optJSONArray("exposures"), nowMillis);
        exposures.put(nowMillis);
        putQuietly(tip, "exposures", exposures);
        putQuietly(tips, kind.name(), tip);
        putQuietly(state, "tips", tips);
        putQuietly(state, "activeKind", kind.name());
        putQuietly(state, "activeAt", nowMillis);
        putQuietly(state, "slotRestUntil", 0L);
        return new Evaluation(kind, state.toString());
    }

    /**
     * A kind with no tip object has never been shown or dismissed, so it may start.
     */
    private static boolean canStartExposure(JSONObject tip, long nowMillis) {
        if (tip == null) {
            return true;
        }
        long dismissedAt = tip.optLong("dismissedAt", 0L);
        if (dismissedAt > 0L && nowMillis >= dismissedAt && nowMillis - dismissedAt < TIP_COOLDOWN_MS) {
            return false;
        }
        return recentExposures(tip.optJSONArray("exposures"), nowMillis).length() < MAX_PER_WINDOW;
    }

    /**
     * Keeps only positive timestamps that are not in the future and are less than 7 days old. For
     * example, now at day 10 and a timestamp at day 3 differ by exactly 7 days, so it is dropped.
     */
    private static JSONArray recentExposures(JSONArray raw, long nowMillis) {
        JSONArray recent = new JSONArray();
        if (raw == null) {
            return recent;
        }
        // exposure 是“曾经展示过”的事实，只保留窗口期内的记录。
        for (int index = 0; index < raw.length(); index++) {
            long timestamp = raw.optLong(index, 0L);
            if (timestamp > 0L && timestamp <= nowMillis && nowMillis - timestamp < WINDOW_MS) {
                recent.put(timestamp);
            }
        }
        return recent;
    }

    /**
     * Fast path: when none of the four legacy keys exist, the stored string is returned unchanged
     * and nothing is written.
     */
    private static String loadAndMigrate(SharedPreferences prefs, String accountId) {
        String key = key(accountId);
        String raw = prefs.getString(key, "");
        String oldScreenshotKey = "screenshotShareTip:" + accountId;
        String oldScreenshotDismissedKey = "screenshotShareTipDismissed:" + accountId;
        String oldRingingReminderKey = "reminder-ringing-registration:" + accountId;
        String oldRingingReminderOfferedKey = "reminder-ringing-offered:" + accountId;
        if (!prefs.contains(oldScreenshotKey)
                && !prefs.contains(oldScreenshotDismissedKey)
                && !prefs.contains(oldRingingReminderKey)
                && !prefs.contains(oldRingingReminderOfferedKey)) {
            return raw == null ? "" : raw;
        }
        // Only the old screenshot entry is carried over; the other three legacy keys are just
        // removed. Values already in the new state are never overwritten.
        JSONObject state = parseState(raw);
        String oldScreenshotRaw = prefs.getString(oldScreenshotKey, "");
        if (oldScreenshotRaw != null && !oldScreenshotRaw.isBlank()) {
            JSONObject oldState = parseState(oldScreenshotRaw);
            if (oldState.optBoolean("used", false)) {
                putQuietly(state, "screenshotShareUsed", true);
            }
            long dismissedAt = oldState.optLong("dismissedAt", 0L);
            JSONArray oldExposures = oldState.optJSONArray("exposures");
            if (dismissedAt > 0L || (oldExposures != null && oldExposures.length() > 0)) {
                JSONObject tips = ensureTips(state);
                JSONObject tip = tipObject(tips, Kind.SCREENSHOT_SHARE);
                if (dismissedAt > 0L && tip.optLong("dismissedAt", 0L) == 0L) {
                    putQuietly(tip, "dismissedAt", dismissedAt);
                }
                if (oldExposures != null && tip.optJSONArray("exposures") == null) {
                    putQuietly(tip, "exposures", oldExposures);
                }
                putQuietly(tips, Kind.SCREENSHOT_SHARE.name(), tip);
            }
        }
        String updated = state.toString();
        // The migrated state and the removal of all four legacy keys go into one editor, so later
        // calls take the fast path.
        prefs.edit().putString(key, updated)
                .remove(oldScreenshotKey)
                .remove(oldScreenshotDismissedKey)
                .remove(oldRingingReminderKey)
                .remove(oldRingingReminderOfferedKey)
                .apply();
        return updated;
    }

    /**
     * One state string per account; an empty account id would share a single key, which is why the
     * public entry points reject blank ids.
     */
    private static String key(String accountId) {
        return "workbenchTips:" + accountId;
    }

    /**
     * Blank or malformed JSON yields an empty object, so corrupt state acts like a fresh account
     * rather than throwing.
     */
    private static JSONObject parseState(String raw) {
        if (raw == null || raw.isBlank()) {
            return new JSONObject();
        }
        try {
            return new JSONObject(raw);
        } catch (JSONException ignored) {
            return new JSONObject();
        }
    }

    /**
     * A newly created tips object is attached to state right away, so later edits to it are
     * serialized with state.
     */
    private static JSONObject ensureTips(JSONObject state) {
        JSONObject tips = state.optJSONObject("tips");
        if (tips == null) {
            tips = new JSONObject();
            putQuietly(state, "tips", tips);
        }
        return tips;
    }

    /**
     * A newly created object is not attached to tips. Every caller that changes it puts it back
     * under the kind's name.
     */
    private static JSONObject tipObject(JSONObject tips, Kind kind) {
        JSONObject object = tips.optJSONObject(kind.name());
        return object == null ? new JSONObject() : object;
    }

    /**
     * Blank or unknown names, such as a kind no longer declared, map to null, so stale activeKind
     * values are ignored.
     */
    private static Kind parseKind(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return Kind.valueOf(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * JSONObject.put throws JSONException for a null key or a non-finite number; the exception is
     * swallowed and the field is left unchanged.
     */
    private static void putQuietly(JSONObject target, String key, Object value) {
        try {
            target.put(key, value);
        } catch (JSONException ignored) {
        }
    }
}
