/*
 * Runs the app's main screen: four tab fragments swapped by show() and a secretary conversation
 * panel. When isConversationWindow() returns true, the same code acts as a full-screen
 * conversation window, and home mode forwards conversation requests to ConversationWindowActivity.
 * Intents are handled after the first resumed frame and again in onNewIntent. Messages enter a
 * per-account ConversationMessageQueue, and finished turns flow through applyTurn into
 * bindPendingTurn, which keeps any pending clarification or confirmation in SessionStore. Network
 * and file work runs on single-thread executors and returns through runOnUiThread, where results
 * for a conversation no longer shown are dropped; OperationNavigationGate locks are released when
 * an operation settles, on resume or on destroy.
 */
package com.cyrotor.secretary.ui.home;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.assistant.ActionReceiptDto;
import com.cyrotor.secretary.assistant.AssistantActionCardDto;
import com.cyrotor.secretary.assistant.AssistantCoordinator;
import com.cyrotor.secretary.assistant.AssistantJobDto;
import com.cyrotor.secretary.assistant.AssistantOperationResult;
import com.cyrotor.secretary.assistant.AssistantTurnDto;
import com.cyrotor.secretary.assistant.AssistantTurnResultDto;
import com.cyrotor.secretary.assistant.ClarifySession;
import com.cyrotor.secretary.assistant.ConversationMessageQueue;
import com.cyrotor.secretary.assistant.ConversationRuntime;
import com.cyrotor.secretary.assistant.OperationNavigationGate;
import com.cyrotor.secretary.assistant.OperationStatusDto;
import com.cyrotor.secretary.assistant.OperationUi;
import com.cyrotor.secretary.assistant.ProcessStep;
import com.cyrotor.secretary.assistant.SecretaryResultModel;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.dto.AccountPreferencesDto;
import com.cyrotor.secretary.network.dto.DeskDto;
import com.cyrotor.secretary.network.dto.MaterialTaskDto;
import com.cyrotor.secretary.network.dto.MatterDto;
import com.cyrotor.secretary.reminder.FollowUpNotificationWorker;
import com.cyrotor.secretary.reminder.ReminderBootstrap;
import com.cyrotor.secretary.reminder.ReminderRinging;
import com.cyrotor.secretary.reminder.ReminderRingingSetupActivity;
import com.cyrotor.secretary.session.AccountZones;
import com.cyrotor.secretary.session.LedgerLocalStore;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.speech.RealtimeVoiceController;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.DisplayText;
import com.cyrotor.secretary.ui.SecretaryBarBackground;
import com.cyrotor.secretary.ui.SecretaryMicrophone;
import com.cyrotor.secretary.ui.archive.ArchiveActivity;
import com.cyrotor.secretary.ui.auth.LoginActivity;
import com.cyrotor.secretary.ui.matter.MatterPresentation;
import com.cyrotor.secretary.ui.me.MeFragment;
import com.cyrotor.secretary.ui.notes.NoteConsentDialog;
import com.cyrotor.secretary.ui.notice.NoticeScanActivity;
import com.cyrotor.secretary.ui.people.PeopleFragment;
import com.cyrotor.secretary.ui.people.PeopleToolActivity;
import com.cyrotor.secretary.ui.people.PersonProfileActivity;
import com.cyrotor.secretary.ui.secretary.JobHistoryActivity;
import com.cyrotor.secretary.ui.secretary.SecretaryFragment;
import com.cyrotor.secretary.ui.settings.QuietHoursEditor;
import com.cyrotor.secretary.ui.today.ScheduleCalendarActivity;
import com.cyrotor.secretary.ui.today.TodayFragment;
import com.cyrotor.secretary.ui.tools.Tool;
import com.cyrotor.secretary.ui.tools.ToolsFragment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements HomeHost so the hosted fragments can reach the session, API client, coordinator and
 * message queue, and can send commands, confirmations, undos and detail requests back through this
 * activity.
 */
public class HomeActivity extends LockedActivity implements HomeHost {
    /**
     * Boolean extras set by quickNoteIntent and quickLedgerIntent; handleQuickEntryIntent removes
     * each one once handled, so later resumes and re-deliveries do not reopen the quick entry.
     */
    public static final String EXTRA_QUICK_NOTE = "quickNote";
    public static final String EXTRA_QUICK_LEDGER = "quickLedger";
    /**
     * Boolean extra handled by handleWidgetIntent, which removes it, switches to the today page
     * and forces a reload.
     */
    public static final String EXTRA_WIDGET_TODAY = "widgetToday";
    /**
     * Operation id to reopen. afterFirstFrame tests the literal "resumeOperationId", so the two
     * strings must stay equal. In home mode handleResumeIntent forwards this extra to the
     * conversation window and does not act on it itself.
     */
    public static final String EXTRA_RESUME_OPERATION = "resumeOperationId";
    /**
     * Set only on intents built for ConversationWindowActivity. Its presence, even with empty
     * text, makes handleSecretaryIntent start a fresh conversation.
     */
    private static final String EXTRA_SECRETARY_TEXT = "secretaryText";
    private static final String EXTRA_SECRETARY_CONTEXT_TYPE = "secretaryContextType";
    private static final String EXTRA_SECRETARY_CONTEXT_ID = "secretaryContextId";
    /**
     * True when the sender already holds the OperationNavigationGate lock for the operation, so
     * handleResumeIntent adopts that lock instead of trying to acquire it again.
     */
    private static final String EXTRA_RESUME_LOCK_ACQUIRED = "resumeOperationLockAcquired";
    /**
     * Single thread for API calls, uploads, upload polling and settings writes, so they run one at
     * a time in submission order. A slow call such as a clarification answer therefore delays a
     * queued reply poll or quiet-mode save. onDestroy shuts it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Separate thread for conversation recovery, so a long history load or resumePendingTasks call
     * does not wait behind io work. onDestroy calls shutdownNow on it, which interrupts a running
     * task.
     */
    private final ExecutorService assistantRecovery = Executors.newSingleThreadExecutor();
    private TodayFragment today;
    private ToolsFragment tools;
    private PeopleFragment people;
    private MeFragment me;
    private SecretaryFragment secretary;
    private FirstUseGuide firstUseGuide;
    private RealtimeVoiceController voice;
    private NoteConsentDialog noteConsent;
    /**
     * The tab fragment currently shown, compared by identity against today, tools, people and me.
     * It is never the secretary, because show(secretary) opens the panel instead. It stays null
     * until a page is first shown, unless resolveFragments found a restored, unhidden page.
     */
    private Fragment visible;
    /**
     * True while the secretary panel is visible. acceptsConversationResult accepts late results
     * only while it is true.
     */
    private boolean panelOpen;
    private boolean fullscreenSecretary;
    /**
     * Set by handleConversationInput when the window opens with the keyboard and no text. The next
     * resumePendingAssistantTasks passes it as checkIdle to conversationHistory and clears it once
     * that result lands. It also bypasses the early return that skips recovery when the panel
     * already has content.
     */
    private boolean checkConversationIdleOnOpen;
    /**
     * Prevents overlapping recovery runs: it is set before the assistantRecovery task is queued
     * and cleared on the UI thread in that task's finally block. refreshConversationReplies also
     * defers while it is set.
     */
    private volatile boolean assistantRecoveryScheduled;
    /**
     * True from beginAssistantControl until finishAssistantControl while a confirm, inline
     * clarification or note authorization call runs. While true it closes the queue's dispatch
     * gate, defers reply polling, rejects another control call and stops collapse and reset from
     * releasing the resumed operation lock.
     */
    private boolean clarifyBusy;
    private boolean homeInitialized;
    private boolean activityResumed;
    private SessionStore session;
    private AssistantCoordinator coordinator;
    private ConversationMessageQueue messageQueue;
    /**
     * Run returned by coordinator.beginOperation for the current control call.
     * secretaryProcessListener captures it, and finishAssistantControl closes it.
     */
    private AssistantCoordinator.OperationRun controlRun;
    private boolean panelExpanded;
    /**
     * Raw screen Y of the last ACTION_DOWN on a drag handle; move and up events measure the drag
     * from it.
     */
    private float panelDragStart;
    /**
     * These Runnables are kept as fields so removeCallbacks can find the exact instance posted
     * earlier. A new method reference on each post would be a different object and would never be
     * removed.
     */
    private final Runnable flushPendingUnderstandingTask = this::flushPendingUnderstanding;
    private final Runnable entryPromptTask = this::showEntryPromptIfNeeded;
    private final Runnable initializeHomeTask = this::afterFirstFrame;
    /**
     * A clarification or confirmation turn parked by resumeOperation when the window had no focus.
     * flushPendingUnderstanding shows it after focus returns and clears both fields first.
     */
    private String pendingUnderstandingJobId;
    private AssistantTurnDto pendingUnderstandingTurn;
    /**
     * The latest turn applied or restored. consumeActivePendingTurnOnReply marks it answered when
     * it is still pending in the current conversation. restoreClarify drops a server check whose
     * saved clarification no longer names this turn's operation.
     */
    private AssistantTurnDto lastTurn;
    /**
     * Explicit conversation context; an empty id means a submit falls back to the visible page's
     * collection context. These are never null: onCreate restores them with "" defaults and the
     * intent handlers set them through Objects.toString(…, "").
     */
    private String secretaryContextType = "";
    private String secretaryContextId = "";
    private String secretaryContextLabel = "";
    private String secretaryContextSummary = "";
    /**
     * Staged attachment state. pendingFileRequestId is a fresh UUID per upload, and every async
     * upload or poll callback is ignored unless it still equals this field, so cancelling or
     * picking another file silences the old upload. pendingFileMaterialId becomes non-blank once
     * the server material is ready.
     */
    private String pendingFileRequestId = "";
    private String pendingFileName = "";
    private String pendingFileMaterialId = "";
    private String pendingFileStatus = "";
    private boolean pendingFileUploading;
    /**
     * Non-null once the user sent the message while the upload was still running. It holds the
     * text to send, makes hasPendingFile() return false, and dispatchQueuedFileSend posts it as
     * soon as the material is ready. queuedFileSendCustomText keeps only what the user typed, so a
     * failure can put it back into the composer.
     */
    private String queuedFileSendText;
    private String queuedFileSendCustomText = "";
    private ConversationMessageQueue.SendMode queuedFileSendMode = ConversationMessageQueue.SendMode.QUEUED;
    /**
     * Remembers the file message handed to the queue, so onStarted can render a file bubble when
     * the queue starts that exact text. The fields are cleared on that match or when the
     * conversation view resets.
     */
    private String activeSentFileText = "";
    private String activeSentFileName = "";
    private String activeSentFileMaterialId = "";
    /**
     * Main-looper handler used only for the 350 ms upload poll delays. clearPendingFileState
     * removes all its callbacks, which stops any poll loop.
     */
    private final Handler chatFileHandler = new Handler(android.os.Looper.getMainLooper());
    /**
     * True while a reply poll runs on io; refreshConversationReplies then postpones by 5 seconds
     * instead of starting a second poll.
     */
    private boolean conversationRepliesLoading;
    private final Runnable conversationRepliesTask = this::refreshConversationReplies;
    /**
     * Repaints the quiet button when quiet hours begin or end; paintQuietButton reposts it for the
     * next boundary.
     */
    private final Runnable quietBoundaryRefresh = this::paintQuietButton;
    /**
     * conversationHistoryRestoring is true while restoreConversationForOperation loads history.
     * Each restore increments conversationRestoreGeneration, and its callbacks apply only if the
     * number is unchanged. A queued message starting also bumps the generation, which discards a
     * restore still in flight.
     */
    private boolean conversationHistoryRestoring;
    private long conversationRestoreGeneration;
    /**
     * Null when no quiet-mode save is in flight. Otherwise it holds the requested state, which
     * paintQuietButton shows immediately; new saves and the editor are refused until
     * finishQuietModeUpdate resets it.
     */
    private Boolean pendingQuietMode;
    /**
     * Kept in a field because SharedPreferences does not hold a strong reference to registered
     * listeners. It is registered in onResume and unregistered in onPause and onDestroy. It
     * repaints only for this account's quiet keys, such as "quietStart:" followed by the account
     * id, or for "timezone".
     */
    private final android.content.SharedPreferences.OnSharedPreferenceChangeListener quietSettingsChanged =
            (changedPreferences, key) -> {
                if (!homeInitialized || !activityResumed || key == null) return;
                if (key.equals("quietStart:" + session.accountId())
                        || key.equals("quietEnd:" + session.accountId())
                        || key.equals("quietMode:" + session.accountId())
                        || key.equals("quietModeUntil:" + session.accountId())
                        || key.equals("timezone")) {
                    paintQuietButton();
                }
            };
    /**
     * Operation whose navigation lock this activity holds after handleResumeIntent; "" when none.
     * releaseResumedOperation clears it when releasing that id. Handing the operation to another
     * activity blanks it without releasing the lock.
     */
    private String resumedOperationId = "";
    /**
     * Locks taken by openSecretaryDetail for the operation and the detail page it launched. They
     * are released on the next onResume, when the user comes back, or on destroy.
     */
    private String openedResultOperationId = "";
    private String openedResultDetailKey = "";

