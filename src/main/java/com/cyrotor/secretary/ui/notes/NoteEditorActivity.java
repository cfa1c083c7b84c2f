/*
 * Lets the user create or edit a sticky note, keeping a local draft as they type and saving
 * through an on-device queue that later syncs. onCreate picks a draft key, inflates the create or
 * edit layout and either binds a stored draft or starts loadNote, which reads the note off the UI
 * thread. bind() wires the text watchers, sets ready and enables controls. Saving runs in the
 * SaveTask ViewModel, which survives recreation and reports back through its result LiveData.
 * Protected notes skip drafts, voice input and the queue, and read and write only through
 * ProtectedNoteAccess.
 */
package com.cyrotor.secretary.ui.notes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SecretaryApp;
import com.cyrotor.secretary.data.ToolSyncWorker;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.dto.StickyNoteDto;
import com.cyrotor.secretary.network.dto.StickyNoteStatusDto;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.session.NoteDraftStore;
import com.cyrotor.secretary.session.NoteDraftStore.Draft;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.session.ToolLocalStore;
import com.cyrotor.secretary.speech.RealtimeVoiceController;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.FailureRow;
import com.cyrotor.secretary.ui.VoiceComposerBar;
import com.cyrotor.secretary.ui.input.InputHistoryController;
import com.cyrotor.secretary.ui.tools.ToolFormSheet;

