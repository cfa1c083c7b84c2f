/*
 * Attaches a voice-and-text entry for the secretary to a detail screen and hands what the user
 * says or types to HomeActivity together with the screen's context. An instance either inflates
 * its own bar into a LinearLayout root or wraps a microphone tool already inside a
 * DetailSecretaryActionBar. The private constructor wires a RealtimeVoiceController to the
 * microphone. Callers call bind to set the context type, id, title and summary, which the voice
 * callbacks and openText later read. Before any hand-off, available rechecks the view, the
 * activity, the login and the account.
 */
package com.cyrotor.secretary.ui.today;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.speech.RealtimeVoiceController;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.DetailSecretaryActionBar;
import com.cyrotor.secretary.ui.DisplayText;
import com.cyrotor.secretary.ui.SecretaryMicrophone;
import com.cyrotor.secretary.ui.home.HomeActivity;

import java.util.List;

public final class DetailSecretaryEntry {
    private final AppCompatActivity activity;
    private final SessionStore session;
    /**
     * Captured once at construction, so available refuses a hand-off if the session later reports
     * a different account.
     */
    private final String account;
    private final View entry;
    private final SecretaryMicrophone input;
    private final DetailSecretaryActionBar actionBar;
    private final RealtimeVoiceController voice;
    /**
     * The context fields are replaced on each bind and read when a callback fires, so a recording
     * hands off whatever context was bound last.
     */
    private String type = "";
    private String contextId = "";
    private String title = "";
    private String summary = "";

    public DetailSecretaryEntry(AppCompatActivity activity, SessionStore session) {
        // Looks up R.id.detailRoot in the activity's layout; the cast throws if that view is not a
        // LinearLayout.
        this(activity, session, (LinearLayout) activity.findViewById(R.id.detailRoot));
    }

    public DetailSecretaryEntry(AppCompatActivity activity, SessionStore session,
            LinearLayout root) {
        // Inflates the entry layout into root first, so the private constructor receives the
        // mounted bar rather than the microphone itself.
        this(activity, session, mount(activity, root));
    }

    /**
     * If the tool carries the id R.id.detailSecretaryTool, findViewById returns the tool itself,
     * so entry and input become the same view and the action bar is its parent.
     */
    public static DetailSecretaryEntry inActionBar(AppCompatActivity activity, SessionStore session,
            View tool) {
        return new DetailSecretaryEntry(activity, session, tool);
    }

    private DetailSecretaryEntry(AppCompatActivity activity, SessionStore session, View entryRoot) {
        this.activity = activity;
        this.session = session;
        account = session.accountId();
        entry = entryRoot;
        input = entryRoot.findViewById(R.id.detailSecretaryTool);
        // When the tool itself is passed in, its parent is the action bar.
        actionBar = (DetailSecretaryActionBar) (entryRoot == input ? input.getParent()
                : entryRoot);
        voice = new RealtimeVoiceController(activity, session);
        // onComplete hands non-blank text to the secretary with the bound context and shows the
        // not-heard notice for null or blank text; both outcomes are dropped when available is
        // false.
        voice.bindRecordControl(input, new RealtimeVoiceController.Callback() {
            @Override
            public void onState(String state) {
                // Mirrors the controller's capture flag onto the microphone, whatever the state
                // string says.
                input.setRecording(voice.isCapturing());
            }

            @Override
            public void onComplete(String text) {
                if (!available()) return;
                if (text == null || text.isBlank()) {
                    AppNotice.show(activity, activity.getString(R.string.not_heard), true);
                    return;
                }
                HomeActivity.openSecretary(activity, text, type, contextId,
                        title, summary);
            }

            @Override
            public boolean onEditRequested(String text) {
                if (available()) HomeActivity.openSecretaryDraft(activity,
                        type, contextId, title, summary, text);
                // Returns true even when available is false and no draft was opened.
                return true;
            }

            @Override
            public void onError(String error) {
                AppNotice.show(activity, error, true);
            }
        });
    }

    public void bind(String contextType, String id, String displayTitle,
            String displaySummary, boolean allowVoice) {
        type = contextType;
        contextId = id;
        title = DisplayText.cleanTechnical(displayTitle);
        summary = DisplayText.cleanTechnical(displaySummary);
        // Voice is offered only when allowVoice is set and DetailAskUi accepts the context;
        // otherwise any recording in progress is cancelled and the microphone is removed from
        // layout.
        boolean contexted = allowVoice && DetailAskUi.hasContext(contextType, id);
        if (!contexted) voice.cancelRecording();
        input.setVisibility(contexted ? View.VISIBLE : View.GONE);
        actionBar.setActivated(contexted);
        updateMountedBar();
    }

    public void setTrailingAction(int descriptionRes, int iconRes,
            View.OnClickListener listener) {
        actionBar.setTrailingAction(descriptionRes, iconRes, listener);
        // Recomputes visibility because a trailing action alone can keep a mounted bar visible.
        updateMountedBar();
    }

    public void setLeadingActions(List<DetailSecretaryActionBar.Action> actions) {
        actionBar.setLeadingActions(actions);
    }

    /**
     * Acts only on the mount path, where entry is the bar itself: the bar stays visible while the
     * microphone is visible or a trailing action exists, and is set to GONE otherwise; a bar
     * wrapping a passed-in tool is left alone.
     */
    private void updateMountedBar() {
        if (entry != actionBar) return;
        entry.setVisibility(input.getVisibility() == View.VISIBLE
                || actionBar.hasTrailingAction() ? View.VISIBLE : View.GONE);
    }

    public void setEnabled(boolean enabled) {
        if (!enabled) voice.cancelRecording();
        entry.setEnabled(enabled);
        // When entry and input are the same view, the first setEnabled already covered the
        // microphone.
        if (entry != input) input.setEnabled(enabled);
        actionBar.setTrailingActionEnabled(enabled);
    }

    public void hide() {
        voice.cancelRecording();
        input.setVisibility(View.GONE);
        // Passes zero resources and a null listener to clear the trailing action before visibility
        // is recomputed.
        actionBar.setTrailingAction(0, 0, null);
        actionBar.setActivated(false);
        updateMountedBar();
    }

    public void openText() {
        if (available()) HomeActivity.openSecretaryDraft(activity,
                type, contextId, title, summary, "");
    }

    /**
     * isShown also requires every ancestor to be visible and attached, so hand-off is refused
     * while the bar is hidden or disabled, while the activity is closing, after logout or an
     * account switch, or without an accepted context.
     */
    private boolean available() {
        return input.isShown() && input.isEnabled()
                && !activity.isFinishing() && !activity.isDestroyed()
                && session.isLoggedIn() && account.equals(session.accountId())
                && DetailAskUi.hasContext(type, contextId);
    }

    private static View mount(AppCompatActivity activity, LinearLayout root) {
        // Inflates with attachToRoot false and adds the view explicitly, so the returned view is
        // the entry layout's own root rather than the parent.
        View view = activity.getLayoutInflater().inflate(
                R.layout.detail_secretary_entry, root, false);
        root.addView(view);
        return view;
    }
}
