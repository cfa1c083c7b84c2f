/*
 * Shows a Monday-first month grid with a per-day item count, plus the entries of the selected day,
 * merging server results with unsynced local schedules from the database. Month counts and day
 * entries are fetched on one background executor, and each result is applied on the UI thread only
 * if its captured generation still matches, so a superseded request's result is dropped. The
 * caches itemsByDay and countsByDay and the loaded and failed sets are changed only on the UI
 * thread; the background tasks build private maps and hand them over. Tapping a day or changing
 * month updates selectedDate and visibleMonth, re-renders, then starts loads. A failed load offers
 * a retry through a tap target or a notice.
 */
package com.cyrotor.secretary.ui.today;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SecretaryApp;
import com.cyrotor.secretary.assistant.AssistantCoordinator;
import com.cyrotor.secretary.data.LocalSchedule;
import com.cyrotor.secretary.data.SecretaryDatabase;
import com.cyrotor.secretary.network.dto.CalendarDayDto;
import com.cyrotor.secretary.network.dto.CalendarMonthDto;
import com.cyrotor.secretary.reminder.LocalReminderStore;
import com.cyrotor.secretary.reminder.LocalScheduleStatus;
import com.cyrotor.secretary.session.AccountZones;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.DisplayText;
import com.cyrotor.secretary.ui.life.ExpiryDetailActivity;
import com.cyrotor.secretary.ui.matter.MatterDetailActivity;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class ScheduleCalendarActivity extends LockedActivity {
    /**
     * A single thread runs month and day loads one after another in submission order; onDestroy
     * stops it with shutdownNow.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Bumped by every day load that goes to the network. If day 5 is tapped (generation 1) and
     * then day 6 (generation 2), day 5's result arrives with 1 != 2 and is ignored.
     */
    private final AtomicInteger loadGeneration = new AtomicInteger();
    /**
     * Also bumped when a cached month returns early, so an in-flight fetch for the month just left
     * cannot apply its counts afterwards.
     */
    private final AtomicInteger monthLoadGeneration = new AtomicInteger();
    private final Map<LocalDate, List<CalendarDayDto.Entry>> itemsByDay = new HashMap<>();
    /**
     * Badge count per date. Month loads fill it, and a day load overwrites its own date with the
     * real entry count.
     */
    private final Map<LocalDate, Integer> countsByDay = new HashMap<>();
    /**
     * Dates whose last day load succeeded; a non-forced loadDate for these renders from memory
     * instead of refetching.
     */
    private final Set<LocalDate> loadedDates = new HashSet<>();
    private final Set<YearMonth> loadedMonths = new HashSet<>();
    /**
     * Dates whose last day load failed; for these the empty text turns into a tappable retry.
     */
    private final Set<LocalDate> failedDates = new HashSet<>();
    private final DetailResumeGate resumeGate = new DetailResumeGate();
    private ListPageConversation conversation;
    private SessionStore session;
    private AssistantCoordinator coordinator;
    private ZoneId zone;
    private YearMonth visibleMonth;
    private LocalDate selectedDate;
    /**
     * Date with a day load in flight. While it equals selectedDate the empty text stays hidden,
     * and it is reset to null when the current generation's result lands.
     */
    private LocalDate loadingDate;
    /**
     * When false, at most three entries of the selected day are listed. Any day or month change
     * resets it to false.
     */
    private boolean expanded;

    /**
     * Order matters here: the zone and dates come from the session, the layout must exist before
     * any findViewById, and loadingDate is set before the first renderCalendar so the "no
     * schedule" text is not shown while the first load runs.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        session = new SessionStore(this); coordinator = new AssistantCoordinator(this);
        // A logged-out session finishes before any layout or loading is set up.
        if (!session.isLoggedIn()) { finish(); return; }
        zone = AccountZones.of(session); selectedDate = AccountZones.today(session, Clock.systemUTC());
        visibleMonth = YearMonth.from(selectedDate); WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_schedule_calendar); conversation = new ListPageConversation(this);
        showDayConversation();
        // Pads the root by the larger of the keyboard and system-bar bottom insets, so content
        // stays above the keyboard. The insets are consumed so child views do not pad again.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.calendarRoot), (view, insets) -> {
            Insets bars = ActionUi.safeInsets(insets); Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, Math.max(ime.bottom, bars.bottom));
            return WindowInsetsCompat.CONSUMED;
        });
        findViewById(R.id.backButton).setOnClickListener(v -> finish());
        findViewById(R.id.previousMonth).setOnClickListener(v -> moveMonth(-1));
        findViewById(R.id.nextMonth).setOnClickListener(v -> moveMonth(1));
        // Toggling only rebuilds the day list from the cache; no load starts.
        findViewById(R.id.showAllButton).setOnClickListener(v -> { expanded = !expanded; renderSelectedDay(); });
        ActionUi.icon(findViewById(R.id.backButton)); ActionUi.icon(findViewById(R.id.previousMonth));
        ActionUi.icon(findViewById(R.id.nextMonth)); ActionUi.text(findViewById(R.id.showAllButton));
        // Both loads go to the single executor, so the month counts are fetched before the
        // selected day's entries.
        renderWeekdays(); loadingDate = selectedDate; renderCalendar(); loadMonthCounts(visibleMonth, false); loadDate(selectedDate, true);
    }
    /**
     * Unless the gate says to skip, each resume forces a reload of the selected day. That bumps
     * the generation, so an earlier in-flight day load for the same date is discarded.
     */
    @Override protected void onResume() { super.onResume(); if (resumeGate.shouldSkip()) return; loadDate(selectedDate, true); }
    @Override protected void onPause() { resumeGate.onPause(); super.onPause(); }

    /**
     * Changing month always selects the 1st of the new month, for example the 20th of one month
     * with +1 moves to the 1st of the next. The day load is not forced, so an already loaded date
     * renders from memory.
     */
    private void moveMonth(int months) {
        visibleMonth = visibleMonth.plusMonths(months); selectedDate = visibleMonth.atDay(1); expanded = false; showDayConversation();
        renderCalendar(); loadMonthCounts(visibleMonth, false); loadDate(selectedDate, false);
    }
    /**
     * Adds the seven header labels across row 0 of the weekday grid, each using the weighted
     * column layout that the day cells also use.
     */
    private void renderWeekdays() {
        GridLayout grid = findViewById(R.id.weekdayGrid);
        String[] weekdays = {SecretaryApp.copy("ui_schedulecalendar_copy_001"), SecretaryApp.copy("ui_schedulecalendar_copy_002"), SecretaryApp.copy("ui_schedulecalendar_copy_003"), SecretaryApp.copy("ui_schedulecalendar_copy_004"), SecretaryApp.copy("ui_schedulecalendar_copy_005"), SecretaryApp.copy("ui_schedulecalendar_copy_006"), SecretaryApp.copy("ui_schedulecalendar_copy_007")};
        for (int index = 0; index < weekdays.length; index++) {
            TextView label = dayText(weekdays[index], 12, R.color.muted);
            GridLayout.LayoutParams params = weightedCell(index, 0);
            params.height = dp(32); grid.addView(label, params);
        }
    }
    /**
     * Rebuilds all 42 cells from scratch on each call, then rebuilds the selected-day list, so
     * every state change funnels through here.
     */
    private void renderCalendar() {
        ((TextView) findViewById(R.id.monthText)).setText(visibleMonth.format(DateTimeFormatter.ofPattern(SecretaryApp.copy("ui_schedulecalendar_copy_008"))));
        GridLayout grid = findViewById(R.id.calendarGrid); grid.removeAllViews();
        // getDayOfWeek is 1 for Monday through 7 for Sunday, so start is the Monday on or before
        // the 1st. If the month starts on a Wednesday (3), start is two days earlier.
        LocalDate first = visibleMonth.atDay(1); LocalDate start = first.minusDays(first.getDayOfWeek().getValue() - 1L);
        LocalDate today = AccountZones.today(session, Clock.systemUTC());
        // Six weeks of seven cells cover any month. A 31-day month whose 1st is a Sunday needs 6
        // leading days plus 31, which is 37 cells.
        for (int index = 0; index < 42; index++) {
            LocalDate day = start.plusDays(index); boolean currentMonth = YearMonth.from(day).equals(visibleMonth);
            boolean selected = day.equals(selectedDate); int count = countsByDay.getOrDefault(day, 0);
            FrameLayout cell = calendarCell(day, count, currentMonth, selected, day.equals(today));
            ActionUi.card(cell);
            cell.setContentDescription(dateLabel(day));
            // Tapping a leading or trailing day from a neighbouring month moves visibleMonth there
            // before re-rendering, and fetches that month's counts.
            cell.setOnClickListener(v -> {
                selectedDate = day; expanded = false; showDayConversation();
                boolean monthChanged = !YearMonth.from(day).equals(visibleMonth);
                if (monthChanged) visibleMonth = YearMonth.from(day);
                renderCalendar();
                if (monthChanged) loadMonthCounts(visibleMonth, false);
                loadDate(day, false);
            });
            // Column is index % 7 and row is index / 7, so index 17 lands in column 3, row 2.
            GridLayout.LayoutParams params = weightedCell(index % 7, index / 7); params.height = dp(54);
            grid.addView(cell, params);
        }
        renderSelectedDay();
    }
    /**
     * Days outside the visible month are drawn at 45% opacity, the selected day gets the chip
     * background and accent colour, and today is bold.
     */
    private FrameLayout calendarCell(LocalDate date, int count, boolean visible, boolean selected, boolean today) {
        FrameLayout frame = new FrameLayout(this); frame.setAlpha(visible ? 1f : .45f);
        frame.setBackgroundResource(selected ? R.drawable.bg_chip_on : android.R.color.transparent);
        TextView day = dayText(String.valueOf(date.getDayOfMonth()), 14,
                selected ? R.color.accent : visible ? R.color.ink : R.color.muted);
        day.setTypeface(null, today ? Typeface.BOLD : Typeface.NORMAL);
        // With a count, the day number is pinned to the top in a 30dp box to leave room for the
        // badge at the bottom; without one it fills the cell centred (-1 is MATCH_PARENT, -2
        // WRAP_CONTENT).
        FrameLayout.LayoutParams dayParams = new FrameLayout.LayoutParams(-1, count > 0 ? dp(30) : -1);
        dayParams.gravity = count > 0 ? Gravity.TOP : Gravity.CENTER; dayParams.topMargin = count > 0 ? dp(4) : 0;
        frame.addView(day, dayParams);
        if (count > 0) {
            // Counts above 99 are capped in the label, so 120 shows "99+".
            TextView dot = dayText(count > 99 ? "99+" : String.valueOf(count), 10, R.color.accent); dot.setMinWidth(dp(20)); dot.setBackgroundResource(R.drawable.bg_calendar_count_badge);
            FrameLayout.LayoutParams dotParams = new FrameLayout.LayoutParams(-2, dp(17)); dotParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL; dotParams.bottomMargin = dp(3);
            frame.addView(dot, dotParams);
        }
        return frame;
    }
    /**
     * Fetches server counts for a month, adds unsynced local schedules, and replaces that month's
     * entries in countsByDay. Any earlier retry listener on the title is removed first.
     */
    private void loadMonthCounts(YearMonth month, boolean forceRetry) {
        TextView title = findViewById(R.id.monthText); title.setOnClickListener(null);
        title.setContentDescription(visibleMonth.format(DateTimeFormatter.ofPattern(SecretaryApp.copy("ui_schedulecalendar_copy_008"))));
        if (!forceRetry && loadedMonths.contains(month)) { monthLoadGeneration.incrementAndGet(); findViewById(R.id.monthLoading).setVisibility(View.GONE); return; }
        int generation = monthLoadGeneration.incrementAndGet();
        findViewById(R.id.monthLoading).setVisibility(View.VISIBLE);
        io.execute(() -> {
            Map<LocalDate, Integer> loaded = new HashMap<>(); boolean ok = false;
            // A response for another month is handled like an exception: loaded is cleared so
            // nothing partial is applied.
            try { CalendarMonthDto result = session.api().calendarMonth(month); if (!month.equals(result.month())) throw new IllegalStateException("calendar month did not match request"); loaded.putAll(result.counts()); ok = true; } catch (Exception e) { loaded.clear(); }
            if (ok) {
                // The local query spans from the start of the month's first day to the start of
                // the next month's first day in the account zone, as epoch milliseconds.
                Instant start = month.atDay(1).atStartOfDay(zone).toInstant(); Instant end = month.plusMonths(1).atDay(1).atStartOfDay(zone).toInstant();
                for (LocalSchedule local : SecretaryDatabase.get(this).schedules().forDay(session.accountId(), start.toEpochMilli(), end.toEpochMilli())) {
                    LocalScheduleStatus status = LocalScheduleStatus.require(local.status, "local schedule status");
                    // Each unsynced local schedule that is not cancelled or expired adds one to
                    // the day it starts on. A server count of 2 on the 14th plus one such schedule
                    // gives 3. Synced rows add nothing here.
                    if (!local.synced && status != LocalScheduleStatus.CANCELLED && status != LocalScheduleStatus.EXPIRED) loaded.merge(Instant.ofEpochMilli(local.startAtEpochMillis).atZone(zone).toLocalDate(), 1, Integer::sum);
                }
            }
            boolean success = ok; TextView titleView = title;
            runOnUiThread(() -> {
                // A stale generation returns before touching the spinner, because a newer load now
                // owns it.
                if (generation != monthLoadGeneration.get()) return; findViewById(R.id.monthLoading).setVisibility(View.GONE);
                // If the user has left this month the result is dropped. Otherwise the month's old
                // counts are removed before the merge, so a day whose count fell to zero loses its
                // badge. A failure leaves loaded empty and clears all of the month's badges.
                if (!visibleMonth.equals(month)) return; countsByDay.keySet().removeIf(day -> YearMonth.from(day).equals(month));
                countsByDay.putAll(loaded);
                if (success) { loadedMonths.add(month); titleView.setContentDescription(visibleMonth.format(DateTimeFormatter.ofPattern(SecretaryApp.copy("ui_schedulecalendar_copy_008")))); titleView.setOnClickListener(null); }
                else { loadedMonths.remove(month); titleView.setContentDescription(getString(R.string.load_failed_retry)); titleView.setOnClickListener(v -> loadMonthCounts(month, true)); }
                renderCalendar();
                if (!success) AppNotice.show(this, getString(R.string.network_error_short), true);
            });
        });
    }
    /**
     * The empty text appears only when the day has no items and is not loading. After a failed
     * load it shows retry text, and tapping it forces a reload.
     */
    private void renderSelectedDay() {
        ((TextView) findViewById(R.id.selectedDateText)).setText(dateLabel(selectedDate));
        LinearLayout list = findViewById(R.id.dayScheduleList); list.removeAllViews();
        List<CalendarDayDto.Entry> items = itemsByDay.getOrDefault(selectedDate, Collections.emptyList());
        TextView empty = findViewById(R.id.dayEmptyText);
        boolean loading = selectedDate.equals(loadingDate); boolean failed = failedDates.contains(selectedDate);
        empty.setVisibility(items.isEmpty() && !loading ? View.VISIBLE : View.GONE); empty.setText(failed ? R.string.load_failed_retry : R.string.no_schedule_that_day);
        empty.setContentDescription(failed ? getString(R.string.load_failed_retry) : null);
        empty.setOnClickListener(failed ? v -> loadDate(selectedDate, true) : null);
        // With 5 items, 3 rows are shown while collapsed and the show-all button is visible; when
        // expanded, all 5 are shown.
        int count = expanded ? items.size() : Math.min(3, items.size());
        // A divider goes above every row except the first.
        for (int index = 0; index < count; index++) list.addView(scheduleRow(items.get(index), index > 0));
        TextView showAll = findViewById(R.id.showAllButton);
        showAll.setVisibility(items.size() > 3 ? View.VISIBLE : View.GONE);
        showAll.setText(expanded ? R.string.collapse_schedules : R.string.show_all_schedules);
    }
    /**
     * Builds one row with a 64dp time column, the cleaned title, and a chevron. Tapping it opens
     * the detail screen that matches the entry's kind, passing the entry id.
     */
    private View scheduleRow(CalendarDayDto.Entry item, boolean divider) {
        LinearLayout wrapper = new LinearLayout(this); wrapper.setOrientation(LinearLayout.VERTICAL);
        if (divider) { View line = new View(this); line.setBackgroundColor(ContextCompat.getColor(this, R.color.hairline));
            wrapper.addView(line, new LinearLayout.LayoutParams(-1, dp(1))); }
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(12), dp(12), dp(8), dp(12));
        String time = timeOf(item); var kind = item.kind();
        // Completed schedules get an extra suffix after their time.
        if (kind == CalendarDayDto.Kind.SCHEDULE && item.scheduleStatus() == LocalScheduleStatus.COMPLETED) time += SecretaryApp.copy("ui_schedulecalendar_copy_009");
        TextView timeView = dayText(time, 13, R.color.accent); row.addView(timeView, new LinearLayout.LayoutParams(dp(64), -2));
        String rawTitle = item.title();
        TextView titleView = dayText(DisplayText.cleanTechnical(rawTitle), 15, R.color.ink); titleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        row.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1));
        // The chevron is hidden from accessibility because the row's content description already
        // carries the title.
        ImageView chevron = new ImageView(this); chevron.setImageResource(R.drawable.ic_chevron_right); chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        int indicator = getResources().getDimensionPixelSize(R.dimen.navigation_indicator_size);
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(indicator, indicator);
        arrowParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.navigation_indicator_gap)); row.addView(chevron, arrowParams);
        row.setOnClickListener(v -> {
            var clickedKind = item.kind(); String id = item.id();
            switch (clickedKind) {
                case SCHEDULE -> ScheduleDetailActivity.open(this, id);
                case OCCASION -> OccasionDetailActivity.open(this, id);
                case MATTER -> MatterDetailActivity.open(this, id);
                case EXPIRY -> ExpiryDetailActivity.open(this, id);
            }
        });
        ActionUi.card(row);
        row.setContentDescription(DisplayText.cleanTechnical(rawTitle));
        wrapper.addView(row, new LinearLayout.LayoutParams(-1, -2)); return wrapper;
    }
    /**
     * A non-forced call for a loaded date only re-renders. Otherwise the date's cached entries and
     * failed mark are cleared, so stale rows vanish while the spinner shows.
     */
    private void loadDate(LocalDate date, boolean forceRetry) {
        if (!forceRetry && loadedDates.contains(date)) { renderCalendar(); return; }
        int generation = loadGeneration.incrementAndGet(); loadingDate = date; failedDates.remove(date); itemsByDay.remove(date);
        findViewById(R.id.calendarLoading).setVisibility(View.VISIBLE); renderSelectedDay();
        io.execute(() -> {
            // seen collects the ids of server entries; local schedules with one of these ids are
            // not added again.
            Map<LocalDate, List<CalendarDayDto.Entry>> loaded = new HashMap<>(); Set<String> seen = new HashSet<>(); boolean networkFailed = false;
            try { CalendarDayDto result = session.api().calendarDay(date); for (CalendarDayDto.Entry entry : result.entries()) add(loaded, seen, entry); }
            catch (Exception e) { networkFailed = true; loaded.clear(); seen.clear(); }
            if (!networkFailed) {
                Instant start = date.atStartOfDay(zone).toInstant(); Instant end = date.plusDays(1).atStartOfDay(zone).toInstant();
                Map<String, LocalSchedule> localSchedules = new HashMap<>();
                for (LocalSchedule local : SecretaryDatabase.get(this).schedules().forDay(session.accountId(), start.toEpochMilli(), end.toEpochMilli())) {
                    LocalScheduleStatus status = LocalScheduleStatus.require(local.status, "local schedule status");
                    if (status == LocalScheduleStatus.CANCELLED || status == LocalScheduleStatus.EXPIRED) continue;
                    // One row per schedule: the record whose id is the base id wins over its occurrences.
                    String logicalId = LocalReminderStore.scheduleId(local.id);
                    LocalSchedule existing = localSchedules.get(logicalId);
                    // The first row for a logical id is kept unless the base-id row shows up,
                    // which then replaces it. For an occurrence followed by the base, the base
                    // wins; for the base followed by an occurrence, the base stays.
                    if (existing == null || local.id.equals(logicalId)) localSchedules.put(logicalId, local);
                }
                for (Map.Entry<String, LocalSchedule> pending : localSchedules.entrySet()) {
                    String logicalId = pending.getKey();
                    LocalSchedule local = pending.getValue();
                    // The server already returned this schedule, so adding the local copy would
                    // list it twice.
                    if (seen.contains(logicalId)) continue;
                    CalendarDayDto.Entry entry = CalendarDayDto.Entry.localSchedule(logicalId, local.title, Instant.ofEpochMilli(local.startAtEpochMillis),
                            local.status, local.sourceText, !local.synced);
                    add(loaded, seen, entry);
                }
            }
            // Server and local entries of each day are interleaved by ascending start time.
            for (List<CalendarDayDto.Entry> entries : loaded.values()) entries.sort(Comparator.comparing(CalendarDayDto.Entry::startAt));
            boolean failed = networkFailed;
            runOnUiThread(() -> {
                if (generation != loadGeneration.get()) return; loadingDate = null; findViewById(R.id.calendarLoading).setVisibility(View.GONE);
                // Only the bucket for the requested date is kept; entries that add() placed on
                // other dates are dropped. The count becomes the real entry count, overriding the
                // month count for this date, and a failure stores an empty list with count 0.
                itemsByDay.put(date, loaded.getOrDefault(date, Collections.emptyList())); countsByDay.put(date, loaded.getOrDefault(date, Collections.emptyList()).size());
                if (!failed) { loadedDates.add(date); failedDates.remove(date); } else { loadedDates.remove(date); failedDates.add(date); }
                renderCalendar();
                // The failure notice offers a retry that forces a reload of this date.
                if (failed) AppNotice.action(this, getString(R.string.network_error_short), getString(R.string.retry), () -> loadDate(date, true));
            });
        });
    }
    /**
     * Cancelled schedule entries return before their id is recorded, so they are neither shown nor
     * counted as seen. Every other entry is filed under the date of its start in the account zone.
     */
    private void add(Map<LocalDate, List<CalendarDayDto.Entry>> target, Set<String> seen, CalendarDayDto.Entry entry) {
        if (entry.kind() == CalendarDayDto.Kind.SCHEDULE && entry.scheduleStatus() == LocalScheduleStatus.CANCELLED) return;
        seen.add(entry.id()); target.computeIfAbsent(entry.startAt().atZone(zone).toLocalDate(), ignored -> new ArrayList<>()).add(entry);
    }
    /**
     * All-day entries show a fixed label. Others show the 24-hour start time in the account zone,
     * for example 09:05.
     */
    private String timeOf(CalendarDayDto.Entry entry) {
        if (entry.allDay()) return SecretaryApp.copy("calendar_all_day");
        return DateTimeFormatter.ofPattern("HH:mm").withZone(zone).format(entry.startAt());
    }
    /**
     * Null gives an empty string. Otherwise the label joins month, separator, day, separator and
     * weekday label, with the weekday picked by ISO value minus one, so Sunday (7) uses index 6.
     */
    private String dateLabel(LocalDate date) {
        if (date == null) return "";
        String[] weekdays = {SecretaryApp.copy("ui_schedulecalendar_copy_001"), SecretaryApp.copy("ui_schedulecalendar_copy_002"), SecretaryApp.copy("ui_schedulecalendar_copy_003"), SecretaryApp.copy("ui_schedulecalendar_copy_004"), SecretaryApp.copy("ui_schedulecalendar_copy_005"), SecretaryApp.copy("ui_schedulecalendar_copy_006"), SecretaryApp.copy("ui_schedulecalendar_copy_007")};
        return date.getMonthValue() + SecretaryApp.copy("ui_schedulecalendar_copy_010") + date.getDayOfMonth() + SecretaryApp.copy("ui_schedulecalendar_copy_011") + weekdays[date.getDayOfWeek().getValue() - 1];
    }
    private TextView dayText(String value, int size, int color) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(ContextCompat.getColor(this, color));
        view.setGravity(Gravity.CENTER); view.setIncludeFontPadding(false); return view;
    }
    /**
     * Zero width with weight 1 makes the columns share the grid width equally.
     */
    private GridLayout.LayoutParams weightedCell(int column, int row) {
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.columnSpec = GridLayout.spec(column, 1, 1f); params.rowSpec = GridLayout.spec(row, 1); params.width = 0; return params;
    }
    /**
     * Converts dp to pixels with rounding: 54dp at density 2.75 is 148.5, which rounds to 149px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Does nothing until onCreate has created the conversation, which happens before the first
     * call there.
     */
    private void showDayConversation() {
        if (conversation == null) return;
        String[] target = conversationTarget(selectedDate);
        conversation.show(target[0], target[1]);
    }

    /**
     * A null date targets the collection; otherwise the target is "DAY:" followed by LocalDate's
     * ISO text, yyyy-MM-dd.
     */
    static String[] conversationTarget(LocalDate selectedDate) {
        return selectedDate == null
                ? new String[]{"SCHEDULE", "COLLECTION"}
                : new String[]{"SCHEDULE", "DAY:" + selectedDate};
    }
    /**
     * shutdownNow interrupts a running load and drops any queued ones when the screen is
     * destroyed.
     */
    @Override protected void onDestroy() { super.onDestroy(); io.shutdownNow(); }
}
