/*
 * Shows one message draft as a card: a recipient line, a purpose line, an editable body, a hidden
 * conflict panel, three wording chips and a share/copy footer. Attaching the view calls load,
 * which paints any locally held working copy at once, then fetches the server draft on the shared
 * IO thread and posts paintDraft back to the main thread. Typing records the text through
 * MessageDraftEdits. saveIfChanged sends the text with the last saved body as the expected value;
 * a DRAFT_CHANGED refusal either ends in acceptance or raises the conflict panel, whose buttons
 * call resolveConflict. The loaded flag keeps programmatic repaints from being recorded as edits,
 * and saving blocks a second save while one is in flight.
 */
package com.cyrotor.secretary.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SecretaryApp;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.ApiErrorMessages;
import com.cyrotor.secretary.network.dto.MessageDraftDto;
import com.cyrotor.secretary.session.MessageDraftEdits;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.home.HomeActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Editable recipient context, wording controls and common actions for a message draft. */
public final class MessageDraftCardView extends LinearLayout {
    /**
     * Static, so every card shares one background thread, and loads and saves from all cards run
     * one at a time in submission order.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Posts background results back to the UI thread, where all view fields are read and written.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ApiClient api;
    private final String draftId;
    private EditText body;
    private TextView recipient;
    private TextView purpose;
    private TextView latestBody;
    private LinearLayout conflictPanel;
    private LinearLayout footer;
    /**
     * Server draft that the current text is based on; its body is mirrored in savedBody, which is
     * the value compared against to decide whether a save is needed.
     */
    private MessageDraftDto savedDraft;
    /**
     * Newer server draft that differs from both the local base and the local edit; while it is
     * non-null, saveIfChanged returns early and the wording chips stay disabled until
     * resolveConflict clears it.
     */
    private MessageDraftDto cloudConflict;
    private String savedBody = "";
    private boolean saving;
    /**
     * False until paintDraft finishes, and cleared again while paintDraft rewrites the body, so
     * the text watcher does not record that rewrite as a user edit.
     */
    private boolean loaded;
    private MessageDraftEdits edits;
    private final List<TextView> chips = new ArrayList<>();

