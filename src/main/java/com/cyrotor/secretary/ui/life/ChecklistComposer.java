/*
 * Builds a dialog for composing a checklist from a title, numbered editable item rows and an entry
 * field whose text is added as a new row. Each edit, analysis step and dismissal writes the whole
 * form as JSON under one draft key, and the constructor rebuilds the form from that draft, so an
 * interrupted session resumes. Analyze sends the text to the server on a worker thread, waits for
 * the task and refills the form from the returned draft. Save enqueues a local LIST create and
 * requests a sync. Worker results return through runOnUiThread and are dropped after an account
 * switch or when the stored draft names another analysis.
 */
package com.cyrotor.secretary.ui.life;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SecretaryApp;
import com.cyrotor.secretary.assistant.OperationStatusDto;
import com.cyrotor.secretary.data.ToolSyncWorker;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.session.PendingToolInputStore;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.session.ToolLocalStore;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.tools.ToolFormSheet;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance owns one dialog bound to one draft key: the constructor builds the views from the
 * stored draft, show() wires the buttons, and edits, saves and analyses all write back to that
 * key.
 */
final class ChecklistComposer {
    private final AppCompatActivity activity;
    private final SessionStore session;
    private final Runnable saved;
    private final PendingToolInputStore store;
    /**
     * Account captured at construction; persist and every background result compare it with the
     * session's current account before touching state.
     */
    private final String account;
    /**
     * Either "checklist-create" or a resultKey, since show and showAnalysis are the only callers
     * of the private constructor.
     */
    private final String draftKey;
    /**
     * clientOpId kept in the draft and sent with the create, so the same draft keeps one id across
     * restarts and repeated save attempts.
     */
    private final String request;
    private final LinearLayout panel;
    private final EditText title;
    private final LinearLayout rows;
    private final EditText pending;
    private final ImageButton add;
    private final TextView status;
    private final ProgressBar progress;
    /**
     * Item EditTexts in display order; rows holds the matching row layouts at the same positions.
     */
    private final List<EditText> entries = new ArrayList<>();
    /**
     * Set while a save runs; compareAndSet in save() rejects a second tap, and the dismiss
     * listener skips persist while it is set so the draft removed by the save is not written back.
     */
    private final AtomicBoolean saving = new AtomicBoolean();
    private final AlertDialog dialog;
    /**
     * Client-generated id of the analysis in progress, empty when none; pendingAnalysis compares
     * the stored copy against a worker's id.
     */
    private String analysisId = "";
    /**
     * Server task id once a request was accepted; when set, a resume polls and a retry retries
     * that task instead of resubmitting.
     */
    private String analysisJob = "";
    private String analysisError = "";
    /**
     * Analysis whose result last filled the form; any edit clears it.
     */
    private String completedAnalysisId = "";
    /**
     * Analysis the content came from; edits leave it in place, and it picks the dialog title and
     * the resultKey written on save.
     */
    private String sourceAnalysisId = "";
    private boolean analyzing;
    private boolean analysisFailed;
    /**
     * True while code itself changes field text, so the text watchers don't treat those changes as
     * user edits.
     */
    private boolean rendering;

