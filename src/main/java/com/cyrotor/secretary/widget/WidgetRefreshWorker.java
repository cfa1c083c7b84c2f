/*
 * Rebuilds the widget rows for the signed-in account in two phases. It first republishes the saved
 * snapshot without the rows hidden by local schedule edits, then fetches the desk and publishes a
 * merged list. That list combines server cards and unsynced local drafts into leading day rows,
 * decisions, tomorrow's occasions and upcoming occasions, deduplicated by target identity. The
 * account id is re-read after slow steps so rows are never published for a different account.
 * publishFromDesk reuses a desk that has already been fetched.
 */
package com.cyrotor.secretary.widget;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cyrotor.secretary.data.LocalSchedule;
import com.cyrotor.secretary.data.SecretaryDatabase;
import com.cyrotor.secretary.network.dto.DeskDto;
import com.cyrotor.secretary.reminder.LocalReminderStore;
import com.cyrotor.secretary.session.AccountZones;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.today.TodayScheduleMerge;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Refreshes the launcher widget from the desk endpoint.
 *
 * <p>Remote rows are merged with account-scoped local schedule state before they are published.</p>
 */
public final class WidgetRefreshWorker extends Worker {
    /**
     * SharedPreferences file and key from which the previously published day is read.
     */
    private static final String PREFS = "astra-widget";
    private static final String KEY_DAY = "day";

    /**
     * Source of the current instant for day bounds and due checks; the account's zone is applied
     * separately.
     */
    private final Clock clock;

    public WidgetRefreshWorker(Context context, WorkerParameters parameters) {
        this(context, parameters, Clock.systemUTC());
    }

