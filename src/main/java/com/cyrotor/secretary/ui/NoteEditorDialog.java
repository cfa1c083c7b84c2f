/*
 * Builds one note editor dialog for plain notes, titled notes and tool creation, and every public
 * entry point funnels into one private show. Once shown, the dialog wires up voice dictation and
 * input history, and it tears both down on dismissal. The positive button's click handler is
 * installed after the dialog shows, so blank content keeps the dialog open. Valid content disables
 * the button and passes the trimmed text to the caller, which also receives the dialog so it can
 * close it.
 */
package com.cyrotor.secretary.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.speech.RealtimeVoiceController;
import com.cyrotor.secretary.ui.input.InputHistoryController;
import com.cyrotor.secretary.ui.tools.ToolFormSheet;

public final class NoteEditorDialog {
    /**
     * Gets the dialog so the caller decides when to dismiss it; this class never re-enables the
     * positive button after a save.
     */
    public interface SaveListener {
        void save(AlertDialog dialog, String content);
    }

    public interface TitledSaveListener {
        void save(AlertDialog dialog, String title, String content);
    }

    private NoteEditorDialog() {
    }

    public static AlertDialog showTitled(AppCompatActivity activity, String title,
                                         String initialTitle, String initialContent,
                                         SessionStore sessionStore,
                                         TitledSaveListener listener) {
        // Passes a non-null initial title, empty when none is given, so the title field is shown;
        // the wrapper listener reads and trims that field at save time.
        return show(activity, title, initialContent,
            activity.getString(R.string.note_content_hint), R.string.save, false,
            sessionStore, initialTitle == null ? "" : initialTitle,
            false, (dialog, content) -> {
                EditText titleInput = dialog.findViewById(R.id.noteTitleInput);
                listener.save(dialog, titleInput.getText().toString().trim(), content);
            });
    }

    public static AlertDialog show(AppCompatActivity activity, String title,
                                   String initialContent,
                                   SessionStore sessionStore,
                                   SaveListener listener) {
        // This null check only protects the hint lookup; the private show then returns null for a
        // null activity.
        return show(activity, title, initialContent,
            activity == null ? "" : activity.getString(R.string.note_content_hint),
            R.string.save, false, sessionStore, listener);
    }

    public static AlertDialog show(AppCompatActivity activity, String title,
                                   String initialContent, CharSequence hint,
                                   int positiveLabel, boolean singleLine,
                                   SessionStore sessionStore,
                                   SaveListener listener) {
        return show(activity, title, initialContent, hint, positiveLabel,
            singleLine, sessionStore, null, false, listener);
    }

    public static AlertDialog showToolCreation(AppCompatActivity activity, String title,
                                               CharSequence hint,
                                               SessionStore sessionStore,
                                               SaveListener listener) {
        // Single-line input in the tool sheet layout, with a create button and no initial text.
        return show(activity, title, "", hint, R.string.create, true,
            sessionStore, null, true, listener);
    }

