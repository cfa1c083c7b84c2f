/*
 * Keeps a home-screen widget showing the signed-in account's schedule rows, stored as JSON in a
 * private SharedPreferences file and redrawn into RemoteViews. publishForAccount checks and writes
 * a snapshot. snapshot reads it back, dropping expired occasions and wiping the store on any bad
 * data. displaySnapshot puts unread screenshot ledger results first, and update and render build
 * the card, its row collection and every click PendingIntent. Fresh data comes from
 * WidgetRefreshWorker in three ways: a 15-minute WorkManager schedule, throttled one-time work, or
 * an immediate run on one daemon thread guarded by two atomic flags. Row targets are converted to
 * and from JSON, and each must resolve to an operation or a DetailRoutes destination before it is
 * accepted.
 */
package com.cyrotor.secretary.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.network.dto.DeskDto;
import com.cyrotor.secretary.network.dto.OccasionDto;
import com.cyrotor.secretary.reminder.QuietHoursBoundary;
import com.cyrotor.secretary.reminder.ReminderRinging;
import com.cyrotor.secretary.reminder.ReminderRingingSetupActivity;
import com.cyrotor.secretary.session.AccountZones;
import com.cyrotor.secretary.session.ScreenshotLedgerResults;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.session.WorkbenchTips;
import com.cyrotor.secretary.ui.home.HomeActivity;
import com.cyrotor.secretary.ui.secretary.QuickVoiceActivity;
import com.cyrotor.secretary.ui.settings.ThemeMode;
import com.cyrotor.secretary.ui.today.DetailRoutes;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state lives in static fields and the preferences file, so workers, receivers and activities
 * can call the helpers here without a provider instance.
 */