import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class NoteEditorActivity extends LockedActivity {
    /**
     * EXTRA_SAVED_REQUEST carries the save's client operation id back to the caller in the
     * RESULT_OK intent.
     */
    public static final String EXTRA_FOLDER = "folderId", EXTRA_SAVED_REQUEST = "savedRequest";
    private static final String EXTRA_NOTE = "noteId";
    /**
     * A static pool is shared by every instance, so loads and saves can finish after this activity
     * is gone; each callback rechecks active() before touching views.
     */
    private static final Executor IO = Executors.newCachedThreadPool();
    private EditText title, body;
    private TextView save, speak;
    private ImageButton inputMode;
    private View back, actions;
    private FrameLayout content;
    private View loadState, fields;
    private NoteDraftStore drafts;
    private RealtimeVoiceController voice;
    private SessionStore session;
    private ProtectedNoteAccess protectedAccess;
    private String noteId, folderId;
    private SaveTask task;
    private Draft original;
    /**
     * ready becomes true only in bind(); until then updateControls keeps the inputs and Save
     * disabled.
     */
    private boolean protectedNote, ready;

    /**
     * A null folderId is allowed and gives the draft key "NEW".
     */
    public static Intent create(Context context, String folderId) {
        return new Intent(context, NewNoteActivity.class).putExtra(EXTRA_FOLDER, folderId);
    }

    public static Intent edit(Context context, String noteId) {
        return new Intent(context, NoteEditorActivity.class).putExtra(EXTRA_NOTE, noteId);
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        session = new SessionStore(this);
        // A logged-out session finishes before any layout is set, so nothing below may assume
        // views exist.
        if (!session.isLoggedIn()) { finish(); return; }
        noteId = getIntent().getStringExtra(EXTRA_NOTE);
        folderId = getIntent().getStringExtra(EXTRA_FOLDER);
        protectedNote = ProtectedNoteAccess.requested(getIntent());
        if (protectedNote) {
            // This revocation callback may run before the fields are inflated, hence the null
            // checks; it wipes the text before finishing.
            protectedAccess = ProtectedNoteAccess.attach(this, () -> {
                ready = false; if (title != null) title.setText(""); if (body != null) body.setText(""); finish();
            });
            if (protectedAccess == null) { finish(); return; }
            folderId = protectedAccess.folder();
        }
        // Draft keys are per note or per target folder: note "n1" gives "n1", a new note in folder
        // "f" gives "NEW:f", and a new note with no folder gives "NEW".
        String draftId;
        if (noteId != null) draftId = noteId;
        else if (folderId == null) draftId = "NEW";
        else draftId = "NEW:" + folderId;
        // For protected notes drafts stays null, and the text watcher and loadNote's protected
        // branch are written to cope with that.
        if (!protectedNote) drafts = new NoteDraftStore(session, draftId);
        // Taken from ViewModelProvider so the saving flag and a pending result outlive rotation.
        task = new ViewModelProvider(this).get(SaveTask.class);
        boolean creating = noteId == null;
        View form = getLayoutInflater().inflate(creating ? R.layout.activity_new_note : R.layout.activity_note_editor, null);
        // The sheet's dismiss goes through the back dispatcher so it hits the same "not while
        // saving" guard as the back button.
        View root = creating ? ToolFormSheet.wrap(form, () -> getOnBackPressedDispatcher().onBackPressed()) : form;
        setContentView(root);
        if (protectedNote) root.setSaveFromParentEnabled(false);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // Bottom padding takes the larger of the navigation bar and keyboard insets, so the fields
        // sit above whichever is taller.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, all) -> {
            Insets bars = ActionUi.safeInsets(all);
            Insets ime = all.getInsets(WindowInsetsCompat.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
            return WindowInsetsCompat.CONSUMED;
        });
        TextView label = findViewById(R.id.headerTitle);
        label.setText(noteId == null ? R.string.new_note : R.string.edit_note);
        title = findViewById(R.id.noteTitleInput);
        body = findViewById(R.id.noteInput);
        // Text is not restored from instance state; on recreation it comes back from the draft
        // store or a fresh load instead.
        title.setSaveEnabled(false);
        body.setSaveEnabled(false);
        // Keep protected text out of input history, autofill and keyboard learning
        if (protectedNote) for (EditText field : new EditText[]{title, body}) {
            InputHistoryController.markSensitive(field);
            field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
            field.setImeOptions(field.getImeOptions() | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        }
        save = findViewById(R.id.noteSave);
        speak = findViewById(R.id.noteVoice);
        back = findViewById(R.id.backButton);
        content = findViewById(R.id.noteEditorContent);
        fields = findViewById(R.id.noteEditorFields);
        actions = findViewById(R.id.noteEditorActions);
        back.setOnClickListener(view -> getOnBackPressedDispatcher().onBackPressed());
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            // Back is ignored mid-save; the result observer finishes the activity once the save
            // completes.
            @Override public void handleOnBackPressed() { if (!task.saving) finish(); }
        });
        save.setOnClickListener(view -> saveNote());
        View keyboardHost = root;
        form.requestFocus();
        Draft draft = null;
        if (creating) {
            title.setVisibility(View.VISIBLE);
            title.setHint(R.string.note_title_hint);
            body.setHint(R.string.note_content_hint);
            inputMode = findViewById(R.id.noteKeyboard);
            VoiceComposerBar.setOpen(body, speak, null, inputMode, true, false);
            inputMode.setOnClickListener(view -> VoiceComposerBar.toggle(body, speak, null, inputMode));
            Draft blank = new Draft("", "");
            // A new unprotected note resumes any draft stored under its key, falling back to empty
            // fields.
            bind(protectedNote ? blank : drafts.read(blank));
            // state is null only on a first launch, so a recreated screen does not pop the
            // keyboard again; the post waits for layout and rechecks focus and saving.
            if (state == null) {
                body.requestFocus();
                body.post(() -> { if (active() && body.hasFocus() && !task.saving)
                    WindowCompat.getInsetsController(getWindow(), keyboardHost)
                        .show(WindowInsetsCompat.Type.ime()); });
            }
        } else {
            // A stored draft, if any, is shown at once; loadNote then still fetches the note to
            // set original.
            if (!protectedNote) draft = drafts.read(null);
            if (draft != null) bind(draft);
            loadNote();
        }
        // The value is reset to null after handling so the LiveData does not deliver the same
        // outcome again to a recreated activity.
        task.result.observe(this, result -> {
            if (result == null || !active()) return;
            task.result.setValue(null);
            if (result.error() != null) {
                updateControls();
                AppNotice.show(this, SecretaryApp.failureCopy(result.error()), true);
                return;
            }
            Intent saved = new Intent().putExtra(EXTRA_FOLDER, folderId).putExtra(EXTRA_SAVED_REQUEST, result.request());
            if (result.note() != null) NoteReadHandoff.attach(saved, session, result.note());
            setResult(RESULT_OK, saved);
            finish();
        });
    }

    /**
     * For protected notes the activity also counts as inactive once the access is no longer valid.
     */
    private boolean active() { return !isFinishing() && !isDestroyed() && (!protectedNote || (protectedAccess != null && protectedAccess.valid())); }

    @Override protected void onPostCreate(Bundle state) {
        super.onPostCreate(state);
        // bind() may run in onCreate; this calls bindVoice again once creation has finished, and
        // bindVoice creates no second controller when voice is already set.
        if (ready) bindVoice();
    }

    private void loadNote() {
        if (protectedNote) {
            // Protected notes are read synchronously from the access object, with no cache or
            // network step.
            if (!active()) return;
            StickyNoteDto note = protectedAccess.note(noteId);
            original = new Draft(note.title() == null ? "" : note.title(), note.content());
            bind(original);
            return;
        }
        // If a draft is already bound, the load only refreshes original from the local cache and
        // stays silent on failure; otherwise the fields are hidden behind a spinner.
        boolean showingBlank = ready;
        if (!showingBlank) {
            fields.setVisibility(View.GONE);
            if (actions != null) actions.setVisibility(View.GONE);
            updateControls();
            showLoadState(new ProgressBar(this));
        }
        IO.execute(() -> {
            try {
                ToolLocalStore store = new ToolLocalStore(session);
                String id = store.resolve(noteId);
                ApiClient api = session.api();
                StickyNoteDto note;
                // The local cache is tried first; the network is used only when nothing is on
                // screen yet.
                try { note = api.localReadsOnly().note(id); }
                catch (Exception ignored) {
                    if (showingBlank) return;
                    note = api.note(id);
                }
                // An archived note is treated as a load failure, so it shows the retry row instead
                // of being edited.
                if (note.status() == StickyNoteStatusDto.ARCHIVED) throw new IllegalStateException(getString(R.string.load_failed));
                Draft saved = new Draft(note.title() == null ? "" : note.title(), note.content());
                runOnUiThread(() -> {
                    if (!active()) return;
                    original = saved;
                    // When the user is already editing a draft, their text is kept and only Save's
                    // enabled state is recomputed against the new original.
                    drafts.remember(original);
                    if (ready) updateControls();
                    else bind(drafts.read(original));
                });
            } catch (Exception e) { runOnUiThread(() -> {
                // The retry row appears only when nothing is bound, and retrying runs loadNote
                // again.
                if (active() && !ready) showLoadState(FailureRow.make(this, NoteEditorActivity.this::loadNote));
            }); }
        });
    }

    /**
     * Only one overlay is shown at a time; passing null just removes the current one.
     */
    private void showLoadState(View state) {
        if (loadState != null) content.removeView(loadState);
        loadState = state;
        if (state != null) content.addView(state, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * The watcher is attached after setText, so filling the fields here writes no draft.
     */
    private void bind(Draft draft) {
        showLoadState(null);
        fields.setVisibility(View.VISIBLE);
        if (actions != null) actions.setVisibility(View.VISIBLE);
        title.setText(draft.title());
        body.setText(draft.content());
        title.setSelection(title.length());
        body.setSelection(body.length());
        TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable value) {
                // Draft writes pause while voice is recording into the body, but the controls
                // still refresh on every change.
                if (drafts != null && (voice == null || !voice.isRecording())) drafts.write(currentDraft());
                updateControls();
            }
        };
        title.addTextChangedListener(watcher);
        body.addTextChangedListener(watcher);
        ready = true;
        bindVoice();
        updateControls();
    }

    private void bindVoice() {
        if (speak == null) return;
        // Protected notes never get a voice controller; both voice controls are hidden.
        if (protectedNote) { speak.setVisibility(View.GONE); if (inputMode != null) inputMode.setVisibility(View.GONE); return; }
        InputHistoryController history = InputHistoryController.find(body);
        // The controller is created at most once and only once the body has an input history
        // controller.
        if (voice == null && history != null) {
            voice = new RealtimeVoiceController(this, session);
            // Voice sessions are keyed by "NOTE" plus the note id, or "NEW" for an unsaved note.
            voice.bind(speak, body, history, "NOTE", noteId == null ? "NEW" : noteId, new RealtimeVoiceController.Callback() {
                @Override public void onState(String state) { updateControls(); }
                @Override public void onComplete(String text) {
                    if (!active()) return;
                    if (text == null || text.isBlank()) AppNotice.show(NoteEditorActivity.this, getString(R.string.not_heard), true);
                }
                @Override public boolean onEditRequested(String text) {
                    // Returning true even when inactive still marks the edit request as handled.
                    if (!active()) return true;
                    if (inputMode != null) {
                        VoiceComposerBar.setOpen(body, speak, null, inputMode, true, true);
                    } else {
                        body.requestFocus();
                        WindowCompat.getInsetsController(getWindow(), body).show(WindowInsetsCompat.Type.ime());
                    }
                    return true;
                }
                @Override public void onError(String message) {
                    if (!active()) return;
                    // A retry action is offered only when the controller reports the recording can
                    // be retried.
                    if (voice.canRetryRecording())
                        AppNotice.errorAction(NoteEditorActivity.this, message, getString(R.string.retry),
                            voice::retryRecording);
                    else AppNotice.show(NoteEditorActivity.this, message, true);
                }
            });
        }
    }

    private Draft currentDraft() { return new Draft(title.getText().toString(), body.getText().toString()); }

    /**
     * Save needs a bound, idle form, no recording, a non-blank body and a real change; a body of
     * only spaces keeps it disabled.
     */
    private void updateControls() {
        boolean state = ready && !task.saving;
        save.setEnabled(state && (voice == null || !voice.isRecording()) && !body.getText().toString().isBlank() && hasChanges());
        save.setText(task.saving ? R.string.saving : R.string.save);
        // Edit mode dims Save by colour and stays fully opaque while saving; create mode only
        // fades it.
        if (noteId != null) {
            save.setTextColor(getColor(save.isEnabled() ? R.color.accent : R.color.muted));
            save.setAlpha(save.isEnabled() || task.saving ? 1f : .65f);
        } else save.setAlpha(save.isEnabled() ? 1f : .45f);
        back.setEnabled(!task.saving);
        title.setEnabled(state);
        body.setEnabled(state);
        if (speak != null) speak.setEnabled(state);
        if (inputMode != null) inputMode.setEnabled(state);
    }

    /**
     * With no original (a new note, or an edit still loading) every state counts as changed;
     * comparison ignores surrounding whitespace, so "abc " equals "abc".
     */
    private boolean hasChanges() {
        Draft draft = currentDraft();
        return original == null
            || !draft.title().strip().equals(original.title().strip())
            || !draft.content().strip().equals(original.content().strip());
    }

    private void hideKeyboard() {
        InputMethodManager inputs = getSystemService(InputMethodManager.class);
        if (inputs != null) inputs.hideSoftInputFromWindow(body.getWindowToken(), 0);
    }

    private void saveNote() {
        // Repeats updateControls' rules, since this can be reached when the button state is stale.
        if (!ready || task.saving || !hasChanges() || (voice != null && voice.isRecording())) return;
        Draft draft = currentDraft();
        if (draft.content().isBlank()) {
            AppNotice.show(this, getString(R.string.note_content_required), true);
            return;
        }
        hideKeyboard();
        task.saving = true;
        updateControls();
        if (protectedNote) {
            ProtectedNoteAccess access = protectedAccess;
            // A new protected note gets a random id here; the field is copied to a local so the
            // background call does not read it again.
            String id = noteId == null ? UUID.randomUUID().toString() : noteId;
            IO.execute(() -> { try {
                access.save(id, draft.title(), draft.content());
                runOnUiThread(() -> { task.saving = false;
                    // Protected saves return RESULT_OK with no extras, so callers get no folder or
                    // request id.
                    if (active()) { setResult(RESULT_OK, new Intent()); finish(); }
                });
            } catch (Exception error) { runOnUiThread(() -> { task.saving = false;
                if (active()) { updateControls(); AppNotice.show(this, SecretaryApp.failureCopy(error), true); }
            }); } });
        } else task.save(getApplicationContext(), session, drafts, draft, noteId, folderId);
    }

    /**
     * Runs the queued save outside the activity lifecycle and publishes one Result per attempt on
     * the main thread.
     */
    public static final class SaveTask extends ViewModel {
        /**
         * request is set on the first save and never cleared, so retries after a failure reuse the
         * same clientOpId.
         */
        private boolean saving; private String request;
        private final MutableLiveData<Result> result = new MutableLiveData<>();

        private void save(Context context, SessionStore session, NoteDraftStore drafts, Draft draft, String noteId, String folderId) {
            if (request == null) request = UUID.randomUUID().toString();
            // The account is captured now and checked again on the worker, so a save started under
            // one account fails if another is signed in by then.
            String item = request, owner = session.accountId();
            IO.execute(() -> {
                StickyNoteDto visible;
                try {
                    if (!owner.equals(session.accountId())) throw new IllegalStateException(context.getString(R.string.save_failed));
                    JSONObject args = new JSONObject()
                        .put("clientOpId", item)
                        .put("content", draft.content().strip());
                    String titleText = draft.title().strip();
                    // A title is sent when editing, even blank, so it can be cleared; a new note
                    // omits an empty title.
                    if (noteId != null || !titleText.isBlank()) args.put("title", titleText);
                    String id = new ToolLocalStore(session).enqueueNote(noteId, args, folderId);
                    visible = null;
                    // The cached read only supplies the note handed back to the caller; if it
                    // fails the save still succeeds with a null note.
                    try { visible = session.api().localReadsOnly().note(id); }
                    catch (Exception cacheFailure) { Log.w("NoteEditor", "Local note handoff unavailable", cacheFailure); }
                } catch (Exception error) { complete(context, new Result(item, null, error)); return; }
                // Failures after the note is queued are logged rather than reported, since the
                // save itself has already been recorded.
                try { drafts.saved(draft); ToolSyncWorker.request(context, false); session.notifyBusinessChange(); }
                catch (RuntimeException refreshFailure) { Log.w("NoteEditor", "Post-save refresh could not finish", refreshFailure); }
                complete(context, new Result(item, visible, null));
            });
        }

        private void complete(Context context, Result outcome) {
            // saving is cleared on the main thread before the result is published, so observers
            // see the form idle.
            ContextCompat.getMainExecutor(context).execute(() -> { saving = false; result.setValue(outcome); });
        }

        /**
         * error is non-null on failure; note may be null even on success.
         */
        private record Result(String request, StickyNoteDto note, Exception error) {}
    }
}