    private static AlertDialog show(AppCompatActivity activity, String title,
                                    String initialContent, CharSequence hint,
                                    int positiveLabel, boolean singleLine,
                                    SessionStore sessionStore,
                                    String initialTitle, boolean contentSheet,
                                    SaveListener listener) {
        // Returns null instead of a dialog when any required argument is missing, so callers must
        // handle a null result.
        if (activity == null || sessionStore == null || listener == null) return null;
        View form = LayoutInflater.from(activity).inflate(
            contentSheet ? R.layout.tool_text_fields : R.layout.dialog_note_editor,
            null, false);
        // A null title keeps the title field hidden, while an empty string still shows it.
        if (initialTitle != null) {
            EditText titleInput = form.findViewById(R.id.noteTitleInput);
            titleInput.setVisibility(View.VISIBLE);
            titleInput.setHint(R.string.note_title_hint);
            titleInput.setText(initialTitle);
        }
        EditText input = form.findViewById(R.id.noteInput);
        input.setHint(hint == null ? "" : hint);
        input.setSingleLine(singleLine);
        // Single-line mode drops the layout's minimum height and keeps a 48 dp touch target, which
        // is 96 px at density 2.
        if (singleLine) {
            input.setMinHeight(0);
            input.setMinimumHeight(Math.round(48 * activity.getResources().getDisplayMetrics().density));
            input.setGravity(Gravity.CENTER_VERTICAL);
        }
        input.setText(initialContent == null ? "" : initialContent);
        if (input.length() > 0) input.setSelection(input.length());
        ImageButton keyboardButton = form.findViewById(R.id.noteKeyboard);
        TextView voiceButton = form.findViewById(R.id.noteVoice);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(form);

        // Passing null as the positive listener and installing the real one in onShowListener
        // stops AlertDialog from closing on every click.
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(scroll)
            .setNegativeButton(R.string.cancel_sheet, null)
            .setPositiveButton(positiveLabel, null)
            .create();
        InputHistoryController inputHistory = InputHistoryController.attach((ViewGroup) form);
        // One-slot holder, so the callbacks can reach the controller even though it is only
        // created later, inside onShowListener.
        RealtimeVoiceController[] voice = new RealtimeVoiceController[1];
        dialog.setOnShowListener(shown -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(activity.getColor(R.color.ink));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(activity.getColor(R.color.muted));
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
                String content = input.getText() == null
                    ? ""
                    : input.getText().toString().trim();
                if (content.isBlank()) {
                    AppNotice.show(dialog,
                        activity.getString(R.string.note_content_required), true);
                    return;
                }
                // Disabled to block a second save from repeated taps.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                hideKeyboard(input);
                listener.save(dialog, content);
            });
            VoiceComposerBar.setOpen(input, voiceButton, null, keyboardButton, true, false);
            keyboardButton.setOnClickListener(button ->
                VoiceComposerBar.toggle(input, voiceButton, null, keyboardButton));

            // A new controller is created on each show and bound to the voice button and input
            // under the NOTE category and the dialog title.
            voice[0] = new RealtimeVoiceController(activity, sessionStore);
            RealtimeVoiceController controller = voice[0];
            RealtimeVoiceController.Callback callback = new RealtimeVoiceController.Callback() {
                @Override public void onComplete(String speech) {
                    // Ignores results once the dialog or activity is gone; only an empty result
                    // produces a notice here.
                    if (!dialog.isShowing()
                            || activity.isFinishing() || activity.isDestroyed()) return;
                    if (speech == null || speech.isBlank()) {
                        AppNotice.show(dialog,
                            activity.getString(R.string.not_heard), true);
                    }
                }

                @Override public boolean onEditRequested(String transcript) {
                    VoiceComposerBar.setOpen(input, voiceButton, null,
                        keyboardButton, true, true);
                    return true;
                }

                @Override public void onError(String message) {
                    // Posts the notice through runOnUiThread, and offers a retry action only when
                    // the controller reports that recording can be retried.
                    activity.runOnUiThread(() -> {
                        if (!dialog.isShowing()
                                || activity.isFinishing() || activity.isDestroyed()) return;
                        if (voice[0].canRetryRecording()) {
                            AppNotice.errorAction(dialog, message,
                                activity.getString(R.string.retry), voice[0]::retryRecording);
                        } else {
                            AppNotice.show(dialog, message, true);
                        }
                    });
                }
            };
            controller.bind(voiceButton, input,
                inputHistory, "NOTE", title, callback);
            input.requestFocus();
        });
        // Releases both controllers on every dismissal, whether by save, cancel or back.
        dialog.setOnDismissListener(closed -> {
            if (inputHistory != null) inputHistory.destroy();
            if (voice[0] != null) voice[0].destroy();
        });
        // Asks for the soft keyboard to stay visible as soon as the dialog window appears.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        if (contentSheet) ToolFormSheet.show(dialog);
        else CenteredDialog.show(dialog);
        return dialog;
    }

    /**
     * Hides the keyboard using the input's window token, and does nothing if the input method
     * service is unavailable.
     */
    private static void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager)
            view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