public class SecretaryWidgetProvider extends AppWidgetProvider {
    /**
     * A single-thread executor, so two immediate refreshes never run in parallel. Its thread is
     * marked daemon, so it does not keep the JVM alive.
     */
    private static final ExecutorService IMMEDIATE_REFRESH =
        Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "widget-refresh-now");
            thread.setDaemon(true);
            return thread;
        });
    /**
     * True while an immediate refresh is running. runImmediateRefresh claims it with compareAndSet
     * and releases it in its finally block.
     */
    private static final AtomicBoolean REFRESH_RUNNING = new AtomicBoolean(false);
    /**
     * Set when an immediate request arrives while one is already running. Any number of such
     * requests collapse into a single follow-up run.
     */
    private static final AtomicBoolean REFRESH_QUEUED = new AtomicBoolean(false);
    private static final String PREFS = "astra-widget";
    /**
     * Unique WorkManager name for one-time refresh work. Only one such job can be pending under
     * this name.
     */
    private static final String REFRESH_NOW = "widget-refresh-now";
    private static final String REFRESH_PERIODIC = "widget-refresh-periodic";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_MUST = "must";
    private static final String KEY_DECIDE = "decide";
    private static final String KEY_ROWS = "rows";
    private static final String KEY_DAY = "day";
    private static final String KEY_DISPLAY_DAY = "displayDay";
    /**
     * SystemClock.elapsedRealtime of the last accepted refresh request, used by throttled.
     * publishForAccount carries it across its clear(), but clearSnapshot drops it.
     */
    private static final String KEY_LAST_REQUEST_ELAPSED = "lastRequestElapsed";
    /**
     * Account id written by refreshFailed. render shows the load-failed text only while this
     * matches the logged-in account. Any publish clears it, because publish clears the whole file.
     */
    private static final String KEY_REFRESH_FAILED_ACCOUNT = "refreshFailedAccount";

    /**
     * Publishes for whichever account the current session reports. All checks and storage happen
     * in publishForAccount.
     */
    public static void publish(
        Context context,
        int must,
        int decide,
        List<Row> rows,
        LocalDate today,
        LocalDate displayDay
    ) {
        publishForAccount(
            context,
            new SessionStore(context).accountId(),
            must,
            decide,
            rows,
            today,
            displayDay
        );
    }

    static void publishForAccount(
        Context context,
        String account,
        int must,
        int decide,
        List<Row> rows,
        LocalDate today,
        LocalDate displayDay
    ) {
        // Reuses displayDayFromSnapshot as a check: displayDay must be today or today plus one. A
        // display day two days ahead returns null and is rejected before anything is written.
        if (today == null || displayDay == null
            || displayDayFromSnapshot(displayDay.toString(), today) == null) {
            throw new IllegalArgumentException("widget dates are required");
        }
        JSONArray payload = new JSONArray();
        try {
            // Every row is checked before the preferences are touched. One blank title or absent
            // target throws, and the previously saved snapshot stays as it was.
            for (Row row : rows) {
                if (row.title() == null || row.title().isBlank()
                    || row.target() == null || !row.target().present()) {
                    throw new IllegalArgumentException("widget row is incomplete");
                }
                payload.put(new JSONObject()
                    .put("title", row.title())
                    .put("target", new JSONObject(targetJson(row.target())))
                    .put("state", row.state().name()));
            }
        } catch (JSONException exception) {
            throw new IllegalStateException("widget rows cannot be saved", exception);
        }
        new SessionStore(context);
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // clear() drops the old snapshot and the refresh-failed marker. The throttle timestamp is
        // read first and written back, so a publish does not reset the 30-second throttle.
        long lastRequest = preferences.getLong(KEY_LAST_REQUEST_ELAPSED, 0L);
        preferences.edit()
            .clear()
            .putLong(KEY_LAST_REQUEST_ELAPSED, lastRequest)
            .putString(KEY_ACCOUNT, account)
            .putInt(KEY_MUST, Math.max(0, must))
            .putInt(KEY_DECIDE, Math.max(0, decide))
            .putString(KEY_ROWS, payload.toString())
            .putString(KEY_DAY, today.toString())
            .putString(KEY_DISPLAY_DAY, displayDay.toString())
            .apply();
        // Redraws every placed widget straight from the snapshot just written, with no network
        // fetch.
        refreshAppearance(context);
    }

    /**
     * Returns a placeholder (current false, no rows, dated today) when nobody is logged in or when
     * the stored snapshot was written for a different account.
     */
    static Snapshot snapshot(Context context, LocalDate today) {
        SessionStore session = new SessionStore(context);
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!session.isLoggedIn()
            || !session.accountId().equals(preferences.getString(KEY_ACCOUNT, ""))) {
            return new Snapshot(false, 0, 0, today, List.of());
        }
        try {
            // A missing or malformed day makes LocalDate.parse throw a DateTimeException. The
            // catch below handles it like any other bad field.
            LocalDate publishedDay = LocalDate.parse(preferences.getString(KEY_DAY, ""));
            LocalDate displayDay = displayDayFromSnapshot(
                preferences.getString(KEY_DISPLAY_DAY, ""),
                publishedDay
            );
            // displayDayFromSnapshot accepts only the published day or the day after it, so a
            // stored display day outside that window counts as incomplete.
            if (displayDay == null || !preferences.contains(KEY_ROWS)) {
                throw new IllegalStateException("widget snapshot is incomplete");
            }
            int must = preferences.getInt(KEY_MUST, 0);
            int decide = preferences.getInt(KEY_DECIDE, 0);
            JSONArray payload = new JSONArray(preferences.getString(KEY_ROWS, ""));
            ArrayList<Row> rows = new ArrayList<>();
            // The first must rows of the array are must rows and the rest are decide rows, so the
            // two counts have to add up to the array length.
            if (must < 0 || decide < 0 || must + decide != payload.length()) {
                throw new IllegalStateException("widget counts are invalid");
            }
            int savedMust = 0;
            for (int index = 0; index < payload.length(); index++) {
                JSONObject value = payload.getJSONObject(index);
                String title = value.getString("title");
                Target target = targetOf(value.getJSONObject("target"));
                if (title.isBlank() || !target.present()) {
                    throw new IllegalStateException("widget row is incomplete");
                }
                // Occasion rows whose occurrence OccasionDto reports as expired for today are
                // skipped, and the counts are rebuilt from the rows that remain. For example, with
                // must 2, decide 1 and row 0 an expired occasion, savedMust ends at 1 and decide
                // at 1.
                if (!"OCCASION".equals(target.kind())
                    || !OccasionDto.isExpiredOccurrence(target.id(), today)) {
                    rows.add(new Row(
                        title,
                        target,
                        WidgetRowState.valueOf(value.getString("state"))
                    ));
                    // index is the position in the stored array, not in rows, so a kept row counts
                    // as must only if it was one of the first must entries when published.
                    if (index < must) {
                        savedMust++;
                    }
                }
            }
            // List.copyOf makes the row list immutable, so callers cannot change a snapshot's
            // rows.
            return new Snapshot(true, savedMust, rows.size() - savedMust, displayDay, List.copyOf(rows));
        } catch (Exception exception) {
            clearSnapshot(preferences);
            requestRefresh(context);
            return new Snapshot(false, 0, 0, today, List.of());
        }
    }

    /**
     * Unread screenshot ledger results are added in front of the saved rows and counted as decide
     * rows. The base snapshot's current flag and display day are kept, even when the base is only
     * a placeholder.
     */
    static Snapshot displaySnapshot(Context context, LocalDate today) {
        Snapshot base = snapshot(context, today);
        SessionStore session = new SessionStore(context);
        List<ScreenshotLedgerResults.Item> unread =
            new ScreenshotLedgerResults(session).unread();
        if (unread.isEmpty()) {
            return base;
        }
        ArrayList<Row> rows = new ArrayList<>();
        for (ScreenshotLedgerResults.Item item : unread) {
            // A card that targetOf rejects throws an IllegalStateException out of this method;
            // nothing here catches it.
            DeskDto.Card card = item.card(context);
            rows.add(new Row(
                card.title(),
                targetOf(card),
                WidgetRowState.SCREENSHOT_RESULT
            ));
        }
        rows.addAll(base.rows());
        return new Snapshot(
            base.current(),
            base.must(),
            base.decide() + unread.size(),
            base.displayDay(),
            List.copyOf(rows)
        );
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // The widget counts as used only when the host passed at least one instance id.
        if (ids != null && ids.length > 0) {
            WorkbenchTips.markWidgetUsed(context);
        }
        // Order matters: schedule periodic work, draw every instance from the cached snapshot,
        // then ask for a throttled refresh that will republish.
        ensureRefreshScheduled(context);
        LocalDate today = LocalDate.now(
            AccountZones.of(new SessionStore(context))
        );
        for (int id : ids) {
            update(context, manager, id, today);
        }
        requestRefresh(context);
    }

    /**
     * Runs when the first instance is placed. It starts the schedule and asks for data before any
     * onUpdate arrives.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        WorkbenchTips.markWidgetUsed(context);
        ensureRefreshScheduled(context);
        requestRefresh(context);
    }

    /**
     * QuietHoursBoundary is scheduled whether or not anyone is logged in. Only the widget refresh
     * work depends on the session.
     */
    public static void ensureRefreshScheduled(Context context) {
        QuietHoursBoundary.schedule(context);
        if (!new SessionStore(context).isLoggedIn()) {
            // When logged out, both the periodic work and any pending one-time work are cancelled,
            // since refreshes need an account.
            WorkManager.getInstance(context).cancelUniqueWork(REFRESH_PERIODIC);
            WorkManager.getInstance(context).cancelUniqueWork(REFRESH_NOW);
            return;
        }
        // 15 minutes is the shortest period WorkManager allows for periodic work. The network
        // constraint holds runs until a connection is available.
        PeriodicWorkRequest request =
            new PeriodicWorkRequest.Builder(WidgetRefreshWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build())
                .build();
        // The UPDATE policy changes an existing schedule of this name in place instead of adding a
        // second one, so calling this repeatedly is harmless.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            REFRESH_PERIODIC,
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        );
    }

    /**
     * Runs when the last instance is removed. The periodic work is cancelled only when no one is
     * logged in; while a session exists the schedule is left running.
     */
    @Override
    public void onDisabled(Context context) {
        if (!new SessionStore(context).isLoggedIn()) {
            WorkManager.getInstance(context).cancelUniqueWork(REFRESH_PERIODIC);
        }
        super.onDisabled(context);
    }

    public static void requestRefresh(Context context) {
        requestRefresh(context, false);
    }

    /**
     * Only logged-in sessions refresh. Ordinary requests within 30 seconds of the last accepted
     * one are dropped. Immediate requests skip the throttle but still record their time, so
     * ordinary requests right after them are throttled.
     */
    public static void requestRefresh(Context context, boolean immediate) {
        if (!new SessionStore(context).isLoggedIn()) {
            return;
        }
        // Uses the application context because the executor task and the WorkManager job can
        // outlive the widget callback that asked for them.
        Context appContext = context.getApplicationContext();
        SharedPreferences preferences = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = SystemClock.elapsedRealtime();
        if (!immediate && throttled(now, preferences.getLong(KEY_LAST_REQUEST_ELAPSED, 0L))) {
            return;
        }
        preferences.edit().putLong(KEY_LAST_REQUEST_ELAPSED, now).apply();
        if (immediate) {
            runImmediateRefresh(appContext);
            return;
        }
        enqueueRefreshWork(appContext, false);
    }

    // Only one immediate refresh runs at a time; a request made meanwhile runs once it finishes.
    private static void runImmediateRefresh(Context appContext) {
        // Only the caller whose compareAndSet succeeds starts a run. Every other caller marks a
        // follow-up as wanted, and starts it itself if the running refresh has just ended.
        if (!REFRESH_RUNNING.compareAndSet(false, true)) {
            REFRESH_QUEUED.set(true);
            if (!REFRESH_RUNNING.compareAndSet(false, true)) {
                return;
            }
            REFRESH_QUEUED.set(false);
        }
        IMMEDIATE_REFRESH.execute(() -> {
            try {
                try {
                    // If refreshNow reports it did not finish, or throws, the work moves to
                    // WorkManager with REPLACE, so a new one-time job takes the place of any
                    // pending one.
                    boolean completed = WidgetRefreshWorker.refreshNow(appContext);
                    if (!completed) {
                        enqueueRefreshWork(appContext, true);
                    }
                } catch (Exception exception) {
                    enqueueRefreshWork(appContext, true);
                }
            } finally {
                // The running flag is cleared before the queued flag is checked, so the recursive
                // call below can claim it and start the follow-up run.
                REFRESH_RUNNING.set(false);
                if (REFRESH_QUEUED.getAndSet(false)) {
                    runImmediateRefresh(appContext);
                }
            }
        });
    }

    /**
     * KEEP for ordinary requests, so repeated calls leave an already pending job alone. REPLACE is
     * used only for the fallback after an immediate refresh fails.
     */
    private static void enqueueRefreshWork(Context appContext, boolean replace) {
        OneTimeWorkRequest request =
            new OneTimeWorkRequest.Builder(WidgetRefreshWorker.class).build();
        WorkManager.getInstance(appContext).enqueueUniqueWork(
            REFRESH_NOW,
            replace ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.KEEP,
            request
        );
    }

    /**
     * Throttled only when a previous time is recorded, the clock has not gone backward, and less
     * than 30,000 ms has passed. With last 100000 and now 120000 the gap is 20000, so it is
     * throttled; at now 130000 the gap equals 30000 and the request goes through. elapsedRealtime
     * restarts after a reboot, so now is then below lastRequest and the request is allowed.
     */
    static boolean throttled(long now, long lastRequest) {
        return lastRequest > 0
            && now >= lastRequest
            && now - lastRequest < 30_000L;
    }

    /**
     * Redraws every placed instance from the stored data, with today's date taken in the account's
     * zone. Nothing is fetched.
     */
    public static void refreshAppearance(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(
            new ComponentName(context, SecretaryWidgetProvider.class)
        );
        LocalDate today = LocalDate.now(
            AccountZones.of(new SessionStore(context))
        );
        for (int id : ids) {
            update(context, manager, id, today);
        }
    }

    /**
     * Marks the current account as failed and redraws. The marker affects only widgets whose
     * snapshot is not current, and it lasts until the next publish or wipe clears the file.
     */
    public static void refreshFailed(Context context) {
        SharedPreferences preferences =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        preferences.edit()
            .putString(KEY_REFRESH_FAILED_ACCOUNT, new SessionStore(context).accountId())
            .apply();
        refreshAppearance(context);
    }

    private static void update(
        Context context,
        AppWidgetManager manager,
        int id,
        LocalDate today
    ) {
        // Reads the snapshot again for each widget instance, then lets WidgetScheduleActions
        // decide which rows are visible.
        Snapshot data = displaySnapshot(context, today);
        List<Row> rows = WidgetScheduleActions.visibleRows(context, data.rows());
        boolean fixedCollection = usesInlineItems(rows);
        manager.updateAppWidget(
            id,
            render(context, today, id, data, rows, fixedCollection)
        );
        // Only the service-backed adapter needs this notify call, which makes WidgetItemsService's
        // factory reload. Inline items already arrived complete with updateAppWidget.
        if (!fixedCollection) {
            manager.notifyAppWidgetViewDataChanged(id, R.id.widgetItems);
        }
    }

    /**
     * A resize or other option change redraws only that one instance, with the same data and the
     * date in the account's zone.
     */
    @Override
    public void onAppWidgetOptionsChanged(
        Context context,
        AppWidgetManager manager,
        int appWidgetId,
        Bundle newOptions
    ) {
        update(
            context,
            manager,
            appWidgetId,
            LocalDate.now(AccountZones.of(new SessionStore(context)))
        );
    }

    /**
     * Uses widget id 0 for the items URI and for the request codes that depend on the widget id.
     */
    static RemoteViews render(Context context, LocalDate today) {
        return render(context, today, 0);
    }

    static RemoteViews render(Context context, LocalDate today, int appWidgetId) {
        Snapshot data = displaySnapshot(context, today);
        List<Row> rows = WidgetScheduleActions.visibleRows(context, data.rows());
        return render(
            context,
            today,
            appWidgetId,
            data,
            rows,
            usesInlineItems(rows)
        );
    }

    private static boolean usesInlineItems(List<Row> rows) {
        // RemoteCollectionItems needs API 31 (S). Inline items are used there for up to 32 rows;
        // longer lists, and all lists on older systems, go through WidgetItemsService.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && rows.size() <= 32;
    }

    private static RemoteViews render(
        Context context,
        LocalDate today,
        int appWidgetId,
        Snapshot data,
        List<Row> rows,
        boolean fixedCollection
    ) {
        SessionStore session = new SessionStore(context);
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        boolean dark = ThemeMode.dark(context);
        RemoteViews view = styledCard(context, dark);
        int ink = context.getColor(
            dark ? R.color.widget_ink_dark : R.color.widget_ink_light
        );
        // The header reads "tomorrow" when the display day is today plus one. A display day before
        // today, such as a snapshot from an earlier day that was never refreshed, uses the
        // saved-date text instead.
        boolean tomorrow = data.displayDay().equals(today.plusDays(1));
        int dateText = tomorrow ? R.string.widget_tomorrow_date : R.string.widget_today_date;
        view.setTextViewText(
            R.id.widgetDate,
            context.getString(
                data.displayDay().isBefore(today)
                    ? R.string.widget_saved_date
                    : dateText,
                data.displayDay().format(DateTimeFormatter.ofPattern(
                    context.getString(R.string.date_md),
                    Locale.getDefault()
                ))
            )
        );
        // The failed state applies only while logged in and only for the account that
        // refreshFailed recorded.
        boolean loadFailed = session.isLoggedIn()
            && session.accountId()
                .equals(preferences.getString(KEY_REFRESH_FAILED_ACCOUNT, ""));
        // Empty-list text: logged out shows a login prompt; a snapshot that is not current shows
        // either load-failed or loading; a current snapshot with no rows shows the no-must text.
        view.setTextViewText(
            R.id.widgetEmpty,
            context.getString(
                !session.isLoggedIn()
                    ? R.string.widget_login_required
                    : !data.current()
                    ? loadFailed
                        ? R.string.widget_load_failed
                        : R.string.loading
                    : R.string.widget_no_must
            )
        );
        // The collection shows widgetEmpty in its place whenever its adapter has no items.
        view.setEmptyView(R.id.widgetItems, R.id.widgetEmpty);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && fixedCollection) {
            RemoteViews.RemoteCollectionItems.Builder items =
                new RemoteViews.RemoteCollectionItems.Builder().setViewTypeCount(1);
            for (int index = 0; index < rows.size(); index++) {
                items.addItem(
                    index,
                    collectionRow(context, rows, index)
                );
            }
            // Item ids are the row positions, and all rows share one view type, which matches the
            // single-type count set on the builder.
            view.setRemoteAdapter(R.id.widgetItems, items.build());
        } else {
            Intent items = new Intent(context, WidgetItemsService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                .setData(Uri.parse("allsec://widget-items/" + appWidgetId));
            view.setRemoteAdapter(R.id.widgetItems, items);
        }
        // Shared template for all row clicks. Each row adds its target JSON through a fill-in
        // intent, which is why this PendingIntent must be FLAG_MUTABLE. The data URI holds the
        // account and widget id, so templates for different instances or accounts stay apart.
        Intent rowTemplate = widgetInteraction(
            context,
            "com.cyrotor.secretary.WIDGET_ROW",
            appWidgetId,
            session.accountId()
        );
        view.setPendingIntentTemplate(
            R.id.widgetItems,
            PendingIntent.getBroadcast(
                context,
                appWidgetId,
                rowTemplate,
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            )
        );
        // Root and card both open the home screen. Their different request codes give them
        // separate PendingIntents.
        view.setOnClickPendingIntent(R.id.widgetRoot, open(context, 71));
        view.setOnClickPendingIntent(R.id.widgetCard, open(context, 72));
        // Same request code and same intent as the root click, so this resolves to the root's
        // PendingIntent.
        PendingIntent overview = open(context, 71);
        for (int id : new int[]{R.id.widgetDate, R.id.widgetBody, R.id.widgetEmpty}) {
            view.setOnClickPendingIntent(id, overview);
        }
        // Each quick entry opens its feature only when logged in and falls back to the home screen
        // otherwise. Distinct request codes keep the four activity PendingIntents from replacing
        // one another.
        Intent quickVoice = session.isLoggedIn()
            ? QuickVoiceActivity.intent(context)
            : homeIntent(context);
        view.setOnClickPendingIntent(
            R.id.widgetVoiceEntry,
            PendingIntent.getActivity(
                context,
                78,
                quickVoice,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            )
        );
        Intent quickText = session.isLoggedIn()
            ? QuickVoiceActivity.keyboardIntent(context)
            : homeIntent(context);
        view.setOnClickPendingIntent(
            R.id.widgetTextEntry,
            PendingIntent.getActivity(
                context,
                79,
                quickText,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            )
        );
        Intent quickNote = session.isLoggedIn()
            ? HomeActivity.quickNoteIntent(context)
            : homeIntent(context);
        view.setOnClickPendingIntent(
            R.id.widgetNoteEntry,
            PendingIntent.getActivity(
                context,
                77,
                quickNote,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            )
        );
        Intent quickLedger = session.isLoggedIn()
            ? ledgerEntryIntent(context)
            : homeIntent(context);
        view.setOnClickPendingIntent(
            R.id.widgetLedgerEntry,
            PendingIntent.getActivity(
                context,
                76,
                quickLedger,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            )
        );
        // The ringing and quiet-mode buttons are hidden when logged out. Their icons and click
        // handlers are set only in the logged-in branch below.
        view.setViewVisibility(
            R.id.widgetRinging,
            session.isLoggedIn() ? View.VISIBLE : View.GONE
        );
        view.setViewVisibility(
            R.id.widgetQuietMode,
            session.isLoggedIn() ? View.VISIBLE : View.GONE
        );
        if (session.isLoggedIn()) {
            String account = session.accountId();
            Instant now = Instant.now();
            String quietHours = session.quietHoursLabel(now);
            // A non-empty quiet-hours label means quiet hours are active now. The ringing button
            // then shows the muted icon and uses the label as its description, but tapping it
            // still toggles ringing.
            boolean quietActive = !quietHours.isEmpty();
            boolean ringing = ReminderRinging.enabled(context, account);
            view.setImageViewResource(
                R.id.widgetRinging,
                quietActive ? R.drawable.ic_reminder_switch_muted : ReminderRinging.switchIcon(ringing)
            );
            view.setInt(R.id.widgetRinging, "setColorFilter", ink);
            view.setContentDescription(
                R.id.widgetRinging,
                quietActive ? quietHours : context.getString(ReminderRinging.description(ringing))
            );
            // The extra carries the state to switch to, which is the opposite of the current
            // ringing state.
            Intent mainRingToggle = widgetInteraction(
                context,
                "com.cyrotor.secretary.WIDGET_TOGGLE_RINGING",
                appWidgetId,
                account
            ).putExtra("enableRinging", !ringing);
            PendingIntent mainRingClick = PendingIntent.getBroadcast(
                context,
                appWidgetId,
                mainRingToggle,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );
            // When ringing is off and enabling it needs setup, the tap opens the setup activity
            // instead of sending the toggle broadcast.
            if (!ringing && ReminderRinging.requiresSetup(context)) {
                Intent setup = ReminderRingingSetupActivity.intent(context, account);
                mainRingClick = PendingIntent.getActivity(
                    context,
                    appWidgetId,
                    setup,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                );
            }
            view.setOnClickPendingIntent(R.id.widgetRinging, mainRingClick);
            view.setImageViewResource(
                R.id.widgetQuietMode,
                quietActive ? R.drawable.ic_quiet_switch_on : R.drawable.ic_quiet_switch_off
            );
            view.setInt(R.id.widgetQuietMode, "setColorFilter", ink);
            view.setContentDescription(
                R.id.widgetQuietMode,
                context.getString(
                    quietActive
                        ? R.string.quiet_mode_disable
                        : R.string.quiet_mode_enable
                )
            );
            Intent quietToggle = widgetInteraction(
                context,
                "com.cyrotor.secretary.WIDGET_TOGGLE_QUIET_MODE",
                appWidgetId,
                account
            );
            // The request code is shifted by 10,000 from the widget id so it does not reuse the
            // code of this widget's other broadcast PendingIntents.
            view.setOnClickPendingIntent(
                R.id.widgetQuietMode,
                PendingIntent.getBroadcast(
                    context,
                    appWidgetId + 10_000,
                    quietToggle,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                )
            );
        }
        // Counts selected rows from the full snapshot rows, not only the visible ones. The button
        // is hidden at zero, and otherwise its label shows the count.
        int selected = WidgetScheduleActions.selectedRows(context, data.rows()).size();
        view.setViewVisibility(
            R.id.widgetCompleteSelection,
            selected > 0 ? View.VISIBLE : View.GONE
        );
        view.setTextViewText(
            R.id.widgetCompleteSelection,
            context.getString(R.string.widget_complete_selection, selected)
        );
        view.setTextColor(R.id.widgetCompleteSelection, ink);
        view.setInt(
            R.id.widgetCompleteSelection,
            "setBackgroundResource",
            dark ? R.drawable.bg_widget_action_dark : R.drawable.bg_widget_action
        );
        Intent complete = widgetInteraction(
            context,
            "com.cyrotor.secretary.WIDGET_COMPLETE_SELECTION",
            appWidgetId,
            session.accountId()
        );
        view.setOnClickPendingIntent(
            R.id.widgetCompleteSelection,
            PendingIntent.getBroadcast(
                context,
                appWidgetId,
                complete,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            )
        );
        return view;
    }

    /**
     * Builds the bare card in the current theme. render fills in data and clicks on top of it.
     * Paddings are in dp converted to pixels: at density 2.0, 7, 8, 10 and 14 dp become 14, 16, 20
     * and 28 px.
     */
    static RemoteViews styledCard(Context context, boolean dark) {
        RemoteViews view = new RemoteViews(
            context.getPackageName(),
            R.layout.view_widget_secretary
        );
        int ink = context.getColor(
            dark ? R.color.widget_ink_dark : R.color.widget_ink_light
        );
        view.setInt(
            R.id.widgetCard,
            "setBackgroundResource",
            dark ? R.drawable.bg_widget_card_dark : R.drawable.bg_widget_card
        );
        view.setTextColor(R.id.widgetDate, ink);
        view.setTextColor(R.id.widgetEmpty, ink);
        int dividerColor = context.getColor(
            dark ? R.color.widget_divider_dark : R.color.widget_divider_light
        );
        float density = context.getResources().getDisplayMetrics().density;
        int compactPadding = Math.round(7f * density);
        int compact = Math.round(8f * density);
        int horizontal = Math.round(10f * density);
        int left = Math.round(14f * density);
        view.setImageViewResource(R.id.widgetVoiceEntry, R.drawable.ic_secretary_mic);
        // The voice entry gets 14 dp on its right side and 10 dp on its left. The text entry below
        // gets the reverse.
        view.setViewPadding(
            R.id.widgetVoiceEntry,
            horizontal,
            compactPadding,
            left,
            compactPadding
        );
        view.setInt(R.id.widgetVoiceEntry, "setColorFilter", ink);
        view.setInt(
            R.id.widgetVoiceEntry,
            "setBackgroundResource",
            dark ? R.drawable.bg_widget_corner_left_dark : R.drawable.bg_widget_corner_left
        );
        view.setViewPadding(R.id.widgetRinging, horizontal, compact, horizontal, compact);
        view.setViewPadding(R.id.widgetQuietMode, horizontal, compact, horizontal, compact);
        view.setImageViewResource(R.id.widgetNoteEntry, R.drawable.ic_edit);
        view.setViewPadding(R.id.widgetNoteEntry, horizontal, compact, horizontal, compact);
        view.setInt(R.id.widgetNoteEntry, "setColorFilter", ink);
        view.setImageViewResource(R.id.widgetLedgerEntry, R.drawable.ic_ledger_add);
        view.setViewPadding(R.id.widgetLedgerEntry, horizontal, compact, horizontal, compact);
        view.setInt(R.id.widgetLedgerEntry, "setColorFilter", ink);
        view.setImageViewResource(R.id.widgetTextEntry, R.drawable.ic_keyboard);
        view.setViewPadding(R.id.widgetTextEntry, left, compact, horizontal, compact);
        view.setInt(R.id.widgetTextEntry, "setColorFilter", ink);
        view.setInt(
            R.id.widgetTextEntry,
            "setBackgroundResource",
            dark
                ? R.drawable.bg_widget_corner_right_dark
                : R.drawable.bg_widget_corner_right
        );
        view.setInt(R.id.widgetHeaderDivider, "setBackgroundColor", dividerColor);
        view.setInt(R.id.widgetFooterDivider, "setBackgroundColor", dividerColor);
        return view;
    }

    /**
     * Explicit broadcast to WidgetInteractionReceiver. The account and widget id are put in the
     * data URI so FLAG_UPDATE_CURRENT never overwrites another instance's or account's
     * PendingIntent. The account is also sent as an extra.
     */
    private static Intent widgetInteraction(
        Context context,
        String action,
        int appWidgetId,
        String accountId
    ) {
        return new Intent(context, WidgetInteractionReceiver.class)
            .setAction(action)
            .setData(new Uri.Builder()
                .scheme("allsec")
                .authority("widget-interaction")
                .appendPath(accountId)
                .appendPath(Integer.toString(appWidgetId))
                .build())
            .putExtra(KEY_ACCOUNT, accountId);
    }

    /**
     * Same as rowView, except the divider is hidden under the last row.
     */
    static RemoteViews collectionRow(Context context, List<Row> rows, int index) {
        RemoteViews row = rowView(context, rows.get(index));
        row.setViewVisibility(
            R.id.widgetItemDivider,
            index == rows.size() - 1 ? View.GONE : View.VISIBLE
        );
        return row;
    }

    /**
     * Selectable rows show a check box. Rows WidgetScheduleActions marks as not available show a
     * kind-specific icon instead: ledger invitation, screenshot result, occasion, or the default
     * reply icon.
     */
    static RemoteViews rowView(Context context, Row item) {
        int phase = WidgetScheduleActions.phase(context, item.target());
        RemoteViews row = renderRow(
            context,
            item.title(),
            item.state(),
            phase,
            WidgetScheduleActions.available(item)
        );
        if (!WidgetScheduleActions.available(item)) {
            row.setImageViewResource(
                R.id.widgetItemReply,
                "LEDGER_INVITATION".equals(item.target().kind())
                    ? R.drawable.ic_ledger_invitation
                    : "SCREENSHOT_LEDGER_RESULT".equals(item.target().kind())
                    ? R.drawable.ic_tool_wallet
                    : "OCCASION".equals(item.target().kind())
                    ? R.drawable.ic_nav_today
                    : R.drawable.ic_widget_reply
            );
        }
        // The fill-in intent adds this row's target JSON to the shared row template when the row
        // is tapped.
        row.setOnClickFillInIntent(
            R.id.widgetItemRow,
            new Intent().putExtra("target", targetJson(item.target()))
        );
        return row;
    }

    /**
     * Phase 0 means not selected. Any other phase is drawn as selected, with muted colours and a
     * checked box. Phase 3 also strikes the title through and hides the attention badge. Only
     * phases 0 and 1 leave the row enabled.
     */
    static RemoteViews renderRow(
        Context context,
        String title,
        WidgetRowState state,
        int phase,
        boolean selectable
    ) {
        RemoteViews row = new RemoteViews(
            context.getPackageName(),
            R.layout.widget_secretary_row
        );
        boolean dark = ThemeMode.dark(context);
        boolean selected = phase != 0;
        int ink = context.getColor(
            selected
                ? dark ? R.color.widget_muted_dark : R.color.widget_muted_light
                : dark ? R.color.widget_ink_dark : R.color.widget_ink_light
        );
        row.setTextViewText(R.id.widgetItemTitle, title);
        row.setTextColor(R.id.widgetItemTitle, ink);
        row.setInt(
            R.id.widgetItemTitle,
            "setPaintFlags",
            Paint.ANTI_ALIAS_FLAG | (phase == 3 ? Paint.STRIKE_THRU_TEXT_FLAG : 0)
        );
        row.setViewVisibility(
            R.id.widgetItemCheck,
            selectable ? View.VISIBLE : View.GONE
        );
        row.setViewVisibility(
            R.id.widgetItemReply,
            selectable ? View.GONE : View.VISIBLE
        );
        row.setInt(R.id.widgetItemReply, "setColorFilter", ink);
        row.setImageViewResource(
            R.id.widgetItemCheck,
            selected
                ? R.drawable.ic_widget_checked
                : R.drawable.ic_widget_unchecked
        );
        row.setInt(R.id.widgetItemCheck, "setColorFilter", ink);
        row.setBoolean(
            R.id.widgetItemRow,
            "setEnabled",
            phase == 0 || phase == 1
        );
        // Only selectable rows get a spoken description of the select or unselect action; other
        // rows get null.
        row.setContentDescription(
            R.id.widgetItemRow,
            selectable
                ? context.getString(
                    R.string.widget_schedule_row_action,
                    title,
                    context.getString(
                        selected
                            ? R.string.widget_unselect_schedule
                            : R.string.widget_select_schedule
                    )
                )
                : null
        );
        boolean saving = phase == 2;
        // NORMAL and SCREENSHOT_RESULT rows carry no badge. The badge shows while saving (phase
        // 2), or for any other state unless the phase is 3.
        boolean attention = state != WidgetRowState.NORMAL
            && state != WidgetRowState.SCREENSHOT_RESULT;
        row.setViewVisibility(
            R.id.widgetItemState,
            saving || attention && phase != 3 ? View.VISIBLE : View.GONE
        );
        // Saving takes priority over the state label. States not listed fall to the due label,
        // which NORMAL and SCREENSHOT_RESULT rows show only while saving.
        int label = saving
            ? R.string.saving
            : switch (state) {
                case REPLY -> R.string.widget_state_reply;
                case NEW_REPLY -> R.string.widget_state_new_reply;
                case CONFIRM -> R.string.widget_state_confirm;
                case INVITATION, PENDING -> R.string.today_decide;
                default -> R.string.widget_state_due;
            };
        row.setTextViewText(R.id.widgetItemState, context.getString(label));
        row.setTextColor(
            R.id.widgetItemState,
            context.getColor(
                dark ? R.color.widget_muted_dark : R.color.widget_muted_light
            )
        );
        row.setInt(
            R.id.widgetItemState,
            "setBackgroundResource",
            dark ? R.drawable.bg_widget_attention_dark : R.drawable.bg_widget_attention
        );
        row.setInt(
            R.id.widgetItemDivider,
            "setBackgroundColor",
            context.getColor(
                dark ? R.color.widget_divider_dark : R.color.widget_divider_light
            )
        );
        return row;
    }

    static Intent ledgerEntryIntent(Context context) {
        return HomeActivity.quickLedgerIntent(context);
    }

    /**
     * Returns null for an absent target. Kind is trimmed and upper-cased first. Operation kinds
     * with an operation id go back to the home screen to resume that operation. Any other target
     * needs a kind and id, and the method throws when no detail route exists for it.
     */
    static Intent targetIntent(Context context, Target target) {
        if (target == null || !target.present()) {
            return null;
        }
        String kind = target.kind() == null
            ? ""
            : target.kind().trim().toUpperCase(Locale.ROOT);
        String id = target.id() == null ? "" : target.id().trim();
        if (("ASSISTANT".equals(kind)
            || "FOLLOW_UP".equals(kind)
            || "RESULT".equals(kind))
            && target.operationId() != null
            && !target.operationId().isBlank()) {
            return homeIntent(context)
                .putExtra("resumeOperationId", target.operationId());
        }
        if (kind.isBlank() || id.isBlank()) {
            throw new IllegalStateException("widget target has no routable object");
        }
        // A SCHEDULE target whose result type is OCCASION opens the occasion itself. If the kind
        // and id give no route, the result type and id are tried next.
        Intent intent = "SCHEDULE".equals(kind)
            && "OCCASION".equals(target.resultType())
            ? DetailRoutes.intent(context, target.resultType(), target.resultId())
            : DetailRoutes.intent(context, kind, id);
        if (intent == null) {
            intent = DetailRoutes.intent(context, target.resultType(), target.resultId());
        }
        if (intent == null) {
            throw new IllegalStateException("widget target has no detail route");
        }
        return intent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
        );
    }

    /**
     * Home-screen PendingIntent. request keeps different buttons apart, since the intents they
     * hold are otherwise identical.
     */
    private static PendingIntent open(Context context, int request) {
        Intent intent = homeIntent(context);
        return PendingIntent.getActivity(
            context,
            request,
            intent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    /**
     * The extra tells HomeActivity it was opened from the widget. The flags bring back an existing
     * instance instead of stacking a new one.
     */
    private static Intent homeIntent(Context context) {
        return new Intent(context, HomeActivity.class)
            .putExtra("widgetToday", true)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
            );
    }

    /**
     * A null target becomes Target.empty. Each field is trimmed and null becomes an empty string,
     * so the JSON always has all six keys.
     */
    static String targetJson(Target target) {
        Target value = target == null ? Target.empty() : target;
        try {
            return new JSONObject()
                .put("kind", text(value.kind()))
                .put("id", text(value.id()))
                .put("operationId", text(value.operationId()))
                .put("resultType", text(value.resultType()))
                .put("resultId", text(value.resultId()))
                .put("title", text(value.title()))
                .toString();
        } catch (Exception exception) {
            throw new IllegalStateException("widget target cannot be persisted", exception);
        }
    }

    /**
     * A blank string means no target. Malformed JSON, or a target that targetOf rejects, is
     * rethrown as IllegalStateException.
     */
    static Target readTarget(String value) {
        if (value == null || value.isBlank()) {
            return Target.empty();
        }
        try {
            return targetOf(new JSONObject(value));
        } catch (Exception exception) {
            throw new IllegalStateException("widget target cannot be read", exception);
        }
    }

    /**
     * Clears every key in the file, including the throttle timestamp and the refresh-failed
     * marker.
     */
    private static void clearSnapshot(SharedPreferences preferences) {
        preferences.edit().clear().apply();
    }

    /**
     * Missing or null keys read as empty strings, and non-string values throw. All six fields
     * blank gives Target.empty. Otherwise kind, title and either id or operation id are required,
     * and the route is checked before the target is built.
     */
    public static Target targetOf(JSONObject value) {
        if (value == null) {
            throw new IllegalStateException("widget target is missing");
        }
        String kind = optionalText(value, "kind", "widget target");
        String id = optionalText(value, "id", "widget target");
        String operationId = optionalText(value, "operationId", "widget target");
        String title = optionalText(value, "title", "widget target");
        String resultType = optionalText(
            value,
            "resultType",
            "widget target"
        );
        String resultId = optionalText(value, "resultId", "widget target");
        if (kind.isBlank() && id.isBlank() && operationId.isBlank()
            && title.isBlank() && resultType.isBlank() && resultId.isBlank()) {
            return Target.empty();
        }
        if (kind.isBlank()
            || title.isBlank()
            || (id.isBlank() && operationId.isBlank())) {
            throw new IllegalStateException("widget target is incomplete");
        }
        return checkedTarget(kind, id, operationId, resultType, resultId, title);
    }

    /**
     * targetType and targetId are used first, with resultType and resultId as fallbacks. The same
     * completeness and route checks as the JSON form apply.
     */
    public static Target targetOf(DeskDto.Card card) {
        if (card == null) {
            throw new IllegalStateException("widget target is missing");
        }
        String operationId = text(card.detailText("operationId"));
        String resultType = firstNonBlank(
            card.detailText("targetType"),
            card.detailText("resultType")
        );
        String resultId = firstNonBlank(
            card.detailText("targetId"),
            card.detailText("resultId")
        );
        if (card.kind().name().isBlank()
            || card.title().isBlank()
            || (card.id().isBlank() && operationId.isBlank())) {
            throw new IllegalStateException("widget target is incomplete");
        }
        return checkedTarget(
            card.kind().name(),
            card.id(),
            operationId,
            resultType,
            resultId,
            card.title()
        );
    }

    /**
     * Operation kinds with an operation id are accepted without a route. Otherwise at least one of
     * the (kind, id) and (resultType, resultId) pairs must be openable by DetailRoutes, or this
     * throws.
     */
    private static Target checkedTarget(
        String kind,
        String id,
        String operationId,
        String resultType,
        String resultId,
        String title
    ) {
        boolean operation = Set.of("ASSISTANT", "FOLLOW_UP", "RESULT").contains(kind)
            && !text(operationId).isBlank();
        if (!operation
            && !DetailRoutes.canOpen(kind, id)
            && !DetailRoutes.canOpen(resultType, resultId)) {
            throw new IllegalStateException("widget target has no detail route");
        }
        return new Target(kind, id, operationId, resultType, resultId, title);
    }

    /**
     * Returns the parsed day only when it equals the published day or the day after. A null, blank
     * or unparseable value, or a null published day, gives null.
     */
    static LocalDate displayDayFromSnapshot(String value, LocalDate publishedDay) {
        if (value == null || value.isBlank() || publishedDay == null) {
            return null;
        }
        try {
            LocalDate displayDay = LocalDate.parse(value.trim());
            return displayDay.equals(publishedDay)
                || displayDay.equals(publishedDay.plusDays(1))
                ? displayDay
                : null;
        } catch (DateTimeException exception) {
            return null;
        }
    }

    /**
     * The first value is returned untrimmed when it is not blank. Otherwise the second is returned
     * as given, with null turned into an empty string.
     */
    private static String firstNonBlank(String first, String second) {
        return first == null || first.isBlank()
            ? second == null ? "" : second
            : first;
    }

    private static String text(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * owner appears only in the error message. Numbers, booleans and other non-string values are
     * rejected, not converted.
     */
    private static String optionalText(
        JSONObject value,
        String key,
        String owner
    ) {
        if (!value.has(key) || value.isNull(key)) return "";
        Object raw = value.opt(key);
        if (!(raw instanceof String text)) {
            throw new IllegalStateException(owner + " has invalid " + key);
        }
        return text.trim();
    }

    public record Target(
        String kind,
        String id,
        String operationId,
        String resultType,
        String resultId,
        String title
    ) {
        public static Target empty() {
            return new Target("", "", "", "", "", "");
        }

        /**
         * The operation id wins when present. For example, kind SCHEDULE with id 7 gives
         * "SCHEDULE:7", and the same target with operation id op1 gives "operation:op1".
         */
        String identity() {
            return operationId == null || operationId.isBlank()
                ? kind + ":" + id
                : "operation:" + operationId;
        }

        /**
         * A target counts as present if it has an id or an operation id. Kind and title are not
         * checked here.
         */
        boolean present() {
            return (id != null && !id.isBlank())
                || (operationId != null && !operationId.isBlank());
        }
    }

    public record Row(String title, Target target, WidgetRowState state) {
    }

    /**
     * current false marks a placeholder that holds today's date and no rows. must and decide split
     * the rows into a leading must group and the decide rows after it.
     */
    static final class Snapshot {
        private final boolean current;
        private final int must;
        private final int decide;
        private final LocalDate displayDay;
        private final List<Row> rows;

        Snapshot(
            boolean current,
            int must,
            int decide,
            LocalDate displayDay,
            List<Row> rows
        ) {
            this.current = current;
            this.must = must;
            this.decide = decide;
            this.displayDay = displayDay;
            this.rows = rows;
        }

        public boolean current() {
            return current;
        }

        public int must() {
            return must;
        }

        public int decide() {
            return decide;
        }

        public LocalDate displayDay() {
            return displayDay;
        }

        public List<Row> rows() {
            return rows;
        }

        /**
         * Hand-written value equality over all five fields, with Objects.equals handling a null
         * display day or row list.
         */
        @Override
        public boolean equals(Object value) {
            if (!(value instanceof Snapshot other)) {
                return false;
            }
            return current == other.current
                && must == other.must
                && decide == other.decide
                && Objects.equals(displayDay, other.displayDay)
                && Objects.equals(rows, other.rows);
        }

        @Override
        public int hashCode() {
            // Combines the same five fields with the usual 31 multiplier, so equal snapshots
            // always hash alike.
            return (((Boolean.hashCode(current) * 31 + must) * 31 + decide) * 31
                + Objects.hashCode(displayDay)) * 31 + Objects.hashCode(rows);
        }

        @Override
        public String toString() {
            return "Snapshot["
                + "current=" + current
                + ", must=" + must
                + ", decide=" + decide
                + ", displayDay=" + displayDay
                + ", rows=" + rows
                + "]";
        }
    }
}