    /**
     * Inflation constructor: api stays null, so onAttachedToWindow never loads, loaded stays false
     * and saveIfChanged returns at once; edits is left null, which the text watcher checks for.
     */
    public MessageDraftCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        api = null;
        draftId = "";
        build();
    }

    public MessageDraftCardView(Context context, ApiClient api, String draftId) {
        super(context);
        this.api = api;
        this.draftId = draftId;
        this.edits = new MessageDraftEdits(new SessionStore(context));
        setOrientation(VERTICAL);
        build();
    }

    /** Exposes the editable draft body. */
    public EditText bodyEditor() {
        return body;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Loads only while nothing has been painted yet, so a card that is detached and
        // re-attached keeps its text, and one whose paint never completed tries again.
        if (!loaded && api != null) load();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Flushes unsaved text before the view leaves the window; the network save itself
        // continues on the IO thread after detachment.
        saveIfChanged();
        super.onDetachedFromWindow();
    }

    /** Shows or hides the share and copy actions. */
    public void setFooterVisible(boolean visible) {
        footer.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Form with no follow-up action, used by detachment, conflict resolution and the footer
     * buttons.
     */
    public void saveIfChanged() {
        saveIfChanged(() -> {
        });
    }

    /**
     * Sends the body only when it differs from savedBody. onSaved runs once the text is known to
     * match the server: at once when nothing changed, or after a successful or matching save. It
     * does not run when the save fails or turns into a conflict.
     */
    private void saveIfChanged(Runnable onSaved) {
        if (!loaded || body == null || saving
                || cloudConflict != null || !edits.currentAccount()) return;
        String value = bodyText();
        if (value.equals(savedBody)) {
            onSaved.run();
            return;
        }
        try {
            // Writes the text to the local working copy before sending, with true where the
            // per-keystroke watcher passes false; if this write fails, the server is never
            // contacted.
            edits.write(savedDraft, value, true);
        } catch (Exception error) {
            if (isAttachedToWindow())
                AppNotice.show(getContext(),
                    ApiErrorMessages.resolve(getContext(), error), true);
            return;
        }
        // Snapshot of the base body, sent as the expected value so a server copy that moved on is
        // refused with DRAFT_CHANGED. For example, base "Hi", edit "Hello" and server now "Hey" is
        // refused.
        String expectedBody = savedBody;
        saving = true;
        // Editing and chips stay disabled until the main-thread reply, so the body cannot change
        // between sending value and acknowledging it.
        body.setEnabled(false);
        for (TextView chip : chips) chip.setEnabled(false);
        IO.execute(() -> {
            try {
                MessageDraftDto saved = api.saveMessageDraft(draftId, value, expectedBody);
                edits.acknowledge(saved, value);
                main.post(() -> {
                    // Drops the result if the active account changed while the request was in
                    // flight.
                    if (!edits.currentAccount()) return;
                    savedDraft = saved;
                    // Takes the body the server returned, not the sent value, as the new
                    // comparison base.
                    savedBody = saved.body();
                    saving = false;
                    body.setEnabled(true);
                    for (TextView chip : chips) chip.setEnabled(true);
                    if (isAttachedToWindow()) onSaved.run();
                });
            } catch (Exception failure) {
                MessageDraftDto latest = null;
                // Only a DRAFT_CHANGED refusal triggers a refetch; any other failure leaves latest
                // null and ends in an error notice.
                if (failure instanceof ApiClient.ApiErrorException error
                        && "DRAFT_CHANGED".equals(error.code())) {
                    // A failed refetch is swallowed and also falls through to the error notice.
                    try { latest = api.messageDraft(draftId); }
                    catch (Exception ignored) { }
                }
                // Copied into effectively final locals so the main-thread lambda can capture them.
                MessageDraftDto remote = latest;
                // A server body that already equals the sent text is taken as saved.
                boolean matched = false;
                if (remote != null && value.equals(remote.body())) {
                    try { edits.acknowledge(remote, value); matched = true; }
                    catch (Exception ignored) { }
                }
                boolean accepted = matched;
                main.post(() -> {
                    if (!edits.currentAccount()) return;
                    saving = false;
                    body.setEnabled(true);
                    for (TextView chip : chips) chip.setEnabled(true);
                    // An accepted body counts as saved. Otherwise the local copy still holds
                    // unsent changes, so repainting with the newer server draft lets paintDraft
                    // raise the conflict panel.
                    if (accepted) {
                        savedDraft = remote;
                        savedBody = remote.body();
                        if (isAttachedToWindow()) onSaved.run();
                    } else if (remote != null && isAttachedToWindow()) paintDraft(remote);
                    else if (isAttachedToWindow())
                        AppNotice.show(getContext(),
                                ApiErrorMessages.resolve(getContext(), failure), true);
                });
            }
        });
    }

    /**
     * Paints the local working copy first, or disables the body when there is none, and then
     * replaces it with the server draft once that is fetched. A failure reading the local copy
     * stops before any network call.
     */
    public void load() {
        try {
            MessageDraftEdits.State working = edits.read(draftId);
            if (working != null) paintDraft(working.saved());
            else body.setEnabled(false);
        } catch (Exception error) {
            if (isAttachedToWindow())
                AppNotice.show(getContext(),
                    ApiErrorMessages.resolve(getContext(), error), true);
            return;
        }
        IO.execute(() -> {
            try {
                MessageDraftDto draft = api.messageDraft(draftId);
                // Synchronizes the local store with the fetched draft before paintDraft reads it
                // back on the main thread.
                edits.synchronize(draft);
                // paintDraft checks the account and attachment itself, so this post needs no
                // guard.
                main.post(() -> paintDraft(draft));
            } catch (Exception error) {
                main.post(() -> {
                    if (!edits.currentAccount()) return;
                    if (isAttachedToWindow())
                        AppNotice.show(getContext(),
                                ApiErrorMessages.resolve(getContext(), error), true);
                });
            }
        });
    }

    /**
     * Chooses the text to show and whether a conflict exists: unsent local edits win over the
     * server body, and their saved draft stays the base. A conflict needs the server to differ
     * from both the base and the edit: base "A", local "B" and server "C" conflicts; server "A" or
     * "B" does not.
     */
    private void paintDraft(MessageDraftDto draft) {
        if (!edits.currentAccount() || !isAttachedToWindow()) return;
        try {
            MessageDraftEdits.State working = edits.read(draftId);
            String text = working != null && working.changed()
                    ? working.body() : draft.body();
            savedDraft = working == null || !working.changed() ? draft : working.saved();
            savedBody = savedDraft.body();
            // Cleared while the body is rewritten, so afterTextChanged ignores the programmatic
            // setText.
            loaded = false;
            cloudConflict = working != null && working.changed()
                    && !savedBody.equals(draft.body())
                    && !working.body().equals(draft.body()) ? draft : null;
            conflictPanel.setVisibility(cloudConflict == null ? GONE : VISIBLE);
            if (cloudConflict != null) latestBody.setText(cloudConflict.body());
            for (TextView chip : chips) chip.setEnabled(!saving && cloudConflict == null);
            recipient.setText(getContext().getString(R.string.draft_to_person,
                    DisplayText.cleanTechnical(draft.party())));
            purpose.setText(DisplayText.cleanTechnical(
                    draft.purpose() == null ? "" : draft.purpose()));
            // Rewrites only on a real difference, so an identical repaint keeps the cursor where
            // the user left it; a rewrite moves the cursor to the end.
            if (!text.contentEquals(body.getText())) {
                body.setText(text);
                body.setSelection(text.length());
            }
            // Left disabled while a save is still in flight.
            body.setEnabled(!saving);
            loaded = true;
        } catch (Exception error) {
            AppNotice.show(getContext(), ApiErrorMessages.resolve(getContext(), error), true);
        }
    }

    /**
     * Creates the children in display order: recipient, purpose, body, conflict panel, chip row
     * and footer. Sizes are dp scaled by display density; for example, 12 dp becomes 24 px at
     * density 2.
     */
    private void build() {
        int pad = Math.round(12 * getResources().getDisplayMetrics().density);
        recipient = new TextView(getContext());
        recipient.setTextColor(getContext().getColor(R.color.ink));
        recipient.setTextSize(16);
        recipient.setTypeface(Typeface.DEFAULT_BOLD);
        addView(recipient);
        purpose = new TextView(getContext());
        purpose.setTextColor(getContext().getColor(R.color.muted));
        purpose.setTextSize(13);
        addView(purpose);
        body = new EditText(getContext());
        body.setBackground(getContext().getDrawable(R.drawable.bg_composer));
        body.setTextColor(getContext().getColor(R.color.ink));
        body.setTextSize(16);
        body.setGravity(Gravity.TOP | Gravity.START);
        body.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        body.setMinLines(3);
        body.setMaxLines(8);
        body.setPadding(pad, pad, pad, pad);
        body.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start,
                                                    int count, int after) { }
            @Override public void onTextChanged(CharSequence value, int start,
                                                int before, int count) { }
            @Override public void afterTextChanged(Editable value) {
                // Records each edit locally with false, but only after a paint and with a base
                // draft and an edits store present.
                if (!loaded || savedDraft == null || edits == null) return;
                try {
                    edits.write(savedDraft, value.toString(), false);
                } catch (Exception error) {
                    if (isAttachedToWindow()) AppNotice.show(getContext(),
                            ApiErrorMessages.resolve(getContext(), error), true);
                }
            }
        });
        LayoutParams bodyParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        bodyParams.topMargin = Math.round(12 * getResources().getDisplayMetrics().density);
        body.setLayoutParams(bodyParams);
        addView(body);
        buildConflictPanel();

        LinearLayout adjustRow = new LinearLayout(getContext());
        adjustRow.setOrientation(HORIZONTAL);
        LayoutParams rowParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rowParams.topMargin = Math.round(8 * getResources().getDisplayMetrics().density);
        adjustRow.setLayoutParams(rowParams);
        addView(adjustRow);
        // Labels and request values are paired by index, so both arrays must keep the same length
        // and order.
        int[] styleLabels = {R.string.draft_formal, R.string.draft_short, R.string.draft_natural};
        String[] styleValues = {
                SecretaryApp.copy("ui_messagedraftcard_copy_001"),
                SecretaryApp.copy("ui_messagedraftcard_copy_002"),
                SecretaryApp.copy("ui_messagedraftcard_copy_003")
        };
        for (int index = 0; index < styleLabels.length; index++) {
            final int selected = index;
            TextView chip = new TextView(getContext());
            chip.setText(styleLabels[index]);
            chip.setTextSize(14);
            chip.setGravity(Gravity.CENTER);
            chip.setMinHeight(Math.round(48 * getResources().getDisplayMetrics().density));
            chip.setClickable(true);
            chip.setFocusable(true);
            chip.setBackgroundResource(R.drawable.bg_chip);
            chip.setTextColor(getContext().getColor(R.color.ink));
            LayoutParams chipParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            chipParams.setMargins(4, 0, 4, 0);
            chip.setLayoutParams(chipParams);
            adjustRow.addView(chip);
            chips.add(chip);
            // Saves any pending edit first and opens the secretary screen with a wording request
            // for this draft only after that; a failed or conflicting save leaves the screen
            // closed.
            chip.setOnClickListener(v -> {
                if (!loaded) return;
                saveIfChanged(() -> HomeActivity.openSecretary(getContext(),
                    getContext().getString(R.string.message_adjust_request,
                        styleValues[selected]), "MESSAGE", draftId));
            });
        }
        footer = new LinearLayout(getContext());
        footer.setOrientation(HORIZONTAL);
        footer.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        LayoutParams footerParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        footerParams.topMargin = Math.round(8 * getResources().getDisplayMetrics().density);
        footer.setLayoutParams(footerParams);
        buildFooter(footer);
        addView(footer);
    }


    /**
     * Builds the hidden conflict panel: a title, a hint, a selectable scrolling copy of the newer
     * server body capped at 160 dp, and two buttons. The first keeps the local text and the second
     * takes the server's.
     */
    private void buildConflictPanel() {
        conflictPanel = new LinearLayout(getContext());
        conflictPanel.setOrientation(VERTICAL);
        conflictPanel.setVisibility(GONE);
        conflictPanel.setBackgroundResource(R.drawable.bg_today_card);
        int pad = dp(12);
        conflictPanel.setPadding(pad, pad, pad, pad);
        LayoutParams box = new LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        box.topMargin = dp(12);
        addView(conflictPanel, box);
        TextView title = new TextView(getContext());
        title.setText(R.string.draft_conflict_title);
        title.setTextColor(getContext().getColor(R.color.ink));
        title.setTextSize(15);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        conflictPanel.addView(title);
        TextView hint = new TextView(getContext());
        hint.setText(R.string.draft_conflict_hint);
        hint.setTextSize(13);
        hint.setTextColor(getContext().getColor(R.color.muted));
        hint.setPadding(0, dp(6), 0, dp(12));
        conflictPanel.addView(hint);
        latestBody = new TextView(getContext());
        latestBody.setTextSize(15);
        latestBody.setTextColor(getContext().getColor(R.color.ink));
        latestBody.setTextIsSelectable(true);
        latestBody.setMaxHeight(dp(160));
        latestBody.setMovementMethod(new ScrollingMovementMethod());
        conflictPanel.addView(latestBody);
        LinearLayout actions = new LinearLayout(getContext());
        actions.setOrientation(HORIZONTAL);
        LayoutParams row = new LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        row.topMargin = dp(12);
        conflictPanel.addView(actions, row);
        int[] labels = {R.string.draft_keep_local, R.string.draft_use_latest};
        for (int index = 0; index < labels.length; index++) {
            // Index 0 is keep-local; each button's lambda captures its own flag.
            boolean local = index == 0;
            TextView action = new TextView(getContext());
            action.setText(labels[index]);
            ActionUi.primary(action);
            LayoutParams cell = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            if (index == 0) cell.rightMargin = dp(8);
            actions.addView(action, cell);
            action.setOnClickListener(v -> resolveConflict(local));
        }
    }

    /**
     * Writes the chosen text against the newer server draft as its base, then repaints with that
     * draft, so savedBody becomes the server body and no conflict is raised. Keeping the local
     * text then saves it with the server body as the expected value. Taking the latest needs no
     * save, since its text equals the base.
     */
    private void resolveConflict(boolean keepLocal) {
        MessageDraftDto latest = cloudConflict;
        if (latest == null || saving || !edits.currentAccount()) return;
        try {
            edits.write(latest, keepLocal ? bodyText() : latest.body(), true);
            cloudConflict = null;
            paintDraft(latest);
            if (keepLocal) saveIfChanged();
        } catch (Exception error) {
            AppNotice.show(getContext(),
                ApiErrorMessages.resolve(getContext(), error), true);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Share and copy both answer a blank body with a notice; otherwise they act on the current
     * text and start a background save of it.
     */
    private void buildFooter(LinearLayout host) {
        Context context = getContext();
        int horizontalPadding = Math.round(16 * getResources().getDisplayMetrics().density);
        TextView share = new TextView(context);
        share.setText(R.string.draft_share);
        share.setTextSize(14);
        share.setTextColor(context.getColor(R.color.ink));
        share.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        share.setMinHeight(Math.round(48 * getResources().getDisplayMetrics().density));
        share.setGravity(Gravity.CENTER);
        share.setOnClickListener(v -> {
            String text = bodyText();
            if (text.isBlank()) {
                AppNotice.show(context, context.getString(R.string.no_draft), true);
                return;
            }
            Intent send = new Intent(Intent.ACTION_SEND);
            // The save runs in the background, and the shared text is the value read above, not
            // the server reply.
            saveIfChanged();
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, text);
            context.startActivity(Intent.createChooser(send, null));
            AppNotice.show(context, context.getString(R.string.draft_shared), false);
        });
        host.addView(share);

        TextView copy = new TextView(context);
        copy.setText(R.string.draft_copy);
        copy.setTextSize(14);
        ActionUi.text(copy);
        copy.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        copy.setMinHeight(Math.round(48 * getResources().getDisplayMetrics().density));
        copy.setGravity(Gravity.CENTER);
        LayoutParams copyParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                Math.round(48 * getResources().getDisplayMetrics().density));
        copyParams.leftMargin = Math.round(12 * getResources().getDisplayMetrics().density);
        copy.setLayoutParams(copyParams);
        copy.setOnClickListener(v -> {
            String text = bodyText();
            if (text.isBlank()) {
                AppNotice.show(context, context.getString(R.string.no_draft), true);
                return;
            }
            ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
            // Throws inside the click handler if the system provides no clipboard.
            if (clipboard == null) throw new IllegalStateException("clipboard is unavailable");
            clipboard.setPrimaryClip(ClipData.newPlainText("draft", text));
            saveIfChanged();
            AppNotice.show(context, context.getString(R.string.draft_copied), false);
        });
        host.addView(copy);
    }

    private String bodyText() {
        // Falls back to an empty string when the editor holds no text.
        return body.getText() == null ? "" : body.getText().toString();
    }
}
