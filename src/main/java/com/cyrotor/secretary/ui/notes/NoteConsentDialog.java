/*
 * Runs the consent flow for the protected notes of one folder. It verifies access first, then
 * loads the folder's protected notes on the io executor, then shows a secure multi-choice dialog,
 * and finally authorizes the chosen note ids for the given operation and version. The token from
 * verification builds verifiedApi, which every later network call uses, and a main-looper timer
 * ends the flow when that access expires unless a submission is running. close() is the shared
 * exit and runs at most once. The host must forward onStop and activity results.
 */
package com.cyrotor.secretary.ui.notes;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SecretaryApp;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.dto.StickyNoteDto;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.DisplayText;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class NoteConsentDialog {
    private final Activity activity;
    private final SessionStore session;
    private final NoteVerification verification;
    private final Executor io;
    private final String folder;
    private final String operation;
    private final int version;
    private final Consumer<JSONObject> accepted;
    private final Runnable dismissed;
    /**
     * Bound to the main looper, so the expiry check runs on the same thread as the UI callbacks
     * that read and write submitting and closed.
     */
    private final Handler timer = new Handler(Looper.getMainLooper());

    private AlertDialog dialog;
    /**
     * Non-null only after verification succeeds; close() uses it to decide whether the folder must
     * be locked again.
     */
    private ApiClient verifiedApi;
    private boolean submitting;
    /**
     * Set first thing in close(), so repeat calls return early and late background results can be
     * dropped.
     */
    private boolean closed;

    public NoteConsentDialog(
            Activity activity,
            SessionStore session,
            Executor io,
            String folder,
            String operation,
            int version,
            Consumer<JSONObject> accepted,
            Runnable dismissed
    ) {
        this.activity = activity;
        this.session = session;
        this.io = io;
        this.folder = folder;
        this.operation = operation;
        this.version = version;
        this.accepted = accepted;
        this.dismissed = dismissed;
        verification = new NoteVerification(activity, session, io);
    }

    public void show() {
        verification.start(folder, new NoteVerification.Callback() {
            @Override
            public void verified(String token, long expiresAt) {
                verifiedApi = session.api().withNoteAccess(token);
                // Close once the note access expires, unless a submission is in progress.
                timer.postDelayed(() -> {
                    if (!submitting) close();
                }, Math.max(0, expiresAt - System.currentTimeMillis()));
                io.execute(() -> {
                    try {
                        List<StickyNoteDto> notes = verifiedApi.protectedNotes(folder);
                        activity.runOnUiThread(() -> {
                            // The timer, onStop or the user may have closed the flow while the
                            // fetch was running.
                            if (closed) return;
                            if (notes.isEmpty()) {
                                AppNotice.show(activity, activity.getString(R.string.protected_note_empty), false);
                                close();
                                return;
                            }
                            // Indices line up with notes and titles, and this array is shared by
                            // the checkbox listener and the continue click.
                            boolean[] selected = new boolean[notes.size()];
                            String[] titles = notes.stream()
                                    .map(n -> DisplayText.noteTitle(n.title(), n.content()))
                                    .toArray(String[]::new);
                            dialog = new AlertDialog.Builder(activity)
                                    .setTitle(R.string.protected_note_select)
                                    .setMultiChoiceItems(titles, selected, (d, i, on) -> {
                                        selected[i] = on;
                                        boolean any = false;
                                        // Re-scans every flag, so continue is enabled exactly
                                        // while at least one item is checked. Checking item 2 and
                                        // then unchecking it disables continue again.
                                        for (boolean value : selected) any |= value;
                                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(any);
                                    })
                                    .setNegativeButton(R.string.cancel, null)
                                    .setPositiveButton(R.string.protected_note_continue, null)
                                    .create();
                            // Every dismissal, including the dismiss() inside close(), goes
                            // through close(). Its closed guard stops the recursion.
                            dialog.setOnDismissListener(d -> close());
                            // FLAG_SECURE blocks screenshots of the note titles and blanks the
                            // window in the recents screen.
                            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                            dialog.show();
                            // Buttons exist only after show(); continue starts disabled because
                            // nothing is checked yet.
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            TextView footer = new TextView(activity);
                            footer.setText(R.string.protected_note_consent_body);
                            footer.setTextSize(14);
                            footer.setTextColor(activity.getColor(R.color.muted));
                            // Converts 24 dp to pixels, e.g. a density of 2.0 gives 48 px at the
                            // sides and 24 px above and below.
                            int pad = Math.round(24 * activity.getResources().getDisplayMetrics().density);
                            footer.setPadding(pad, pad / 2, pad, pad / 2);
                            // The footer is added as not selectable, so it cannot be checked and
                            // the choice indices stay aligned.
                            dialog.getListView().addFooterView(footer, null, false);
                            // Keeps the list's check state out of saved instance state.
                            dialog.getListView().setSaveEnabled(false);
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                                // Ignores repeat taps while a request is in flight; the expiry
                                // timer also skips closing while this flag is set.
                                if (submitting) return;
                                submitting = true;
                                // Blocks back and outside taps from dismissing the dialog
                                // mid-request.
                                dialog.setCancelable(false);
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
                                ArrayList<String> ids = new ArrayList<>();
                                // Collects ids in list order from the checked positions only.
                                for (int i = 0; i < selected.length; i++) if (selected[i]) ids.add(notes.get(i).id());
                                io.execute(() -> {
                                    try {
                                        JSONObject job = verifiedApi.authorizeNotes(operation, version, ids);
                                        activity.runOnUiThread(() -> {
                                            // Closes before handing on the job: this relocks the
                                            // folder and runs dismissed before accepted gets the
                                            // job.
                                            close();
                                            accepted.accept(job);
                                        });
                                    } catch (Exception error) {
                                        activity.runOnUiThread(() -> {
                                            if (closed) return;
                                            submitting = false;
                                            AppNotice.show(activity, SecretaryApp.failureCopy(error), true);
                                            close();
                                        });
                                    }
                                });
                            });
                        });
                    } catch (Exception error) {
                        activity.runOnUiThread(() -> {
                            // The notice is shown only if the flow is still open; close() is
                            // called anyway because it is a no-op once closed.
                            if (!closed) AppNotice.show(activity, SecretaryApp.failureCopy(error), true);
                            close();
                        });
                    }
                });
            }

            @Override
            public void failed(String message) {
                // A blank message closes the flow without a notice.
                if (!message.isBlank()) AppNotice.show(activity, message, true);
                close();
            }
        });
    }

    public void onStop() {
        // Skipped while verification is prompting, so its own prompt covering the activity does
        // not end the flow.
        if (!verification.prompting()) close();
    }

    public void activityResult(int request, int result) {
        verification.activityResult(request, result);
    }

    public void close() {
        if (closed) return;
        closed = true;
        // A null token removes every pending post, including the expiry close.
        timer.removeCallbacksAndMessages(null);
        verification.close();
        if (dialog != null) dialog.dismiss();
        // Captures the current API in a local for the background lock call.
        ApiClient api = verifiedApi;
        if (api != null) io.execute(() -> {
            // Lock failures are ignored, and close() does not wait for the call to finish.
            try { api.lockNotes(folder); } catch (Exception ignored) {}
        });
        // Runs right away on the calling thread, before the lock request has necessarily
        // completed.
        dismissed.run();
    }
}
