/*
 * Shows the current account's file conversion records and keeps them refreshed. On the first load
 * after opening, it shows the locally cached list and then fetches the network list, polling
 * faster while any record is busy. A single background executor does all network reads and file
 * writes, and results return to the UI thread through `runOnUiThread`. Each result is checked
 * against the account id captured in `onCreate`, so data from an earlier session is dropped.
 * `saveId` carries the chosen record from the row click, through the document picker, to the
 * download in `onActivityResult`.
 */
package com.cyrotor.secretary.ui.conversion;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.dto.FileConversionDto;
import com.cyrotor.secretary.session.AccountZones;
import com.cyrotor.secretary.session.PendingToolInputStore;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.shared.ProductDefaults;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.ExternalActivity;
import com.cyrotor.secretary.ui.tools.ToolPage;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FileConversionPage extends ToolPage {
    /**
     * Request codes tell the result of the create screen apart from the result of the
     * save-document picker.
     */
    private static final int CREATE = 760, SAVE = 762;
    /**
     * One thread runs downloads and list fetches in order; `onDestroy` shuts it down with
     * `shutdownNow`.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The poll Runnable is kept as a single instance so `removeCallbacks` cancels exactly what
     * `postDelayed` queued.
     */
    private final Runnable poll = this::reload;
    private SessionStore session; private LinearLayout rows; private View progress; private String account;
    /**
     * `saveId` holds the id of the record being saved while the picker is open; an empty string
     * means no save is pending.
     */
    private boolean loaded, resumed, loading; private List<FileConversionDto> values = List.of(); private String saveId = "";

    public FileConversionPage(AppCompatActivity activity, Fragment host, Intent intent) { super(activity, host, intent); }
    @Override protected void onCreate(Bundle state) {
        setContentView(R.layout.page_file_conversion); session = new SessionStore(activity); account = session.accountId();
        rows = findViewById(R.id.conversionRows); progress = findViewById(R.id.conversionLoading);
        findViewById(R.id.conversionAdd).setOnClickListener(v -> startActivityForResult(new Intent(activity, FileConversionCreateActivity.class), CREATE));
        installToolbar(findViewById(R.id.conversionAdd), List.of());
        // The pending save id is restored, so a save can still finish when the activity is
        // recreated while the picker is showing.
        if (state != null) saveId = state.getString("save", "");
    }
    /**
     * Painting first shows the pending draft row and any values already held at once, before the
     * reload finishes.
     */
    @Override protected void onResume() { resumed = true; paint(); reload(); }
    @Override protected void onPause() { resumed = false; main.removeCallbacks(poll); }
    @Override protected void onDestroy() { main.removeCallbacks(poll); io.shutdownNow(); }
    @Override protected void onSaveInstanceState(Bundle state) { state.putString("save", saveId); }
    /**
     * The create screen triggers a reload whatever its result code, because a new conversion may
     * have been queued.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        if (request == CREATE) reload();
        else if (request == SAVE && result == AppCompatActivity.RESULT_OK && data != null && data.getData() != null && !saveId.isBlank()) {
            // `saveId` is cleared before the download starts, so a repeated result cannot start a
            // second write.
            Uri uri = data.getData(); String id = saveId; saveId = "";
            io.execute(() -> {
                try {
                    byte[] bytes = session.api().downloadConversion(id);
                    // If the account changed during the download, the bytes are dropped and no
                    // file is written.
                    if (!account.equals(session.accountId())) return;
                    // Mode "wt" truncates the chosen document, so a longer older file leaves no
                    // trailing bytes.
                    try (OutputStream output = activity.getContentResolver().openOutputStream(uri, "wt")) {
                        if (output == null) throw new IOException("无法保存到所选位置");
                        output.write(bytes);
                    }
                    runOnUiThread(() -> AppNotice.show(activity, "文件已保存", false));
                } catch (Exception error) { runOnUiThread(() -> AppNotice.show(activity, error.getMessage() == null ? "保存失败，请重试" : error.getMessage(), true)); }
            });
        }
    }

    private void reload() {
        // The `loading` flag stops overlapping fetches. A paused page or a changed account makes
        // this a no-op, which also ends polling.
        if (!resumed || loading || !account.equals(session.accountId())) return; loading = true;
        // The cache is read only before anything has loaded. Later reloads go straight to the
        // network.
        boolean restore = !loaded;
        io.execute(() -> {
            boolean restoredLocal = false;
            if (restore) try {
                // `restoredLocal` becomes true once the cache read succeeds, even if it returns an
                // empty list, and that suppresses the spinner.
                List<FileConversionDto> cached = session.api().localReadsOnly().fileConversions(); restoredLocal = true;
                runOnUiThread(() -> { if (!isFinishing() && account.equals(session.accountId()) && !loaded) showHistory(cached); });
            } catch (Exception ignored) { }
            // The spinner appears only when there is no cache and the network fetch is still in
            // flight.
            if (restore && !restoredLocal) runOnUiThread(() -> { if (!isFinishing() && !loaded && loading) progress.setVisibility(View.VISIBLE); });
            try {
                var result = session.api().fileConversions();
                runOnUiThread(() -> { if (!finishLoading()) return; showHistory(result); schedulePoll(); });
            } catch (Exception error) { runOnUiThread(() -> {
                if (!finishLoading()) return;
                // Status 403, 404 or 410 discards the shown list, so the retry row replaces stale
                // records.
                if (error instanceof ApiClient.ApiErrorException api && Set.of(403, 404, 410).contains(api.httpStatus())) {
                    loaded = false; values = Collections.emptyList();
                }
                // With data already shown, from the cache or an earlier fetch, a failed refresh
                // keeps those rows and only the retry row is skipped.
                if (!loaded) {
                    rows.removeAllViews(); addPendingConversion();
                    TextView retry = text("记录加载失败，点击重试", 15, R.color.muted); retry.setGravity(Gravity.CENTER); retry.setPadding(0, dp(48), 0, dp(48));
                    ActionUi.row(retry); retry.setOnClickListener(v -> reload()); rows.addView(retry);
                }
                // Polling continues after a failure, so the list can recover without a tap.
                schedulePoll();
            }); }
        });
    }
    /**
     * The page repaints only on the first load or when the list differs by `equals`, which avoids
     * rebuilding identical rows on each poll.
     */
    private void showHistory(List<FileConversionDto> records) { boolean changed = !loaded || !values.equals(records); loaded = true; values = records; progress.setVisibility(View.INVISIBLE); if (changed) paint(); }
    private boolean finishLoading() {
        // `loading` is cleared before the checks, so a page that is finishing or has switched
        // account never stays blocked from reloading.
        loading = false; if (isFinishing() || isDestroyed() || !account.equals(session.accountId())) return false;
        progress.setVisibility(View.INVISIBLE); return true;
    }
    private void schedulePoll() {
        main.removeCallbacks(poll);
        // If any record is busy, the next poll comes in 2.5 seconds; otherwise it comes in 60
        // seconds. No poll is queued while paused.
        if (resumed) main.postDelayed(poll, values.stream().anyMatch(FileConversionDto::busy) ? 2500 : 60_000);
    }

    private void paint() {
        // All rows are rebuilt from scratch, with the pending draft row, if any, placed first.
        rows.removeAllViews(); boolean pending = addPendingConversion(); var now = Instant.now();
        // Records are filtered against a single `now`, so a record whose expiry equals that
        // instant is hidden.
        List<FileConversionDto> current = values.stream().filter(value -> value.expiresAt().isAfter(now)).toList();
        // The empty message waits for `loaded`, so the page before the first load shows no false
        // "empty" state.
        if (current.isEmpty() && !pending && loaded) { TextView empty = text(getString(R.string.conversion_empty), 15, R.color.muted); empty.setGravity(Gravity.CENTER); empty.setPadding(0, dp(56), 0, dp(56)); rows.addView(empty); return; }
        for (FileConversionDto item : current) {
            LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(16), dp(12), dp(8), dp(12));
            LinearLayout body = new LinearLayout(activity); body.setOrientation(LinearLayout.VERTICAL);
            TextView name = text(item.sourceName(), 16, R.color.ink); name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END); body.addView(name);
            // Any status other than the three listed, including FAILED, is shown with the failure
            // label.
            String status = switch (item.status()) { case "QUEUED" -> "等待转换"; case "PROCESSING" -> "转换中"; case "READY" -> "已完成"; default -> "转换失败"; };
            // Expiry is shown as hour and minute in the account's zone. It is appended only for
            // READY records.
            String expiry = item.expiresAt().atZone(AccountZones.of(session)).format(DateTimeFormatter.ofPattern("HH:mm"));
            TextView meta = text(label(item.sourceFormat()) + " → " + label(item.targetFormat()) + " · " + status + (item.status().equals("READY") ? " · " + expiry + " 到期" : ""), 13, R.color.muted);
            meta.setPadding(0, dp(6), 0, 0); body.addView(meta);
            // An error line is added only for exactly FAILED. Other unknown statuses get the
            // failure label with no message.
            if (item.status().equals("FAILED")) { TextView error = text(item.errorMessage(), 13, R.color.danger); error.setPadding(0, dp(6), 0, 0); body.addView(error); }
            row.addView(body, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if (item.status().equals("READY")) {
                ImageView save = new ImageView(activity); save.setImageResource(R.drawable.ic_download); save.setScaleType(ImageView.ScaleType.CENTER); save.setContentDescription("保存文件");
                row.addView(save, new LinearLayout.LayoutParams(dp(40), dp(40)));
                ActionUi.row(row);
                // The MIME type comes from `outputName` and the suggested title from
                // `downloadName`. If the picker cannot launch, `saveId` is reset so nothing stays
                // pending.
                row.setOnClickListener(v -> { saveId = item.id(); Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mime(item.outputName())).putExtra(Intent.EXTRA_TITLE, item.downloadName()); if (!ExternalActivity.launch(activity, R.string.document_picker_unavailable, () -> startActivityForResult(intent, SAVE))) saveId = ""; });
            }
            // Records that are not READY have their click, focus and foreground ripple removed
            // after `recordCard` styles them.
            ActionUi.recordCard(row, 0); if (!item.status().equals("READY")) { row.setClickable(false); row.setFocusable(false); row.setForeground(null); } rows.addView(row);
        }
    }

    /**
     * This reads the stored "conversion" draft and shows only its first source. It returns true
     * when a row was added, which `paint` uses to suppress the empty message.
     */
    private boolean addPendingConversion() {
        try {
            JSONObject pending = new PendingToolInputStore(session).read("conversion");
            if (pending == null) return false;
            JSONArray sources = pending.getJSONArray("sources");
            if (sources.length() == 0) return false;
            JSONObject source = sources.getJSONObject(0);
            File local = new File(ConversionDraftFiles.directory(activity, account), source.getString("file"));
            // A draft file missing from the account's draft directory, or last modified longer ago
            // than `CONVERSION_RETENTION`, is not offered.
            if (!local.isFile() || local.lastModified() <= System.currentTimeMillis() - ProductDefaults.CONVERSION_RETENTION.toMillis()) return false;
            LinearLayout row = new LinearLayout(activity); row.setOrientation(LinearLayout.VERTICAL); row.setPadding(dp(16), dp(12), dp(16), dp(12));
            TextView name = text(source.getString("name"), 16, R.color.ink); name.setMaxLines(1); name.setEllipsize(TextUtils.TruncateAt.END);
            name.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_chevron_right, 0);
            row.addView(name); TextView status = text(getString(R.string.conversion_resume_upload), 14, R.color.danger); status.setPadding(0, dp(4), 0, 0); row.addView(status);
            // Tapping the draft row acts like the add button and reopens the create screen.
            ActionUi.recordCard(row, 0); row.setOnClickListener(v -> findViewById(R.id.conversionAdd).performClick()); rows.addView(row); return true;
        } catch (Exception error) { Log.w("FileConversion", "Cannot show pending conversion", error); return false; }
    }
    /**
     * This takes the text after the last dot, lowercased: "Report.PDF" gives "pdf", and "notes"
     * gives "".
     */
    private static String extension(String name) { int dot = name.lastIndexOf('.'); return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT); }
    /**
     * "images" and Word formats get fixed labels; any other format is uppercased, so "pdf" becomes
     * "PDF".
     */
    private static String label(String format) { return format.equals("images") ? "多图" : format.equals("docx") || format.equals("doc") ? "Word" : format.toUpperCase(Locale.ROOT); }
    /**
     * Any extension not listed, including an empty one, falls back to the zip MIME type: "out.tar"
     * gives "application/zip".
     */
    private static String mime(String name) { return switch (extension(name)) { case "pdf" -> "application/pdf"; case "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"; case "jpg" -> "image/jpeg"; case "png" -> "image/png"; default -> "application/zip"; }; }
    private TextView text(String value, int size, int color) { TextView view = new TextView(activity); view.setText(value); view.setTextSize(size); view.setTextColor(getColor(color)); return view; }
    /**
     * This scales by screen density and rounds: 16 at density 2.75 gives 44 pixels.
     */
    private int dp(int n) { return Math.round(n * getResources().getDisplayMetrics().density); }
}