    private ChecklistComposer(AppCompatActivity activity, SessionStore session, Runnable saved, String draftKey) throws Exception {
        this.draftKey = draftKey;
        this.activity = activity;
        this.session = session;
        this.saved = saved;
        account = session.accountId();
        store = new PendingToolInputStore(session);
        // A missing draft becomes an empty object, so each optX below falls back to its default.
        JSONObject draft = store.read(draftKey);
        if (draft == null) draft = new JSONObject();
        // A new UUID is made only when the draft has none; show() persists it right away, keeping
        // the id stable afterwards.
        request = draft.optString("clientOpId", UUID.randomUUID().toString());
        analysisId = draft.optString("analysisId");
        analysisJob = draft.optString("analysisJob");
        completedAnalysisId = draft.optString("completedAnalysisId");
        // A draft lacking sourceAnalysisId falls back to completedAnalysisId.
        sourceAnalysisId = draft.optString("sourceAnalysisId", completedAnalysisId);
        analyzing = draft.optBoolean("analyzing");
        analysisFailed = draft.optBoolean("analysisFailed");
        analysisError = draft.optString("analysisError");
        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(20), dp(8), dp(20), dp(8));
        title = field();
        // Same 200-character cap that save() applies when it derives a name from the first item.
        title.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        title.setHint(R.string.checklist_name_hint);
        title.setText(draft.optString("title"));
        panel.addView(title);
        rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        panel.addView(rows);
        JSONArray values = draft.optJSONArray("items");
        // addEntry sets each row's text before attaching its watcher, so restored rows don't count
        // as edits.
        if (values != null) for (int i = 0; i < values.length(); i++) addEntry(values.getString(i));
        LinearLayout input = new LinearLayout(activity);
        input.setGravity(Gravity.CENTER_VERTICAL);
        pending = field();
        pending.setHint(R.string.checklist_items_hint);
        pending.setText(draft.optString("pending"));
        pending.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        input.addView(pending, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        add = icon(R.drawable.ic_add, activity.getString(R.string.checklist_items_hint));
        input.addView(add, new LinearLayout.LayoutParams(dp(48), dp(48)));
        add.setOnClickListener(v -> appendPending());
        // The keyboard's Next action adds the pending text as a row instead of moving focus;
        // returning true consumes it.
        pending.setOnEditorActionListener((v, id, event) -> {
            if (id == EditorInfo.IME_ACTION_NEXT) {
                appendPending();
                return true;
            }
            return false;
        });
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        inputParams.topMargin = dp(10);
        panel.addView(input, inputParams);
        status = new TextView(activity);
        status.setTextSize(13);
        status.setPadding(0, dp(10), 0, 0);
        panel.addView(status);
        // Thin indeterminate bar that paintState shows only while analyzing.
        progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        progress.setIndeterminateTintList(ColorStateList.valueOf(activity.getColor(R.color.muted)));
        panel.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(3)));
        // Watchers go on only after the restored text is set, so loading a draft does not clear
        // its analysis state.
        watch(title);
        watch(pending);
        // Caps the form at half the screen height so the dialog buttons stay visible.
        ScrollView scroll = new ScrollView(activity) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                // Example: on a 2000-px display max starts at 1000; if the parent allows 800 px it
                // becomes 800, while UNSPECIFIED keeps 1000.
                int max = activity.getResources().getDisplayMetrics().heightPixels / 2;
                if (View.MeasureSpec.getMode(heightSpec) != View.MeasureSpec.UNSPECIFIED) {
                    max = Math.min(max, View.MeasureSpec.getSize(heightSpec));
                }
                // AT_MOST lets a short form shrink below the cap while a taller one scrolls.
                super.onMeasure(widthSpec, View.MeasureSpec.makeMeasureSpec(max, View.MeasureSpec.AT_MOST));
            }
        };
        scroll.addView(panel);
        dialog = new AlertDialog.Builder(activity)
                .setTitle(sourceAnalysisId.isBlank() ? R.string.new_list : R.string.checklist_draft_title)
                .setView(scroll)
                .setNegativeButton(R.string.cancel_sheet, null)
                .setNeutralButton(R.string.checklist_analyze, null)
                .setPositiveButton(R.string.save, null)
                .create();
        // Every dismissal, cancel and back included, stores the draft unless a save is running,
        // because that save's worker removes the draft.
        dialog.setOnDismissListener(v -> { if (!saving.get()) persist(); });
    }

    /**
     * Opens the shared create draft; any exception while building the composer becomes a notice
     * instead of a dialog.
     */
    static void show(AppCompatActivity activity, SessionStore session, Runnable saved) {
        try {
            new ChecklistComposer(activity, session, saved, "checklist-create").show();
        } catch (Exception e) { AppNotice.show(activity, SecretaryApp.failureCopy(e), true); }
    }

    /**
     * Key for state tied to one analysis: the editable draft opened from it and, after saving, the
     * savedListId.
     */
    private static String resultKey(String analysisId) { return "checklist-result:" + analysisId; }

    /**
     * Picks what to open for an analysis, in this order: the saved list, the create draft that
     * refers to it, an earlier result draft, or a new draft fetched from the server.
     */
    static void showAnalysis(AppCompatActivity activity, SessionStore session, String analysisId, Runnable saved) {
        try {
            PendingToolInputStore store = new PendingToolInputStore(session);
            String key = resultKey(analysisId);
            JSONObject result = store.read(key);
            // Already saved: opens the list's detail screen instead of a second composer.
            if (result != null && !result.optString("savedListId").isBlank()) {
                LifeItemDetailActivity.open(activity, "LIST",
                        new ToolLocalStore(session).resolve(result.getString("savedListId")));
                return;
            }
            JSONObject current = store.read("checklist-create");
            // The create draft started, is running or finished this analysis, so it is reopened
            // instead of making a second copy.
            if (current != null && (analysisId.equals(current.optString("analysisId"))
                    || analysisId.equals(current.optString("completedAnalysisId"))
                    || analysisId.equals(current.optString("sourceAnalysisId")))) {
                show(activity, session, saved);
                return;
            }
            // A result draft from an earlier opening exists; reopening keeps its edits.
            if (result != null) {
                new ChecklistComposer(activity, session, saved, key).show();
                return;
            }
            String account = session.accountId();
            // The server draft is fetched on a worker thread because it is a network call.
            new Thread(() -> {
                try {
                    var draft = session.api().checklistDraft(analysisId);
                    activity.runOnUiThread(() -> {
                        try {
                            // Dropped if the account changed or the activity is finishing while
                            // the request ran.
                            if (!account.equals(session.accountId()) || activity.isFinishing() || activity.isDestroyed()) return;
                            // Seeding the key first makes the constructor load this draft;
                            // sourceAnalysisId selects the draft title and lets save record the
                            // saved list under this analysis.
                            store.write(key, new JSONObject()
                                    .put("clientOpId", UUID.randomUUID().toString())
                                    .put("title", draft.title())
                                    .put("items", new JSONArray(draft.items()))
                                    .put("sourceAnalysisId", analysisId));
                            new ChecklistComposer(activity, session, saved, key).show();
                        } catch (Exception e) { AppNotice.show(activity, SecretaryApp.failureCopy(e), true); }
                    });
                } catch (Exception e) {
                    activity.runOnUiThread(() -> {
                        // Failure notices get the same account and activity checks.
                        if (account.equals(session.accountId()) && !activity.isFinishing() && !activity.isDestroyed()) {
                            AppNotice.show(activity, SecretaryApp.failureCopy(e), true);
                        }
                    });
                }
            }, "checklist-result").start();
        } catch (Exception e) { AppNotice.show(activity, SecretaryApp.failureCopy(e), true); }
    }

    /**
     * getButton only returns buttons once the dialog is shown, so listeners and paintState follow
     * ToolFormSheet.show.
     */
    private void show() {
        ToolFormSheet.show(dialog);
        resize();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> save());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> analyze(false));
        paintState();
        // Stores the draft at once so a newly generated clientOpId is kept before any edit.
        persist();
        // A draft stored with analyzing set resumes that analysis, keeping its analysisId and any
        // accepted job.
        if (analyzing) analyze(true);
    }

    private EditText field() {
        // Inflated with panel as parent but not attached, so the XML layout attributes resolve
        // while callers choose where to add it.
        EditText field = (EditText) activity.getLayoutInflater().inflate(R.layout.input_note, panel, false);
        field.setSingleLine(true);
        field.setTextSize(16);
        return field;
    }

    private ImageButton icon(int drawable, String description) {
        ImageButton button = new ImageButton(activity);
        button.setImageResource(drawable);
        button.setContentDescription(description);
        ActionUi.icon(button);
        return button;
    }

    private int dp(int value) {
        // Example: at density 2.625, dp(20) = round(52.5) = 53 px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private void watch(EditText field) {
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                // Each keystroke in the title, pending field or any row makes analysis state stale
                // unless rendering is set.
                if (!rendering) edited();
            }
            @Override public void afterTextChanged(Editable value) {}
        });
    }

    /**
     * Clears analysis ids, job and error but keeps sourceAnalysisId. Because pendingAnalysis and
     * stillCurrent check the stored analysisId, clearing it makes a running analysis's result be
     * ignored.
     */
    private void edited() {
        analysisFailed = false;
        analysisId = "";
        analysisJob = "";
        analysisError = "";
        completedAnalysisId = "";
        persist();
        // Repaints only while the dialog is visible.
        if (dialog != null && dialog.isShowing()) paintState();
    }

    private void addEntry(String text) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView number = new TextView(activity);
        // Numbered from the count before adding, so the first row shows 1.
        number.setText(String.valueOf(entries.size() + 1));
        number.setTextSize(13);
        number.setTextColor(activity.getColor(R.color.muted));
        number.setGravity(Gravity.CENTER);
        row.addView(number, new LinearLayout.LayoutParams(dp(26), dp(48)));
        EditText field = field();
        field.setText(text);
        field.setContentDescription("清单事项");
        entries.add(field);
        row.addView(field, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        ImageButton delete = icon(R.drawable.ic_close, activity.getString(R.string.delete));
        row.addView(delete, new LinearLayout.LayoutParams(dp(44), dp(48)));
        delete.setOnClickListener(v -> {
            entries.remove(field);
            rows.removeView(row);
            // Renumbers by position, relying on child 0 of each row being the number view;
            // deleting row 2 of 3 relabels the old row 3 as 2.
            for (int i = 0; i < rows.getChildCount(); i++) {
                ((TextView) ((LinearLayout) rows.getChildAt(i)).getChildAt(0)).setText(String.valueOf(i + 1));
            }
            edited();
            resize();
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = dp(8);
        rows.addView(row, params);
        // Attached after setText so the initial text doesn't trigger edited().
        watch(field);
    }

    private void appendPending() {
        String text = pending.getText().toString().trim();
        if (!text.isEmpty()) {
            // rendering brackets adding the row and clearing the field so those changes don't each
            // call edited(); one explicit call follows. Blank input adds nothing, but focus still
            // returns.
            rendering = true;
            addEntry(text);
            pending.setText("");
            rendering = false;
            edited();
            resize();
        }
        pending.requestFocus();
    }

    private void resize() {
        // Asks for a new layout so the capped ScrollView remeasures after rows change.
        panel.requestLayout();
    }

    /**
     * Trimmed non-blank row texts followed by the pending text, so typed but unadded text counts;
     * rows " milk ", "" and pending "eggs" give an unmodifiable [milk, eggs].
     */
    private List<String> values() {
        ArrayList<String> values = new ArrayList<>();
        for (EditText entry : entries) {
            String value = entry.getText().toString().trim();
            if (!value.isEmpty()) values.add(value);
        }
        String value = pending.getText().toString().trim();
        if (!value.isEmpty()) values.add(value);
        return List.copyOf(values);
    }

    /**
     * Unlike values(), keeps untrimmed and blank rows and the pending text apart, so reopening
     * restores the form exactly.
     */
    private JSONObject draft() {
        try {
            return new JSONObject()
                    .put("clientOpId", request)
                    .put("title", title.getText().toString())
                    .put("items", new JSONArray(entries.stream().map(entry -> entry.getText().toString()).toList()))
                    .put("pending", pending.getText().toString())
                    .put("analysisId", analysisId)
                    .put("analysisJob", analysisJob)
                    .put("analyzing", analyzing)
                    .put("analysisFailed", analysisFailed)
                    .put("analysisError", analysisError)
                    .put("completedAnalysisId", completedAnalysisId)
                    .put("sourceAnalysisId", sourceAnalysisId);
        } catch (JSONException error) {
            // JSONException becomes unchecked so callers and listeners need no try block.
            throw new IllegalStateException(error);
        }
    }

    private void persist() {
        // Skipped once the session's account differs from the one captured at construction.
        if (account.equals(session.accountId())) store.write(draftKey, draft());
    }

    private void paintState() {
        // Saving or analyzing locks every input, row control and the save and analyze buttons;
        // cancel stays enabled. The status shows the analyzing message or last error, in the
        // danger color only after a failure.
        boolean locked = saving.get() || analyzing;
        title.setEnabled(!locked);
        pending.setEnabled(!locked);
        add.setEnabled(!locked);
        for (int i = 0; i < rows.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) rows.getChildAt(i);
            for (int child = 0; child < row.getChildCount(); child++) row.getChildAt(child).setEnabled(!locked);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!locked);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(!locked);
        progress.setVisibility(analyzing ? View.VISIBLE : View.GONE);
        status.setVisibility(analyzing || !analysisError.isEmpty() ? View.VISIBLE : View.GONE);
        status.setText(analyzing ? activity.getString(R.string.checklist_analyzing) : analysisError);
        status.setTextColor(activity.getColor(analysisFailed ? R.color.danger : R.color.muted));
    }

    private void save() {
        // Refused during analysis; compareAndSet lets only one save run at once.
        if (analyzing || !saving.compareAndSet(false, true)) return;
        List<String> items = values();
        String name = title.getText().toString().trim();
        // A blank title takes the first item cut to 200 characters, so items ["Buy paint", ...]
        // give the name "Buy paint".
        if (name.isEmpty() && !items.isEmpty()) {
            String first = items.get(0);
            name = first.substring(0, Math.min(200, first.length()));
        }
        // A title alone can't be saved; the flag is reset so the user can try again.
        if (items.isEmpty()) {
            saving.set(false);
            pending.setError(activity.getString(R.string.checklist_items_hint));
            return;
        }
        // Stores the latest text before the worker starts, then locks the form.
        persist();
        paintState();
        String listTitle = name;
        new Thread(() -> {
            try {
                // The account changed after the tap: unlock without enqueueing.
                if (!account.equals(session.accountId())) {
                    activity.runOnUiThread(() -> {
                        saving.set(false);
                        paintState();
                    });
                    return;
                }
                // The returned id is what showAnalysis later opens through savedListId.
                String id = new ToolLocalStore(session).enqueue("LIST", "NEW", "CREATE", new JSONObject()
                        .put("title", listTitle).put("items", new JSONArray(items)).put("clientOpId", request));
                // Removed before the dismiss, whose listener skips persist because saving stays
                // true.
                store.remove(draftKey);
                if (!sourceAnalysisId.isBlank()) {
                    store.write(resultKey(sourceAnalysisId), new JSONObject().put("savedListId", id));
                }
                // Starts a sync and notifies listeners so other screens pick up the new list.
                ToolSyncWorker.request(activity, false);
                session.notifyBusinessChange();
                activity.runOnUiThread(() -> {
                    dialog.dismiss();
                    saved.run();
                });
            } catch (Exception error) {
                activity.runOnUiThread(() -> {
                    // Failure unlocks the form and reports on the dialog, leaving the draft
                    // stored.
                    saving.set(false);
                    paintState();
                    AppNotice.show(dialog, SecretaryApp.failureCopy(error), true);
                });
            }
        }, "checklist-create").start();
    }

    /**
     * resume=true comes only from show() for a draft stored mid-analysis and skips the analyzing
     * guard; a button press during analysis is ignored.
     */
    private void analyze(boolean resume) {
        if (!resume && analyzing) return;
        List<String> values = values();
        String sourceTitle = title.getText().toString().trim();
        // Needs a title or at least one item to analyze.
        if (sourceTitle.isEmpty() && values.isEmpty()) {
            pending.setError(activity.getString(R.string.checklist_items_hint));
            return;
        }
        // A failed job that was already accepted by the server is retried instead of starting a new analysis.
        boolean retry = !resume && analysisFailed && !analysisJob.isEmpty();
        // A fresh press gets a new analysisId and drops any old job; a resume keeps both. A
        // failure before acceptance leaves analysisJob empty, so the next press starts over.
        if (!resume && !retry) {
            analysisId = UUID.randomUUID().toString();
            analysisJob = "";
        }
        analyzing = true;
        analysisFailed = false;
        analysisError = "";
        // analyzing=true is stored before the request so reopening the draft resumes it.
        persist();
        paintState();
        // Snapshots for the worker, which must not read fields the UI thread changes meanwhile.
        String jobId = analysisId;
        String taskId = analysisJob;
        boolean retrying = retry;
        new Thread(() -> {
            try {
                if (!account.equals(session.accountId())) return;
                var api = session.api();
                // No job yet submits the text; a retry asks to rerun the failed task; a resume
                // polls the accepted one. The result's id is what gets awaited.
                var accepted = taskId.isEmpty()
                        ? api.analyzeChecklistDraft(jobId, sourceTitle, values)
                        : retrying ? api.retryJobDto(taskId) : api.pollJobDto(taskId);
                activity.runOnUiThread(() -> {
                    // Stores the task id only while the draft still names this analysis, so a
                    // later resume polls instead of resubmitting.
                    if (pendingAnalysis(jobId)) {
                        analysisJob = accepted.id();
                        persist();
                    }
                });
                // Blocks the worker until the task ends; FAILED and CANCELLED become exceptions
                // for the catch below.
                var finished = api.awaitAssistantTaskDto(accepted.id(), null, null);
                if (finished.status() == OperationStatusDto.FAILED) {
                    throw new ApiClient.AssistantTaskFailureException(finished.error(), finished.code());
                }
                if (finished.status() == OperationStatusDto.CANCELLED) throw new IllegalStateException("清单整理已停止");
                // The draft is fetched by analysisId, not by task id.
                var draft = api.checklistDraft(jobId);
                activity.runOnUiThread(() -> {
                    // Applied when the stored draft names this analysis as pending or completed;
                    // otherwise discarded.
                    if (!stillCurrent(jobId)) return;
                    // rendering keeps the rebuild from counting as edits, which would clear the
                    // ids.
                    rendering = true;
                    title.setText(draft.title());
                    rows.removeAllViews();
                    entries.clear();
                    for (String item : draft.items()) addEntry(item);
                    pending.setText("");
                    rendering = false;
                    analyzing = false;
                    analysisId = "";
                    analysisJob = "";
                    // Both ids become jobId, so the form now counts as a draft of this analysis.
                    completedAnalysisId = jobId;
                    sourceAnalysisId = jobId;
                    analysisError = "";
                    persist();
                    // State is stored even when the dialog was dismissed, so reopening shows the
                    // result.
                    if (dialog.isShowing()) {
                        dialog.setTitle(R.string.checklist_draft_title);
                        paintState();
                        resize();
                        AppNotice.show(dialog, activity.getString(R.string.checklist_analyzed), false);
                    }
                });
            } catch (Exception error) {
                activity.runOnUiThread(() -> {
                    // Ignored unless still pending; analysisJob is kept so the next press retries
                    // that task.
                    if (!pendingAnalysis(jobId)) return;
                    analyzing = false;
                    analysisFailed = true;
                    analysisError = SecretaryApp.failureCopy(error);
                    persist();
                    if (dialog.isShowing()) paintState();
                });
            }
        }, "checklist-analyze").start();
    }

    /**
     * Reads the stored draft, not fields, so edits or a newer analysis make it false; a read error
     * also gives false.
     */
    private boolean pendingAnalysis(String analysisId) {
        try {
            JSONObject draft = store.read(draftKey);
            return account.equals(session.accountId()) && draft != null
                    && analysisId.equals(draft.optString("analysisId"));
        } catch (Exception e) { return false; }
    }

    /**
     * Like pendingAnalysis but also accepts a completed analysis with the same id.
     */
    private boolean stillCurrent(String analysisId) {
        try {
            JSONObject draft = store.read(draftKey);
            return account.equals(session.accountId()) && draft != null
                    && (analysisId.equals(draft.optString("analysisId"))
                    || analysisId.equals(draft.optString("completedAnalysisId")));
        } catch (Exception e) { return false; }
    }
}
