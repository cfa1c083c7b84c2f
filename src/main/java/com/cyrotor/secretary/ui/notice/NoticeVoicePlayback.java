/*
 * Plays voice notices inside a list: view builds a VoiceView per notice, registered under the key
 * "id:requestId". A tap downloads the audio once on the io executor into a per-account cache
 * folder, then prepares a MediaPlayer on the UI thread; another tap on the same prepared item
 * toggles pause and resume. The generation counter, raised by stop, makes any download or
 * preparation started before the latest stop or switch do nothing. available drops work once the
 * activity is ending or the signed-in account has changed. The constructor deletes cached files
 * older than the notice retention.
 */
package com.cyrotor.secretary.ui.notice;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SecretaryApp;
import com.cyrotor.secretary.network.dto.NoticeDto;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.shared.ProductDefaults;
import com.cyrotor.secretary.ui.AppNotice;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/** 语音通知下载为 WAV 后写入当前账号的私有缓存再播放；stop() 停止并释放 MediaPlayer。 */
final class NoticeVoicePlayback {
    private final Activity activity; private final SessionStore session; private final ExecutorService io;
    private final String account; private final Map<String, VoiceView> views = new HashMap<>();
    /**
     * current is the key owned by player; generation increases on each stop to mark older async
     * work stale.
     */
    private String current = ""; private MediaPlayer player; private boolean playing, prepared; private int generation;

    NoticeVoicePlayback(Activity activity, SessionStore session, ExecutorService io) {
        // The account is captured once, so the cache folder and available() stay tied to the
        // account at construction.
        this.activity = activity; this.session = session; this.io = io; account = session.accountId();
        io.execute(() -> {
            File[] files = new File(activity.getCacheDir(), "notice-audio/" + account).listFiles();
            if (files == null) return;
            // listFiles gives null when the folder does not exist yet; files are judged by
            // last-modified time.
            for (File file : files) if (file.lastModified() < System.currentTimeMillis()
                    - ProductDefaults.NOTICE_RETENTION.toMillis()) file.delete();
        });
    }

    /**
     * After clearing, paint only reaches views added later through view().
     */
    void clearViews() { views.clear(); }

    View view(NoticeDto item) {
        // Key for id 7 and requestId "r" is "7:r"; the matching cache file is "7-r.wav". A later
        // view with the same key replaces the earlier one in the map.
        VoiceView view = new VoiceView(item.voiceDurationMillis()); String key = item.id() + ":" + item.requestId();
        // A rebuilt view starts in the correct state if its notice is the one playing.
        views.put(key, view); view.playing(key.equals(current) && playing);
        view.setOnClickListener(ignored -> play(item, key)); return view;
    }

    private boolean available() { return !activity.isFinishing() && !activity.isDestroyed()
            && session.isLoggedIn() && account.equals(session.accountId()); }

