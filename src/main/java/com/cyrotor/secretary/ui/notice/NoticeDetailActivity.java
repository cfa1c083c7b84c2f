/*
 * Shows the notice named by the "id" extra as a card with review progress, expiry, any problem
 * reason, voice playback, a downscaled preview and the display address. reload fetches the notice
 * through the base request. It fetches the preview again only when the requestId changes, and
 * fetches the portal address once. paint then rebuilds every row and schedules the next poll: 2.5
 * s while the notice is busy, 30 s otherwise. A one-second ticker updates the progress text while
 * the notice is busy. Mutations from NoticeControls return to changed, which either repaints or
 * finishes with the deleted id as the result.
 */
package com.cyrotor.secretary.ui.notice;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.network.dto.NoticeDto;
import com.cyrotor.secretary.session.AccountZones;
import com.cyrotor.secretary.ui.FailureRow;
import com.cyrotor.secretary.ui.today.DetailSecretaryEntry;

import java.time.format.DateTimeFormatter;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Dedicated polling, secretary, preview, and audio presentation of one notice. */
public final class NoticeDetailActivity extends NoticeActivity {
    /**
     * Result extra that carries the deleted notice's id back to the screen that opened this one.
     */
    static final String EXTRA_DELETED_ID = "deletedNoticeId";

