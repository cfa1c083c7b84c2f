/*
 * Shows the signed-in account's notices as a list of cards, reading them in the background while
 * the page is active and scheduling another poll after each read. On the first load reload shows a
 * locally cached list, then the network list. Results pass through acceptRead, which drops them if
 * the account changed, or restarts the read if a refresh was requested while it ran. Edits and
 * deletions reported by NoticeControls or the detail screen patch values locally and repaint.
 */
package com.cyrotor.secretary.ui.notice;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.network.dto.NoticeDto;
import com.cyrotor.secretary.session.AccountZones;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.FailureRow;
import com.cyrotor.secretary.ui.tools.ToolPage;

import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class NoticePage extends ToolPage {
    private static final int REQUEST_DETAIL = 6201;

    /**
     * Runs list reads one at a time and is shared with NoticeVoicePlayback; onDestroy interrupts
     * it with shutdownNow.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Writes get a separate single thread, handed to NoticeControls, so they never queue behind
     * reads. onDestroy uses shutdown, so writes already queued still run.
     */
    private final ExecutorService writes = Executors.newSingleThreadExecutor();
    /**
     * A single Runnable instance, so removeCallbacks can cancel whichever poll is pending.
     */
    private final Runnable poll = this::reload;

    private SessionStore session;
    private String account;
    private NoticeControls controls;
    private NoticeVoicePlayback playback;
    private LinearLayout rows;
    private boolean active;
    private boolean loading;
    private boolean refreshPending;
    private boolean loaded;
    /**
     * elapsedRealtime of the last network success, or -1 before any; onRefreshIfStale compares
     * against it.
     */
    private long lastSuccessAt = -1;
    private List<NoticeDto> values = List.of();

    public NoticePage(AppCompatActivity activity, Fragment host, Intent arguments) {
        super(activity, host, arguments);
    }

    @Override protected void onCreate(Bundle saved) {
        setContentView(R.layout.page_file_conversion);
        session = new SessionStore(activity);
        account = session.accountId();
        rows = findViewById(R.id.conversionRows);
        controls = new NoticeControls(activity, session, writes, this::changed);
        playback = new NoticeVoicePlayback(activity, session, io);
        ((TextView) ((ViewGroup) findViewById(R.id.conversionAdd).getParent()).getChildAt(0))
                .setText("全部通知");
        View add = findViewById(R.id.conversionAdd);
        add.setContentDescription("新建通知");
        add.setOnClickListener(ignored -> activity.startActivity(
                new Intent(activity, NoticeEditorActivity.class)));
        installToolbar(add, List.of());
    }

    @Override protected void onResume() {
        active = true;
        // A resume during a read only marks a refresh, which acceptRead starts once that read
        // returns.
        if (loading) refreshPending = true; else reload();
    }

    @Override protected void onRefreshIfStale() {
        active = true;
        // Skips the read when the last network success is under 30 seconds old. For example, a
        // success at 100,000 ms and a call at 125,000 ms returns without reloading.
        if (loaded && lastSuccessAt >= 0
                && SystemClock.elapsedRealtime() - lastSuccessAt < 30_000) return;
        if (loading) refreshPending = true;
        else reload();
    }

    @Override protected void onPause() {
        active = false;
        handler.removeCallbacks(poll);
        playback.stop();
    }

    @Override protected void onDestroy() {
        handler.removeCallbacks(poll);
        playback.stop();
        io.shutdownNow();
        writes.shutdown();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        // The detail screen reports a deletion through the deletedNoticeId extra, so the row is
        // removed without waiting for the next read.
        if (request == REQUEST_DETAIL && result == android.app.Activity.RESULT_OK
                && data != null) {
            String deleted = data.getStringExtra("deletedNoticeId");
            if (deleted != null) {
                removeNotice(deleted);
            }
        }
    }

    private void reload() {
        // Only one read runs at a time, none runs while paused, and none runs once the signed-in
        // account differs from the one this page was created for.
        if (loading || !active || !account.equals(session.accountId())) return;
        loading = true;
        // Captured on the main thread before the task starts, so only the first load tries the
        // local cache.
        boolean showUnknown = !loaded;
        io.execute(() -> {
            if (showUnknown) {
                try {
                    List<NoticeDto> cached = session.api().localReadsOnly().notices();
                    runOnUiThread(() -> {
                        // Cached data is ignored if the network list has already arrived or the
                        // account has changed.
                        if (!account.equals(session.accountId()) || loaded) return;
                        loaded = true;
                        values = cached;
                        paint();
                    });
                } catch (Exception ignored) {
                    // Network authority still runs below.
                }
            }
            try {
                List<NoticeDto> notices = session.api().notices();
                runOnUiThread(() -> {
                    if (!acceptRead()) return;
                    loaded = true;
                    lastSuccessAt = SystemClock.elapsedRealtime();
                    values = notices;
                    paint();
                    schedule();
                });
            } catch (Exception unknown) {
                runOnUiThread(() -> {
                    if (!acceptRead()) return;
                    // The retry row replaces the list only when nothing, not even cache, has been
                    // shown. Otherwise the old list stays and polling retries.
                    if (!loaded && values.isEmpty()) {
                        rows.removeAllViews();
                        rows.addView(FailureRow.make(activity, this::reload));
                    }
                    schedule();
                });
            }
        });
    }

    /**
     * Clears loading for every finished read and returns true only when the result may be applied.
     * A pending refresh discards this result and starts a new read, because the result may predate
     * the change that asked for the refresh.
     */
    private boolean acceptRead() {
        loading = false;
        if (!account.equals(session.accountId())) return false;
        if (!refreshPending) return true;
        refreshPending = false;
        reload();
        return false;
    }

    private void schedule() {
        handler.removeCallbacks(poll);
        // Polls every 2.5 seconds while any notice is busy, otherwise every 15 seconds, and never
        // while inactive.
        if (active) handler.postDelayed(poll,
                values.stream().anyMatch(NoticeDto::busy) ? 2_500 : 15_000);
    }

    private void paint() {
        rows.removeAllViews();
        // Playback's views are cleared along with the rows because every row, voice rows included,
        // is rebuilt below.
        playback.clearViews();
        if (values.isEmpty()) {
            TextView empty = text("暂无通知", 15, R.color.muted);
            empty.setGravity(android.view.Gravity.CENTER);
            empty.setPadding(0, dp(56), 0, dp(32));
            rows.addView(empty);
            return;
        }
        for (NoticeDto item : values) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(dp(14), dp(4), dp(6), dp(12));
            LinearLayout top = new LinearLayout(activity);
            top.setGravity(android.view.Gravity.CENTER_VERTICAL);
            row.addView(top);
            // A blank title falls back to a voice label for voice notices, or to the body shown in
            // up to three lines. A titled text notice shows its body separately below.
            boolean titled = !item.title().isBlank();
            TextView title = text(titled ? item.title() : (item.hasVoice() ? "语音通知" : item.body()),
                    titled ? 16 : 15, R.color.ink);
            title.setMaxLines(titled || item.hasVoice() ? 1 : 3);
            title.setEllipsize(android.text.TextUtils.TruncateAt.END);
            title.setLineSpacing(dp(2), 1);
            top.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
            TextView more = text("", 16, R.color.ink);
            top.addView(more, new LinearLayout.LayoutParams(dp(40), dp(40)));
            ActionUi.headerIcon(more, R.drawable.ic_more_vert, R.string.notice_more);
            more.setOnClickListener(ignored -> controls.menu(item, more, true));
            if (item.hasVoice()) {
                row.addView(playback.view(item), new LinearLayout.LayoutParams(-2, -2));
            } else if (titled) {
                TextView body = text(item.body(), 15, R.color.ink);
                body.setMaxLines(3);
                body.setEllipsize(android.text.TextUtils.TruncateAt.END);
                body.setLineSpacing(dp(2), 1);
                body.setPadding(0, dp(2), dp(8), 0);
                row.addView(body, new LinearLayout.LayoutParams(-1, -2));
            }
            TextView foot = text(metadata(item), 12, R.color.muted);
            foot.setTag("notice-status:" + item.id());
            foot.setPadding(0, dp(4), 0, 0);
            row.addView(foot);
            ActionUi.recordCard(row, 0);
            row.setOnClickListener(ignored -> startActivityForResult(
                    new Intent(activity, NoticeDetailActivity.class).putExtra("id", item.id()),
                    REQUEST_DETAIL));
            rows.addView(row);
        }
    }

    private String metadata(NoticeDto item) {
        // The submission time is shown in the account's zone, followed by review progress while
        // the notice is busy, or its status text otherwise.
        return item.submittedAt().atZone(AccountZones.of(session))
                .format(DateTimeFormatter.ofPattern("MM月dd日 HH:mm"))
                + " · " + (item.busy() ? item.reviewProgress() : item.statusText());
    }

    /**
     * Callback from NoticeControls. A non-null DELETE removes the row, any other update replaces
     * the notice with the same id, and a null update just repaints.
     */
    private void changed(String operation, NoticeDto updated) {
        if (updated != null && "DELETE".equals(operation)) {
            removeNotice(updated.id());
            return;
        }
        // A read already in flight may carry data older than this change, so it is discarded and
        // repeated.
        if (loading) refreshPending = true;
        if (updated != null) {
            values = values.stream().map(item -> item.id().equals(updated.id()) ? updated : item)
                    .toList();
        }
        paint();
        schedule();
    }

    /**
     * Removing an id that is not in the list leaves values unchanged but still repaints and
     * reschedules.
     */
    private void removeNotice(String id) {
        if (loading) refreshPending = true;
        values = values.stream().filter(item -> !id.equals(item.id())).toList();
        paint();
        schedule();
    }

    private TextView text(String value, int sp, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(getColor(color));
        return view;
    }

    private int dp(int value) {
        // Converts dp to pixels by display density and rounds. For example, 14 dp at density 2.75
        // gives 38.5, which rounds to 39.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