    /**
     * NEW_TASK allows launching from a non-activity context. CLEAR_TOP with SINGLE_TOP delivers
     * the intent to an existing instance through onNewIntent instead of stacking another one.
     */
    public static Intent quickNoteIntent(Context context) {
        return new Intent(context, HomeActivity.class)
                .putExtra(EXTRA_QUICK_NOTE, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    /**
     * Same flags as quickNoteIntent. handleQuickEntryIntent opens the ledger in shared or personal
     * form, following the last book used.
     */
    public static Intent quickLedgerIntent(Context context) {
        return new Intent(context, HomeActivity.class)
                .putExtra(EXTRA_QUICK_LEDGER, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    /**
     * Maps a tab name to a {contextType, contextId} pair for assistant messages. For example,
     * "NOTES" gives {"NOTE", "COLLECTION"}, while null, blank or unknown names give {"", ""},
     * which blankToNull later sends as no context. Of the names visibleTab() returns, only
     * "PEOPLE" matches here, so the today and me pages submit without context.
     */
    public static String[] tabCollection(String tab) {
        return switch (tab == null ? "" : tab.trim()) {
            case "LEDGER" -> new String[] {"LEDGER", "COLLECTION"};
            case "NOTES" -> new String[] {"NOTE", "COLLECTION"};
            case "LIST" -> new String[] {"LIST", "COLLECTION"};
            case "MATERIAL" -> new String[] {"MATERIAL", "COLLECTION"};
            case "MEMORY" -> new String[] {"SELF", "COLLECTION"};
            case "PEOPLE" -> new String[] {"PERSON", "COLLECTION"};
            default -> new String[] {"", ""};
        };
    }

    /**
     * Mode switch for the whole class. It returns false here, so this activity is the tabbed home;
     * an override returning true makes the same code act as the conversation window, with a
     * transparent root, the panel only and no tabs.
     */
    protected boolean isConversationWindow() {
        return false;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores what onSaveInstanceState wrote, with "" and false defaults when a key is
        // absent.
        if (savedInstanceState != null) {
            secretaryContextType = savedInstanceState.getString(EXTRA_SECRETARY_CONTEXT_TYPE, "");
            secretaryContextId = savedInstanceState.getString(EXTRA_SECRETARY_CONTEXT_ID, "");
            secretaryContextLabel = savedInstanceState.getString("secretaryContextLabel", "");
            secretaryContextSummary = savedInstanceState.getString("secretaryContextSummary", "");
            panelExpanded = savedInstanceState.getBoolean("secretaryPanelExpanded", false);
        }
        session = new SessionStore(this);
        // Without an account nothing else is set up. session stays set but coordinator stays null,
        // so onResume and onPostResume return early until the activity finishes.
        if (!session.hasAccount()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        // The coordinator and queue come from the runtime looked up for this account. This
        // activity attaches listeners to them rather than owning them.
        ConversationRuntime runtime = ConversationRuntime.forAccount(this, session);
        coordinator = runtime.coordinator;
        messageQueue = runtime.queue;
        // Draws edge to edge; bindImeInsets then pads the content for the system bars and the
        // keyboard.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_home);
        resolveFragments();
        bindImeInsets();
        // bindHomeChrome hides the panel and calls paintChrome. In conversation mode paintChrome
        // immediately shows the panel and scrim again and hides the header and nav.
        bindHomeChrome();
        bindBack();
        // The conversation window keeps the home layout but shows only the panel over a
        // transparent root. The secretary fragment is attached at once, so the panel has content
        // before afterFirstFrame routes the intent.
        if (isConversationWindow()) {
            findViewById(R.id.homeRoot).setBackgroundColor(Color.TRANSPARENT);
            findViewById(R.id.contentHost).setVisibility(View.GONE);
        } else paintAccountDate();
        if (isConversationWindow()) attachSecretary();
    }

    /**
     * Reuses the fragments restored by the FragmentManager and creates the
     * missing ones; the restored page that is not hidden becomes visible.
     */
    private void resolveFragments() {
        // The tags looked up here must match those used when adding fragments: show() tags tab
        // pages with their simple class name, and attachSecretary uses "secretary". The first
        // restored page found unhidden, in today, tools, people, me order, becomes visible.
        // Otherwise visible stays null and afterFirstFrame picks the saved home tab.
        FragmentManager manager = getSupportFragmentManager();
        TodayFragment restoredToday = (TodayFragment) manager.findFragmentByTag("TodayFragment");
        ToolsFragment restoredTools = (ToolsFragment) manager.findFragmentByTag("ToolsFragment");
        PeopleFragment restoredPeople = (PeopleFragment) manager.findFragmentByTag("PeopleFragment");
        MeFragment restoredMe = (MeFragment) manager.findFragmentByTag("MeFragment");
        SecretaryFragment restoredSecretary = (SecretaryFragment) manager.findFragmentByTag("secretary");
        today = restoredToday != null ? restoredToday : new TodayFragment();
        tools = restoredTools != null ? restoredTools : new ToolsFragment();
        people = restoredPeople != null ? restoredPeople : new PeopleFragment();
        me = restoredMe != null ? restoredMe : new MeFragment();
        secretary = restoredSecretary != null ? restoredSecretary : new SecretaryFragment();
        if (restoredToday != null && !restoredToday.isHidden()) {
            visible = today;
        } else if (restoredTools != null && !restoredTools.isHidden()) {
            visible = tools;
        } else if (restoredPeople != null && !restoredPeople.isHidden()) {
            visible = people;
        } else if (restoredMe != null && !restoredMe.isHidden()) {
            visible = me;
        }
    }

    /**
     * Runs once per instance, guarded by homeInitialized, and only while resumed with state not
     * yet saved, because show() and attachSecretary use commitNow, which throws after
     * onSaveInstanceState. If it is skipped, the next onPostResume posts it again.
     */
    private void afterFirstFrame() {
        if (homeInitialized || !activityResumed || isFinishing() || isDestroyed()
                || getSupportFragmentManager().isStateSaved()) return;
        homeInitialized = true;
        // Re-checks sign-in here, because onCreate only required an account to exist.
        if (!session.isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        if (isConversationWindow()) {
            // explicitOpen must be computed first, because the handlers below remove the extras it
            // looks at. When the window was opened without explicit input, restoreClarify
            // revalidates any saved clarification instead.
            boolean explicitOpen = getIntent().hasExtra("resumeOperationId")
                    || getIntent().hasExtra(EXTRA_SECRETARY_TEXT)
                    || getIntent().getBooleanExtra("conversationFresh", false)
                    || getIntent().getBooleanExtra("conversationKeyboard", false);
            handleResumeIntent(getIntent());
            handleSecretaryIntent(getIntent());
            handleConversationInput(getIntent());
            // Makes sure the panel is open even when no handler opened it.
            if (!panelOpen) expandSecretary(false);
            if (!explicitOpen) restoreClarify();
            return;
        }
        // A quick-entry intent shows its own page. Otherwise the restored page opens, or the tab
        // saved by show(), where "tools", "people" and "me" pick those pages and anything else
        // means today.
        if (!handleQuickEntryIntent(getIntent())) {
            Fragment opening = visible != null ? visible : switch (session.homeTab()) {
                case "tools" -> tools;
                case "people" -> people;
                case "me" -> me;
                default -> today;
            };
            show(opening);
        }
        // Resume, secretary and widget extras are handled after a page is shown, so visible is set
        // when they read the page context.
        handleResumeIntent(getIntent());
        handleSecretaryIntent(getIntent());
        handleWidgetIntent(getIntent());
        ReminderBootstrap.restoreOrSync(this);
    }

    private void handleWidgetIntent(Intent intent) {
        if (intent == null || !intent.getBooleanExtra(EXTRA_WIDGET_TODAY, false)) return;
        // Removing the extra first means running the handlers again on the same intent does
        // nothing.
        intent.removeExtra(EXTRA_WIDGET_TODAY);
        if (visible != today) show(today);
        today.reload();
    }

    private boolean handleQuickEntryIntent(Intent intent) {
        // Returns true only when it showed the tools page. While the session needs unlocking the
        // extras stay in place, and onResume calls this again once the home is initialized, so the
        // quick entry happens after unlock.
        if (intent == null || session.needsUnlock()) return false;
        if (intent.getBooleanExtra(EXTRA_QUICK_NOTE, false)) {
            intent.removeExtra(EXTRA_QUICK_NOTE);
            // The panel is closed first so the tool opens in view.
            if (panelOpen) collapseSecretary();
            tools.openQuickNote();
            show(tools);
            return true;
        }
        if (intent.getBooleanExtra(EXTRA_QUICK_LEDGER, false)) {
            intent.removeExtra(EXTRA_QUICK_LEDGER);
            if (panelOpen) collapseSecretary();
            // Opens the ledger in the same shared or personal form as the last book used.
            LedgerLocalStore store = new LedgerLocalStore(session);
            boolean shared = store.lastBookWasShared();
            tools.openQuickLedger(shared);
            show(tools);
            return true;
        }
        return false;
    }

    private void bindHomeChrome() {
        // The nav bar background takes a 36 dp value; paintNavigationHeadroom rebuilds it whenever
        // the bar height changes.
        findViewById(R.id.homeNav).setBackground(new SecretaryBarBackground(this, 36f, true));
        bindNav(R.id.navToday, R.drawable.ic_nav_today, R.string.nav_today);
        bindNav(R.id.navTools, R.drawable.ic_tools, R.string.nav_tools);
        bindNav(R.id.navPeople, R.drawable.ic_nav_people, R.string.nav_people);
        bindNav(R.id.navMe, R.drawable.ic_nav_me, R.string.nav_me);
        findViewById(R.id.navToday).setOnClickListener(v -> show(today));
        findViewById(R.id.navTools).setOnClickListener(v -> {
            if (visible == tools) tools.chooseTool();
            else show(tools);
        });
        findViewById(R.id.homeToolSwitch).setOnClickListener(v -> tools.chooseTool());
        findViewById(R.id.navPeople).setOnClickListener(v -> show(people));
        findViewById(R.id.navMe).setOnClickListener(v -> show(me));
        findViewById(R.id.homeSchedule).setOnClickListener(v ->
                startActivity(new Intent(this, ScheduleCalendarActivity.class)));
        findViewById(R.id.homeRinging).setOnClickListener(ignored -> toggleRinging());
        findViewById(R.id.homeQuietStatus).setOnClickListener(ignored -> editQuietHours());
        // When quiet hours are active, the button turns them off. Otherwise it turns them on until
        // the next configured end; with no configured end, it opens the editor so the user sets
        // one first.
        findViewById(R.id.homeQuietMode).setOnClickListener(ignored -> {
            Instant now = Instant.now();
            boolean activeQuiet = session.inQuietHours(now);
            if (activeQuiet) {
                updateQuietMode(false, null);
            } else {
                Instant configuredUntil = session.configuredQuietEnd(now);
                if (configuredUntil == null) editQuietHours();
                else updateQuietMode(true, configuredUntil);
            }
        });
        // The archive and enrich buttons act only on the people page; paintHomeAction hides them
        // elsewhere.
        findViewById(R.id.homeArchive).setOnClickListener(v -> {
            if (visible == people) ArchiveActivity.open(this, ArchiveActivity.Collection.PERSON);
        });
        // The action button adds a contact on the people page and opens notice scanning on the me
        // page; on other pages it is hidden.
        findViewById(R.id.homeAction).setOnClickListener(v -> {
            if (visible == people) people.addNew();
            else if (visible == me) startActivity(new Intent(this, NoticeScanActivity.class));
        });
        findViewById(R.id.homeEnrich).setOnClickListener(v -> {
            if (visible == people) people.chooseEnrichment();
        });
        // Starts a new conversation with no command: resetConversationView then opens the panel
        // with the keyboard.
        findViewById(R.id.panelNewConversation).setOnClickListener(v -> startAsNewCommand(""));
        findViewById(R.id.panelHistory).setOnClickListener(v -> JobHistoryActivity.open(this));
        findViewById(R.id.panelClose).setOnClickListener(v -> collapseSecretary());
        findViewById(R.id.conversationScrim).setOnClickListener(v -> collapseSecretary());
        bindDockVoice();
        bindPanelDrag();
        // The panel starts closed in both modes; in the conversation window, the paintChrome call
        // right after shows it again.
        findViewById(R.id.secretaryPanel).setVisibility(View.GONE);
        panelOpen = false;
        paintChrome();
    }

    private void bindNav(int id, int icon, int label) {
        // Each nav item is an included layout with its own navIcon and navLabel children.
        View item = findViewById(id);
        ((ImageView) item.findViewById(R.id.navIcon)).setImageResource(icon);
        ((TextView) item.findViewById(R.id.navLabel)).setText(label);
    }

    private void bindBack() {
        // Back is consumed in priority order: first-use guide, live recording (cancelled), open
        // keyboard, then open panel (collapsed, which in the conversation window finishes it).
        // Only when none applies does this callback disable itself, re-dispatch so the default
        // handling runs, and enable itself again for the next press.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                if (firstUseGuide != null && firstUseGuide.handleBack()) return;
                if (voice != null && voice.isCapturing()) {
                    voice.cancelRecording();
                    return;
                }
                if (secretary.hideKeyboard()) return;
                if (panelOpen) {
                    collapseSecretary();
                    return;
                }
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
                setEnabled(true);
            }
        });
    }

    private void bindDockVoice() {
        // Each call creates a new controller. After a hold is released the old controller belongs
        // to the conversation and onHoldReleased calls this again; onResume also rebinds when the
        // controller reports it is detached.
        voice = new RealtimeVoiceController(this, session);
        SecretaryMicrophone dock = findViewById(R.id.secretaryDock);
        voice.bindRecordControl(dock, new RealtimeVoiceController.Callback() {
            // Starting a dock recording cancels the account's conversation voice recognition, so
            // two captures do not run at once.
            @Override public void onRecordingStarted() {
                ConversationRuntime.forAccount(HomeActivity.this, session).voice.cancel();
            }

            @Override public void onHoldReleased() {
                // The released controller is handed to the conversation; the
                // dock gets a fresh one.
                handoffVoiceToSecretary(voice);
                bindDockVoice();
            }

            // In home mode, completion opens the conversation window with the recognized text and
            // the page context; in the conversation window, the text is sent directly. Blank text
            // is reported as not heard.
            @Override public void onComplete(String text) {
                dock.setRecording(false);
                secretary.onExternalRecordingState(false);
                if (text == null || text.isBlank()) {
                    if (isConversationWindow()) {
                        secretary.onRecognitionFailed(getString(R.string.not_heard));
                    } else showHomeMessage(getString(R.string.not_heard), true);
                } else if (isConversationWindow()) acceptTypedCommand(text);
                else {
                    String[] collection = pageCollectionContext();
                    openSecretary(HomeActivity.this, text, collection[0], collection[1]);
                }
            }

            // Always reports the edit as handled. In home mode, a blank result opens the window
            // with the keyboard and non-blank text opens it as an editable draft; in the window,
            // the text goes into the composer.
            @Override public boolean onEditRequested(String text) {
                if (!isConversationWindow()) {
                    if (text == null || text.isBlank()) {
                        expandSecretary(true);
                    } else {
                        String[] collection = pageCollectionContext();
                        openSecretaryDraft(
                                HomeActivity.this,
                                collection[0],
                                collection[1],
                                "",
                                text);
                    }
                    return true;
                }
                expandSecretary(true);
                secretary.editFromVoice(text);
                return true;
            }

            @Override public void onState(String state) {
                // The recording indicator follows voice.isCapturing() rather than the state text.
                // The recognizing state text only starts the recognition indicator, and only in
                // the conversation window.
                boolean recording = voice.isCapturing();
                dock.setRecording(recording);
                secretary.onExternalRecordingState(recording);
                if (getString(R.string.recognizing).equals(state) && isConversationWindow()) {
                    secretary.onRecognitionStarted();
                }
            }

            @Override public void onError(String message) {
                dock.setRecording(false);
                secretary.onExternalRecordingState(false);
                // In the conversation window an error is shown in the conversation as well as a
                // notice; in home mode only as a notice.
                if (isConversationWindow()) secretary.onRecognitionFailed(message);
                showHomeMessage(message, true);
            }
        });
    }

    private void bindPanelDrag() {
        // Handles drags on both the panel handle and the drag-handle strip. Touches over the
        // new-conversation, history and close buttons return false so their clicks still fire.
        View handle = findViewById(R.id.secretaryHandle);
        View.OnTouchListener listener = (view, event) -> {
            if (isOnChild(findViewById(R.id.panelNewConversation), event)
                    || isOnChild(findViewById(R.id.panelHistory), event)
                    || isOnChild(findViewById(R.id.panelClose), event)) return false;
            View panel = findViewById(R.id.secretaryPanel);
            if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                panelDragStart = event.getRawY();
                return true;
            }
            if (event.getAction() == android.view.MotionEvent.ACTION_MOVE) {
                float offset = event.getRawY() - panelDragStart;
                // Only downward drags move the panel; upward offsets are clamped to 0 while
                // moving.
                panel.setTranslationY(Math.max(0f, offset));
                return true;
            }
            if (event.getAction() == android.view.MotionEvent.ACTION_UP
                    || event.getAction() == android.view.MotionEvent.ACTION_CANCEL) {
                // On release the panel snaps back. With a dismiss distance of 80 px, lifting 120
                // px below the start collapses the panel, lifting 120 px above expands it to full
                // height, and a shorter lift is treated as a tap through performClick, which on
                // the drag-handle strip toggles the expanded state.
                float offset = event.getRawY() - panelDragStart;
                float dismissDistance = getResources().getDimension(R.dimen.panel_drag_dismiss);
                panel.setTranslationY(0f);
                if (event.getAction() == android.view.MotionEvent.ACTION_UP
                        && offset > dismissDistance) {
                    collapseSecretary();
                } else if (event.getAction() == android.view.MotionEvent.ACTION_UP
                        && offset < -dismissDistance) {
                    panelExpanded = true;
                    sizePanel();
                } else view.performClick();
                return true;
            }
            return false;
        };
        handle.setOnTouchListener(listener);
        findViewById(R.id.secretaryDragHandle).setOnTouchListener(listener);
        findViewById(R.id.secretaryDragHandle).setOnClickListener(ignored -> {
            panelExpanded = !panelExpanded;
            sizePanel();
        });
    }

    private boolean isOnChild(View child, android.view.MotionEvent event) {
        // Compares the event's raw screen point with the child's on-screen bounds, edges included;
        // a null or non-visible child never matches.
        if (child == null || child.getVisibility() != View.VISIBLE) return false;
        int[] origin = new int[2];
        child.getLocationOnScreen(origin);
        float x = event.getRawX();
        float y = event.getRawY();
        return x >= origin[0] && x <= origin[0] + child.getWidth()
                && y >= origin[1] && y <= origin[1] + child.getHeight();
    }

    @Override protected void onResume() {
        super.onResume();
        // activityResumed is set before the early return, so resume state is tracked even then.
        // session or coordinator is null only when onCreate stopped early for lack of an account.
        activityResumed = true;
        if (session == null || coordinator == null) return;
        session.prefs().registerOnSharedPreferenceChangeListener(quietSettingsChanged);
        // The conversation window reattaches its queue and voice listeners on each resume; the
        // home rebinds the dock only if its controller was detached.
        if (isConversationWindow()) {
            bindMessageQueue();
            bindVoiceRecognition();
        } else if (voice != null && voice.isDetached()) bindDockVoice();
        // Returning from a detail page opened through openSecretaryDetail frees its locks here.
        releaseOpenedResultNavigation();
        View decor = getWindow().getDecorView();
        decor.removeCallbacks(flushPendingUnderstandingTask);
        decor.removeCallbacks(entryPromptTask);
        decor.post(flushPendingUnderstandingTask);
        // Everything after this reads or paints account data, so it waits until the session is
        // unlocked; the parked-understanding flush above is still posted.
        if (session != null && session.needsUnlock()) return;
        if (homeInitialized) handleQuickEntryIntent(getIntent());
        paintAccountDate();
        paintChrome();
        if (homeInitialized) paintQuietButton();
        refreshVisibleIfStale();
        if (panelOpen) resumePendingAssistantTasks();
        // Reply polling starts at once, and the queue is kicked so it can dispatch anything
        // waiting.
        scheduleConversationReplies(0);
        flushPendingMessages();
        // The first-use prompt runs 700 ms after resume; focus changes and page switches
        // reschedule it sooner.
        if (!isConversationWindow()) decor.postDelayed(entryPromptTask, 700);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Window focus is a precondition of both showEntryPromptIfNeeded and
        // flushPendingUnderstanding, so gaining focus posts them again.
        if (hasFocus && activityResumed && !isConversationWindow()) {
            getWindow().getDecorView().removeCallbacks(entryPromptTask);
            getWindow().getDecorView().postDelayed(entryPromptTask, 200);
        }
        if (hasFocus && pendingUnderstandingTurn != null && activityResumed) {
            getWindow().getDecorView().removeCallbacks(flushPendingUnderstandingTask);
            getWindow().getDecorView().post(flushPendingUnderstandingTask);
        }
    }

    /** Defers home initialization until after the first resumed frame. */
    @Override protected void onPostResume() {
        // Posting defers afterFirstFrame until after this resumed frame. Removing it first keeps
        // repeated resumes from queueing it twice, and once homeInitialized is set this does
        // nothing.
        super.onPostResume();
        if (session == null || coordinator == null || homeInitialized) return;
        View root = findViewById(R.id.homeRoot);
        root.removeCallbacks(initializeHomeTask);
        root.post(initializeHomeTask);
    }

    private void bringWorkbenchToFront() {
        // Used when a clarification arrives while another window has focus. moveTaskToFront needs
        // the REORDER_TASKS permission and throws SecurityException without it. That case and any
        // other runtime failure show the same notice, and the parked turn still waits for focus.
        if (hasWindowFocus() || isFinishing()) return;
        try {
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            if (manager == null) throw new IllegalStateException("workbench task cannot be brought to front");
            manager.moveTaskToFront(getTaskId(), 0);
        } catch (SecurityException error) {
            showHomeMessage(getString(R.string.history_unavailable), true);
        } catch (RuntimeException error) {
            showHomeMessage(getString(R.string.history_unavailable), true);
        }
    }

    private void flushPendingUnderstanding() {
        // Runs only with window focus and while resumed; otherwise it waits for
        // onWindowFocusChanged or onResume to post it again.
        if (pendingUnderstandingTurn == null || isFinishing() || isDestroyed()
                || !activityResumed || !hasWindowFocus()) {
            return;
        }
        View decor = getWindow() == null ? null : getWindow().getDecorView();
        // A missing or detached decor view means the window is not ready yet; an attached-later
        // decor retries every 50 ms.
        if (decor == null || !decor.isAttachedToWindow()) {
            if (decor != null) decor.postDelayed(flushPendingUnderstandingTask, 50);
            return;
        }
        AssistantTurnDto activeJob = pendingUnderstandingTurn;
        String jobId = pendingUnderstandingJobId;
        // The parked fields are cleared before showing, so a repeated post cannot show the same
        // turn twice. A blank job id becomes a failure notice instead.
        pendingUnderstandingJobId = null;
        pendingUnderstandingTurn = null;
        String correlationId = jobId == null ? "" : jobId.trim();
        if (correlationId.isBlank()) {
            showHomeMessage(getString(R.string.process_failed), true);
        } else showUnderstanding(correlationId, activeJob);
    }

    private void showEntryPromptIfNeeded() {
        // Prompts appear only in home mode, when resumed, initialized, focused, signed in and
        // unlocked. An open panel also suppresses them.
        if (isConversationWindow() || !activityResumed || !homeInitialized
                || isFinishing() || isDestroyed()
                || !hasWindowFocus() || session == null
                || !session.isLoggedIn() || session.needsUnlock()) return;
        // Retry later while a tool editor is open.
        if (visible == tools && tools.isEditorOpen()) {
            getWindow().getDecorView().postDelayed(entryPromptTask, 700);
            return;
        }
        if (panelOpen) return;
        if (firstUseGuide == null) {
            firstUseGuide = new FirstUseGuide(this, session, this::showGuidePage);
        }
        // The general first-use guide has priority. Per-tool prompts run only when it has nothing
        // pending and only on the tools page.
        if (firstUseGuide.showIfPending()) return;
        if (visible != tools) return;
        Tool tool = tools.selectedTool();
        // The switch has no default, so every Tool constant needs a case here. Each case gives the
        // title and detail strings for the first step, which points at tools.guideTarget().
        int[] copy = switch (tool) {
            case LEDGER -> new int[] {R.string.first_use_ledger, R.string.first_use_ledger_detail};
            case SHARED_LEDGER -> new int[] {R.string.first_use_shared, R.string.first_use_shared_detail};
            case NOTES -> new int[] {R.string.first_use_notes, R.string.first_use_notes_detail};
            case LIST -> new int[] {R.string.first_use_list, R.string.first_use_list_detail};
            case MATERIAL -> new int[] {R.string.first_use_material, R.string.first_use_material_detail};
            case ESSAY -> new int[] {R.string.first_use_essay, R.string.first_use_essay_detail};
            case CONVERSION -> new int[] {R.string.first_use_conversion, R.string.first_use_conversion_detail};
            case NOTICE -> new int[] {R.string.first_use_notice, R.string.first_use_notice_detail};
        };
        java.util.ArrayList<FirstUseGuide.Step> steps = new java.util.ArrayList<>();
        steps.add(new FirstUseGuide.Step(copy[0],
                copy[1], tools.guideTarget()));
        // Both ledger tools add three more steps, pointing at the statistics, date and settings
        // actions.
        if (tool == Tool.LEDGER || tool == Tool.SHARED_LEDGER) {
            steps.add(new FirstUseGuide.Step(R.string.first_use_ledger_analysis,
                    R.string.first_use_ledger_analysis_detail,
                    findViewById(R.id.ledgerStatisticsAction)));
            steps.add(new FirstUseGuide.Step(R.string.first_use_ledger_date,
                    R.string.first_use_ledger_date_detail,
                    findViewById(R.id.ledgerDateAction)));
            steps.add(new FirstUseGuide.Step(R.string.ledger_settings,
                    R.string.first_use_ledger_settings_detail,
                    findViewById(R.id.ledgerSettingsAction)));
        }
        // Keys the prompt by tool name, for example "tool:LEDGER".
        firstUseGuide.showContextIfPending("tool:" + tool.name(), steps.toArray(new FirstUseGuide.Step[0]));
    }

    void onFirstUseGuideCompleted() {
        // Repaints the today page's workbench tip once the guide completes.
        if (today != null) today.paintWorkbenchTip();
    }

    private void showGuidePage(int navigationId) {
        // Called by the guide to show the page a step refers to. The tools step first opens the
        // default ledger, and any id other than tools, people or me shows today.
        if (navigationId == R.id.navTools) {
            tools.openDefaultLedger();
            show(tools);
        } else if (navigationId == R.id.navPeople) show(people);
        else if (navigationId == R.id.navMe) show(me);
        else show(today);
    }

    public void onToolsPageChanged() {
        // The header title follows the tool only while tools is the visible page. The prompt is
        // rescheduled 400 ms later so it matches the newly selected tool.
        if (visible == tools) ((TextView) findViewById(R.id.homeTitle)).setText(tools.title());
        paintChrome();
        getWindow().getDecorView().removeCallbacks(entryPromptTask);
        getWindow().getDecorView().postDelayed(entryPromptTask, 400);
    }

    private float dp(float value) {
        // Converts dp to pixels; for example, 12 dp at density 2.75 gives 33 px.
        return value * getResources().getDisplayMetrics().density;
    }

    @Override protected void onSaveInstanceState(@androidx.annotation.NonNull Bundle outState) {
        // These keys match those read back in onCreate. Staged file state is not saved here.
        outState.putString(EXTRA_SECRETARY_CONTEXT_TYPE, secretaryContextType);
        outState.putString(EXTRA_SECRETARY_CONTEXT_ID, secretaryContextId);
        outState.putString("secretaryContextLabel", secretaryContextLabel);
        outState.putString("secretaryContextSummary", secretaryContextSummary);
        outState.putBoolean("secretaryPanelExpanded", panelExpanded);
        super.onSaveInstanceState(outState);
    }

    @Override protected void onPause() {
        // Mirrors onResume: clearing the flag and removing timers and listeners stops callbacks
        // from painting or polling while paused. The conversation window also saves its draft so
        // it can be restored later.
        activityResumed = false;
        getWindow().getDecorView().removeCallbacks(quietBoundaryRefresh);
        if (session != null) {
            session.prefs().unregisterOnSharedPreferenceChangeListener(quietSettingsChanged);
        }
        View root = findViewById(R.id.homeRoot);
        if (root != null) root.removeCallbacks(initializeHomeTask);
        View decor = getWindow().getDecorView();
        decor.removeCallbacks(flushPendingUnderstandingTask);
        decor.removeCallbacks(entryPromptTask);
        decor.removeCallbacks(conversationRepliesTask);
        AppNotice.dismiss(this);
        if (firstUseGuide != null) firstUseGuide.close();
        if (isConversationWindow() && session != null && secretary != null) {
            session.saveSecretaryDraft(secretary.draft());
        }
        super.onPause();
    }

    private void paintAccountDate() {
        if (today != null) today.paintDate();
    }

    public void acceptTypedCommand(String command) {
        // Blank input is ignored here, whereas submitToSecretary would show a "please input"
        // notice for it.
        if (command == null || command.isBlank()) return;
        submitToSecretary(command);
    }

    private void bindImeInsets() {
        View home = findViewById(R.id.homeContent);
        // Pads the home content for the system bars and the keyboard, using the larger bottom
        // inset; for example, a 900 px keyboard over a 48 px nav bar gives 900. Consuming the
        // insets keeps children from padding again, and an open panel is resized to the new space.
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(home, (view, insets) -> {
            Insets bars = com.cyrotor.secretary.ui.ActionUi.safeInsets(insets);
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right,
                    Math.max(ime.bottom, bars.bottom));
            if (panelOpen) sizePanel();
            return WindowInsetsCompat.CONSUMED;
        });
    }
    private boolean imeVisible;

    private void attachSecretary() {
        // commitNow makes the fragment's view available to the calls that follow. The draft
        // restore is posted so the fragment's views exist first, and it only fills an empty
        // composer, so typed text is never replaced.
        if (!secretary.isAdded()) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.secretaryPanelHost, secretary, "secretary")
                    .commitNow();
        }
        findViewById(R.id.secretaryPanelHost).post(() -> {
            String restored = session.secretaryDraft();
            if (restored != null && !restored.isBlank() && secretary.draft().isBlank()) {
                secretary.restoreDraft(restored);
            }
            paintClarifyBanner();
        });
    }

    @Override public void expandSecretary(boolean focusInput) {
        // In home mode the panel is not opened here; the conversation window is launched or
        // brought forward instead, carrying whether to focus the input.
        if (!isConversationWindow()) {
            Intent conversation = conversationWindowIntent("");
            conversation.putExtra("conversationKeyboard", focusInput);
            startActivity(conversation);
            return;
        }
        attachSecretary();
        // Records whether this call opened the panel, so an empty text row is hidden only on
        // opening and not on later calls.
        boolean wasClosed = !panelOpen;
        View panel = findViewById(R.id.secretaryPanel);
        fullscreenSecretary = isConversationWindow();
        findViewById(R.id.homeHeader).setVisibility(View.GONE);
        findViewById(R.id.homeNav).setVisibility(View.GONE);
        panel.setVisibility(View.VISIBLE);
        panel.setTranslationY(0f);
        panelOpen = true;
        sizePanel();
        paintChrome();
        // Opening the panel triggers history recovery and starts reply polling.
        resumePendingAssistantTasks();
        scheduleConversationReplies(0);
        String restored = session.secretaryDraft();
        if (restored != null && !restored.isBlank() && secretary.draft().isBlank()) {
            secretary.restoreDraft(restored);
        }
        // The keyboard extra from the launching intent is honored once and then removed.
        if (focusInput || getIntent().getBooleanExtra("conversationKeyboard", false)) {
            getIntent().removeExtra("conversationKeyboard");
            secretary.showKeyboard();
        } else if (wasClosed) {
            secretary.hideTextRowIfEmpty();
        }
    }

    /**
     * Rebuilds the visible conversation and restores any accepted outcome.
     **/
    private void resumePendingAssistantTasks() {
        // Skips while another run or a history restore is in progress. Unless an idle check was
        // requested, a panel that already shows content with no pending task ids needs nothing.
        if (session == null || coordinator == null || assistantRecoveryScheduled
                || conversationHistoryRestoring) return;
        boolean checkIdle = checkConversationIdleOnOpen;
        if (!checkIdle && secretary.hasConversationContent()
                && session.pendingAssistantTaskIds().isEmpty()) return;
        assistantRecoveryScheduled = true;
        attachSecretary();
        String conversationId = session.conversationId();
        // With no conversation id there is no history to load, so the idle-check request is
        // dropped and only pending tasks are resumed.
        if (conversationId.isBlank()) checkConversationIdleOnOpen = false;
        ApiClient recoveryApi = api();
        assistantRecovery.execute(() -> {
            try {
                if (!conversationId.isBlank()) {
                    try {
                        // Phase one loads history. The result is applied only if no restore has
                        // started and the same conversation is still shown.
                        ApiClient.ConversationResume resume = coordinator.conversationHistory(
                                recoveryApi, conversationId, checkIdle);
                        runOnUiThread(() -> {
                            if (conversationHistoryRestoring
                                    || !acceptsConversationResult(conversationId)) return;
                            if (checkIdle) {
                                checkConversationIdleOnOpen = false;
                            }
                            // An expired conversation starts a new one, unless the queue is
                            // processing or the user is typing, in which case the view is left as
                            // it is.
                            if (resume.expired()) {
                                if (!messageQueue.processing() && !secretary.hasActiveInput()) {
                                    session.startConversation();
                                    lastTurn = null;
                                    secretary.resetConversation();
                                    leavePendingForNewConversation();
                                }
                                return;
                            }
                            // Turns are rebuilt only into an empty view. A job whose id equals its
                            // jobId shows the job's own text as the user line; other jobs show the
                            // turn's source text.
                            if (secretary.hasConversationContent()) return;
                            List<AssistantJobDto> history = resume.items();
                            for (AssistantJobDto job : history) {
                                AssistantTurnDto turn = job.resultTurn();
                                secretary.restoreTurn(job.id(), turn, job.steps(),
                                        job.id().equals(job.jobId())
                                                ? job.text()
                                                : (turn == null ? "" : turn.sourceText()));
                            }
                            // Only a settled newest job with a settled turn decides the
                            // clarification state. A clarify, confirm or optional-refine turn
                            // becomes pending again; anything else clears the saved clarification.
                            if (!history.isEmpty()) {
                                AssistantJobDto newest = history.get(history.size() - 1);
                                if (newest.status().settled()
                                        && newest.resultTurn() != null
                                        && newest.resultTurn().status().settled()) {
                                    if (isPendingUserTurn(newest.resultTurn())
                                            || SecretaryResultModel.hasOptionalRefine(newest.resultTurn())) {
                                        bindPendingTurn(newest.id(), newest.resultTurn());
                                    } else {
                                        secretary.clearClarificationControls();
                                        session.clearClarify();
                                        paintClarifyBanner();
                                    }
                                }
                            }
                        });
                        // An expired conversation skips phase two; the finally block still runs.
                        if (resume.expired()) return;
                    } catch (Exception error) {
                        // A failed history load offers a retry, but only while the view is still
                        // empty.
                        runOnUiThread(() -> {
                            if (conversationHistoryRestoring
                                    || !acceptsConversationResult(conversationId)
                                    || secretary.hasConversationContent()) return;
                            com.cyrotor.secretary.ui.AppNotice.action(this,
                                    com.cyrotor.secretary.network.ApiErrorMessages.resolve(
                                            this, error), getString(R.string.retry),
                                    this::resumePendingAssistantTasks);
                        });
                    }
                }
                // Phase two has the coordinator resume pending tasks and report through this
                // listener. Every callback hops to the UI thread and is applied only when
                // selected() holds.
                coordinator.resumePendingTasks(recoveryApi, conversationId, new AssistantCoordinator.Listener() {
                    // Conversation of the task being recovered, learned in onRestoredTask. Before
                    // that, selected() matches only while the session's conversation id is blank.
                    private String recoveredConversation = "";

                    private boolean selected() {
                        return acceptsConversationResult(conversationId)
                                && session.conversationId().equals(recoveredConversation);
                    }
                    @Override public void onRestoredTask(AssistantJobDto job) {
                        recoveredConversation = job.resultTurn().arguments().conversationId();
                        runOnUiThread(() -> {
                            if (!selected()) return;
                            secretary.restoreSource(job.operationId(), job.text());
                            secretary.resumeProcessing();
                        });
                    }
                    @Override public void onProgress(String message) {
                        runOnUiThread(() -> {
                            if (selected()) secretary.setStatus(message, false);
                        });
                    }
                    @Override public void onProcess(List<ProcessStep> steps, boolean collapse) {
                        runOnUiThread(() -> {
                            if (!selected()) return;
                            secretary.showProcess(steps);
                            if (collapse) secretary.collapseProcess();
                        });
                    }
                    @Override public void onProcessDelta(int roundIndex, String kind, String text) {
                        runOnUiThread(() -> {
                            if (selected()) secretary.showProcessDelta(roundIndex, kind, text);
                        });
                    }
                    @Override public void onCompleted(String spoken) {
                        // lastResult is read when the callback fires, before the hop to the UI
                        // thread.
                        AssistantOperationResult result = coordinator.lastResult();
                        runOnUiThread(() -> {
                            if (!selected() || result == null) return;
                            AssistantTurnDto turn = result.turn();
                            applyTurn(result.correlationId(), turn, spoken);
                        });
                    }
                    @Override public void onFailed(String message, boolean llmDown) {
                        AssistantOperationResult result = coordinator.lastResult();
                        runOnUiThread(() -> {
                            if (!selected()) return;
                            finishFailedSubmit(message, llmDown, "", result);
                        });
                    }
                    @Override public void onFailed(String message, boolean llmDown, String code) {
                        AssistantOperationResult result = coordinator.lastResult();
                        runOnUiThread(() -> {
                            if (!selected()) return;
                            finishFailedSubmit(message, llmDown, code, result);
                        });
                    }
                });
            } finally {
                // Runs after both phases, even after an early return. If the shown conversation
                // changed during recovery and the panel is still open, recovery runs again for the
                // new one.
                runOnUiThread(() -> {
                    assistantRecoveryScheduled = false;
                    if (!isFinishing() && !isDestroyed() && panelOpen
                            && !session.conversationId().equals(conversationId)) {
                        resumePendingAssistantTasks();
                    }
                });
            }
        });
    }

    private boolean acceptsConversationResult(String conversationId) {
        // Late async results are applied only if the activity is alive, the panel is open and the
        // session still points at the conversation the work was started for.
        return !isFinishing() && !isDestroyed() && panelOpen
                && session.conversationId().equals(conversationId);
    }

    private void scheduleConversationReplies(long delayMillis) {
        // Keeps at most one poll pending: any earlier post is removed first, and nothing is posted
        // unless resumed with the panel open.
        View decor = getWindow().getDecorView();
        decor.removeCallbacks(conversationRepliesTask);
        if (!activityResumed || !panelOpen || isFinishing() || isDestroyed()) return;
        decor.postDelayed(conversationRepliesTask, delayMillis);
    }

    private void refreshConversationReplies() {
        // Polls the conversation for replies produced elsewhere. Busy states postpone the poll by
        // 5 seconds and a failed request waits 30 seconds; either way the finally block
        // reschedules, so polling continues while the panel stays open.
        if (!activityResumed || !panelOpen || !session.isLoggedIn()
                || session.needsUnlock()) return;
        if (conversationRepliesLoading || coordinator.isTaskRunning() || clarifyBusy
                || assistantRecoveryScheduled || conversationHistoryRestoring
                || secretary.hasActiveInput() || session.conversationId().isBlank()) {
            scheduleConversationReplies(5_000);
            return;
        }
        String conversationId = session.conversationId();
        // The account is captured with the conversation id, so replies are dropped if the user
        // switched accounts before they arrived.
        String accountId = session.accountId();
        ApiClient client = api();
        conversationRepliesLoading = true;
        io.execute(() -> {
            long nextDelay = 5_000;
            try {
                List<AssistantJobDto> replies = client.conversationDto(conversationId, true);
                runOnUiThread(() -> {
                    if (!activityResumed || !accountId.equals(session.accountId())
                            || !acceptsConversationResult(conversationId)
                            || coordinator.isTaskRunning() || clarifyBusy
                            || conversationHistoryRestoring
                            || secretary.hasActiveInput()) return;
                    // Only settled jobs with settled turns that are not already rendered are
                    // appended; an appended clarification or confirmation becomes the pending
                    // turn.
                    for (AssistantJobDto job : replies) {
                        AssistantTurnDto turn = job.resultTurn();
                        if (turn == null || !job.status().settled()
                                || !turn.status().settled()
                                || secretary.hasRenderedTurn(turn)) continue;
                        secretary.appendIncomingTurn(job.id(), turn, job.steps(), job.text());
                        if (isPendingUserTurn(turn)) bindPendingTurn(job.id(), turn);
                    }
                });
            } catch (Exception error) {
                nextDelay = 30_000;
                Log.w("HomeActivity", "Conversation updates deferred: "
                        + error.getClass().getSimpleName());
            } finally {
                long finalDelay = nextDelay;
                runOnUiThread(() -> {
                    conversationRepliesLoading = false;
                    scheduleConversationReplies(finalDelay);
                });
            }
        });
    }

    @Override public void collapseSecretary() {
        // The resumed operation lock is freed unless a control call is using it. In the
        // conversation window, closing the panel means finishing the activity after saving the
        // draft.
        releaseResumedOperationIfIdle();
        if (isConversationWindow()) {
            secretary.hideKeyboard();
            session.saveSecretaryDraft(secretary.draft());
            finish();
            return;
        }
        // In home mode the draft is saved so the next window can restore it, and the header and
        // nav come back.
        if (secretary != null) {
            secretary.hideTextRowIfEmpty();
            session.saveSecretaryDraft(secretary.draft());
        }
        View panel = findViewById(R.id.secretaryPanel);
        panel.setTranslationY(0f);
        panel.setVisibility(View.GONE);
        panelOpen = false;
        fullscreenSecretary = false;
        findViewById(R.id.homeHeader).setVisibility(View.VISIBLE);
        ((android.widget.LinearLayout) findViewById(R.id.homeTitleBlock)).setGravity(android.view.Gravity.START);
        findViewById(R.id.homeNav).setVisibility(View.VISIBLE);
        paintChrome();
    }

    @Override public void resumeAssistantOperation(DeskDto.Card card) {
        // Desk cards carry the operation id in their details; without it the card cannot be
        // resumed. The card title becomes the window's display label.
        if (card == null) {
            showHomeMessage(getString(R.string.today_action_failed), true);
            return;
        }
        String operationId = card.detailText("operationId");
        if (operationId == null || operationId.isBlank()) {
            showHomeMessage(getString(R.string.today_action_failed), true);
            return;
        }
        resumeOperation(this, operationId, card.title());
    }

    private void resumeOperation(String jobId, AssistantTurnDto result) {
        resumeOperation(jobId, result, "");
    }

    /**
     * The overloads default the lock id and display label to "", and a blank lock id means there
     * is no lock to release.
     */
    private void resumeOperation(String jobId, AssistantTurnDto result, String lockOperationId) {
        resumeOperation(jobId, result, lockOperationId, "");
    }

    private void resumeOperation(String jobId, AssistantTurnDto result,
                                 String lockOperationId, String displayLabel) {
        // In home mode the turn is handed to the conversation window, which receives the operation
        // id and the lock flag.
        if (!isConversationWindow() && result != null) {
            Intent conversation = new Intent(this, ConversationWindowActivity.class);
            conversation.putExtra(EXTRA_RESUME_OPERATION, result.operationId());
            conversation.putExtra(EXTRA_RESUME_LOCK_ACQUIRED, true);
            conversation.putExtra("secretaryContextLabel", displayLabel);
            // Ownership belongs to the newly launched Activity.  Clearing the
            // source identity here prevents the source cleanup after startActivity
            // from releasing the target's acquired lock.
            resumedOperationId = "";
            startActivity(conversation);
            return;
        }
        if (lockOperationId != null && !lockOperationId.isBlank()) {
            // Marks the held lock as loading until the turn is shown or the lock released.
            OperationNavigationGate.markOperationLoading(lockOperationId);
        }
        if (result == null) {
            releaseResumedOperation(lockOperationId);
            showHomeMessage(getString(R.string.history_unavailable), true);
            return;
        }
        String operationId;
        OperationStatusDto status;
        String spoken;
        String code;
        Integer version;
        // Any accessor or OperationUi.from throwing marks the turn as malformed: the lock is
        // released and a notice shown instead of painting partial state.
        try {
            operationId = result.operationId();
            status = result.status();
            spoken = result.message();
            code = result.code();
            version = result.version();
            if (operationId.isBlank() || version == null) {
                throw new IllegalStateException("operation identity is missing");
            }
            OperationUi.from(result);
        } catch (RuntimeException malformed) {
            releaseResumedOperation(lockOperationId);
            showHomeMessage(getString(R.string.history_unavailable), true);
            return;
        }
        lastTurn = result;
        // The session switches to the turn's conversation, and the view is reset if that differs
        // from the one shown. Context comes from the turn's arguments, with no summary until
        // loadConversationContext fills one in.
        String nextConversationId = result.arguments().conversationId();
        boolean conversationChanged = !session.conversationId().equals(nextConversationId);
        if (!nextConversationId.isBlank()) session.saveConversationId(nextConversationId);
        attachSecretary();
        if (conversationChanged) secretary.resetConversation();
        secretaryContextType = result.arguments().contextType();
        secretaryContextId = result.arguments().contextId();
        secretaryContextLabel = Objects.toString(displayLabel, "");
        secretaryContextSummary = "";
        paintSecretaryContext();
        loadConversationContext();
        // A turn with an active job is still running: the job is tracked, any saved clarification
        // is dropped, and the full history is rebuilt so the running job appears in place.
        if (!result.arguments().activeJobId().isBlank()) {
            api().trackAssistantTask(result.arguments().activeJobId());
            session.clearClarify();
            secretary.clearClarificationControls();
            restoreConversationForOperation(result, lockOperationId);
            return;
        }
        // A terminal turn with a conversation id is shown within its full history rather than
        // alone.
        if (status.terminal() && !nextConversationId.isBlank()) {
            restoreConversationForOperation(result, lockOperationId);
            return;
        }
        // Only an empty view gets the single turn; a blank job id falls back to the operation id.
        if (!secretary.hasConversationContent()) {
            secretary.restoreTurn(jobId == null || jobId.isBlank() ? operationId : jobId,
                    result, result.steps());
        }
        String assistantJobId = jobId == null || jobId.isBlank() ? operationId : jobId.trim();
        OperationUi ui = OperationUi.fromStatusForUi(status);
        // A failed outcome shows the result, clears the clarification, releases the lock and puts
        // the failed request back into the composer.
        if (ui == OperationUi.FAILED) {
            expandSecretary(false);
            secretary.onJobFinished(new AssistantOperationResult(assistantJobId, result), spoken);
            session.clearClarify();
            paintClarifyBanner();
            releaseResumedOperation(lockOperationId);
            restoreFailedDraft(result);
            return;
        } else if (ui == OperationUi.CLARIFY || ui == OperationUi.CONFIRM) {
            expandSecretary(false);
            ClarifySession selected = new ClarifySession();
            selected.jobId = assistantJobId;
            selected.operationId = operationId;
            selected.version = version;
            selected.question = spoken;
            selected.code = code;
            session.saveClarify(selected);
            paintClarifyBanner();
            if (!hasWindowFocus()) {
                pendingUnderstandingJobId = assistantJobId;
                pendingUnderstandingTurn = result;
                bringWorkbenchToFront();
                return;
            }
            View root = getWindow() == null ? null : getWindow().getDecorView();
            if (root == null) {
                showUnderstanding(assistantJobId, result);
                return;
            }
            root.post(() -> {
                if (isFinishing()) return;
                showUnderstanding(assistantJobId, result);
            });
            return;
        }
        // Any other state is applied as a finished turn, and the lock is released.
        expandSecretary(false);
        session.clearClarify();
        paintClarifyBanner();
        applyTurn(assistantJobId, result, null);
        releaseResumedOperation(lockOperationId);
    }

    private void restoreConversationForOperation(AssistantTurnDto selected, String lockOperationId) {
        // The selected turn is shown at once, then replaced by the full history loaded on io. The
        // generation number lets a newer restore, or a queued message starting, cancel this one.
        String conversationId = selected.arguments().conversationId();
        conversationHistoryRestoring = true;
        long generation = ++conversationRestoreGeneration;
        secretary.resetConversation();
        secretary.restoreTurn(selected.operationId(), selected, selected.steps());
        expandSecretary(false);
        io.execute(() -> {
            try {
                List<AssistantJobDto> history = coordinator.conversationHistory(api(), conversationId, false).items();
                runOnUiThread(() -> {
                    if (generation != conversationRestoreGeneration) return;
                    conversationHistoryRestoring = false;
                    if (!acceptsConversationResult(conversationId)) {
                        releaseResumedOperation(lockOperationId);
                        return;
                    }
                    secretary.resetConversation();
                    boolean containsSelected = false;
                    for (AssistantJobDto job : history) {
                        AssistantTurnDto turn = job.resultTurn();
                        if (turn == null) continue;
                        // Uses the same user-line rule as recovery: the job text when the job is
                        // its own job, otherwise the turn's source text. The selected turn is
                        // appended if the history does not contain it.
                        secretary.restoreTurn(job.id(), turn, job.steps(),
                                job.id().equals(job.jobId()) ? job.text() : turn.sourceText());
                        containsSelected |= selected.operationId().equals(turn.operationId());
                    }
                    if (!containsSelected) {
                        secretary.restoreTurn(selected.operationId(), selected, selected.steps());
                    }
                    // The newest turn decides the clarification: bindPendingTurn saves it if
                    // pending and clears the saved one otherwise. With an empty history the
                    // selected turn is used.
                    AssistantJobDto newest = history.isEmpty() ? null : history.get(history.size() - 1);
                    AssistantTurnDto newestTurn = newest == null ? selected : newest.resultTurn();
                    if (newestTurn != null) {
                        bindPendingTurn(newest == null ? selected.operationId() : newest.id(), newestTurn);
                        if (selected.operationId().equals(newestTurn.operationId())) {
                            restoreFailedDraft(newestTurn);
                        }
                    }
                    // After scrolling and releasing the lock, any pending task ids still recorded
                    // in the session trigger recovery, which was blocked while
                    // conversationHistoryRestoring was true.
                    secretary.scrollToOperation(selected.operationId());
                    releaseResumedOperation(lockOperationId);
                    if (!session.pendingAssistantTaskIds().isEmpty()) {
                        resumePendingAssistantTasks();
                    }
                });
            } catch (Exception error) {
                // On failure the selected turn is shown alone and the lock released. The offered
                // retry restarts only if the same conversation is still shown.
                runOnUiThread(() -> {
                    if (generation != conversationRestoreGeneration) return;
                    conversationHistoryRestoring = false;
                    if (!acceptsConversationResult(conversationId)) {
                        releaseResumedOperation(lockOperationId);
                        return;
                    }
                    secretary.resetConversation();
                    secretary.restoreTurn(selected.operationId(), selected, selected.steps());
                    restoreFailedDraft(selected);
                    releaseResumedOperation(lockOperationId);
                    com.cyrotor.secretary.ui.AppNotice.action(this,
                            com.cyrotor.secretary.network.ApiErrorMessages.resolve(this, error),
                            getString(R.string.retry),
                            () -> {
                                if (acceptsConversationResult(conversationId)) {
                                    restoreConversationForOperation(selected, lockOperationId);
                                }
                            });
                });
            }
        });
    }

    private void restoreFailedDraft(AssistantTurnDto turn) {
        // Puts the text of a failed request into an empty composer so the user can resend it.
        // Quota failures are excluded, and typed text is never replaced.
        if (turn.status() == OperationStatusDto.FAILED
                && !OperationUi.quotaExceeded(turn)
                && !turn.sourceText().isBlank() && secretary.draft().isBlank()) {
            secretary.setDraft(turn.sourceText());
        }
    }

    private void releaseResumedOperation(String lockOperationId) {
        // Does nothing for blank ids. resumedOperationId is cleared only when it names the
        // released operation, so releasing another id leaves the held one recorded.
        if (lockOperationId == null || lockOperationId.isBlank()) return;
        OperationNavigationGate.releaseOperation(lockOperationId);
        if (lockOperationId.equals(resumedOperationId)) {
            resumedOperationId = "";
        }
    }

    private void releaseResumedOperationIfIdle() {
        // While a control call runs, the resumed lock is kept; finishAssistantControl does not
        // release it.
        if (!clarifyBusy) releaseResumedOperation(resumedOperationId);
    }

    /** Opening a detail is pure navigation; only the target page owns reads and writes. */
    private void releaseOpenedResultNavigation() {
        // Called on every resume; both fields are blanked after release, so a second resume
        // releases nothing.
        if (!openedResultOperationId.isBlank()) {
            OperationNavigationGate.releaseOperation(openedResultOperationId);
            openedResultOperationId = "";
        }
        if (!openedResultDetailKey.isBlank()) {
            OperationNavigationGate.release(openedResultDetailKey);
            openedResultDetailKey = "";
        }
    }

    private void sizePanel() {
        // Sizes the panel inside the stage: full height minus a top gap (none when expanded), no
        // wider than the maximum width, bottom-centered. The gap is clamped so the panel keeps its
        // minimum height: a 120 px gap with a 400 px minimum in a 450 px stage becomes min(120,
        // 450 - 400) = 50. Before layout, when the stage size is 0, the gap is not clamped and the
        // width matches the parent.
        View panel = findViewById(R.id.secretaryPanel);
        View stage = findViewById(R.id.stage);
        if (panel == null || stage == null) return;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) panel.getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        int topGap = panelExpanded ? 0 : getResources()
                .getDimensionPixelSize(R.dimen.secretary_window_top_gap);
        int minimumHeight = getResources()
                .getDimensionPixelSize(R.dimen.secretary_window_min_height);
        if (stage.getHeight() > 0) {
            topGap = Math.min(topGap, Math.max(0, stage.getHeight() - minimumHeight));
        }
        params.topMargin = topGap;
        int maximumWidth = getResources()
                .getDimensionPixelSize(R.dimen.secretary_window_max_width);
        params.width = stage.getWidth() > 0
                ? Math.min(stage.getWidth(), maximumWidth)
                : ViewGroup.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        panel.setLayoutParams(params);
    }

    private void show(Fragment page) {
        // A request to show the secretary opens the panel instead. Switching to another page
        // cancels a live recording.
        if (page == secretary) {
            expandSecretary(false);
            return;
        }
        if (visible != null && page != visible && voice != null && voice.isCapturing()) {
            voice.cancelRecording();
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Tags must match the lookups in resolveFragments. All other added pages are hidden and
        // the target shown in one commitNow, so visible and the header change only after the
        // fragments really changed.
        if (!page.isAdded()) transaction.add(R.id.contentHost, page, page.getClass().getSimpleName());
        for (Fragment fragment : new Fragment[] {today, tools, people, me}) if (fragment != page && fragment.isAdded()) transaction.hide(fragment);
        transaction.show(page).commitNow();
        visible = page;
        // The saved tab is what afterFirstFrame opens next time when no page was restored.
        session.saveHomeTab(page == tools ? "tools"
                : page == people ? "people" : page == me ? "me" : "today");
        paintTabs();
        ((TextView) findViewById(R.id.homeTitle)).setText(page == tools ? R.string.nav_tools
                : page == people ? R.string.nav_people : page == me ? R.string.nav_me : R.string.nav_today);
        // The tools page is titled by its selected tool, overriding the generic title set just
        // before.
        if (page == tools) ((TextView) findViewById(R.id.homeTitle)).setText(tools.title());
        paintHomeAction(page);
        findViewById(R.id.homeHeader).setVisibility(View.VISIBLE);
        ((android.widget.LinearLayout) findViewById(R.id.homeTitleBlock)).setGravity(android.view.Gravity.START);
        findViewById(R.id.homeRoot).setBackgroundColor(getColor(R.color.paper));
        paintClarifyBanner();
        paintChrome();
        refreshVisibleIfStale();
        // The first-use prompt is rescheduled for the new page.
        getWindow().getDecorView().removeCallbacks(entryPromptTask);
        getWindow().getDecorView().postDelayed(entryPromptTask, 400);
    }
    private void paintTabs() {
        paintNavigationHeadroom();
        paintTab(R.id.navToday, visible == today);
        paintTab(R.id.navTools, visible == tools);
        paintTab(R.id.navPeople, visible == people);
        paintTab(R.id.navMe, visible == me);
    }

    /**
     * Adjusts the navigation bar height and its overlap with the content for
     * the visible page.
     */
    private void paintNavigationHeadroom() {
        // On the tools page the bar shrinks to about the microphone height and stops overlapping
        // the content; elsewhere it keeps its base height and overlaps by 36 dp. At density 3 with
        // a 96 px base and a 60 px mic, tools reserves 96 - 60 - 3 = 33 px, giving 63 px and a
        // corner of 36 - 11 = 25 dp; other pages get 96 px and a 108 px overlap.
        View nav = findViewById(R.id.homeNav);
        int baseHeight = getResources().getDimensionPixelSize(R.dimen.home_nav_height);
        int buttonHeight = getResources().getDimensionPixelSize(R.dimen.secretary_mic_height);
        int reservedHeight = visible == tools
                ? baseHeight - buttonHeight - Math.round(getResources().getDisplayMetrics().density)
                : 0;
        int topOverlap = visible != tools
                ? Math.round(getResources().getDisplayMetrics().density * 36f) : 0;
        int targetHeight = baseHeight - reservedHeight;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) nav.getLayoutParams();
        // Returns early when nothing changed, so the background is not rebuilt on every page
        // switch.
        if (params.height == targetHeight && params.topMargin == -topOverlap) return;
        params.height = targetHeight;
        params.topMargin = -topOverlap;
        nav.setBackground(new SecretaryBarBackground(this,
                36f - reservedHeight / getResources().getDisplayMetrics().density,
                true));
        nav.setLayoutParams(params);
    }

    private void paintTab(int viewId, boolean selected) {
        findViewById(viewId).setSelected(selected);
    }

    private void paintChrome() {
        // The conversation window always shows only the panel and scrim. In home mode, the panel
        // and scrim follow panelOpen, and the header and nav hide only for an open full-screen
        // panel. The composer hint is refreshed last.
        if (isConversationWindow()) {
            findViewById(R.id.homeHeader).setVisibility(View.GONE);
            findViewById(R.id.homeNav).setVisibility(View.GONE);
            findViewById(R.id.secretaryPanel).setVisibility(View.VISIBLE);
            findViewById(R.id.conversationScrim).setVisibility(View.VISIBLE);
            return;
        }
        findViewById(R.id.secretaryPanel).setVisibility(panelOpen ? View.VISIBLE : View.GONE);
        findViewById(R.id.conversationScrim).setVisibility(panelOpen ? View.VISIBLE : View.GONE);
        if (fullscreenSecretary && panelOpen) {
            findViewById(R.id.homeHeader).setVisibility(View.GONE);
            findViewById(R.id.homeNav).setVisibility(View.GONE);
        } else {
            findViewById(R.id.homeHeader).setVisibility(View.VISIBLE);
            ((android.widget.LinearLayout) findViewById(R.id.homeTitleBlock)).setGravity(android.view.Gravity.START);
            findViewById(R.id.homeNav).setVisibility(View.VISIBLE);
        }
        if (secretary != null && secretary.isAdded()) {
            secretary.updateComposerHint();
        }
    }

    private void reloadVisible() {
        // Forces a reload of whichever page is visible; refreshVisibleIfStale below delegates to
        // that page's refreshIfStale instead.
        if (visible == today) today.reload();
        if (visible == tools) tools.reload();
        if (visible == people) people.reload();
        if (visible == me) me.reload();
    }

    private void refreshVisibleIfStale() {
        if (visible == today) today.refreshIfStale();
        if (visible == tools) tools.refreshIfStale();
        if (visible == people) people.refreshIfStale();
        if (visible == me) me.refreshIfStale();
    }

    private void reloadAfterAssistantWrite() {
        // Sync is enqueued in both modes; the tab pages are reloaded only in home mode, since the
        // conversation window does not show them.
        com.cyrotor.secretary.network.SyncWorker.enqueue(this);
        if (isConversationWindow() || isFinishing() || isDestroyed()) return;
        today.reload();
        tools.reload();
        people.reload();
    }

    @Override public SessionStore session() { return session; }
    @Override public ApiClient api() { return session.api(); }
    @Override public AssistantCoordinator coordinator() {
        return coordinator;
    }
    @Override public boolean waitingClarify() {
        // True only when a session exists and its saved clarification is active.
        return session != null && session.clarify().active();
    }

    @Override public void submitToSecretary(String command) {
        // The default send mode is QUEUED.
        submitToSecretary(command, ConversationMessageQueue.SendMode.QUEUED);
    }

    /** Marks the pending clarification or confirmation as answered by the next user message. */
    private void consumeActivePendingTurnOnReply() {
        // The saved clarification is marked answered and cleared. lastTurn is marked separately
        // when it is a pending turn of the current conversation, which also covers a pending turn
        // that was not saved as the clarification.
        ConversationRuntime runtime = ConversationRuntime.forAccount(this, session);
        ClarifySession active = session.clarify();
        if (active.active()) {
            runtime.markPendingReplySubmitted(active.operationId, active.version);
            session.clearClarify();
            paintClarifyBanner();
        }
        AssistantTurnDto latest = lastTurn;
        if (latest != null && isPendingUserTurn(latest)
                && session.conversationId().equals(
                        latest.arguments().conversationId())) {
            runtime.markPendingReplySubmitted(latest.operationId(), latest.version());
        }
    }

    @Override public void submitToSecretary(String command,
            ConversationMessageQueue.SendMode mode) {
        String text = command == null ? "" : command.trim();
        // With an attachment staged, the message goes with the file; home mode first moves it into
        // the conversation window.
        if (hasPendingFile()) {
            if (!isConversationWindow()) {
                openConversationWindow(text, mode);
                return;
            }
            if (!panelOpen) expandSecretary(false);
            consumeActivePendingTurnOnReply();
            String fileName = pendingFileName;
            // A blank message gets default text naming the file.
            String spoken = text.isBlank()
                    ? getString(R.string.chat_file_send_default, fileName)
                    : text;
            // If the upload has finished, the message is sent now with MATERIAL context and the
            // material id, and the file details are remembered so onStarted can render a file
            // bubble.
            if (!pendingFileMaterialId.isBlank()) {
                String materialId = pendingFileMaterialId;
                clearPendingFileState();
                paintSecretaryContext();
                activeSentFileText = spoken;
                activeSentFileName = fileName;
                activeSentFileMaterialId = materialId;
                messageQueue().add(spoken, "MATERIAL", materialId, mode);
                return;
            }
            // If the upload is still running, the message is kept, the chip cleared and a
            // placeholder file bubble shown. handlePendingFileTask later sends it through
            // dispatchQueuedFileSend, or failPendingFileUpload reports the failure in chat.
            queuedFileSendText = spoken;
            queuedFileSendCustomText = text;
            queuedFileSendMode = mode;
            secretary.setPendingFile("", "");
            secretary.onUserFile(spoken, fileName, "", true);
            sizePanel();
            session.notifyBusinessChange();
            return;
        }
        // Plain messages must not be blank. Explicit context wins over the visible page's context,
        // and blank parts are sent as null.
        if (text.isBlank()) {
            showHomeMessage(getString(R.string.please_input), true);
            return;
        }
        if (!isConversationWindow()) {
            openConversationWindow(text, mode);
            return;
        }
        if (!panelOpen) expandSecretary(false);
        consumeActivePendingTurnOnReply();
        String[] collection = secretaryContextId.isBlank()
                ? pageCollectionContext()
                : new String[] {secretaryContextType, secretaryContextId};
        messageQueue().add(text, blankToNull(collection[0]), blankToNull(collection[1]), mode);
    }

    @Override public void handoffVoiceToSecretary(
            RealtimeVoiceController recording) {
        // The handed-off recording sends its result into the queue when it completes. Context and
        // conversation id are fixed at handoff, so switching conversations later does not redirect
        // the text. From the home a fresh conversation is started; inside the window any pending
        // turn is marked answered and the current conversation kept.
        ConversationRuntime runtime = ConversationRuntime.forAccount(this, session);
        String[] collection = secretaryContextId.isBlank()
                ? pageCollectionContext()
                : new String[] {secretaryContextType, secretaryContextId};
        boolean openedConversation = !isConversationWindow();
        if (!openedConversation) consumeActivePendingTurnOnReply();
        String conversationId = openedConversation
                ? session.startConversation()
                : session.ensureConversationId();
        // runtime.voice is given the recording's cancel action and returns a token, which complete
        // and fail pass back to name this recording.
        long token = runtime.voice.begin(conversationId, recording::cancelRecording);
        recording.handoffCompletion(new RealtimeVoiceController.Callback() {
            @Override public void onComplete(String text) {
                runtime.voice.complete(token, () -> runtime.queue.add(text,
                        blankToNull(collection[0]), blankToNull(collection[1]),
                        conversationId, ConversationMessageQueue.SendMode.QUEUED));
            }
            @Override public void onError(String message) {
                // A retry action is offered only when the controller reports that it can retry.
                runtime.voice.fail(token, message,
                        recording.canRetryRecording() ? recording::retryRecording : null);
            }
        });
        // The window opens fresh through conversationFresh, which resets its view for the new
        // conversation.
        if (isConversationWindow()) expandSecretary(false);
        else {
            Intent conversation = conversationWindowIntent("");
            conversation.putExtra("conversationFresh", true);
            startActivity(conversation);
        }
    }

    /** Opens the conversation window with the given input. */
    private void openConversationWindow(String command) {
        openConversationWindow(command, ConversationMessageQueue.SendMode.QUEUED);
    }

    private void openConversationWindow(String command, ConversationMessageQueue.SendMode mode) {
        // The immediate flag travels as "conversationImmediate", and handleConversationInput turns
        // it back into the send mode.
        Intent conversation = conversationWindowIntent(command);
        conversation.putExtra("conversationImmediate",
                mode == ConversationMessageQueue.SendMode.IMMEDIATE);
        startActivity(conversation);
    }

    private Intent conversationWindowIntent(String command) {
        // SINGLE_TOP with REORDER_TO_FRONT brings an existing window forward and delivers the
        // intent to its onNewIntent rather than creating another. The page context is taken now,
        // from the home page visible at launch.
        Intent conversation = new Intent(this, ConversationWindowActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        conversation.putExtra("conversationInput", command);
        String[] collection = pageCollectionContext();
        conversation.putExtra(EXTRA_SECRETARY_CONTEXT_TYPE, collection[0]);
        conversation.putExtra(EXTRA_SECRETARY_CONTEXT_ID, collection[1]);
        return conversation;
    }

    @Override public ConversationMessageQueue messageQueue() {
        // Reattaches the listener on every call, so the queue reports to this activity even if
        // another instance attached since.
        bindMessageQueue();
        return messageQueue;
    }

    private void bindMessageQueue() {
        // Besides the listener, the queue gets two suppliers: a dispatch gate that is closed while
        // a control call runs, and whether this window is resumed with its panel open.
        messageQueue.attach(this, new ConversationMessageQueue.Listener() {
            @Override public void onStarted(String command) {
                // A message starting supersedes a history restore in progress: the generation bump
                // discards that restore and its lock is released.
                if (conversationHistoryRestoring) {
                    conversationRestoreGeneration++;
                    conversationHistoryRestoring = false;
                    releaseResumedOperation(resumedOperationId);
                }
                secretary.clearClarificationControls();
                // A file bubble is drawn only when the starting text equals the remembered file
                // message; any other text gets a plain user bubble and leaves the file details for
                // their own start.
                if (!activeSentFileName.isBlank()
                        && activeSentFileText.equals(command)) {
                    String fileName = activeSentFileName;
                    String materialId = activeSentFileMaterialId;
                    activeSentFileText = "";
                    activeSentFileName = "";
                    activeSentFileMaterialId = "";
                    secretary.onUserFile(command, fileName, materialId, false);
                } else secretary.onUser(command);
                sizePanel();
            }

            @Override public void onProgress(String status) {
                secretary.setStatus(status, false);
            }

            @Override public void onProcess(List<ProcessStep> steps, boolean complete) {
                secretary.showProcess(steps);
                if (complete) secretary.collapseProcess();
            }

            @Override public void onProcessDelta(int roundIndex, String kind, String text) {
                secretary.showProcessDelta(roundIndex, kind, text);
            }

            // On success the result is shown, the pages reloaded, the pending turn bound, and the
            // profile of a newly created person opened.
            @Override public void onCompleted(String spoken) {
                secretary.onJobFinished(coordinator.lastResult(), spoken);
                sizePanel();
                reloadAfterAssistantWrite();
                AssistantOperationResult result = coordinator.lastResult();
                if (result != null) bindPendingTurn(result.correlationId(), result.turn());
                offerPersonProfile();
            }

            @Override public void onFailed(String message, boolean llmDown) {
                finishQueuedSubmitFailure(message, llmDown, "");
            }

            @Override public void onFailed(String message, boolean llmDown, String errorCode) {
                finishQueuedSubmitFailure(message, llmDown, errorCode);
            }

            @Override public void onInterruptFailed() {
                showHomeMessage(getString(R.string.pending_messages_interrupt_failed), true);
            }
        }, () -> !clarifyBusy,
                () -> isConversationWindow() && activityResumed && panelOpen);
    }

    @Override public void showHomeMessage(String message, boolean failed) {
        // Blank messages are ignored, and a finishing activity shows nothing.
        if (message == null || message.isBlank()) return;
        flash(message, failed);
    }

    @Override public void flash(String message, boolean failed) {
        if (message == null || message.isBlank() || isFinishing()) return;
        View parent = findViewById(R.id.contentHost);
        if (parent == null) return;
        AppNotice.show(this, parent, snackbarAnchor(), message, failed);
    }

    private View snackbarAnchor() {
        // Notices anchor to the panel while it is open, otherwise to the nav bar.
        return panelOpen ? findViewById(R.id.secretaryPanel)
                : findViewById(R.id.homeNav);
    }

    private void restoreClarify() {
        // Checks a saved clarification against the server on io. The result is applied only if the
        // same conversation is shown and neither the saved clarification nor lastTurn has moved to
        // another operation. A still-pending turn is saved again with live data, with its controls
        // offered if the panel is open; otherwise the clarification is cleared.
        ClarifySession pending = session.clarify();
        String conversationId = session.conversationId();
        if (!pending.active()) {
            paintClarifyBanner();
            return;
        }
        io.execute(() -> {
            try {
                AssistantTurnDto activeJob = livePendingTurn(pending);
                boolean restorable = isPendingUserTurn(activeJob);
                ClarifySession live = ClarifySession.fromTurn(pending.jobId, activeJob);
                runOnUiThread(() -> {
                    if (!isFinishing() && conversationId.equals(session.conversationId())) {
                        if (!pending.operationId.equals(session.clarify().operationId)
                                || (lastTurn != null
                                && !pending.operationId.equals(lastTurn.operationId()))) return;
                        if (restorable) {
                            session.saveClarify(live);
                            paintClarifyBanner();
                            if (panelOpen) offerClarificationControls(live.jobId, activeJob);
                        } else {
                            session.clearClarify();
                            paintClarifyBanner();
                        }
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> showHomeMessage(getString(R.string.history_unavailable), true));
            }
        });
    }

    private void paintClarifyBanner() {
        // Both the chrome and the context line depend on clarification and file state, so they are
        // repainted together.
        paintChrome();
        paintSecretaryContext();
    }

    public static void openSecretary(Context context, String text, String contextType, String contextId) {
        openSecretary(context, text, contextType, contextId, "", "");
    }

    public static void openSecretary(Context context, String text,
                                     String contextType, String contextId,
                                     String contextLabel, String contextSummary) {
        // Always targets the conversation window, brought to front. Null text is sent as "", and
        // the extra's presence makes handleSecretaryIntent start a new conversation and submit any
        // non-blank text.
        Intent open = new Intent(context, ConversationWindowActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        open.putExtra(EXTRA_SECRETARY_TEXT, text == null ? "" : text);
        open.putExtra(EXTRA_SECRETARY_CONTEXT_TYPE, contextType);
        open.putExtra(EXTRA_SECRETARY_CONTEXT_ID, contextId);
        open.putExtra("secretaryContextLabel", contextLabel);
        open.putExtra("secretaryContextSummary", contextSummary);
        context.startActivity(open);
    }

    /** Opens the workbench with an editable seed but leaves non-text capture user-initiated. */
    public static void openSecretaryDraft(Context context, String contextType,
                                          String contextId, String contextLabel,
                                          String draft) {
        openSecretaryDraft(context, contextType, contextId, contextLabel, "", draft);
    }

    public static void openSecretaryDraft(Context context, String contextType,
                                          String contextId, String contextLabel,
                                          String contextSummary, String draft) {
        // Same target and flags as openSecretary, but with empty text, so handleSecretaryIntent
        // submits nothing and only seeds the composer from "secretaryPreparedDraft".
        Intent open = new Intent(context, ConversationWindowActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        open.putExtra(EXTRA_SECRETARY_TEXT, "");
        open.putExtra(EXTRA_SECRETARY_CONTEXT_TYPE, contextType);
        open.putExtra(EXTRA_SECRETARY_CONTEXT_ID, contextId);
        open.putExtra("secretaryContextLabel", contextLabel);
        open.putExtra("secretaryContextSummary", contextSummary);
        open.putExtra("secretaryPreparedDraft", draft);
        context.startActivity(open);
    }

    // ── Chat file attachment (staged before the user types the message) ──
    private static final int REQUEST_PICK_CHAT_FILE = 104;

    public boolean hasPendingFile() {
        // True while a file is staged and not yet sent, meaning a name is set and no send is
        // queued. For example, it is true during an upload with nothing sent yet, and false after
        // the user sends during that upload.
        return !pendingFileName.isBlank() && queuedFileSendText == null;
    }

    public void pickFileToSend() {
        // Only one file at a time: a queued send must finish before another file is picked.
        if (queuedFileSendText != null) {
            showHomeMessage(getString(R.string.chat_file_processing_wait), false);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*");
        com.cyrotor.secretary.ui.ExternalActivity.launch(
                this,
                R.string.document_picker_unavailable,
                () -> startActivityForResult(intent, REQUEST_PICK_CHAT_FILE));
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The consent dialog sees every result so it can pick out its own request. A chosen file
        // starts a new upload, replacing any staged one.
        if (noteConsent != null) {
            noteConsent.activityResult(requestCode, resultCode);
        }
        if (requestCode == REQUEST_PICK_CHAT_FILE && resultCode == RESULT_OK
                && data != null && data.getData() != null) {
            Uri uri = data.getData();
            String name = chatFilenameOf(uri);
            startPendingFileUpload(uri, name);
        }
    }

    public void openPendingFile() {
        // Only a ready material can be opened.
        if (pendingFileMaterialId.isBlank()) return;
        startActivity(com.cyrotor.secretary.ui.material.MaterialDetailActivity.intent(
                this, pendingFileMaterialId));
    }

    public void cancelPendingFile() {
        clearPendingFileState();
        paintSecretaryContext();
    }

    private void clearPendingFileState() {
        // Resets the staged file and any queued send; removing all handler callbacks ends a poll
        // loop. The activeSent fields are left alone.
        chatFileHandler.removeCallbacksAndMessages(null);
        pendingFileRequestId = "";
        pendingFileName = "";
        pendingFileMaterialId = "";
        pendingFileStatus = "";
        pendingFileUploading = false;
        queuedFileSendText = null;
        queuedFileSendCustomText = "";
    }

    private void startPendingFileUpload(Uri uri, String name) {
        clearPendingFileState();
        // Each upload gets a new request id, which is also sent to the server with the material.
        String requestId = java.util.UUID.randomUUID().toString();
        pendingFileRequestId = requestId;
        pendingFileName = name;
        pendingFileStatus = getString(R.string.chat_file_uploading);
        pendingFileUploading = true;
        paintSecretaryContext();
        secretary.showKeyboard();
        ApiClient uploadApi = api();
        // The media type is read on the UI thread before the copy and may be null.
        String mediaType = getContentResolver().getType(uri);
        io.execute(() -> {
            File local = null;
            try {
                // Quota is checked before any copy, so an over-quota account does not stage the
                // file. The temporary file is removed in finally whether the upload succeeded or
                // not.
                uploadApi.checkModelQuota();
                local = copyChatUploadUri(uri);
                MaterialTaskDto task = uploadApi.createFileMaterial(
                        local, name, mediaType, "", null, null, requestId);
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed() || !requestId.equals(pendingFileRequestId)) return;
                    handlePendingFileTask(requestId, task);
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed() || !requestId.equals(pendingFileRequestId)) return;
                    failPendingFileUpload(error);
                });
            } finally {
                if (local != null) local.delete();
            }
        });
    }

    private void handlePendingFileTask(String requestId, MaterialTaskDto task) {
        // DOWNLOADABLE with a material id means ready: a queued send goes out at once, otherwise
        // the chip shows ready. FAILED or CANCELLED fails the upload with the server's message or
        // a generic one. Any other status shows processing and polls again after 350 ms, and this
        // code sets no limit on the number of polls.
        MaterialTaskDto.Status status = task.status();
        if (status == MaterialTaskDto.Status.DOWNLOADABLE
                && task.materialId() != null && !task.materialId().isBlank()) {
            pendingFileMaterialId = task.materialId();
            pendingFileUploading = false;
            pendingFileStatus = getString(R.string.chat_file_ready);
            if (queuedFileSendText != null) dispatchQueuedFileSend();
            else paintSecretaryContext();
            return;
        }
        if (status == MaterialTaskDto.Status.FAILED
                || status == MaterialTaskDto.Status.CANCELLED) {
            String message = task.errorMessage() == null ? "" : task.errorMessage().trim();
            failPendingFileUpload(new IllegalStateException(message.isBlank()
                    ? getString(R.string.material_import_failed) : message));
            return;
        }
        pendingFileStatus = getString(R.string.chat_file_processing);
        // While a send is queued the chip is hidden, so only the status field is updated.
        if (queuedFileSendText == null) paintSecretaryContext();
        chatFileHandler.postDelayed(() -> {
            if (!isFinishing() && !isDestroyed() && requestId.equals(pendingFileRequestId)) {
                pollPendingFileTask(requestId, task.id());
            }
        }, 350L);
    }

    private void pollPendingFileTask(String requestId, String taskId) {
        // Each poll fetches the task on io and feeds it back to handlePendingFileTask, which forms
        // the loop; a failed fetch ends it through failPendingFileUpload.
        if (isFinishing() || isDestroyed() || !requestId.equals(pendingFileRequestId)) return;
        ApiClient pollApi = api();
        io.execute(() -> {
            try {
                MaterialTaskDto task = pollApi.materialTask(taskId);
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed() && requestId.equals(pendingFileRequestId)) {
                        handlePendingFileTask(requestId, task);
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed() && requestId.equals(pendingFileRequestId)) {
                        failPendingFileUpload(error);
                    }
                });
            }
        });
    }

    private void dispatchQueuedFileSend() {
        // Values are read before clearPendingFileState erases them. The material id is also
        // attached to the placeholder bubble shown when the send was queued.
        String text = queuedFileSendText;
        String materialId = pendingFileMaterialId;
        ConversationMessageQueue.SendMode mode = queuedFileSendMode;
        clearPendingFileState();
        paintSecretaryContext();
        secretary.attachSentFileMaterialId(materialId);
        messageQueue().add(text, "MATERIAL", materialId, mode);
    }

    private void failPendingFileUpload(Exception error) {
        // A queued send is reported in chat, and the user's typed text goes back into the
        // composer. Otherwise a quota upgrade prompt may take over, and if it does not, a notice
        // is shown. Unreadable files get a fixed message, API errors their own message, and other
        // errors their message or a generic one.
        boolean hadQueuedSend = queuedFileSendText != null;
        String restoredDraft = queuedFileSendCustomText;
        clearPendingFileState();
        paintSecretaryContext();
        String message;
        if (error instanceof SecurityException || error instanceof java.io.FileNotFoundException) {
            message = getString(R.string.selected_file_unreadable);
        } else if (error instanceof ApiClient.ApiErrorException) {
            message = error.getMessage();
        } else message = error.getMessage() == null || error.getMessage().isBlank()
                ? getString(R.string.material_import_failed) : error.getMessage();
        if (hadQueuedSend) {
            secretary.onReply(message, true);
            if (!restoredDraft.isBlank()) secretary.setDraft(restoredDraft);
        } else if (!com.cyrotor.secretary.ui.settings.QuotaUpgradePrompt.showIfNeeded(this, error)) {
            AppNotice.show(this, message, true);
        }
    }

    /** Largest file accepted for a chat upload. */
    private static final long CHAT_FILE_UPLOAD_LIMIT_BYTES = 10L * 1024L * 1024L;

    /** Streams the picked document into private cache without loading it into memory. */
    private File copyChatUploadUri(Uri source) throws Exception {
        // Stages into a directory under the app cache; createTempFile gives each upload its own
        // file name.
        File directory = new File(getCacheDir(), "chat-file-upload");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IllegalStateException("file staging unavailable");
        }
        File target = File.createTempFile("chat-file-", ".upload", directory);
        try (InputStream input = getContentResolver().openInputStream(source);
             OutputStream output = java.nio.file.Files.newOutputStream(target.toPath())) {
            // A null stream from the resolver is treated as an unreadable file.
            if (input == null) throw new java.io.FileNotFoundException("file stream unavailable");
            byte[] buffer = new byte[8192];
            long copied = 0L;
            int read;
            // The limit applies to bytes actually read. With 10 MiB, that is 10,485,760 bytes, a
            // file of 10,485,761 bytes fails on the chunk that crosses the limit. Any failure
            // deletes the partial file before rethrowing.
            while ((read = input.read(buffer)) != -1) {
                if (read == 0) continue;
                copied += read;
                if (copied > CHAT_FILE_UPLOAD_LIMIT_BYTES) {
                    throw new IllegalStateException(getString(R.string.chat_file_too_large));
                }
                output.write(buffer, 0, read);
            }
            return target;
        } catch (Exception error) {
            target.delete();
            throw error;
        }
    }

    private String chatFilenameOf(Uri uri) {
        // Uses the document's display name; a missing, null or blank name, or any failure of the
        // query, gives "file".
        try (android.database.Cursor cursor = getContentResolver().query(
                uri, new String[] {android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (column >= 0 && !cursor.isNull(column) && !cursor.getString(column).isBlank()) {
                    return cursor.getString(column);
                }
            }
        } catch (Exception ignored) {
        }
        return "file";
    }

    public void paintSecretaryContext() {
        // The chip shows the staged file name only while no send is queued. A material context is
        // already shown as the file chip, so its label is not repeated as the conversation
        // context.
        String label = secretaryContextLabel;
        boolean hasMaterialContext = "MATERIAL".equals(secretaryContextType);
        TextView panelTitle = findViewById(R.id.secretaryPanelTitle);
        if (panelTitle != null) panelTitle.setText(R.string.secretary_panel_title);
        secretary.setPendingFile(
                queuedFileSendText == null ? pendingFileName : "", pendingFileStatus);
        secretary.setConversationContext(hasMaterialContext ? "" : label, secretaryContextSummary);
    }

    private void handleSecretaryIntent(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_SECRETARY_TEXT)) return;
        String text = intent.getStringExtra(EXTRA_SECRETARY_TEXT);
        // Every such intent starts a new conversation; the context is set afterwards because the
        // reset clears it.
        startAsNewCommand("");
        secretaryContextType = java.util.Objects.toString(
                intent.getStringExtra(EXTRA_SECRETARY_CONTEXT_TYPE), "");
        secretaryContextId = java.util.Objects.toString(
                intent.getStringExtra(EXTRA_SECRETARY_CONTEXT_ID), "");
        secretaryContextLabel = java.util.Objects.toString(
                intent.getStringExtra("secretaryContextLabel"), "");
        secretaryContextSummary = java.util.Objects.toString(
                intent.getStringExtra("secretaryContextSummary"), "");
        // A concrete material id, meaning not COLLECTION or NEW, becomes a ready staged file so
        // the next message is sent with it, and the material context is cleared. For example, type
        // MATERIAL, id m-1 and label "Report" stage "Report" as ready.
        if ("MATERIAL".equals(secretaryContextType)
                && !secretaryContextId.isBlank()
                && !"COLLECTION".equals(secretaryContextId)
                && !"NEW".equals(secretaryContextId)) {
            // A concrete material context becomes the pending file attachment.
            clearPendingFileState();
            pendingFileMaterialId = secretaryContextId;
            pendingFileName = secretaryContextLabel.isBlank()
                    ? getString(R.string.materials_title) : secretaryContextLabel;
            pendingFileStatus = getString(R.string.chat_file_ready);
            secretaryContextType = "";
            secretaryContextId = "";
            secretaryContextLabel = "";
            secretaryContextSummary = "";
        }
        String preparedDraft = intent.getStringExtra("secretaryPreparedDraft");
        // The extras are removed so a re-delivered intent does nothing.
        intent.removeExtra("secretaryContextLabel");
        intent.removeExtra("secretaryContextSummary");
        intent.removeExtra("secretaryPreparedDraft");
        intent.removeExtra(EXTRA_SECRETARY_TEXT);
        intent.removeExtra(EXTRA_SECRETARY_CONTEXT_TYPE);
        intent.removeExtra(EXTRA_SECRETARY_CONTEXT_ID);
        // With no text the keyboard is shown for typing. The prepared draft is set after opening,
        // and text is submitted last, once the context is in place.
        expandSecretary(text == null || text.isBlank());
        paintSecretaryContext();
        if (preparedDraft != null && !preparedDraft.isBlank()) secretary.setDraft(preparedDraft);
        loadConversationContext();
        if (text != null && !text.isBlank()) submitToSecretary(text);
    }

    public static void resumeOperation(android.content.Context context, String operationId) {
        resumeOperation(context, operationId, "");
    }

    private void loadConversationContext() {
        // Only a concrete matter context gets a summary. A placeholder label is shown at once; the
        // fetched title and summary apply only if the context still names the same matter when
        // they arrive, and failures are only logged.
        if (!"MATTER".equals(secretaryContextType) || secretaryContextId.isBlank()
                || "COLLECTION".equals(secretaryContextId)
                || "NEW".equals(secretaryContextId)) return;
        String matterId = secretaryContextId;
        if (secretaryContextLabel.isBlank()) {
            secretaryContextLabel = getString(R.string.matter_title);
            paintSecretaryContext();
        }
        io.execute(() -> {
            try {
                MatterDto matter = api().matter(matterId);
                String summary = MatterPresentation.contextSummary(this, matter, AccountZones.of(session));
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed() || !"MATTER".equals(secretaryContextType)
                            || !matterId.equals(secretaryContextId)) return;
                    secretaryContextLabel = DisplayText.cleanTechnical(matter.title());
                    secretaryContextSummary = DisplayText.cleanTechnical(summary);
                    paintSecretaryContext();
                });
            } catch (Exception error) {
                Log.w("HomeActivity", "Unable to refresh conversation context", error);
            }
        });
    }

    private void handleConversationInput(Intent intent) {
        // Applies the input sent by conversationWindowIntent. The text, mode and context extras
        // are consumed, and the label and summary are reset because this path carries none.
        if (intent == null || !intent.hasExtra("conversationInput")) return;
        String text = intent.getStringExtra("conversationInput");
        // Opening with the keyboard and no text asks for an idle check of the conversation.
        checkConversationIdleOnOpen = intent.getBooleanExtra("conversationKeyboard", false)
                && (text == null || text.isBlank());
        // A fresh request resets the view without focusing the input.
        if (intent.getBooleanExtra("conversationFresh", false)) {
            resetConversationView(false);
            intent.removeExtra("conversationFresh");
        }
        boolean immediate = intent.getBooleanExtra("conversationImmediate", false);
        intent.removeExtra("conversationImmediate");
        intent.removeExtra("conversationInput");
        secretaryContextType = Objects.toString(intent.getStringExtra(EXTRA_SECRETARY_CONTEXT_TYPE), "");
        secretaryContextId = Objects.toString(intent.getStringExtra(EXTRA_SECRETARY_CONTEXT_ID), "");
        intent.removeExtra(EXTRA_SECRETARY_CONTEXT_TYPE);
        intent.removeExtra(EXTRA_SECRETARY_CONTEXT_ID);
        secretaryContextLabel = "";
        secretaryContextSummary = "";
        paintSecretaryContext();
        // Recovery runs here only if the panel is already open; otherwise expandSecretary triggers
        // it.
        if (checkConversationIdleOnOpen && panelOpen) resumePendingAssistantTasks();
        if (text != null && !text.isBlank()) {
            submitToSecretary(text, immediate
                    ? ConversationMessageQueue.SendMode.IMMEDIATE
                    : ConversationMessageQueue.SendMode.QUEUED);
        }
    }

    /**
     * Opens the conversation window for an operation, holding its navigation
     * lock until the window takes it over.
     */
    public static void resumeOperation(android.content.Context context, String operationId,
                                       String displayLabel) {
        // Returns without launching when the id is blank or the lock is already held. The lock is
        // taken before launching and flagged as acquired so the window adopts it; if starting the
        // activity throws, the lock is released and the error rethrown.
        if (context == null || operationId == null || operationId.isBlank()) return;
        if (!OperationNavigationGate.tryAcquireOperation(
                operationId)) return;
        Intent open = new Intent(context, ConversationWindowActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        open.putExtra(EXTRA_RESUME_OPERATION, operationId);
        open.putExtra("secretaryContextLabel", displayLabel);
        open.putExtra(EXTRA_RESUME_LOCK_ACQUIRED, true);
        try {
            context.startActivity(open);
        } catch (RuntimeException error) {
            OperationNavigationGate.releaseOperation(
                    operationId);
            throw error;
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this intent for later code, such as the keyboard check
        // in expandSecretary.
        setIntent(intent);
        // A replay request drops the current guide, so the next prompt check creates a new one.
        if (intent.getBooleanExtra("firstUseReplay", false)) {
            intent.removeExtra("firstUseReplay");
            if (firstUseGuide != null) firstUseGuide.close();
            firstUseGuide = null;
        }
        // Quick entry commits fragments, so it waits until the home is initialized, resumed and
        // not state-saved; otherwise onResume retries it.
        if (homeInitialized && activityResumed && !getSupportFragmentManager().isStateSaved()) {
            handleQuickEntryIntent(intent);
        }
        handleResumeIntent(intent);
        handleSecretaryIntent(intent);
        handleConversationInput(intent);
        handleWidgetIntent(intent);
        if (isConversationWindow() && intent.getBooleanExtra("conversationKeyboard", false)) {
            intent.removeExtra("conversationKeyboard");
            secretary.showKeyboard();
        }
    }

    private void handleResumeIntent(Intent intent) {
        if (intent == null) return;
        String operationId = intent.getStringExtra(EXTRA_RESUME_OPERATION);
        if (operationId == null || operationId.isBlank()) return;
        // Home mode forwards a copy of the intent, lock flag included, to the window, and strips
        // the extras from its own intent so they are not forwarded twice.
        if (!isConversationWindow()) {
            Intent conversation = new Intent(intent)
                    .setClass(this, ConversationWindowActivity.class);
            conversation.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.removeExtra(EXTRA_RESUME_OPERATION);
            intent.removeExtra(EXTRA_RESUME_LOCK_ACQUIRED);
            startActivity(conversation);
            return;
        }
        boolean lockAcquired = intent.getBooleanExtra(EXTRA_RESUME_LOCK_ACQUIRED, false);
        String displayLabel = intent.getStringExtra("secretaryContextLabel");
        intent.removeExtra("secretaryContextLabel");
        intent.removeExtra(EXTRA_RESUME_OPERATION);
        intent.removeExtra(EXTRA_RESUME_LOCK_ACQUIRED);
        // A repeat for the operation already held is ignored. Otherwise the lock is adopted if the
        // sender took it, or acquired here; if it is held elsewhere, the request is dropped.
        if (resumedOperationId.equals(operationId)
                && OperationNavigationGate.isOperationHeld(operationId)) {
            return;
        }
        if (!lockAcquired && !OperationNavigationGate.tryAcquireOperation(
                operationId)) return;
        resumedOperationId = operationId;
        OperationNavigationGate.markOperationLoading(operationId);
        // The turn is loaded on io and applied only if this operation is still the resumed one, so
        // a newer resume or a release in between discards it.
        io.execute(() -> {
            try {
                AssistantTurnDto turn = api().assistantOperationDto(operationId);
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()
                            || !operationId.equals(resumedOperationId)) return;
                    resumeOperation(operationId, turn, operationId, displayLabel);
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()
                            || !operationId.equals(resumedOperationId)) return;
                    releaseResumedOperation(operationId);
                    showHomeMessage(com.cyrotor.secretary.network.ApiErrorMessages
                            .resolve(this, error), true);
                });
            }
        });
    }

    private void resumeClarify(boolean createCard) {
        // Refreshes the saved clarification from the server. The result applies only for the same
        // conversation and operation; a turn that is no longer pending, lacks identity or names
        // another operation shows a clarify failure. When createCard is set and the turn is not
        // confirmed inline, its card is shown again.
        ClarifySession pending = session.clarify();
        if (!pending.active()) return;
        expandSecretary(false);
        String conversationId = session.conversationId();
        io.execute(() -> {
            try {
                AssistantTurnDto updatedTurn = livePendingTurn(pending);
                runOnUiThread(() -> {
                    if (!acceptsConversationResult(conversationId)
                            || !pending.operationId.equals(session.clarify().operationId)) return;
                    lastTurn = updatedTurn;
                    final String operationId;
                    final Integer version;
                    try {
                        operationId = updatedTurn.operationId();
                        version = updatedTurn.version();
                        if (operationId.isBlank() || version == null
                                || !isPendingUserTurn(updatedTurn)) {
                            throw new IllegalStateException("clarification state is invalid");
                        }
                    } catch (RuntimeException invalid) {
                        showHomeMessage(getString(R.string.clarify_failed), true);
                        return;
                    }
                    if (!pending.operationId.equals(operationId)) {
                        showHomeMessage(getString(R.string.clarify_failed), true);
                        return;
                    }
                    // The saved session is updated with the server's version, code and question,
                    // so the next answer is sent against the current version.
                    pending.version = version;
                    pending.code = updatedTurn.code();
                    pending.question = updatedTurn.message();
                    session.saveClarify(pending);
                    paintClarifyBanner();
                    if (createCard && !SecretaryResultModel.inlineConfirm(updatedTurn)) {
                        showUnderstanding(pending.jobId, updatedTurn);
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (acceptsConversationResult(conversationId)
                            && pending.operationId.equals(session.clarify().operationId)) {
                        showHomeMessage(com.cyrotor.secretary.network.ApiErrorMessages
                                .resolve(this, error), true);
                    }
                });
            }
        });
    }

    /** Reloads the live state of the pending operation. */
    private AssistantTurnDto livePendingTurn(ClarifySession pending) throws Exception {
        // A saved clarification without a usable operation id cannot be reloaded and is reported
        // as history unavailable.
        String operationId = pendingTurnOperationId(pending);
        if (!OperationUi.hasOperation(operationId)) {
            throw new IllegalStateException(getString(R.string.history_unavailable));
        }
        return api().assistantOperationDto(operationId);
    }

    static String pendingTurnOperationId(ClarifySession pending) {
        // Returns the trimmed operation id, or "" when the session is null or has no operation.
        return pending == null || !OperationUi.hasOperation(pending.operationId)
                ? "" : pending.operationId.trim();
    }

    @Override public void startAsNewCommand(String command) {
        // Starts a new session conversation and resets the view, opening the keyboard only when
        // there is no command; a non-blank command is then sent as the first message.
        String grabbed = command == null ? "" : command.trim();
        session.startConversation();
        resetConversationView(grabbed.isBlank());
        if (!grabbed.isBlank()) startNewCommand(grabbed);
    }

    private void resetConversationView(boolean openPanel) {
        // Order matters here. The lock and staged file are released before the view and context
        // are cleared, the saved draft is emptied before expandSecretary can restore it, and the
        // composer is cleared after opening. Voice listeners are then rebound for the new
        // conversation.
        releaseResumedOperationIfIdle();
        clearPendingFileState();
        activeSentFileText = "";
        activeSentFileName = "";
        activeSentFileMaterialId = "";
        secretary.resetConversation();
        secretaryContextType = "";
        secretaryContextId = "";
        secretaryContextLabel = "";
        secretaryContextSummary = "";
        paintSecretaryContext();
        leavePendingForNewConversation();
        session.saveSecretaryDraft("");
        expandSecretary(openPanel);
        secretary.setDraft("");
        secretary.beginNewCommand();
        bindVoiceRecognition();
    }

    private void bindVoiceRecognition() {
        if (!isConversationWindow()) return;
        ConversationRuntime runtime = ConversationRuntime.forAccount(this, session);
        // Voice state for another conversation is shown as cancelled. Otherwise recognizing, error
        // and idle map to started, failed and cancelled.
        runtime.voice.attach(this, state -> {
            if (!session.conversationId().equals(state.conversationId())) {
                secretary.onRecognitionCancelled();
            } else if (state.recognizing()) secretary.onRecognitionStarted();
            else if (!state.error().isBlank()) secretary.onRecognitionFailed(state.error());
            else secretary.onRecognitionCancelled();
        });
    }

    private void leavePendingForNewConversation() {
        // Drops the saved clarification when moving to a new conversation and reloads the today
        // page.
        if (!session.clarify().active()) return;
        session.clearClarify();
        paintClarifyBanner();
        today.reload();
    }

    private void supersedeClarify() {
        // The local clarification is cleared first, then the operation is rejected on the server;
        // a failed rejection only shows a notice and does not restore the clarification.
        ClarifySession pending = session.clarify();
        if (!pending.active()) { paintClarifyBanner(); return; }
        String superseded = pending.jobId;
        String operationId = pending.operationId;
        session.clearClarify();
        paintClarifyBanner();
        io.execute(() -> {
            try {
                api().rejectOperationDto(operationId);
            } catch (Exception ignored) {
                runOnUiThread(() -> showHomeMessage(getString(R.string.reject_failed), true));
            }
        });
    }

    private void startNewCommand(String command) {
        // Used by startAsNewCommand after the view has been reset.
        leavePendingForNewConversation();
        expandSecretary(false);
        secretary.beginNewCommand();
        sendToPipeline(command, false);
    }

    private void sendToPipeline(String command, boolean background) {
        // Uses the three-argument add, so the queue's default mode applies; explicit context wins
        // over the page's context.
        String[] context = secretaryContextId.isBlank()
                ? pageCollectionContext()
                : new String[] {secretaryContextType, secretaryContextId};
        messageQueue().add(command, blankToNull(context[0]), blankToNull(context[1]));
    }

    private String[] pageCollectionContext() {
        // The tools page provides its own context from the selected tool; other pages map through
        // tabCollection.
        if (visible == tools) return tools.conversationContext();
        return tabCollection(visibleTab());
    }

    private String visibleTab() {
        if (visible == tools) return "TOOLS";
        if (visible == people) return "PEOPLE";
        if (visible == me) return "ME";
        return "TODAY";
    }

    private boolean beginAssistantControl() {
        // Allows only one control call at a time. A null run means the coordinator refused to
        // start one, which is reported as still processing. Kicking the queue lets it read the
        // now-closed gate.
        if (clarifyBusy) return false;
        controlRun = coordinator.beginOperation(session.conversationId());
        if (controlRun == null) {
            showHomeMessage(getString(R.string.pending_processing), true);
            return false;
        }
        clarifyBusy = true;
        messageQueue().kick();
        return true;
    }

    private void finishAssistantControl() {
        // Closing the run, reopening the gate and kicking the queue lets messages held back during
        // the call go out.
        if (controlRun != null) controlRun.close();
        controlRun = null;
        clarifyBusy = false;
        messageQueue().kick();
    }

    private AssistantCoordinator.Listener secretaryProcessListener(String conversationId) {
        // The run is captured now, so onAccepted reports to the run this control call began even
        // if controlRun changes later.
        AssistantCoordinator.OperationRun run = controlRun;
        return new AssistantCoordinator.Listener() {
            @Override public void onAccepted(String jobId) {
                // On acceptance the run learns the job id, follow-up notifications are requested
                // and the pages reload; the UI change is skipped if the conversation changed.
                if (run != null) run.accepted(api(), jobId);
                session.notifyBusinessChange();
                FollowUpNotificationWorker.request(HomeActivity.this);
                runOnUiThread(() -> {
                    if (acceptsConversationResult(conversationId)) {
                        secretary.clearClarificationControls();
                    }
                    reloadAfterAssistantWrite();
                });
            }
            @Override public void onProgress(String status) {
                runOnUiThread(() -> {
                    if (acceptsConversationResult(conversationId)) {
                        secretary.setStatus(status == null || status.isBlank()
                                ? getString(R.string.assistant_status_unavailable)
                                : status, false);
                    }
                });
            }
            @Override public void onProcess(List<ProcessStep> steps, boolean collapse) {
                runOnUiThread(() -> {
                    if (!acceptsConversationResult(conversationId)) return;
                    secretary.showProcess(steps);
                    if (collapse) secretary.collapseProcess();
                });
            }
            @Override public void onProcessDelta(int roundIndex, String kind, String text) {
                runOnUiThread(() -> {
                    if (acceptsConversationResult(conversationId)) {
                        secretary.showProcessDelta(roundIndex, kind, text);
                    }
                });
            }
            @Override public void onCompleted(String spoken) {
                // The caller settles the returned turn.
            }
            @Override public void onFailed(String message, boolean llmDown) {
                // The caller settles the failure.
            }
        };
    }
    static String blankToNull(String value) {
        // Turns "" or whitespace into null for the queue, for example the {"", ""} pair from
        // tabCollection.
        return value == null || value.isBlank() ? null : value;
    }

    private void flushPendingMessages() {
        // Lets the queue dispatch anything waiting, for example after resume.
        if (messageQueue != null) messageQueue.kick();
    }

    private void finishQueuedSubmitFailure(String message, boolean llmDown, String errorCode) {
        // No job was accepted for this submission.
        if (coordinator.lastJobId().isBlank()) {
            secretary.onUnacceptedSubmission();
            if ("QUOTA_EXCEEDED".equalsIgnoreCase(errorCode)) {
                finishFailedSubmit(message, llmDown, errorCode);
                return;
            }
            secretary.onReply(message, true);
            return;
        }
        finishFailedSubmit(message, llmDown, errorCode);
    }

    private void finishFailedSubmit(String message, boolean llmDown) {
        finishFailedSubmit(message, llmDown, "");
    }

    private void finishFailedSubmit(String message, boolean llmDown, String errorCode) {
        finishFailedSubmit(message, llmDown, errorCode, coordinator == null ? null : coordinator.lastResult());
    }

    private void finishFailedSubmit(String message, boolean llmDown, String errorCode,
                                    AssistantOperationResult result) {
        // Quota errors show the quota state, with the result if there is one, and skip the reload.
        // A failed turn selected by OperationUi.resumeFailed is reopened through resumeOperation,
        // or reported as failed when it has no correlation id; anything else becomes a plain error
        // reply.
        if ("QUOTA_EXCEEDED".equalsIgnoreCase(errorCode)) {
            if (result == null) secretary.onQuotaExceeded();
            else secretary.onJobFinished(result, message);
            return;
        }
        if (result != null && OperationUi.resumeFailed(
                result.turn().status(), result.turn().operationId())) {
            String correlation = result.correlationId() == null
                    ? "" : result.correlationId().trim();
            if (correlation.isBlank()) {
                secretary.onReply(getString(R.string.process_failed), true);
            } else resumeOperation(correlation, result.turn());
        } else {
            secretary.onReply(message, true);
        }
        reloadAfterAssistantWrite();
    }

    private void cancelClarify() {
        // Rejects the pending operation. Its source text is fetched first, ignoring failures, so
        // after a successful rejection the request can go back into the composer; without that
        // text, a plain rejected notice is shown. The lock is released either way.
        ClarifySession pending = session.clarify();
        if (!pending.active()) { releaseResumedOperationIfIdle(); return; }
        String operationId = pending.operationId;
        io.execute(() -> {
            String authorizedSource = "";
            try {
                AssistantTurnDto activeTurn = api().assistantOperationDto(operationId);
                authorizedSource = activeTurn.sourceText();
            } catch (Exception ignored) {
            }
            String source = authorizedSource;
            try {
                api().rejectOperationDto(operationId);
                runOnUiThread(() -> {
                    releaseResumedOperation(operationId);
                    session.clearClarify();
                    paintClarifyBanner();
                    if (!source.isBlank()) {
                        secretary.setDraft(source);
                        show(secretary);
                        showHomeMessage(getString(R.string.return_to_edit_hint), false);
                    } else {
                        showHomeMessage(getString(R.string.rejected_done), false);
                    }
                });
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    releaseResumedOperation(operationId);
                    showHomeMessage(getString(R.string.reject_failed), true);
                });
            }
        });
    }
    private void applyTurn(String correlationId, AssistantTurnDto result, String spoken) {
        // A null or malformed turn, or a blank correlation id, becomes a process-failed reply plus
        // a reload. A turn carrying a segment starts a new command section first; then the result
        // is shown, the panel resized, the clarification state bound and the pages reloaded.
        if (result == null) {
            secretary.onReply(getString(R.string.process_failed), true);
            reloadAfterAssistantWrite();
            return;
        }
        lastTurn = result;
        final String activeOperationId;
        final OperationStatusDto responseStatus;
        final String providerCode;
        final String message;
        final Integer version;
        try {
            activeOperationId = result.operationId();
            responseStatus = result.status();
            providerCode = result.code();
            message = result.message();
            version = result.version();
            if (activeOperationId.isBlank() || version == null) {
                throw new IllegalStateException("operation identity is missing");
            }
            OperationUi.from(result);
        } catch (RuntimeException malformed) {
            secretary.onReply(getString(R.string.process_failed), true);
            reloadAfterAssistantWrite();
            return;
        }
        session.clarify();
        AssistantOperationResult operationResult;
        try {
            if (correlationId == null || correlationId.isBlank()) {
                throw new IllegalStateException("assistant job id is missing");
            }
            operationResult = new AssistantOperationResult(correlationId.trim(), result);
        } catch (RuntimeException malformed) {
            secretary.onReply(getString(R.string.process_failed), true);
            reloadAfterAssistantWrite();
            return;
        }
        String segment = result.arguments().segment();
        if (!segment.isBlank()) {
            secretary.beginNewCommand(segment);
        }
        secretary.onJobFinished(operationResult, message);
        sizePanel();
        bindPendingTurn(correlationId, result);
        reloadAfterAssistantWrite();
    }

    private void bindPendingTurn(String correlationId, AssistantTurnDto result) {
        // Clarify and confirm turns become the saved clarification, keyed by the trimmed job id.
        // Inline confirmations keep the controls cleared, while others show the panel and offer
        // controls. Other turns clear the saved clarification and may offer optional refinements.
        if (isPendingUserTurn(result)) {
            ClarifySession pending = new ClarifySession();
            // The job id check comes after the pending check, so a blank id only matters for a
            // turn that needs the user.
            if (correlationId == null || correlationId.isBlank()) {
                // A pending turn without a job id cannot be resumed.
                session.clearClarify();
                paintClarifyBanner();
                secretary.onReply(getString(R.string.process_failed), true);
                reloadAfterAssistantWrite();
                return;
            }
            pending.jobId = correlationId.trim();
            pending.operationId = result.operationId();
            pending.version = result.version();
            pending.question = result.message();
            pending.code = result.code();
            session.saveClarify(pending);
            paintClarifyBanner();
            if (SecretaryResultModel.inlineConfirm(result)) {
                secretary.clearClarificationControls();
            } else {
                show(secretary);
                offerClarificationControls(correlationId, result);
            }
        } else {
            secretary.clearClarificationControls();
            session.clearClarify();
            paintClarifyBanner();
            if (SecretaryResultModel.hasOptionalRefine(result)) offerOptionalClarification(result);
        }
    }

    private void offerUnderstanding() {
        // Saves the last result as the clarification when it still needs the user, and shows its
        // card if the panel is open. Optional refinements return early and inline confirmations
        // get no card. A blank operation or job id is reported as a failure.
        AssistantOperationResult submission = coordinator == null ? null : coordinator.lastResult();
        if (submission == null) {
            showHomeMessage(getString(R.string.process_failed), true);
            return;
        }
        final String correlationId;
        final AssistantTurnDto actions;
        try {
            AssistantTurnDto result = submission.turn();
            if (SecretaryResultModel.hasOptionalRefine(result)) return;
            if (!isPendingUserTurn(result)) return;
            correlationId = submission.correlationId();
            String operationId = result.operationId();
            if (operationId.isBlank()) {
                throw new IllegalStateException("assistant result is missing operation id");
            }
            if (correlationId.isBlank()) {
                throw new IllegalStateException("assistant job is missing id");
            }
            actions = result;
            session.saveClarify(ClarifySession.fromTurn(correlationId, result));
            paintClarifyBanner();
            if (SecretaryResultModel.inlineConfirm(result)) return;
            if (panelOpen) showUnderstanding(correlationId, actions);
        } catch (RuntimeException malformed) {
            showHomeMessage(getString(R.string.process_failed), true);
        }
    }

    private void offerPersonProfile() {
        // Opens the profile of a person the last result created; a malformed result is reported
        // instead.
        AssistantOperationResult submission = coordinator == null ? null : coordinator.lastResult();
        if (submission == null) return;
        try {
            openPersonProfile(submission.turn());
        } catch (RuntimeException malformed) {
            showHomeMessage(getString(R.string.process_failed), true);
        }
    }

    private void openPersonProfile(AssistantTurnDto result) {
        // Only a PERSON_CREATED turn opens a profile, using the result id; a blank id is reported
        // as a failure.
        if (result == null || !"PERSON_CREATED".equals(result.code())) return;
        AssistantTurnResultDto resultData = result.result();
        String matterId = resultData == null ? "" : resultData.id();
        if (matterId.isBlank()) {
            showHomeMessage(getString(R.string.process_failed), true);
            return;
        }
        PersonProfileActivity.open(this, matterId);
    }

    private void submitInlineClarification(String correlationId, String operationId,
                                           String refinement, String option,
                                           java.util.Map<String, String> values,
                                           Consumer<Boolean> callback) {
        // The callback receives true only when the answer was applied. A busy control call, or a
        // clarification that no longer matches, gives false, and the mismatch case also resyncs
        // through resumeClarify.
        if (clarifyBusy) {
            if (callback != null) callback.accept(false);
            return;
        }
        ClarifySession pending = session.clarify();
        if (!pending.active() || !operationId.equals(pending.operationId)) {
            if (callback != null) callback.accept(false);
            resumeClarify(true);
            return;
        }
        if (!beginAssistantControl()) {
            if (callback != null) callback.accept(false);
            return;
        }
        String selectedPlan = refinement == null ? "" : refinement.trim();
        // The version the user answered is sent with the answer. The reply is marked submitted
        // before the call and unmarked if the call fails.
        int submittedVersion = pending.version;
        String ownerConversation = session.conversationId();
        ConversationRuntime runtime = ConversationRuntime.forAccount(this, session);
        runtime.markPendingReplySubmitted(operationId, submittedVersion);
        session.notifyBusinessChange();
        AssistantCoordinator.Listener listener = secretaryProcessListener(ownerConversation);
        runOnUiThread(() -> secretary.beginProcess());
        io.execute(() -> {
            try {
                AssistantTurnDto next = api().clarifyOperationControlsDto(operationId,
                        submittedVersion, selectedPlan, option,
                        values == null ? java.util.Collections.emptyMap() : values, listener);
                runOnUiThread(() -> {
                    finishAssistantControl();
                    // A result for a conversation or clarification that changed meanwhile only
                    // triggers a reload.
                    if (!acceptsConversationResult(ownerConversation)
                            || !operationId.equals(session.clarify().operationId)) {
                        reloadAfterAssistantWrite();
                        return;
                    }
                    if (callback != null) callback.accept(true);
                    applyTurn(correlationId, next, null);
                });
            } catch (Exception error) {
                runtime.unmarkPendingReplySubmitted(operationId, submittedVersion);
                session.notifyBusinessChange();
                String failure = error.getMessage();
                // A stale answer is recognized by "OPERATION_STALE" in the error message. The
                // latest turn is then fetched: if it is no longer pending it is applied; otherwise
                // the session takes its version and question and the card is shown again with a
                // stale notice. If that fetch fails, the original error is reported.
                if (failure != null && failure.contains("OPERATION_STALE")) {
                    try {
                        AssistantTurnDto fresh = api().assistantOperationDto(operationId);
                        runOnUiThread(() -> {
                            finishAssistantControl();
                            if (!acceptsConversationResult(ownerConversation)
                                    || !operationId.equals(session.clarify().operationId)) {
                                reloadAfterAssistantWrite();
                                return;
                            }
                            if (callback != null) callback.accept(false);
                            if (!isPendingUserTurn(fresh)) {
                                applyTurn(correlationId, fresh, null);
                                return;
                            }
                            lastTurn = fresh;
                            ClarifySession current = session.clarify();
                            current.version = fresh.version();
                            current.question = fresh.message();
                            session.saveClarify(current);
                            secretary.onReply(getString(R.string.clarify_stale), true);
                            showUnderstanding(correlationId, fresh);
                        });
                        return;
                    } catch (Exception ignored) {
                        // Report the original stale error below.
                    }
                }
                String message = com.cyrotor.secretary.SecretaryApp.failureCopy(error);
                runOnUiThread(() -> {
                    finishAssistantControl();
                    if (!acceptsConversationResult(ownerConversation)
                            || !operationId.equals(session.clarify().operationId)) return;
                    if (callback != null) callback.accept(false);
                    secretary.onReply(message, true);
                });
            }
        });
    }

    private void showUnderstanding(String correlationId, AssistantTurnDto result) {
        // Shows a clarification or confirmation card in the panel and binds it as pending; any
        // other turn, or one for which safeToActOn() returns false, is reported as a failure. The
        // operation's navigation lock is released once the card is up.
        if (result == null || !result.safeToActOn() || !isPendingUserTurn(result)) {
            showHomeMessage(getString(R.string.process_failed), true);
            return;
        }
        String jobId = correlationId == null || correlationId.isBlank()
                ? result.operationId()
                : correlationId.trim();
        lastTurn = result;
        show(secretary);
        secretary.onJobFinished(
                new AssistantOperationResult(jobId, result), result.message());
        bindPendingTurn(jobId, result);
        releaseResumedOperation(result.operationId());
    }

    private void offerClarificationControls(String correlationId,
            AssistantTurnDto activeTurn) {
        if (activeTurn == null) return;
        // An authorization card takes precedence: the user is asked to allow reading notes, and
        // the other cards are not offered.
        java.util.Optional<com.cyrotor.secretary.assistant.AssistantActionCardDto> authorization =
                activeTurn.cards().stream().filter(card -> card.kind()
                        == com.cyrotor.secretary.assistant.AssistantActionCardDto.Kind.AUTHORIZE).findFirst();
        if (authorization.isPresent()) {
            secretary.offerNoteAuthorization(() -> authorizeNoteRead(
                    correlationId, activeTurn, authorization.get().resultId()));
            return;
        }
        secretary.offerClarificationControls(
                activeTurn.cards(),
                (refinement, option, values, callback) -> submitInlineClarification(
                        correlationId, activeTurn.operationId(), refinement,
                        option, values, callback));
    }

    private void authorizeNoteRead(String correlationId, AssistantTurnDto activeTurn,
            String period) {
        // Allows one consent dialog at a time and none during a control call. After acceptance,
        // the authorized continuation runs as a control call; a failure shows its message and
        // refreshes the clarification without showing the card again. The dialog's close callback
        // sets noteConsent back to null.
        if (noteConsent != null || clarifyBusy) return;
        String ownerConversation = session.conversationId();
        noteConsent = new NoteConsentDialog(this, session, io, period,
                activeTurn.operationId(), activeTurn.version(), accepted -> {
                    if (!acceptsConversationResult(ownerConversation)
                            || !beginAssistantControl()) return;
                    secretary.clearClarificationControls();
                    secretary.beginProcess();
                    AssistantCoordinator.Listener listener =
                            secretaryProcessListener(ownerConversation);
                    io.execute(() -> {
                        try {
                            AssistantTurnDto next = session.api()
                                    .awaitAuthorizedNotes(accepted, listener);
                            runOnUiThread(() -> {
                                finishAssistantControl();
                                if (acceptsConversationResult(ownerConversation)) {
                                    applyTurn(correlationId, next, null);
                                }
                            });
                        } catch (Exception error) {
                            runOnUiThread(() -> {
                                finishAssistantControl();
                                if (acceptsConversationResult(ownerConversation)) {
                                    secretary.onReply(
                                            com.cyrotor.secretary.SecretaryApp.failureCopy(error),
                                            true);
                                    resumeClarify(false);
                                }
                            });
                        }
                    });
                }, () -> noteConsent = null);
        noteConsent.show();
    }

    @Override protected void onStop() {
        // The dialog is told about onStop before the activity stops.
        if (noteConsent != null) noteConsent.onStop();
        super.onStop();
    }

    private void offerOptionalClarification(AssistantTurnDto result) {
        if (result == null) {
            showHomeMessage(getString(R.string.process_failed), true);
            return;
        }
        // Only optional and REFINE cards are offered. A selection is turned into a spoken message
        // and sent as an ordinary user message; an empty one reports false to the callback.
        secretary.offerClarificationControls(result.cards().stream()
                .filter(card -> Boolean.TRUE.equals(card.optional())
                        || card.kind() == com.cyrotor.secretary.assistant.AssistantActionCardDto.Kind.REFINE)
                .toList(), (refinement, option, values, callback) -> {
                    String optionalMessage = com.cyrotor.secretary.assistant
                            .ClarificationControlPolicy.spokenSelection(
                                    result.cards(), refinement, values);
                    if (optionalMessage.isBlank()) {
                        if (callback != null) callback.accept(false);
                        return;
                    }
                    submitToSecretary(optionalMessage);
                    if (callback != null) callback.accept(true);
                });
    }

    private String receiptMessage(AssistantTurnDto result, String spoken) {
        // Builds the user-facing text from the turn message, then each distinct non-blank item
        // receipt on its own line, then the first card's next step when it is a RESULT card and
        // not already in the text. For example, "Saved" with receipts "Saved" and "Added 2 items"
        // gives "Saved\nAdded 2 items". A blank final text throws.
        if (result == null) {
            throw new IllegalStateException("assistant receipt is missing");
        }
        String message = DisplayText.userFacing(result.message());
        if (!result.actionReceipts().isEmpty()) {
            StringBuilder itemized = new StringBuilder();
            for (ActionReceiptDto receipt : result.actionReceipts()) {
                String itemMessage = DisplayText.userFacing(
                        OperationUi.itemReceipt(receipt.message(), receipt.statusLabel()));
                if (!itemMessage.isBlank() && !itemMessage.equals(message)) {
                    itemized.append('\n').append(itemMessage);
                }
            }
            if (itemized.length() > 0) message += itemized;
        }
        if (!result.cards().isEmpty()) {
            AssistantActionCardDto card = result.cards().get(0);
            String nextStep = card.nextStep();
            String followUpLabel = card.followUpLabel();
            String displayedNext = OperationUi.withNextStep(nextStep, followUpLabel);
            if (card.kind() == AssistantActionCardDto.Kind.RESULT && !displayedNext.isBlank()
                    && (message == null || !message.contains(displayedNext))) {
                String prefix = message == null || message.isBlank() ? "" : message + "\n";
                message = prefix + getString(R.string.next_step) + "：" + displayedNext;
            }
        }
        String result_ = DisplayText.userFacing(message);
        if (result_.isBlank()) {
            throw new IllegalStateException("assistant receipt message is missing");
        }
        return result_;
    }

    private void paintHomeAction(Fragment page) {
        // Shows the reminder actions only on today (repainting the quiet state), the archive
        // button only on people and the tool switch only on tools. The action button is add on
        // people, scan on me and hidden elsewhere; enrich is always hidden here.
        ImageButton action = findViewById(R.id.homeAction);
        ImageButton enrich = findViewById(R.id.homeEnrich);
        boolean remindersPage = page == today;
        findViewById(R.id.homeReminderActions).setVisibility(remindersPage
                ? View.VISIBLE : View.GONE);
        if (remindersPage) paintQuietButton();
        findViewById(R.id.homeArchive).setVisibility(page == people ? View.VISIBLE : View.GONE);
        findViewById(R.id.homeToolSwitch).setVisibility(page == tools ? View.VISIBLE : View.GONE);
        enrich.setVisibility(View.GONE);
        if (page == people) {
            action.setVisibility(View.VISIBLE);
            action.setImageResource(R.drawable.ic_add);
            action.setContentDescription(getString(R.string.add_contact));
        } else if (page == me) {
            action.setVisibility(View.VISIBLE);
            action.setImageResource(R.drawable.ic_scan);
            action.setContentDescription(getString(R.string.notice_scan));
        } else if (page == tools) {
            action.setVisibility(View.GONE);
        } else {
            action.setVisibility(View.GONE);
        }
    }

    public void enableRingingFromTip() {
        setRinging(true);
    }

    /** Toggles reminder ringing for the current account. */
    private void toggleRinging() {
        // Flips the ringing state currently stored for this account.
        setRinging(!ReminderRinging.enabled(this, session.accountId()));
    }

    private void setRinging(boolean enabled) {
        // The button is disabled while saving. Results apply only if the same account is still
        // signed in: a required permission opens the setup screen, and a saved change shows a
        // confirmation. The button is re-enabled in every case unless the activity was destroyed.
        String accountId = session.accountId();
        View button = findViewById(R.id.homeRinging);
        button.setEnabled(false);
        io.execute(() -> {
            try {
                ReminderRinging.Result result = ReminderRinging.set(
                        getApplicationContext(), accountId, enabled);
                runOnUiThread(() -> {
                    if (isDestroyed() || isFinishing()
                            || !accountId.equals(session.accountId())) return;
                    paintRingingButton();
                    if (today != null) today.paintWorkbenchTip();
                    if (result == ReminderRinging.Result.PERMISSION_REQUIRED) {
                        startActivity(ReminderRingingSetupActivity.intent(this, accountId));
                    } else if (result == ReminderRinging.Result.SAVED) {
                        com.cyrotor.secretary.ui.AppNotice.show(this,
                                getString(ReminderRinging.confirmation(enabled)), false);
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (!isDestroyed()) showHomeMessage(
                            getString(R.string.setting_failed), true);
                });
            } finally {
                runOnUiThread(() -> { if (!isDestroyed()) button.setEnabled(true); });
            }
        });
    }

    private void paintRingingButton() {
        // The activated state and description follow the stored ringing setting.
        boolean enabled = ReminderRinging.enabled(this, session.accountId());
        ImageButton button = findViewById(R.id.homeRinging);
        button.setActivated(enabled);
        button.setContentDescription(getString(ReminderRinging.description(enabled)));
    }

    /** Quiet hours stay configurable even while currently suppressing delivery. */
    private void editQuietHours() {
        // Ignored while a quiet-mode save is pending. If quiet hours were active when editing
        // began and a new end exists after saving, quiet mode is applied again until that end;
        // otherwise the button is repainted.
        if (pendingQuietMode != null) return;
        boolean editingActiveQuiet = session.inQuietHours(Instant.now());
        QuietHoursEditor.show(this, session, io, () -> {
            Instant quietEnd = session.configuredQuietEnd(Instant.now());
            if (editingActiveQuiet && quietEnd != null) {
                updateQuietMode(true, quietEnd);
            } else {
                paintQuietButton();
            }
        });
    }

    /** Saves quiet mode on the server, then stores the result locally. */
    private void updateQuietMode(boolean enabled, Instant until) {
        // Allows one save at a time. The requested state is painted at once and both quiet
        // controls are disabled; the state the server returns, not the request, is what is stored
        // locally.
        if (pendingQuietMode != null) return;
        pendingQuietMode = enabled;
        String accountId = session.accountId();
        findViewById(R.id.homeQuietMode).setEnabled(false);
        findViewById(R.id.homeQuietStatus).setEnabled(false);
        paintQuietButton();
        io.execute(() -> {
            try {
                AccountPreferencesDto.QuietMode server = session.api()
                        .setQuietMode(enabled, until);
                session.saveQuietMode(
                        accountId, server.quiet(), server.until());
                runOnUiThread(() -> finishQuietModeUpdate(accountId, enabled, true));
            } catch (Exception error) {
                runOnUiThread(() -> finishQuietModeUpdate(accountId, enabled, false));
            }
        });
    }

    private void finishQuietModeUpdate(String accountId, boolean target, boolean success) {
        // pendingQuietMode is cleared before the destroyed and account checks, so a later save is
        // never blocked. Success shows the new quiet label or the "off" text.
        pendingQuietMode = null;
        if (isDestroyed() || isFinishing() || !accountId.equals(session.accountId())) return;
        findViewById(R.id.homeQuietMode).setEnabled(true);
        findViewById(R.id.homeQuietStatus).setEnabled(true);
        paintQuietButton();
        if (success) {
            com.cyrotor.secretary.ui.AppNotice.show(this,
                    target ? session.quietHoursLabel(Instant.now())
                            : getString(R.string.quiet_mode_off), false);
        } else showHomeMessage(getString(R.string.setting_failed), true);
    }

    private void paintQuietButton() {
        // Shows the quiet label and state, using the pending request while a save runs. A repaint
        // is scheduled for the next quiet boundary, at least 1 ms away: a boundary 90 seconds off
        // posts a 90,000 ms delay. Nothing is scheduled while paused.
        paintRingingButton();
        ImageButton button = findViewById(R.id.homeQuietMode);
        Instant now = Instant.now();
        String status = session.quietHoursLabel(now);
        boolean active = pendingQuietMode == null ? !status.isEmpty() : pendingQuietMode;
        TextView statusView = findViewById(R.id.homeQuietStatus);
        statusView.setText(status);
        statusView.setVisibility(active && !status.isEmpty()
                ? View.VISIBLE : View.GONE);
        button.setActivated(active);
        button.setContentDescription(getString(active
                ? R.string.quiet_mode_disable : R.string.quiet_mode_enable));
        View root = getWindow().getDecorView();
        root.removeCallbacks(quietBoundaryRefresh);
        Instant next = session.nextQuietHoursTransition(now);
        if (activityResumed && next != null) {
            root.postDelayed(quietBoundaryRefresh,
                    Math.max(1, next.toEpochMilli() - System.currentTimeMillis()));
        }
    }

    @Override public void openPeopleTool() {
        PeopleToolActivity.open(this);
    }

    @Override public void preferClarifyNext() {
        expandSecretary(true);
    }

    /**
     * A null version counts as 0, and a non-positive version or blank operation id is rejected
     * before any call. The confirmation sends the turn's confirmation action ids with its version;
     * the reply is marked submitted first and unmarked if the call fails.
     */
    @Override public void confirmSecretaryJob(AssistantOperationResult submittedJob) {
        String operationId;
        int version;
        // Confirmation is only valid against the exact operation projection
        // currently shown. Never fall back to the active clarification state.
        if (submittedJob == null) {
            showHomeMessage(getString(R.string.process_failed), true);
            return;
        }
        AssistantTurnDto actions = submittedJob.turn();
        try {
            operationId = actions.operationId();
            version = actions.version() == null ? 0 : actions.version();
            if (operationId.isBlank() || version <= 0) {
                throw new IllegalStateException("assistant operation identity is invalid");
            }
        } catch (RuntimeException malformed) {
            showHomeMessage(getString(R.string.process_failed), true);
            return;
        }
        String correlation = submittedJob.correlationId();
        final String op = operationId;
        final int ver = version;
        if (!beginAssistantControl()) return;
        String ownerConversation = session.conversationId();
        ConversationRuntime runtime = ConversationRuntime.forAccount(this, session);
        runtime.markPendingReplySubmitted(op, ver);
        session.notifyBusinessChange();
        AssistantCoordinator.Listener listener = secretaryProcessListener(ownerConversation);
        runOnUiThread(() -> secretary.beginProcess());
        io.execute(() -> {
            try {
                AssistantTurnDto next = session.api().confirmOperationDto(
                        op, ver, SecretaryResultModel.confirmationActionIds(actions),
                        java.util.Collections.emptyMap(), listener);
                // Anything other than a COMPLETED turn accepted by safeToActOn() counts as
                // failure, which restores the confirmation card and shows the error.
                requireCompletedTurn(next, "confirm operation");
                runOnUiThread(() -> {
                    finishAssistantControl();
                    if (!acceptsConversationResult(ownerConversation)) {
                        reloadAfterAssistantWrite();
                        return;
                    }
                    applyTurn(correlation, next, "");
                    openPersonProfile(next);
                });
            } catch (Exception error) {
                runtime.unmarkPendingReplySubmitted(op, ver);
                session.notifyBusinessChange();
                runOnUiThread(() -> {
                    finishAssistantControl();
                    if (!acceptsConversationResult(ownerConversation)) return;
                    String message = com.cyrotor.secretary.SecretaryApp.failureCopy(error);
                    secretary.restoreConfirmationCard(submittedJob);
                    secretary.onReply(message, true);
                    showHomeMessage(message, true);
                });
            }
        });
    }

    @Override public void undoSecretaryJob(AssistantOperationResult submittedJob) {
        // Undo needs only the operation id. Success requires the server to return the same
        // operation as CANCELLED, and the pages reload after a success even if the conversation
        // changed. A CONVERSATION_FILE_ROLLBACK_LOCKED error also locks rollback in the view,
        // besides showing the message.
        String operationId;
        if (submittedJob == null) {
            showHomeMessage(getString(R.string.undo_failed), true);
            return;
        }
        AssistantTurnDto actions = submittedJob.turn();
        try {
            operationId = actions.operationId();
            if (operationId.isBlank()) {
                throw new IllegalStateException("assistant operation id is missing");
            }
        } catch (RuntimeException malformed) {
            showHomeMessage(getString(R.string.undo_failed), true);
            return;
        }
        final String op = operationId;
        String ownerConversation = session.conversationId();
        io.execute(() -> {
            try {
                AssistantTurnDto next = session.api().undoOperationDto(op);
                requireCancelledTurn(next, op, "undo operation");
                runOnUiThread(() -> {
                    if (acceptsConversationResult(ownerConversation)) {
                        secretary.onJobFinished(new AssistantOperationResult(submittedJob.correlationId(), next), next.message());
                        showHomeMessage(getString(R.string.undo_understanding), false);
                    }
                    reloadAfterAssistantWrite();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (acceptsConversationResult(ownerConversation)) {
                        // Rollback past the latest file is locked; reflect
                        // that in the conversation.
                        if (error instanceof ApiClient.ApiErrorException api
                                && "CONVERSATION_FILE_ROLLBACK_LOCKED".equals(api.code())) {
                            secretary.lockRollbackUpToLatestFile();
                        }
                        showHomeMessage(
                                com.cyrotor.secretary.network.ApiErrorMessages.resolve(this, error),
                                true);
                    }
                });
            }
        });
    }

    private void requireCompletedTurn(AssistantTurnDto result,
            String action) {
        // Throws, naming the action and adding the server message if there is one, unless the turn
        // is COMPLETED and accepted by safeToActOn().
        if (result == null || !result.safeToActOn()
                || result.status() != OperationStatusDto.COMPLETED) {
            String message = result == null ? "" : result.message();
            throw new IllegalStateException(action + " did not complete"
                    + (message.isBlank() ? "" : ": " + message));
        }
    }

    private void requireCancelledTurn(AssistantTurnDto result,
                                      String expectedOperationId, String action) {
        // Throws unless the turn is the expected operation and its status is CANCELLED.
        if (result == null || expectedOperationId == null
                || expectedOperationId.isBlank()
                || !expectedOperationId.equals(result.operationId())
                || result.status() != OperationStatusDto.CANCELLED) {
            throw new IllegalStateException(action + " did not complete");
        }
    }

    @Override public void openSecretaryDetail(String operationId,
                                              String detailType, String detailId,
                                              String title) {
        // Locks the operation, then the detail page key; if the second lock fails, the first is
        // released and nothing opens. Both locks are marked loading and kept until the next
        // onResume, while a missing route or a launch failure releases them at once.
        if (operationId == null || operationId.isBlank()) {
            showHomeMessage(getString(R.string.history_unavailable), true);
            return;
        }
        if (!com.cyrotor.secretary.ui.today.DetailRoutes.canOpen(detailType, detailId)) {
            showHomeMessage(getString(R.string.history_unavailable), true);
            return;
        }
        String detailKey = OperationNavigationGate.detailKey(
                detailType, detailId);
        if (!operationId.isBlank()
                && !OperationNavigationGate.tryAcquireOperation(operationId)) {
            return;
        }
        if (!detailKey.isBlank()
                && !OperationNavigationGate.tryAcquire(detailKey)) {
            if (!operationId.isBlank()) {
                OperationNavigationGate.releaseOperation(operationId);
            }
            return;
        }
        openedResultOperationId = operationId;
        openedResultDetailKey = detailKey;
        if (!operationId.isBlank()) {
            OperationNavigationGate.markOperationLoading(operationId);
        }
        if (!detailKey.isBlank()) {
            OperationNavigationGate.markLoading(detailKey);
        }
        try {
            if (!com.cyrotor.secretary.ui.today.DetailRoutes.open(this, detailType, detailId, title)) {
                throw new IllegalStateException("assistant result has no detail route");
            }
        } catch (RuntimeException malformed) {
            releaseOpenedResultNavigation();
            showHomeMessage(getString(R.string.history_unavailable), true);
        }
    }

    private static String requiredText(JSONObject value, String key) {
        // Returns the trimmed string; a missing, null, non-string or blank value throws an error
        // that names the key.
        if (value == null || !value.has(key) || value.isNull(key)
                || !(value.opt(key) instanceof String text) || text.isBlank()) {
            throw new IllegalStateException("assistant response field is invalid: " + key);
        }
        return text.trim();
    }

    private static String optionalText(JSONObject value, String key) {
        // An absent or null value gives ""; a non-string value throws.
        if (value == null || !value.has(key) || value.isNull(key)) return "";
        if (!(value.opt(key) instanceof String text)) {
            throw new IllegalStateException("assistant response field is invalid: " + key);
        }
        return text.trim();
    }

    private static int requiredVersion(JSONObject value, String key) {
        // Accepts only whole numbers from 1 to Integer.MAX_VALUE: 3 and 3.0 give 3, while 2.5, 0
        // and 2147483648 throw.
        if (value == null || !value.has(key) || value.isNull(key)
                || !(value.opt(key) instanceof Number number)) {
            throw new IllegalStateException("assistant response field is invalid: " + key);
        }
        if (number.doubleValue() != number.longValue()
                || number.longValue() < 1L
                || number.longValue() > Integer.MAX_VALUE) {
            throw new IllegalStateException("assistant response field is invalid: " + key);
        }
        return number.intValue();
    }

    private static JSONArray optionalArray(JSONObject value, String key) {
        // An absent or null value gives null; a present value that is not an array throws.
        if (value == null || !value.has(key) || value.isNull(key)) return null;
        JSONArray values = value.optJSONArray(key);
        if (values == null) {
            throw new IllegalStateException("assistant response field is invalid: " + key);
        }
        return values;
    }

    private static boolean isPendingUserTurn(AssistantTurnDto activeJob) {
        // A turn is pending when its status maps to CLARIFY or CONFIRM, meaning the user must act;
        // null is not pending.
        if (activeJob == null) return false;
        OperationUi ui = activeJob.status().operationUi();
        return ui == OperationUi.CLARIFY || ui == OperationUi.CONFIRM;
    }

    @Override protected void onDestroy() {
        // Releases what the activity holds: upload polls, the consent dialog, listeners, timers,
        // both kinds of navigation locks, voice controllers and the queue listener. shutdownNow
        // interrupts recovery, while io is only shut down, so tasks already queued there still run
        // and post results back.
        chatFileHandler.removeCallbacksAndMessages(null);
        if (noteConsent != null) noteConsent.close();
        activityResumed = false;
        getWindow().getDecorView().removeCallbacks(quietBoundaryRefresh);
        if (session != null) {
            session.prefs().unregisterOnSharedPreferenceChangeListener(quietSettingsChanged);
        }
        View root = findViewById(R.id.homeRoot);
        if (root != null) root.removeCallbacks(initializeHomeTask);
        releaseResumedOperation(resumedOperationId);
        releaseOpenedResultNavigation();
        View decor = getWindow().getDecorView();
        decor.removeCallbacks(flushPendingUnderstandingTask);
        decor.removeCallbacks(entryPromptTask);
        if (firstUseGuide != null) firstUseGuide.close();
        if (voice != null) voice.destroy();
        if (session != null) {
            ConversationRuntime.forAccount(this, session).voice.detach(this);
        }
        if (messageQueue != null) {
            messageQueue.detach(this);
        }
        assistantRecovery.shutdownNow();
        io.shutdown();
        super.onDestroy();
    }

}
