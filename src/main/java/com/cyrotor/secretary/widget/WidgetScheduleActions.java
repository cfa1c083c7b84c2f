/*
 * Keeps per-account widget schedule state in SharedPreferences as one JSON record per row, holding
 * title, target, row state, phase and hide time. A row moves from NONE to SELECTED through
 * `toggle`. `completeSelected` marks it SAVING and queues a `WidgetScheduleActionWorker`. The
 * worker then calls `finished` or `failed`. `visibleRows` merges these records with the server's
 * rows, so a row being saved or just finished stays visible until the server catches up. All entry
 * points lock on the class, so read-modify-write steps on one record do not interleave.
 */
package com.cyrotor.secretary.widget;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.cyrotor.secretary.session.SessionStore;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Persisted widget-local selection and completion state, scoped to one signed-in account. */
final class WidgetScheduleActions {
    /**
     * Phases stored under "phase"; a missing record or field reads as NONE.
     */
    static final int NONE = 0;
    static final int SELECTED = 1;
    static final int SAVING = 2;
    static final int FINISHED = 3;
    /**
     * Used both as the worker's pause and as the offset for the FINISHED hide time.
     */
    static final long FEEDBACK_MILLIS = 1200L;

    private static final String PREFS = "widget-schedule-actions";

    static boolean available(SecretaryWidgetProvider.Row row) {
        return "SCHEDULE".equals(row.target().kind()) && !row.target().id().isBlank();
    }