    /**
     * Mutations run on their own executor, so they never wait behind reads or playback work on the
     * base io executor; onDestroy uses shutdown, which lets tasks already submitted finish.
     */
    private final ExecutorService writes = Executors.newSingleThreadExecutor();
    /**
     * Posts to the main looper, so poll and timer both run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable poll = this::reload;
    private final Runnable timer = this::tick;
    private String noticeId;
    private NoticeDto value;
    private NoticeControls controls;
    private NoticeVoicePlayback playback;
    private TextView progressText;
    /**
     * True between onResume and onPause; the poll and timer are rescheduled only while it is set.
     */
    private boolean active;
    /**
     * Set when a reload is needed while a request is running; the success callback or failed()
     * consumes it by starting a new reload instead of using the older result.
     */
    private boolean refreshPending;
    private DetailSecretaryEntry secretaryEntry;
    /**
     * Written on the io thread inside the request work and read on the UI thread in paint.
     */
    private Bitmap preview;
    /**
     * An empty string means the portal address has not been fetched yet.
     */
    private String portal = "";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        if (rows == null) {        // not logged in; the activity is already finishing
            return;
        }
        title("通知详情");
        noticeId = getIntent().getStringExtra("id");
        // Mutations use the writes executor and report back through changed.
        controls = new NoticeControls(this, session, writes, this::changed);
        secretaryEntry = new DetailSecretaryEntry(this, session, (LinearLayout) findViewById(R.id.pageRoot));
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        // A request may still be running from before the pause; starting another would be dropped
        // by request, so the refresh is deferred.
        if (loading) {
            refreshPending = true;
        } else {
            refreshPending = false;
            reload();
        }
    }

    @Override
    protected void onPause() {
        active = false;
        handler.removeCallbacks(poll);
        handler.removeCallbacks(timer);
        if (playback != null) {
            playback.stop();
        }
        if (secretaryEntry != null) {
            secretaryEntry.hide();
        }
        super.onPause();
    }

    private void reload() {
        if (loading || !same()) {
            return;
        }
        // An empty string stands for no earlier snapshot, so the first load always fetches the
        // preview.
        String previous = value == null ? "" : value.requestId();
        request(() -> {
            NoticeDto result = session.api().notice(noticeId);
            // The preview is fetched only when none is held or the requestId changed; polls that
            // return the same requestId reuse the bitmap.
            if (preview == null || !previous.equals(result.requestId())) {
                byte[] bytes = session.api().noticePreview(noticeId);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 2 decodes at half width and half height, which is a quarter of
                // the pixels.
                options.inSampleSize = 2;
                preview = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            }
            if (result.available() && portal.isEmpty()) {
                portal = session.api().noticePortal();
            }
            return result;
        }, result -> {
            // A pending refresh means this result may predate a change; loading is already false,
            // so reload starts straight away and this result is discarded.
            if (refreshPending && active) {
                refreshPending = false;
                reload();
                return;
            }
            value = result;
            paint();
            handler.removeCallbacks(poll);
            if (active) {
                // A busy notice is polled every 2500 ms; otherwise the next poll comes after 30000
                // ms, and only while the screen is active.
                handler.postDelayed(poll, value.busy() ? 2500 : 30000);
            }
        });
    }

    private void paint() {
        rows.removeAllViews();
        handler.removeCallbacks(timer);   // cancel the previous snapshot's 1-second ticker
        if (playback == null) {
            // Playback is created on the first paint and reuses the base io executor.
            playback = new NoticeVoicePlayback(this, session, io);
        }
        // Views bound in the previous paint were removed with the rows, so playback drops its
        // references to them.
        playback.clearViews();
        // CLOSED and BLOCKED notices cannot be managed, so the more button and the management
        // controls are turned off for them.
        boolean canManage = !Set.of("CLOSED", "BLOCKED").contains(value.status());
        secretaryEntry.bind("NOTICE", noticeId, value.title(), value.body(), canManage);
        secretaryEntry.setTrailingAction(R.string.delete, R.drawable.ic_trash,
                v -> controls.requestDelete(value, v));

        LinearLayout card = section();
        card.setBackgroundResource(R.drawable.bg_today_card);
        // The default vertical padding from section is removed; each inner block sets its own.
        card.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams cardParams = (LinearLayout.LayoutParams) card.getLayoutParams();
        cardParams.topMargin = dp(16);
        card.setLayoutParams(cardParams);
        LinearLayout meta = new LinearLayout(this);
        meta.setOrientation(LinearLayout.VERTICAL);
        meta.setPadding(dp(16), dp(4), dp(4), dp(12));
        card.addView(meta);
        LinearLayout heading = new LinearLayout(this);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = text("展示预览", 15, R.color.ink);
        label.setTypeface(null, Typeface.BOLD);
        label.setGravity(Gravity.CENTER_VERTICAL);
        heading.addView(label, new LinearLayout.LayoutParams(0, dp(44), 1));
        NoticeHelp.add(this, heading);
        meta.addView(heading);
        LinearLayout state = new LinearLayout(this);
        state.setGravity(Gravity.CENTER_VERTICAL);
        meta.addView(state);
        if (value.busy()) {
            ProgressBar spinner = new ProgressBar(this);
            spinner.setIndeterminateTintList(ColorStateList.valueOf(getColor(R.color.muted)));
            LinearLayout.LayoutParams spinParams = new LinearLayout.LayoutParams(dp(16), dp(16));
            spinParams.setMarginEnd(dp(8));
            state.addView(spinner, spinParams);
        }
        progressText = text("", 13, R.color.ink);
        progressText.setContentDescription("通知审核进度");
        state.addView(progressText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Fills the progress text at once and, while the notice is busy, starts the one-second
        // ticker.
        tick();
        // The expiry time is shown in the account's time zone, not the device's.
        TextView expiry = text(value.expiresAt().atZone(AccountZones.of(session))
                .format(DateTimeFormatter.ofPattern("M月d日 HH:mm")) + " 到期", 12, R.color.muted);
        expiry.setPadding(0, dp(6), 0, 0);
        meta.addView(expiry);
        divider(card);

        // A reason block appears only for REJECTED, FAILED or BLOCKED notices with a non-blank
        // reason; its heading differs for REJECTED.
        if ((value.status().equals("REJECTED") || value.status().equals("FAILED")
                || value.status().equals("BLOCKED")) && !value.reason().isBlank()) {
            LinearLayout result = new LinearLayout(this);
            result.setOrientation(LinearLayout.VERTICAL);
            result.setPadding(dp(16), dp(14), dp(16), dp(16));
            card.addView(result);
            result.addView(text(value.status().equals("REJECTED") ? "审核说明" : "处理说明",
                    13, R.color.muted));
            TextView reason = text(value.reason(), 15, R.color.ink);
            reason.setContentDescription("通知审核说明");
            reason.setTextIsSelectable(true);
            reason.setLineSpacing(dp(3), 1);
            LinearLayout.LayoutParams reasonParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            reasonParams.topMargin = dp(8);
            result.addView(reason, reasonParams);
            divider(card);
        }
        if (value.hasVoice()) {
            LinearLayout audioBox = section();
            audioBox.addView(playback.view(value));
        }
        // No image is shown until a preview has been decoded; tapping it opens the full preview
        // screen.
        if (preview != null) {
            ImageView image = new ImageView(this);
            image.setImageBitmap(preview);
            image.setAdjustViewBounds(true);
            image.setContentDescription("通知展示预览");
            image.setOnClickListener(v -> startActivity(new Intent(this, NoticePreviewActivity.class)
                    .putExtra("id", noticeId)));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            p.setMargins(dp(8), dp(8), dp(8), dp(8));
            card.addView(image, p);
        }
        // An available notice shows the portal address; a rejected or failed one instead gets a
        // button to edit and resubmit.
        if (value.available()) {
            divider(card);
            LinearLayout access = new LinearLayout(this);
            access.setOrientation(LinearLayout.VERTICAL);
            access.setPadding(dp(16), dp(14), dp(16), dp(16));
            card.addView(access);
            access.addView(text("电脑展示网址", 12, R.color.muted));
            TextView address = text(portal, 14, R.color.ink);
            address.setTextIsSelectable(true);
            address.setPadding(0, dp(8), 0, 0);
            address.setContentDescription("通知展示网址");
            access.addView(address);
        } else if (value.status().equals("REJECTED") || value.status().equals("FAILED")) {
            button(section(), "编辑后重新审核", this::edit);
        }
        android.view.View more = findViewById(R.id.pageMore);
        more.setVisibility(canManage ? View.VISIBLE : View.GONE);
        more.setContentDescription(getString(R.string.notice_more));
        // The menu leaves out delete because delete is already the secretary entry's trailing
        // action.
        more.setOnClickListener(v -> controls.menu(value, v, false));
    }

    private void changed(String action, NoticeDto result) {
        // A deleted notice cannot be shown again, so its id is returned as the result and the
        // screen closes.
        if (action.equals("DELETE")) {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_DELETED_ID, noticeId));
            finish();
            return;
        }
        // A reload still running would return data from before this change, so a new reload is
        // queued after it.
        if (loading) {
            refreshPending = true;
        }
        // result is null for "REFRESH", so the current value is repainted unchanged.
        if (result != null) {
            value = result;
        }
        paint();
        handler.removeCallbacks(poll);
        if (active) {
            // After a change the next poll waits 30000 ms even if the notice is busy; that poll
            // then chooses its interval from the fetched state.
            handler.postDelayed(poll, 30000);
        }
    }

    private void edit() {
        startActivity(new Intent(this, NoticeEditorActivity.class).putExtra("id", noticeId));
    }

    private void tick() {
        // Removing first keeps only one ticker pending when tick is called from both paint and the
        // timer.
        handler.removeCallbacks(timer);
        if (value == null || progressText == null) {
            return;
        }
        progressText.setText(value.reviewProgress());
        // While busy and active, the text updates once a second until a non-busy snapshot is
        // painted or the screen pauses.
        if (active && value.busy()) {
            handler.postDelayed(timer, 1000);
        }
    }

    private void divider(LinearLayout box) {
        android.view.View line = new android.view.View(this);
        line.setBackgroundResource(R.drawable.row_divider);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        p.setMargins(dp(16), 0, dp(16), 0);
        box.addView(line, p);
    }

    @Override
    protected void failed() {
        // A refresh that was deferred during the failed request is run now rather than showing a
        // failure.
        if (refreshPending && active) {
            refreshPending = false;
            reload();
            return;
        }
        // The failure row is added only when nothing is shown, so a failed poll leaves the last
        // snapshot on screen.
        if (rows.getChildCount() == 0) {
            rows.addView(FailureRow.make(this, this::reload));
        }
    }

    @Override
    protected void onDestroy() {
        // Pending callbacks are removed so neither the poll nor the ticker runs after teardown.
        handler.removeCallbacks(poll);
        handler.removeCallbacks(timer);
        if (playback != null) {
            playback.stop();
        }
        writes.shutdown();
        super.onDestroy();
    }
}