    public WidgetRefreshWorker(Context context, WorkerParameters parameters, Clock clock) {
        super(context, parameters);
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    @Override public Result doWork() {
        // Only a failed desk fetch leads to a retry. Being signed out, switching accounts or being
        // stopped all count as success.
        return refreshNow(getApplicationContext(), clock, this::isStopped) ? Result.success() : Result.retry();
    }

    public static boolean refreshNow(Context context) {
        return refreshNow(context.getApplicationContext(), Clock.systemUTC(), () -> false);
    }

    static boolean refreshNow(Context context, Clock clock, BooleanSupplier stopped) {
        SessionStore session = new SessionStore(context);
        WidgetDayWindow window = WidgetDayWindow.from(Instant.now(clock), AccountZones.of(session));
        LocalDate today = window.today();
        if (!session.isLoggedIn()) {
            SecretaryWidgetProvider.refreshAppearance(context);
            return true;
        }
        String account = session.accountId();
        LocalState local = readLocalState(context, account);
        SecretaryWidgetProvider.Snapshot previous = SecretaryWidgetProvider.snapshot(context, today);
        // A fresh SessionStore re-reads the account. If it changed while local state and the
        // snapshot were read, nothing is published.
        if (!account.equals(new SessionStore(context).accountId())) return true;
        if (previous.current()) {
            // Republish the saved rows without the ones hidden by local state.
            List<SecretaryWidgetProvider.Row> filtered = new ArrayList<>();
            int must = 0;
            // must counts only the surviving rows that were among the first previous.must()
            // entries, which keeps the section split aligned. Example: rows A, B, C with must 2
            // and B hidden leave A and C, with must 1 and one other row.
            for (int i = 0; i < previous.rows().size(); i++) {
                SecretaryWidgetProvider.Row row = previous.rows().get(i);
                if (!TodayScheduleMerge.shouldDrop(row.target().kind(), row.target().id(), local.hiddenCachedIds())) {
                    filtered.add(row);
                    if (i < previous.must()) must++;
                }
            }
            // Falls back to today when no day has been stored.
            LocalDate previousDay = LocalDate.parse(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(KEY_DAY, today.toString()));
            SecretaryWidgetProvider.publishForAccount(context, account, must, filtered.size() - must,
                    filtered, previousDay, previous.displayDay());
        }

        DeskDto desk;
        try {
            // Any fetch error marks the widget refresh as failed and makes the worker retry.
            desk = session.api().withLocalTools(null).desk();
        } catch (Exception error) {
            SecretaryWidgetProvider.refreshFailed(context);
            return false;
        }
        // Publishing is skipped but success is reported, so no retry is scheduled.
        if (stopped.getAsBoolean() || !account.equals(new SessionStore(context).accountId())) return true;
        publishDesk(context, session, account, desk, local.pendingClosures(), window, clock);
        return true;
    }

    public static void publishFromDesk(Context context, String account, DeskDto desk) {
        if (context == null || desk == null || account == null || account.isBlank()) return;
        Context application = context.getApplicationContext();
        SessionStore session = new SessionStore(application);
        if (!session.isLoggedIn() || !account.equals(session.accountId())) return;
        Clock clock = Clock.systemUTC();
        WidgetDayWindow window = WidgetDayWindow.from(Instant.now(clock), AccountZones.of(session));
        LocalState local = readLocalState(application, account);
        publishDesk(application, session, account, desk, local.pendingClosures(), window, clock);
    }

    /**
     * Collects the schedule ids of local entries that hide their cached server copy, and the
     * subset of those with a pending closure. The first set filters the saved snapshot and the
     * second filters desk cards.
     */
    private static LocalState readLocalState(Context context, String account) {
        Set<String> hidden = new HashSet<>();
        Set<String> pending = new HashSet<>();
        for (LocalSchedule local : SecretaryDatabase.get(context).schedules().allForAccount(account)) {
            if (!TodayScheduleMerge.hideCachedSchedule(local)) continue;
            String scheduleId = LocalReminderStore.scheduleId(local.id);
            hidden.add(scheduleId);
            if (TodayScheduleMerge.hasPendingClosure(local)) pending.add(scheduleId);
        }
        return new LocalState(hidden, pending);
    }

    private static void publishDesk(
            Context context,
            SessionStore session,
            String account,
            DeskDto desk,
            Set<String> pending,
            WidgetDayWindow window,
            Clock clock
    ) {
        LocalDate today = window.today();
        Set<String> canonicalIds = new HashSet<>();
        List<SecretaryWidgetProvider.Row> must = new ArrayList<>();
        List<SecretaryWidgetProvider.Row> decide = new ArrayList<>();
        List<SecretaryWidgetProvider.Row> tomorrow = new ArrayList<>();
        List<SecretaryWidgetProvider.Row> upcoming = new ArrayList<>();
        // canonicalIds collects every server id so the local draft passes skip duplicates.
        // Upcoming occasions pass null and are not recorded.
        must.addAll(collectDesk(desk.todaySchedule(), pending, canonicalIds, false, clock));
        decide.addAll(collectDesk(desk.attentionCards(), pending, canonicalIds, true, clock));
        upcoming.addAll(collectDesk(desk.recentFocus().stream().filter(card -> card.kind() == DeskDto.Kind.OCCASION).toList(),
                pending, null, false, clock));
        tomorrow.addAll(collectDesk(desk.tomorrowPreview(), pending, canonicalIds, false, clock));
        // Today's drafts go into must; drafts from tomorrow's start to the day after go into
        // tomorrow.
        addLocalDay(context, session, window.fromMillis(), window.toMillis(), canonicalIds, must, clock);
        addLocalDay(context, session, window.toMillis(), window.tomorrowToMillis(), canonicalIds, tomorrow, clock);
        List<SecretaryWidgetProvider.Row> rows = new ArrayList<>();
        addRows(rows, must);
        int usedMust = rows.size();
        LocalDate displayDay = today;
        // If today has no rows but tomorrow does, tomorrow leads and its date is displayed.
        // Example: an empty must list and two tomorrow rows give usedMust 2 and displayDay of
        // today plus one.
        if (rows.isEmpty() && !tomorrow.isEmpty()) {
            addRows(rows, tomorrow);
            usedMust = rows.size();
            displayDay = today.plusDays(1);
        }
        addRows(rows, decide);
        // When tomorrow already led, its occasions are skipped here as duplicates.
        addRows(rows, tomorrow.stream().filter(row -> "OCCASION".equals(row.target().kind())).toList());
        addRows(rows, upcoming);
        // Skip publishing if another account signed in meanwhile.
        if (!account.equals(new SessionStore(context).accountId())) return;
        // The first usedMust rows form the leading section. today is passed as the publish day,
        // while displayDay may be tomorrow.
        SecretaryWidgetProvider.publishForAccount(context, account, usedMust, rows.size() - usedMust, rows, today, displayDay);
    }

    private static void addLocalDay(Context context, SessionStore session, long from, long to,
            Set<String> canonicalIds, List<SecretaryWidgetProvider.Row> target, Clock clock) {
        LinkedHashMap<String, LocalSchedule> local = new LinkedHashMap<>();
        // Rows are keyed by normalized schedule id. A later row with the same key replaces the
        // stored one only if its own id already equals that key.
        for (LocalSchedule row : SecretaryDatabase.get(context).schedules().forDay(session.accountId(), from, to)) {
            if (!TodayScheduleMerge.showUnsyncedLocalDraft(row)) continue;
            String id = LocalReminderStore.scheduleId(row.id);
            LocalSchedule existing = local.get(id);
            if (existing != null && !row.id.equals(id)) continue;
            local.put(id, row);
        }
        for (var entry : local.entrySet()) {
            // Drafts whose id the desk already supplied are skipped, so each schedule appears
            // once.
            if (canonicalIds.contains(entry.getKey())) continue;
            String title = entry.getValue().title == null ? "" : entry.getValue().title.trim();
            // A blank draft title aborts the whole publish with an exception.
            if (title.isBlank()) throw new IllegalStateException("local schedule title is missing");
            LocalSchedule schedule = entry.getValue();
            // A draft becomes due once the later of its start and reminder times is at or before
            // now.
            long triggerAt = Math.max(schedule.startAtEpochMillis, schedule.reminderAtEpochMillis);
            target.add(new SecretaryWidgetProvider.Row(title,
                    new SecretaryWidgetProvider.Target("SCHEDULE", entry.getKey(), "", "", "", title),
                    triggerAt <= clock.millis() ? WidgetRowState.DUE : WidgetRowState.NORMAL));
        }
    }

    private static List<SecretaryWidgetProvider.Row> collectDesk(List<DeskDto.Card> cards, Set<String> pending,
            Set<String> canonicalIds, boolean requiresAttention, Clock clock) {
        List<SecretaryWidgetProvider.Row> rows = new ArrayList<>();
        // A null card list is treated as a malformed desk and throws.
        if (cards == null) throw new IllegalStateException("desk widget cards are missing");
        for (DeskDto.Card card : cards) {
            if (!card.widgetEligible()) continue;
            String kind = card.kind().name();
            if (TodayScheduleMerge.shouldDrop(kind, card.id(), pending)) continue;
            if (canonicalIds != null) canonicalIds.add(LocalReminderStore.scheduleId(card.id()));
            // An occasion with meta shows it after a middle dot. Example: title Party and meta
            // Friday give "Party · Friday".
            String title = card.kind() == DeskDto.Kind.OCCASION && !card.meta().isBlank()
                    ? card.title() + " · " + card.meta() : card.title();
            rows.add(new SecretaryWidgetProvider.Row(title, SecretaryWidgetProvider.targetOf(card),
                    WidgetRowState.of(card, requiresAttention, Instant.now(clock))));
        }
        return rows;
    }

    /**
     * Appends the additions in order, skipping any whose target identity is already in rows or
     * earlier in additions; rows is changed in place.
     */
    static void addRows(List<SecretaryWidgetProvider.Row> rows, List<SecretaryWidgetProvider.Row> additions) {
        Set<String> seen = new HashSet<>();
        for (SecretaryWidgetProvider.Row row : rows) seen.add(row.target().identity());
        for (SecretaryWidgetProvider.Row row : additions) if (seen.add(row.target().identity())) rows.add(row);
    }

    private record LocalState(Set<String> hiddenCachedIds, Set<String> pendingClosures) {
    }
}
