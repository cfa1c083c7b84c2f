/*
 * Lets a signed-in user pick one Word or PDF document, or up to 100 PNG/JPEG images, copy them
 * into a per-account draft folder, choose a target format and upload them for conversion. Picked
 * files are copied on the single background executor and only swapped into `sources` on the UI
 * thread, so the list is only touched there. Every change to the selection, its order or the
 * target mints a new `request` id. A draft of names, id, target and error text is kept in the
 * pending-input store once an upload starts, so a failed or interrupted upload can be restored on
 * the next launch.
 */
package com.cyrotor.secretary.ui.conversion;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.session.PendingToolInputStore;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.shared.FileConversionFormats;
import com.cyrotor.secretary.shared.ProductDefaults;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.ConfirmAction;
import com.cyrotor.secretary.ui.DisplayText;
import com.cyrotor.secretary.ui.ExternalActivity;
import com.cyrotor.secretary.ui.tools.ToolFormSheet;
import com.cyrotor.secretary.ui.tools.ToolHelp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FileConversionCreateActivity extends LockedActivity {
    /**
     * Key under which this screen's draft lives in `PendingToolInputStore`; `deleteSources` and
     * `rememberPendingEdits` remove it once the selection is gone.
     */
    static final String PENDING_KEY = "conversion";
    private static final int PICK = 761;

    private SessionStore session;
    private PendingToolInputStore pendingInputs;
    private String account;
    /**
     * Selected files in upload order, each a copy inside `cache()` paired with the name the
     * provider reported; the name, not the copy's temp name, decides the file type.
     */
    private final ArrayList<Source> sources = new ArrayList<>();
    /**
     * One thread runs copying, uploading and draft purging in turn, so a pick and an upload never
     * run at once.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private LinearLayout rows;
    private LinearLayout targets;
    private Button pick;
    private TextView submit;
    private TextView summary;
    private TextView uploadFailure;
    private String target = "";
    /**
     * Sent with the upload; replaced by a fresh random id whenever the files, their order or the
     * target change, and kept unchanged across a retry or a saved-state restore.
     */
    private String request = UUID.randomUUID().toString();
    private String failure = "";
    /**
     * True when the pending pick adds images to the current ones instead of replacing the
     * selection.
     */
    private boolean append;
    /**
     * Set while files are being copied or uploaded; it disables the buttons and blocks `submit`
     * and leaving the screen.
     */
    private boolean busy;
    private boolean uploading;

    @Override protected void onCreate(Bundle state) { super.onCreate(state);
        session = new SessionStore(this); account = session.accountId();
        pendingInputs = new PendingToolInputStore(session);
        View screen = getLayoutInflater().inflate(R.layout.activity_file_conversion_create, null);
        View root = ToolFormSheet.wrap(screen, () -> getOnBackPressedDispatcher().onBackPressed());
        setContentView(root);
        // Saved state from a different account is dropped, so files and choices from one account
        // never reach another.
        if (state != null && !account.equals(state.getString("account", account))) state = null;
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // Pads the root by the system bar insets and consumes them, since the window draws edge to
        // edge.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, window) -> {
            var bars = ActionUi.safeInsets(window); view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        rows = findViewById(R.id.conversionInputRows);
        targets = findViewById(R.id.conversionTargets);
        pick = findViewById(R.id.conversionPickFiles);
        submit = findViewById(R.id.conversionSubmit);
        summary = findViewById(R.id.conversionInputSummary);
        uploadFailure = findViewById(R.id.conversionUploadFailure);
        ToolHelp.bind(findViewById(R.id.conversionCreateHelp), R.string.conversion_create_help,
                () -> getString(R.string.conversion_create_rules,
                        10L,
                        ProductDefaults.CONVERSION_RETENTION.toHours())
                        + "\n\n"
                        + getString(R.string.conversion_pdf_note));
        ActionUi.primary(pick); pick.setOnClickListener(v -> pick());
        submit.setOnClickListener(v -> submit());
        findViewById(R.id.conversionCreateCancel).setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // A failed upload keeps its draft, so leaving needs no confirmation then.
                if (busy) AppNotice.show(FileConversionCreateActivity.this, uploading ? "文件正在上传，请稍候" : "正在读取文件，请稍候", false);
                else if (sources.isEmpty()) finish();
                else if (!failure.isBlank()) finish();
                else ConfirmAction.ask(FileConversionCreateActivity.this, "放弃本次转换？", "放弃", () -> { deleteSources(); finish(); });
            }
        });
        // Rebuilds the selection from saved paths. A file is kept only if it sits directly in this
        // account's draft folder, still exists and is newer than the retention window; the rest
        // are skipped.
        if (state != null) { target = state.getString("target", ""); request = state.getString("request", request);
            append = state.getBoolean("append"); failure = state.getString("failure", "");
            var paths = state.getStringArrayList("paths"); var names = state.getStringArrayList("names");
            if (paths != null && names != null) for (int i = 0; i < Math.min(paths.size(), names.size()); i++) {
                File file = new File(paths.get(i));
                if (cache().equals(file.getParentFile()) && file.isFile() && file.lastModified() > System.currentTimeMillis() - ProductDefaults.CONVERSION_RETENTION.toMillis()) sources.add(new Source(file, names.get(i)));
            }
        } else restorePendingConversion();
        paint(); io.execute(() -> ConversionDraftFiles.purgeExpired(this));
        // An upload that was running when the activity was torn down is started again with the
        // same restored `request` id.
        if (state != null && state.getBoolean("uploading") && !sources.isEmpty()) submit();
    }

    @Override protected void onResume() { super.onResume();
        // Closes the screen if the user signed out or switched account while it was in the
        // background.
        if (!account.equals(session.accountId()) || !session.isLoggedIn()) finish();
    }

    @Override protected void onSaveInstanceState(Bundle state) { super.onSaveInstanceState(state);
        state.putString("account", account); state.putString("target", target); state.putString("request", request);
        state.putBoolean("append", append); state.putBoolean("uploading", uploading); state.putString("failure", failure);
        state.putStringArrayList("paths", new ArrayList<>(sources.stream().map(s -> s.file().getAbsolutePath()).toList()));
        state.putStringArrayList("names", new ArrayList<>(sources.stream().map(Source::name).toList()));
    }

    /**
     * `shutdownNow` interrupts a running copy or upload; the callbacks also check `isDestroyed`
     * before touching the views.
     */
    @Override protected void onDestroy() { io.shutdownNow(); super.onDestroy(); }

    /**
     * Draft folder for the current account; restore code compares file parents against it to
     * reject paths outside it.
     */
    private java.io.File cache() { return ConversionDraftFiles.directory(this, account); }
    /**
     * False for an empty selection, so the picker only switches to add-images mode when at least
     * one image is already chosen and every file is PNG/JPEG.
     */
    private boolean images() { return !sources.isEmpty() && sources.stream().allMatch(s -> Set.of("png", "jpg", "jpeg").contains(extension(s.name()))); }

    /**
     * Decides append mode before launching, so an image selection grows while a document selection
     * is replaced.
     */
    private void pick() { append = images();
        var intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(append ? "image/*" : "*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                .putExtra(Intent.EXTRA_MIME_TYPES, append
                        ? new String[] {"image/png", "image/jpeg"}
                        : new String[] {"application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application/pdf", "image/png", "image/jpeg"});
        ExternalActivity.launch(this, R.string.document_picker_unavailable, () -> startActivityForResult(intent, PICK)); }

    @Override protected void onActivityResult(int code, int result, Intent data) { super.onActivityResult(code, result, data);
        // Ignores other request codes, cancellations and empty results.
        if (code != PICK || result != RESULT_OK || data == null) return;
        List<Uri> uris = new ArrayList<>();
        if (data.getClipData() != null) for (int i = 0; i < data.getClipData().getItemCount(); i++) uris.add(data.getClipData().getItemAt(i).getUri());
        else if (data.getData() != null) uris.add(data.getData());
        // Snapshots the current list and the append flag on the UI thread so the background copy
        // works on stable values.
        if (uris.isEmpty()) return; busy = true; paint(); List<Source> base = List.copyOf(sources); boolean grow = append;
        io.execute(() -> { List<Source> copied = new ArrayList<>(); Exception failure = null;
            // All selected files together may not exceed 10 MB (10485760 bytes).
            try { long total = grow ? base.stream().mapToLong(s -> s.file().length()).sum() : 0;
                // Counts the existing images only when appending; a replacing pick is checked
                // against the new files alone.
                if (uris.size() + (grow ? base.size() : 0) > 100) throw new IOException("最多选择 100 张图片");
                for (Uri uri : uris) { String name = null; long size = -1;
                    try (var cursor = getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
                        if (cursor != null && cursor.moveToFirst()) { name = cursor.getString(0); if (!cursor.isNull(1)) size = cursor.getLong(1); }
                    }
                    if (name == null || FileConversionFormats.targets(extension(name)).isEmpty()) throw new IOException("请选择 Word、PDF、PNG 或 JPG 文件");
                    // Checks the size the provider reports before copying. Example: 4 MB already
                    // chosen and a reported 7 MB file gives 7340032 > 10485760 − 4194304 =
                    // 6291456, so it is refused at once. An unknown size (-1) passes here and is
                    // caught by the byte count during copying.
                    if (size > 10485760L - total) throw new IOException("文件合计不能超过 10 MB");
                    // The copy is listed before it is written, so the catch below also deletes a
                    // partly written file.
                    var file = java.io.File.createTempFile("conversion-", "." + extension(name), cache()); copied.add(new Source(file, name));
                    try (var input = getContentResolver().openInputStream(uri); var output = new FileOutputStream(file)) {
                        if (input == null) throw new IOException("无法读取文件"); byte[] buffer = new byte[8192]; long copiedBytes = 0; int read;
                        // `total` starts with the existing bytes when appending, so the limit
                        // covers the whole selection, not just this file.
                        while ((read = input.read(buffer)) != -1) { total += read; copiedBytes += read; if (total > 10485760L) throw new IOException("文件合计不能超过 10 MB"); output.write(buffer, 0, read); }
                        if (copiedBytes == 0) throw new IOException("文件为空，请重新选择");
                    }
                }
                ArrayList<Source> all = new ArrayList<>(); if (grow) all.addAll(base); all.addAll(copied);
                // More than one file is only allowed when every one is an image, so a document
                // can't be mixed with images or other documents.
                if (all.size() > 1 && all.stream().anyMatch(s -> !Set.of("png", "jpg", "jpeg").contains(extension(s.name())))) throw new IOException("一次可选择一个文档，或多张图片");
                // If the screen died or the account changed during copying, the new copies are
                // deleted instead of shown.
                runOnUiThread(() -> { if (isDestroyed() || !account.equals(session.accountId())) { copied.forEach(s -> s.file().delete()); return; }
                    // A replacing pick deletes the old copies first. A new id and an empty target
                    // follow, and `paint` then picks the first valid target.
                    if (!grow) deleteSources(); sources.clear(); sources.addAll(all); busy = false; request = UUID.randomUUID().toString(); target = ""; ConversionDraftFiles.scheduleCleanup(this); paint(); rememberPendingEdits(); });
                return;
            } catch (Exception error) { failure = error; copied.forEach(s -> s.file().delete()); }
            // Permission and missing-file errors show a generic unreadable-file message; other
            // errors show their own message text.
            Exception error = failure; runOnUiThread(() -> { if (isDestroyed()) return; busy = false; paint(); AppNotice.show(this, error instanceof SecurityException || error instanceof java.io.FileNotFoundException ? getString(R.string.selected_file_unreadable) : error.getMessage(), true); }); });
    }

    private void submit() {
        if (busy || sources.isEmpty() || target.isBlank()) return;
        // If any file vanished or outlived the retention window, the whole selection is dropped
        // and must be picked again.
        if (sources.stream().anyMatch(s -> !s.file().isFile() || s.file().lastModified() <= System.currentTimeMillis() - ProductDefaults.CONVERSION_RETENTION.toMillis())) { deleteSources(); target = ""; paint(); AppNotice.show(this, "所选文件已过期，请重新选择", true); return; }
        busy = true; uploading = true; failure = ""; paint(); List<Source> selected = List.copyOf(sources); String format = target, id = request;
        // The draft is written before the upload with the generic failure text, so a process death
        // mid-upload restores it as failed.
        savePendingConversion(getString(R.string.conversion_upload_failed));
        io.execute(() -> { try { session.api().convertFiles(selected.stream().map(Source::file).toList(), selected.stream().map(Source::name).toList(), format, id); runOnUiThread(() -> { if (isDestroyed()) return; deleteSources(); setResult(RESULT_OK); finish(); }); }
            catch (Exception error) { runOnUiThread(() -> { if (isDestroyed()) return; busy = false; uploading = false; failure = error instanceof ApiClient.ApiErrorException api && api.httpStatus() < 500 ? api.getMessage() : getString(R.string.conversion_upload_failed); savePendingConversion(failure); paint(); }); }
        });
    }

    /**
     * Clears the stored draft as well as the files and the error, so nothing stale is restored
     * later.
     */
    private void deleteSources() { pendingInputs.remove(PENDING_KEY); sources.forEach(s -> s.file().delete()); sources.clear(); failure = ""; }

    /**
     * Rebuilds every row and target button from the current state on each call, and also resets
     * `target` when it no longer fits the selection.
     */
    private void paint() {
        rows.removeAllViews(); targets.removeAllViews();
        pick.setEnabled(!busy); submit.setEnabled(!busy && !sources.isEmpty()); submit.setAlpha(submit.isEnabled() ? 1f : .45f);
        submit.setText(busy ? "正在提交…" : "开始转换"); pick.setText(sources.isEmpty() ? "选择文件" : images() ? "添加图片" : "重新选择文件");
        summary.setVisibility(sources.isEmpty() ? View.GONE : View.VISIBLE); summary.setText(sources.size() + " 个文件 · " + DisplayText.fileSize(sources.stream().mapToLong(s -> s.file().length()).sum()));
        uploadFailure.setText(sources.isEmpty() ? "" : failure); uploadFailure.setVisibility(uploadFailure.length() == 0 ? View.GONE : View.VISIBLE);
        for (int index = 0; index < sources.size(); index++) { var source = sources.get(index); int sourceIndex = index; LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0, dp(10), 0, dp(10));
            ImageView thumbnail = new ImageView(this); thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Reads only the bounds first, then doubles the sample size until the longer side is
            // at most 160 px. Example: 4000×3000 gives 2000, 1000, 500, 250, then 125 at sample
            // size 32.
            if (Set.of("png", "jpg", "jpeg").contains(extension(source.name()))) { var bounds = new android.graphics.BitmapFactory.Options(); bounds.inJustDecodeBounds = true; android.graphics.BitmapFactory.decodeFile(source.file().getAbsolutePath(), bounds); bounds.inJustDecodeBounds = false; bounds.inSampleSize = 1; while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > 160) bounds.inSampleSize *= 2; thumbnail.setImageBitmap(android.graphics.BitmapFactory.decodeFile(source.file().getAbsolutePath(), bounds)); }
            else { thumbnail.setImageResource(R.drawable.ic_material_file); thumbnail.setScaleType(ImageView.ScaleType.CENTER); }
            row.addView(thumbnail, new LinearLayout.LayoutParams(dp(44), dp(52))); TextView name = new TextView(this); name.setText((index + 1) + ". " + source.name()); name.setTextSize(15); name.setTextColor(getColor(R.color.ink)); name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END); name.setPadding(dp(12), 0, dp(8), 0); row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // Up and down appear only where a neighbour exists. Removing deletes the copy and
            // resets the id and target like any other change.
            ImageButton more = new ImageButton(this); more.setImageResource(R.drawable.ic_more_vert); ActionUi.icon(more); more.setContentDescription("文件操作：" + source.name()); more.setEnabled(!busy); row.addView(more, new LinearLayout.LayoutParams(dp(48), dp(48))); more.setOnClickListener(v -> ConfirmAction.menu(more, sourceIndex > 0 ? ConfirmAction.Action.of("上移", ConfirmAction.Role.SECONDARY, () -> move(sourceIndex, -1)) : null, sourceIndex < sources.size() - 1 ? ConfirmAction.Action.of("下移", ConfirmAction.Role.SECONDARY, () -> move(sourceIndex, 1)) : null, ConfirmAction.Action.of("移除", ConfirmAction.Role.DESTRUCTIVE, () -> { sources.remove(sourceIndex).file().delete(); request = UUID.randomUUID().toString(); target = ""; paint(); rememberPendingEdits(); })));
            rows.addView(row); }
        // Several files always mean an image set; one file is keyed by its extension. A target
        // that the mode doesn't offer falls back to the first offered one, or to empty when none
        // is offered.
        String mode = sources.size() > 1 ? "images" : sources.isEmpty() ? "" : extension(sources.get(0).name()); var result = FileConversionFormats.targets(mode); if (!result.contains(target)) target = result.isEmpty() ? "" : result.get(0);
        findViewById(R.id.conversionTargetLabel).setVisibility(result.isEmpty() ? View.GONE : View.VISIBLE); targets.setVisibility(result.isEmpty() ? View.GONE : View.VISIBLE);
        // With only one possible format there is nothing to choose, so a plain label is shown
        // instead of buttons.
        if (result.size() == 1) { TextView format = new TextView(this); format.setText(result.get(0).toUpperCase(java.util.Locale.ROOT)); format.setTextSize(16); format.setTextColor(getColor(R.color.ink)); format.setGravity(android.view.Gravity.CENTER_VERTICAL); targets.addView(format, new LinearLayout.LayoutParams(-1, -1)); return; }
        // `docx` is labelled "Word"; other formats are shown in upper case. The selected one gets
        // the choice background.
        for (String format : result) { var button = new Button(this); button.setText(format.equals("docx") ? "Word" : format.toUpperCase(java.util.Locale.ROOT)); ActionUi.primary(button); button.setSelected(target.equals(format)); if (button.isSelected()) button.setBackgroundResource(R.drawable.bg_ledger_choice); button.setEnabled(!busy); var params = new LinearLayout.LayoutParams(0, -1, 1); if (targets.getChildCount() > 0) params.leftMargin = dp(8); targets.addView(button, params); button.setOnClickListener(v -> { target = format; request = UUID.randomUUID().toString(); paint(); rememberPendingEdits(); }); }
    }

    /**
     * Only called from the row menu, which offers a direction only when the neighbouring index
     * exists.
     */
    private void move(int index, int delta) { Collections.swap(sources, index, index + delta); request = UUID.randomUUID().toString(); paint(); rememberPendingEdits(); }

    /**
     * Keeps a stored draft in step with edits only while an upload failure is showing; before any
     * failure no draft exists to update.
     */
    private void rememberPendingEdits() {
        if (sources.isEmpty()) { pendingInputs.remove(PENDING_KEY); failure = ""; }
        else if (!failure.isBlank()) savePendingConversion(failure);
    }

    /**
     * Stores only each copy's file name, not its path, so restore resolves it against the
     * account's own draft folder.
     */
    private void savePendingConversion(String visibleFailure) {
        try {
            var files = new JSONArray();
            // Either JSON or store errors are only logged; the upload itself continues without a
            // saved draft.
            for (Source source : sources) files.put(new JSONObject().put("file", source.file().getName()).put("name", source.name()));
            pendingInputs.write(PENDING_KEY, new JSONObject().put("sources", files).put("request", request).put("target", target).put("failure", visibleFailure));
        } catch (JSONException | RuntimeException error) {
            Log.w("FileConversion", "Cannot retain conversion draft", error);
        }
    }

    private void restorePendingConversion() {
        try {
            JSONObject saved = pendingInputs.read(PENDING_KEY); if (saved == null) return;
            // Canonical paths make a stored name containing "../" resolve outside the folder, so
            // the parent check below rejects it.
            var cache = cache().getCanonicalFile(); var files = saved.getJSONArray("sources");
            long freshAfter = System.currentTimeMillis() - ProductDefaults.CONVERSION_RETENTION.toMillis();
            List<Source> restored = new ArrayList<>();
            for (int index = 0; index < files.length(); index++) {
                JSONObject value = files.getJSONObject(index);
                File file = new File(cache, value.getString("file")).getCanonicalFile();
                // All or nothing: one missing, moved or expired file discards the whole draft and
                // restores no files.
                if (!cache.equals(file.getParentFile()) || !file.isFile() || file.lastModified() <= freshAfter) {
                    pendingInputs.remove(PENDING_KEY); return;
                }
                restored.add(new Source(file, value.getString("name")));
            }
            // Fields are assigned only after every file passed the checks, so a partly bad draft
            // leaves the screen empty.
            request = saved.getString("request"); target = saved.getString("target"); failure = saved.getString("failure");
            sources.addAll(restored);
        } catch (JSONException | IOException | RuntimeException error) {
            Log.w("FileConversion", "Cannot restore conversion draft", error);
        }
    }

    /**
     * Uses the text after the last dot, in lower case: "Scan.final.JPG" gives "jpg", and a name
     * with no dot gives "".
     */
    private static String extension(String name) { int dot = name.lastIndexOf('.'); return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(java.util.Locale.ROOT); }
    /**
     * Converts density-independent pixels to pixels, rounded to the nearest whole pixel.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Pairs the local copy with the display name used for type checks and labels.
     */
    private record Source(java.io.File file, String name) {}
}