    private void play(NoticeDto item, String key) {
        if (!available()) return;
        // A tap during preparation has prepared false, so it falls through and restarts the
        // download and prepare.
        if (key.equals(current) && player != null && prepared) {
            if (playing) player.pause(); else player.start(); playing = !playing; paint(); return;
        }
        // stop raises generation before attempt copies it, so only a later stop or switch makes
        // this attempt stale.
        stop(); current = key; int attempt = generation;
        io.execute(() -> {
            try {
                File directory = new File(activity.getCacheDir(), "notice-audio/" + account);
                directory.mkdirs(); File file = new File(directory, item.id() + "-" + item.requestId() + ".wav");
                // A cached file is reused; fresh bytes go to a .part file first, so an interrupted
                // write never leaves a .wav that the isFile check would trust.
                if (!file.isFile()) {
                    byte[] bytes = session.api().noticeVoice(item.id());
                    File next = new File(directory, file.getName() + ".part");
                    try (FileOutputStream out = new FileOutputStream(next)) { out.write(bytes); }
                    Files.move(next.toPath(), file.toPath(),
                            java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
                activity.runOnUiThread(() -> {
                    // Checked again on the UI thread because stop may have run during the
                    // download.
                    if (attempt != generation || !available()) return;
                    try { player = new MediaPlayer(); player.setDataSource(file.getAbsolutePath());
                        // Preparation is asynchronous, so the attempt is checked once more when it
                        // completes.
                        player.setOnPreparedListener(ready -> { if (attempt != generation || !available()) return;
                            prepared = true; ready.start(); playing = true; paint(); });
                        player.setOnCompletionListener(ignored -> stop());
                        // Returning true marks the error handled, so MediaPlayer does not also
                        // call the completion listener.
                        player.setOnErrorListener((ignored, what, extra) -> { stop();
                            AppNotice.show(activity, "语音暂时无法播放，请重试", true); return true; });
                        player.prepareAsync();
                    } catch (Exception error) { stop(); AppNotice.show(activity, "语音暂时无法播放，请重试", true); }
                });
            } catch (Exception error) { activity.runOnUiThread(() -> {
                // A download failure is shown only if this attempt is still current.
                if (attempt == generation && available()) { stop(); AppNotice.show(activity, SecretaryApp.failureCopy(error), true); } }); }
        });
    }

    private void paint() { for (var entry : views.entrySet())
        entry.getValue().playing(entry.getKey().equals(current) && playing); }

    void stop() {
        // Raising generation first makes every in-flight callback see a mismatch before the player
        // is released.
        generation++; playing = false; prepared = false;
        if (player != null) { player.release(); player = null; } current = ""; paint();
    }

    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    private final class VoiceView extends LinearLayout {
        final ImageView icon; final Wave wave;
        VoiceView(long duration) {
            super(activity); setGravity(Gravity.CENTER_VERTICAL);
            setPadding(dp(14), dp(8), dp(14), dp(8)); setMinimumHeight(dp(48));
            setContentDescription("播放语音通知");
            GradientDrawable background = new GradientDrawable(); background.setColor(activity.getColor(R.color.mist));
            background.setCornerRadius(dp(16)); background.setStroke(dp(1), activity.getColor(R.color.cardStroke));
            setBackground(background); icon = new ImageView(activity); icon.setImageResource(R.drawable.ic_play);
            addView(icon, new LayoutParams(dp(20), dp(24))); wave = new Wave();
            LayoutParams waveParams = new LayoutParams(dp(100), dp(24)); waveParams.setMargins(dp(12),0,dp(12),0);
            addView(wave, waveParams); TextView time = new TextView(activity);
            // Seconds are rounded up with a minimum of 1: 1500 ms gives (1500 + 999) / 1000 = 2,
            // and 0 ms gives 1.
            time.setText(Math.max(1, (duration + 999) / 1000) + "″"); time.setTextColor(activity.getColor(R.color.ink));
            time.setTextSize(14); addView(time); setClickable(true); setFocusable(true);
        }
        void playing(boolean value) { setContentDescription(value ? "暂停语音通知" : "播放语音通知"); wave.active = value; icon.setImageResource(value ? R.drawable.ic_pause : R.drawable.ic_play); wave.invalidate(); }
    }

    private final class Wave extends View {
        final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG); boolean active;
        Wave() { super(activity); pen.setColor(activity.getColor(R.color.ink)); pen.setStrokeWidth(dp(2));
            pen.setStrokeCap(Paint.Cap.ROUND); }
        @Override protected void onDraw(Canvas canvas) {
            // Twenty bars share the width; bar i is centred at gap * (i + 0.5).
            super.onDraw(canvas); float gap = getWidth() / 20f;
            for (int i = 0; i < 20; i++) {
                // Each bar spans 0.25 to 0.85 of the height; at rest the shape comes from i * 1.7,
                // and while active the phase moves with uptime / 180 so the bars animate.
                float ratio = 0.25f + (float) Math.abs(Math.sin(i * 1.7
                        + (active ? SystemClock.uptimeMillis() / 180.0 : 0))) * 0.6f;
                float half = getHeight() * ratio / 2f;
                canvas.drawLine(gap * (i + .5f), getHeight() / 2f - half, gap * (i + .5f),
                        getHeight() / 2f + half, pen);
            }
            // Redraws every 60 ms while active; once playing(false) clears active, the next draw
            // posts nothing.
            if (active) postInvalidateDelayed(60);
        }
    }
}