    /**
     * Records are namespaced by account, for example "acc1:" followed by the target identity, so
     * accounts never see each other's selections.
     */
    private static String key(String account, SecretaryWidgetProvider.Target target) {
        return account + ":" + target.identity();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A missing key reads as "{}", giving an empty object whose phase defaults to NONE. An
     * unparsable record is deleted and treated the same way.
     */
    private static JSONObject read(Context context, String account, SecretaryWidgetProvider.Target target) {
        try { return new JSONObject(prefs(context).getString(key(account, target), "{}")); }
        catch (JSONException corrupt) {
            prefs(context).edit().remove(key(account, target)).apply();
            return new JSONObject();
        }
    }

    /**
     * Reads under the currently signed-in account, not under an account passed in.
     */
    static synchronized int phase(Context context, SecretaryWidgetProvider.Target target) {
        return read(context, new SessionStore(context).accountId(), target).optInt("phase", NONE);
    }

    /**
     * Returns null when no record exists, since `getString` throws on the missing title, or when
     * the stored state name is not an enum constant.
     */
    static SecretaryWidgetProvider.Row savedRow(Context context, String account,
                                                SecretaryWidgetProvider.Target target) {
        synchronized (WidgetScheduleActions.class) {
            JSONObject value = read(context, account, target);
            try {
                return new SecretaryWidgetProvider.Row(value.getString("title"), target,
                        WidgetRowState.valueOf(value.getString("state")));
            } catch (JSONException | IllegalArgumentException corrupt) {
                return null;
            }
        }
    }

    /**
     * Only NONE and SELECTED flip. A row that is SAVING or FINISHED ignores taps, so an in-flight
     * completion cannot be deselected.
     */
    static synchronized void toggle(Context context, SecretaryWidgetProvider.Row row) {
        if (!available(row)) return;
        String account = new SessionStore(context).accountId();
        int phase = read(context, account, row.target()).optInt("phase", NONE);
        if (phase == NONE) save(context, account, row, SELECTED, 0L);
        else if (phase == SELECTED) prefs(context).edit().remove(key(account, row.target())).apply();
        else return;
        SecretaryWidgetProvider.refreshAppearance(context);
    }

    static synchronized List<SecretaryWidgetProvider.Row> selectedRows(
            Context context, List<SecretaryWidgetProvider.Row> rows) {
        // `phase` re-enters the class lock already held here, which Java's reentrant monitors
        // allow.
        return rows.stream().filter(row -> available(row)
                && phase(context, row.target()) == SELECTED).toList();
    }

    static synchronized void completeSelected(Context context, List<SecretaryWidgetProvider.Row> rows) {
        List<SecretaryWidgetProvider.Row> selected = selectedRows(context, rows);
        if (selected.isEmpty()) return;
        String account = new SessionStore(context).accountId();
        for (SecretaryWidgetProvider.Row row : selected) {
            // SAVING is written before the job is queued, so a refresh in between already shows
            // the row as in flight and `toggle` ignores it.
            save(context, account, row, SAVING, 0L);
            // The unique name is per account and target, and KEEP drops a second request while one
            // is still queued or running.
            WorkManager.getInstance(context).enqueueUniqueWork(
                    "widget-complete:" + key(account, row.target()),
                    ExistingWorkPolicy.KEEP,
                    new OneTimeWorkRequest.Builder(WidgetScheduleActionWorker.class)
                            .setInputData(new Data.Builder()
                                    .putString("account", account)
                                    .putString("target", SecretaryWidgetProvider.targetJson(row.target()))
                                    .build())
                            .build());
        }
        SecretaryWidgetProvider.refreshAppearance(context);
    }

    static synchronized void finished(Context context, String account,
                                      SecretaryWidgetProvider.Row row) {
        // For example, finishing at t=10000 ms stores hiddenAt 11200, after which `visibleRows`
        // stops showing the row.
        save(context, account, row, FINISHED,
                System.currentTimeMillis() + FEEDBACK_MILLIS);
        SecretaryWidgetProvider.refreshAppearance(context);
    }

    static synchronized void failed(Context context, String account,
                                    SecretaryWidgetProvider.Row row) {
        // Return the row to the selected state so it can be retried.
        save(context, account, row, SELECTED, 0L);
        SecretaryWidgetProvider.refreshAppearance(context);
    }

    private static void save(Context context, String account,
                             SecretaryWidgetProvider.Row row,
                             int phase, long hiddenAt) {
        try {
            JSONObject value = new JSONObject()
                    .put("title", row.title())
                    .put("target", new JSONObject(SecretaryWidgetProvider.targetJson(row.target())))
                    .put("state", row.state().name())
                    .put("phase", phase)
                    .put("hiddenAt", hiddenAt);
            // `apply` updates the in-memory preferences at once and writes to disk asynchronously.
            prefs(context).edit().putString(key(account, row.target()), value.toString()).apply();
        } catch (JSONException impossible) {
            // The JSON error is rethrown unchecked, so callers do not have to handle a checked
            // exception.
            throw new IllegalStateException(impossible);
        }
    }

    /** Merges confirmed remote rows with locally pending or recently completed rows. */
    static synchronized List<SecretaryWidgetProvider.Row> visibleRows(
            Context context, List<SecretaryWidgetProvider.Row> source) {
        SessionStore session = new SessionStore(context);
        // Logged out means no rows at all, including locally pending ones.
        if (!session.isLoggedIn()) return Collections.emptyList();
        String account = session.accountId();
        LinkedHashMap<String, SecretaryWidgetProvider.Row> rows = new LinkedHashMap<>();
        // Server rows go in first, in their order; local-only rows added below are appended after
        // them.
        for (var row : source) rows.put(row.target().identity(), row);
        for (var entry : prefs(context).getAll().entrySet()) {
            // Skips records that belong to other accounts.
            if (!entry.getKey().startsWith(account + ":")) continue;
            try {
                JSONObject value = new JSONObject((String) entry.getValue());
                var target = SecretaryWidgetProvider.targetOf(value.getJSONObject("target"));
                // A record without a phase throws here and is deleted by the catch below.
                int phase = value.getInt("phase");
                // An expired FINISHED record hides the row. Its record is kept while the server
                // still returns the row, so the row stays hidden on later refreshes too.
                if (phase == FINISHED && System.currentTimeMillis() >= value.getLong("hiddenAt")) {
                    // Remove the local row only after the server no longer returns it.
                    if (rows.remove(target.identity()) == null)
                        prefs(context).edit().remove(entry.getKey()).apply();
                } else if (phase == SAVING || phase == FINISHED) {
                    // While saving, or before the hide time, the server's row wins if present;
                    // otherwise the saved copy is shown so the row does not vanish mid-save.
                    rows.putIfAbsent(target.identity(), new SecretaryWidgetProvider.Row(
                            value.getString("title"), target,
                            WidgetRowState.valueOf(value.getString("state"))));
                } else if (!rows.containsKey(target.identity())) {
                    // A selection whose row is no longer shown is stale.
                    prefs(context).edit().remove(entry.getKey()).apply();
                }
            } catch (RuntimeException | JSONException obsolete) {
                // Never retain a selection whose server schedule can no longer be bound.
                prefs(context).edit().remove(entry.getKey()).apply();
            }
        }
        // The sort is stable: rows needing attention map to false and come first, and the order
        // inside each group is kept.
        return rows.values().stream()
                .sorted(Comparator.comparing(row -> !row.state().needsAttention()))
                .toList();
    }
}
