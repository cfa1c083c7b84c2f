/*
 * Shows one person's profile screen: it loads the person and any open assistant turn for that
 * person off the main thread, binds the header, profile fields and pending-operation state, then
 * fills special dates, a cycle estimate and memory lists with further background loads. All
 * network calls go through one single-thread executor, so they run one at a time in the order they
 * are queued, and results that change the screen are posted back with runOnUiThread. The
 * special-date, cycle and memory results compare the id they loaded with personId and are dropped
 * when the activity is finishing, destroyed or showing another person. The overflow menu starts
 * edit, enrichment, archive, restore and permanent-delete actions; archive and restore end in a
 * fresh refresh, while a successful permanent delete sets RESULT_OK and closes the screen.
 */
package com.cyrotor.secretary.ui.people;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.assistant.AssistantTurnDto;
import com.cyrotor.secretary.assistant.OperationUi;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.dto.EventMemoryDto;
import com.cyrotor.secretary.network.dto.MemoryFactDto;
import com.cyrotor.secretary.network.dto.OccasionDto;
import com.cyrotor.secretary.network.dto.PersonDto;
import com.cyrotor.secretary.network.dto.PrivateCycleDto;
import com.cyrotor.secretary.network.dto.SelfMemoryDto;
import com.cyrotor.secretary.network.dto.SpecialDateDto;
import com.cyrotor.secretary.people.BirthdayDisplay;
import com.cyrotor.secretary.people.RelationshipLabels;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.ConfirmAction;
import com.cyrotor.secretary.ui.DisplayText;
import com.cyrotor.secretary.ui.life.DecideDetailActivity;
import com.cyrotor.secretary.ui.life.EventMemoryStatusDto;
import com.cyrotor.secretary.ui.life.LifeLabels;
import com.cyrotor.secretary.ui.privatecycle.PrivateCycleDetailActivity;
import com.cyrotor.secretary.ui.privatecycle.PrivateCyclePresentation;
import com.cyrotor.secretary.ui.today.DetailResumeGate;
import com.cyrotor.secretary.ui.today.OccasionDetailActivity;
import com.cyrotor.secretary.ui.today.PendingOperationCoordinator;
import com.cyrotor.secretary.ui.today.PendingOperationUiModel;
import com.cyrotor.secretary.ui.today.TodayCardActions;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class PersonProfileActivity extends LockedActivity {
    /**
     * Intent extra key that carries the person id; open() always writes it trimmed, and onCreate
     * trims it again because other callers may start this activity directly.
     */
    public static final String EXTRA_ID = "id";
    /**
     * One background thread for every API call here, so refresh, special dates, cycle estimate and
     * memories never run at once and execute in submission order; it is shut down in onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private SessionStore session;
    private PersonDto person;
    /**
     * Solar date of the next lunar birthday in ISO yyyy-MM-dd form, or "" when unknown; bindPerson
     * clears it and loadProfile fills it, and bindProfileFields parses it with LocalDate.parse.
     */
    private String birthdaySolarDate = "";
    /**
     * Both in-flight flags are set when an action starts and cleared on the UI thread when it
     * ends; while either is set the overflow menu does not open and the matching action does not
     * start again.
     */
    private boolean archiveInFlight;
    private boolean permanentDeleteInFlight;
    /**
     * Id of the person on screen; background results compare against it to drop stale responses,
     * and bindPerson overwrites it with the id of the loaded record.
     */
    private String personId = "";
    /**
     * Open assistant turn for this person from the last successful refresh, or null; it decides
     * whether the resume cell shows and whether the pending list is hidden.
     */
    private AssistantTurnDto openTurn;
    private final DetailResumeGate resumeGate = new DetailResumeGate();

    /**
     * Builds the launch intent; a null id becomes "" so onCreate goes straight to the error state
     * without a network call.
     */
    public static void open(Context context, String personId) {
        Intent intent = new Intent(context, PersonProfileActivity.class);
        intent.putExtra(EXTRA_ID, personId == null ? "" : personId.trim());
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionStore(this);
        // The login check runs before setContentView, so a logged-out user never sees the layout
        // and no listeners are wired.
        if (!session.isLoggedIn()) { finish(); return; }
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_person_profile);
        // Any business write reported by the session re-runs loadProfile; loadProfile returns at
        // once if no person is bound yet.
        session.observeBusinessWrites(this, this::loadProfile);

        personId = getIntent().getStringExtra(EXTRA_ID);
        if (personId == null) personId = "";
        personId = personId.trim();
        setDetailState(DetailState.LOADING);
        findViewById(R.id.detailRetry).setOnClickListener(v -> refresh());
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.profileRoot), (view, insets) -> {
            Insets bars = ActionUi.safeInsets(insets);
            Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
            // Bottom padding takes the larger of keyboard and system-bar insets, e.g. keyboard 840
            // px and navigation bar 48 px gives 840, so content stays above whichever is taller.
            view.setPadding(bars.left, bars.top, bars.right, Math.max(keyboard.bottom, bars.bottom));
            // Returning CONSUMED keeps child views from applying the same insets again on top of
            // this padding.
            return WindowInsetsCompat.CONSUMED;
        });
        findViewById(R.id.backButton).setOnClickListener(v -> finish());
        ActionUi.icon(findViewById(R.id.backButton));
        ActionUi.icon(findViewById(R.id.moreButton));
        findViewById(R.id.moreButton).setOnClickListener(v -> showMoreMenu());
        ActionUi.icon(findViewById(R.id.memoryCell));
        ActionUi.icon(findViewById(R.id.dateCell));
        View personCycle = findViewById(R.id.personCycle);
        ActionUi.row(personCycle);
        // Taps before the first successful load are ignored because person is still null.
        personCycle.setOnClickListener(v -> {
            if (person != null) PrivateCycleDetailActivity.openForPerson(this, person);
        });
        // The memory and date cells read the id and name from the bound person at tap time, not
        // from the intent extra.
        findViewById(R.id.memoryCell).setOnClickListener(v -> MemoryReviewActivity.open(
            this, requiredString(person, "id", "person"), requiredString(person, "name", "person"), null));
        findViewById(R.id.dateCell).setOnClickListener(v -> SpecialDateReviewActivity.open(
            this, requiredString(person, "id", "person"), requiredString(person, "name", "person")));
        // A blank id shows the error state with no request; otherwise the first load starts here.
        if (personId.isBlank()) setDetailState(DetailState.ERROR); else refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate already starts a load; the gate decides whether this resume should load again,
        // and onPause tells it the screen was left.
        if (resumeGate.shouldSkip()) return;
        refresh();
    }

    @Override
    protected void onPause() {
        resumeGate.onPause();
        super.onPause();
    }

    /**
     * Called on the UI thread with a response whose id refresh already checked. It resets the
     * solar birthday and puts "loading" placeholders into the lists before binding fields, so
     * older rows never show beside the new person; loadProfile fills them afterwards.
     */
    private void bindPerson(PersonDto value) {
        person = value;
        birthdaySolarDate = "";
        personId = requiredString(value, "id", "person");
        clearProfileListsForLoad();
        String name = requiredString(person, "name", "person");
        ((TextView) findViewById(R.id.avatarText)).setText(initial(name));
        ((TextView) findViewById(R.id.nameText)).setText(DisplayText.cleanTechnical(name));
        bindProfileFields();

        boolean selfProfile = isSelf();
        TextView title = findViewById(R.id.headerTitle);
        // Own profile uses the "me" title; any other person uses the people title.
        title.setText(selfProfile ? R.string.me_profile_title : R.string.nav_people);
        findViewById(R.id.memoryCell).setVisibility(View.VISIBLE);
        findViewById(R.id.dateCell).setVisibility(View.VISIBLE);

        PendingOperationUiModel pending = PendingOperationUiModel.fromTurn(
            "PERSON", requiredString(person, "id", "person"), openTurn);
        // When the open turn blocks actions, the primary cell becomes a button that resumes that
        // turn. Both branches hide the pending header and list here; bindLists later shows them
        // only if there are pending items and the turn does not block.
        if (pending.blocksAction()) {
            findViewById(R.id.primaryCell).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.primaryCell)).setText(pending.primaryLabelRes());
            ActionUi.row(findViewById(R.id.primaryCell));
            findViewById(R.id.primaryCell).setOnClickListener(v ->
                PendingOperationCoordinator.resumeTurn(this, openTurn));
            findViewById(R.id.pendingHead).setVisibility(View.GONE);
            findViewById(R.id.pendingList).setVisibility(View.GONE);
        } else {
            findViewById(R.id.primaryCell).setVisibility(View.GONE);
            findViewById(R.id.pendingHead).setVisibility(View.GONE);
            findViewById(R.id.pendingList).setVisibility(View.GONE);
        }
    }

    /**
     * Shows exactly one of loading, content and error; if any of the three views is missing it
     * changes nothing. The more button is visible only in READY, so the menu cannot open on a
     * half-loaded or failed screen.
     */
    private void setDetailState(DetailState state) {
        View loading = findViewById(R.id.detailLoading);
        View content = findViewById(R.id.detailScroll);
        View error = findViewById(R.id.detailError);
        if (loading == null || content == null || error == null) return;
        loading.setVisibility(state == DetailState.LOADING ? View.VISIBLE : View.GONE);
        content.setVisibility(state == DetailState.READY ? View.VISIBLE : View.GONE);
        error.setVisibility(state == DetailState.ERROR ? View.VISIBLE : View.GONE);
        View more = findViewById(R.id.moreButton);
        if (more != null) more.setVisibility(state == DetailState.READY ? View.VISIBLE : View.GONE);
    }

    private enum DetailState { LOADING, READY, ERROR }

    /**
     * Three menus are built from the bound person: own profile gets edit only; an archived person
     * gets edit, enrich, restore and a confirmed permanent delete; any other person gets edit,
     * enrich and a confirmed archive. Nothing opens while no person is bound or either write is in
     * flight.
     */
    private void showMoreMenu() {
        if (person == null || archiveInFlight || permanentDeleteInFlight) return;
        boolean archived = requiredBoolean(person, "archived", "person");
        if (isSelf()) {
            ConfirmAction.menu(findViewById(R.id.moreButton), ConfirmAction.Action.of(
                getString(R.string.edit_profile), ConfirmAction.Role.SECONDARY, this::openEdit));
            return;
        }
        if (archived) {
            ConfirmAction.menu(findViewById(R.id.moreButton),
                ConfirmAction.Action.of(getString(R.string.edit_profile), ConfirmAction.Role.SECONDARY, this::openEdit),
                ConfirmAction.Action.of(getString(R.string.enrich_person_entry), ConfirmAction.Role.SECONDARY,
                    () -> PersonEnrichmentActivity.open(this, person.id(), person.name())),
                ConfirmAction.Action.of(getString(R.string.restore), ConfirmAction.Role.SECONDARY,
                    this::toggleArchive),
                ConfirmAction.Action.of(getString(R.string.permanently_delete_person), ConfirmAction.Role.DESTRUCTIVE,
                    getString(R.string.permanently_delete_person_q), this::purgeArchivedPerson));
            return;
        }
        ConfirmAction.menu(findViewById(R.id.moreButton),
            ConfirmAction.Action.of(getString(R.string.edit_profile), ConfirmAction.Role.SECONDARY, this::openEdit),
            ConfirmAction.Action.of(getString(R.string.enrich_person_entry), ConfirmAction.Role.SECONDARY,
                () -> PersonEnrichmentActivity.open(this, person.id(), person.name())),
            ConfirmAction.Action.of(getString(R.string.archive),
                ConfirmAction.Role.DESTRUCTIVE, getString(R.string.archive_person_q), this::toggleArchive));
    }

    /**
     * Captures personId before leaving the UI thread. The person and the open turn load in one
     * background task, and any exception in either, including an id mismatch, clears person and
     * openTurn and shows the error state.
     */
    private void refresh() {
        String id = personId;
        if (id == null || id.isBlank()) { setDetailState(DetailState.ERROR); return; }
        io.execute(() -> {
            try {
                PersonDto loaded = session.api().person(id);
                // Guards against a response for a different person, such as a redirected or stale
                // record, being bound under this screen.
                if (!personId.equals(loaded.id())) {
                    throw new IllegalStateException("person response id does not match request");
                }
                AssistantTurnDto turn = session.api().openAssistantForDto("PERSON", id);
                // A non-null turn goes through requireOperationId before anything is bound; an
                // exception there ends in the error state like any other failure.
                if (turn != null) turn.requireOperationId();
                runOnUiThread(() -> {
                    openTurn = turn;
                    // Order matters: openTurn is set first because bindPerson reads it, and
                    // loadProfile runs last because it starts from the freshly bound person.
                    bindPerson(loaded);
                    setDetailState(DetailState.READY);
                    loadProfile();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    person = null;
                    openTurn = null;
                    setDetailState(DetailState.ERROR);
                });
            }
        });
    }

    /**
     * Sends every editable field to the edit screen; optional text fields arrive as "" rather than
     * null through optionalString.
     */
    private void openEdit() {
        PersonReviewActivity.openEdit(
            this, requiredString(person, "id", "person"), requiredString(person, "name", "person"), optionalString(person, "relationshipType", "person"),
            optionalString(person, "birthday", "person"), optionalString(person, "preferences", "person"),
            optionalString(person, "taboos", "person"), person.notes(), person.alias(),
            requiredBoolean(person, "lunarBirthday", "person"),
            requiredBoolean(person, "noContact", "person"), person.self(), null);
    }

    /**
     * The same action both archives and restores: the current archived flag chooses the verb, true
     * sends "RESTORE" and false sends "DELETE". The flag and id are read on the UI thread before
     * the background call.
     */
    private void toggleArchive() {
        if (archiveInFlight) return;
        archiveInFlight = true;
        String id = requiredString(person, "id", "person");
        boolean action = requiredBoolean(person, "archived", "person");
        io.execute(() -> {
            try {
                AssistantTurnDto result = session.api().commitAssistantActDto(
                    "PERSON", id, action ? "RESTORE" : "DELETE", null);
                runOnUiThread(() -> {
                    archiveInFlight = false;
                    // The in-flight flag is cleared before this check, so it is reset even when
                    // the screen is closing.
                    if (isFinishing() || isDestroyed()) return;
                    // A successful write reloads everything through refresh, so the menu and chips
                    // pick up the new archived state; any other turn result shows the failure
                    // notice.
                    if (OperationUi.writeSucceededTurn(result)) refresh(); else archiveFailed(action);
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    archiveInFlight = false;
                    if (!isFinishing() && !isDestroyed()) archiveFailed(action);
                });
            }
        });
    }

    /**
     * The argument is the archived flag read before the call, so true means a restore was
     * attempted and picks the restore failure text.
     */
    private void archiveFailed(boolean restoring) {
        AppNotice.show(this, getString(restoring ? R.string.restore_failed : R.string.archive_failed), true);
    }

    /**
     * Runs only for a bound, archived person that is not the user's own profile and when no purge
     * is already in flight; otherwise it returns with no request.
     */
    private void purgeArchivedPerson() {
        if (permanentDeleteInFlight || person == null || isSelf()
                || !requiredBoolean(person, "archived", "person")) return;
        permanentDeleteInFlight = true;
        String id = requiredString(person, "id", "person");
        io.execute(() -> {
            try {
                JSONObject args = new JSONObject()
                    .put("clientOpId", "person-purge:" + id + ":" + UUID.randomUUID());
                AssistantTurnDto result = session.api().commitAssistantActDto(
                    "PERSON", id, "PURGE", args);
                runOnUiThread(() -> {
                    permanentDeleteInFlight = false;
                    if (!OperationUi.writeSucceededTurn(result)) {
                        AppNotice.show(this, getString(R.string.permanent_delete_failed), true);
                        return;
                    }
                    // On success the caller receives RESULT_OK and the screen closes; on failure
                    // the flag is cleared and the screen stays so the user can try again.
                    setResult(Activity.RESULT_OK);
                    AppNotice.show(this, getString(R.string.permanently_delete_person), false);
                    finish();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    permanentDeleteInFlight = false;
                    AppNotice.show(this, getString(R.string.permanent_delete_failed), true);
                });
            }
        });
    }

    private boolean isSelf() {
        return person != null && person.self();
    }

    /**
     * Works from a snapshot of person so a later rebind cannot change the id mid-load. It queues
     * the special dates and cycle estimate first, then one task that fetches memory facts and, for
     * the user's own profile only, self memories and event memories for this person; other
     * profiles get empty lists for those two.
     */
    private void loadProfile() {
        PersonDto profile = person;
        if (profile == null) return;
        String id = requiredString(profile, "id", "person");
        boolean ownProfile = profile.self();
        loadSpecialDates(id);
        loadCyclePrediction(id);
        io.execute(() -> {
            try {
                List<MemoryFactDto> facts = session.api().memories(id);
                List<SelfMemoryDto> selfMemories = ownProfile ? session.api().selfMemories() : List.of();
                List<EventMemoryDto> eventMemories = ownProfile
                    ? session.api().eventMemories().stream().filter(m -> id.equals(m.personId())).toList()
                    : List.of();
                Exception conversionError = null;
                String lunarBirthday = "";
                // A failed lunar conversion only adds a notice; the memory lists still load.
                if (requiredBoolean(profile, "lunarBirthday", "person")
                        && !optionalString(profile, "birthday", "person").isBlank()) {
                    try {
                        lunarBirthday = lunarBirthdayOccurrence(id);
                    } catch (Exception e) {
                        conversionError = e;
                    }
                }
                // Effectively final copies so the UI lambda can read the values set inside the
                // try.
                String finalBirthday = lunarBirthday;
                Exception finalConversionError = conversionError;
                runOnUiThread(() -> {
                    // Drops the result if the activity is going away or another person is now
                    // bound.
                    if (isFinishing() || isDestroyed() || !id.equals(personId)) return;
                    birthdaySolarDate = finalBirthday;
                    // Fields are rebound because birthdaySolarDate may have changed the birthday
                    // rows.
                    bindProfileFields();
                    bindLists(facts, selfMemories, eventMemories);
                    if (finalConversionError != null) {
                        AppNotice.show(this, getString(R.string.birthday_conversion_failed), true);
                    }
                });
            } catch (Exception error) {
                // A failure in any of the memory calls replaces the memory list with a tappable
                // error row that runs loadProfile again.
                runOnUiThread(() -> showMemoryLoadError());
            }
        });
    }

    /**
     * Fetches the person's private cycle record; a disabled cycle leaves the prediction null.
     */
    private void loadCyclePrediction(String id) {
        io.execute(() -> {
            PrivateCycleDto.Prediction prediction = null;
            try {
                PrivateCycleDto cycle = session.api().privateCycleForPerson(id);
                if (cycle.enabled()) prediction = cycle.prediction();
            } catch (ApiClient.ApiErrorException error) {
                // A 404 is treated as having no cycle record: the prediction stays null and the UI
                // step still runs. Any other API error or exception is only logged and leaves the
                // current text as it is.
                if (error.httpStatus() != 404) {
                    Log.w("PersonProfileActivity", "Could not load cycle estimate", error);
                    return;
                }
            } catch (Exception error) {
                Log.w("PersonProfileActivity", "Could not load cycle estimate", error);
                return;
            }

            PrivateCycleDto.Prediction finalPrediction = prediction;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed() || !id.equals(personId)) return;
                TextView cycle = findViewById(R.id.personCyclePrediction);
                String text = PrivateCyclePresentation.prediction(this, finalPrediction);
                cycle.setText(text);
                // The line is hidden whenever the presentation text is blank.
                cycle.setVisibility(text.isBlank() ? View.GONE : View.VISIBLE);
            });
        });
    }

    /**
     * Resets the lists to a "loading" row and hides all pending views. specialDateList is used
     * without a null check, while the pending, memory and header views are checked first.
     */
    private void clearProfileListsForLoad() {
        LinearLayout dates = findViewById(R.id.specialDateList);
        dates.removeAllViews();
        dates.addView(memoryRow(getString(R.string.loading), null));
        LinearLayout pending = findViewById(R.id.pendingList);
        LinearLayout memory = findViewById(R.id.memoryList);
        if (pending != null) pending.removeAllViews();
        if (memory != null) {
            memory.removeAllViews();
            memory.addView(memoryRow(getString(R.string.loading), null));
        }
        View memoryHead = findViewById(R.id.memorySectionHead);
        if (memoryHead != null) memoryHead.setVisibility(View.VISIBLE);
        View pendingHead = findViewById(R.id.pendingHead);
        View pendingBadge = findViewById(R.id.pendingBadge);
        if (pendingHead != null) pendingHead.setVisibility(View.GONE);
        if (pendingBadge != null) pendingBadge.setVisibility(View.GONE);
        if (pending != null) pending.setVisibility(View.GONE);
    }

    private void showMemoryLoadError() {
        LinearLayout memoryList = findViewById(R.id.memoryList);
        memoryList.removeAllViews();
        // The error row carries a click listener, so memoryRow keeps its normal text colour and
        // makes it tappable for retry.
        TextView error = memoryRow(getString(R.string.memory_load_failed), v -> loadProfile());
        ActionUi.row(error);
        memoryList.addView(error);
        View memoryHead = findViewById(R.id.memorySectionHead);
        if (memoryHead != null) memoryHead.setVisibility(View.VISIBLE);
    }

    /**
     * Loads all special dates and keeps those whose personId matches. Each row shows the label and
     * stored date with the lunar flag from its calendar type, and a tap opens that occasion.
     */
    private void loadSpecialDates(String id) {
        io.execute(() -> {
            try {
                List<SpecialDateDto> dates = session.api().specialDates().stream()
                        .filter(d -> id.equals(d.personId())).toList();
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed() || !id.equals(personId)) return;
                    LinearLayout list = findViewById(R.id.specialDateList);
                    list.removeAllViews();
                    for (SpecialDateDto d : dates) {
                        View row = mineRow(d.label(), BirthdayDisplay.stored(
                            this, d.date().toString(),
                            d.calendarType() == OccasionDto.CalendarType.LUNAR), true,
                            v -> OccasionDetailActivity.open(this, d.id()));
                        // Horizontal padding is zeroed to line these rows up with the memory rows,
                        // which memoryRow also pads with zero left and right.
                        row.setPadding(0, row.getPaddingTop(), 0, row.getPaddingBottom());
                        list.addView(row);
                    }
                    // An empty result still gets a placeholder row so the section never appears
                    // blank.
                    if (dates.isEmpty()) list.addView(memoryRow(getString(R.string.job_history_empty), null));
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed() || !id.equals(personId)) return;
                    LinearLayout list = findViewById(R.id.specialDateList);
                    list.removeAllViews();
                    // A failed load leaves one row whose tap reloads only the special dates for
                    // the same id.
                    list.addView(memoryRow(getString(R.string.load_failed), v -> loadSpecialDates(id)));
                });
            }
        });
    }

    /**
     * Only "id" and "name" are supported. A null person or a null or blank value throws
     * IllegalStateException naming the label and field, and any other field name throws
     * IllegalArgumentException; callers therefore get a non-blank string or an exception.
     */
    private static String requiredString(PersonDto person, String field, String label) {
        if (person == null) throw new IllegalStateException(label + " response is missing");
        String value = switch (field) {
            case "id" -> person.id();
            case "name" -> person.name();
            default -> throw new IllegalArgumentException("unsupported person text field: " + field);
        };
        if (value == null || value.isBlank()) {
            throw new IllegalStateException(label + " response is missing " + field);
        }
        return value;
    }

    /**
     * Never returns null: a null person or null value gives "". It is an instance method because
     * "birthdaySolarDate" reads the activity field, and the birthday date becomes its toString
     * form.
     */
    private String optionalString(PersonDto person, String field, String label) {
        if (person == null) return "";
        String value = switch (field) {
            case "relationshipType" -> person.relationshipType();
            case "birthday" -> person.birthday() == null ? "" : person.birthday().toString();
            case "preferences" -> person.preferences();
            case "taboos" -> person.taboos();
            case "notes" -> person.notes();
            case "statusLabel" -> person.statusLabel();
            case "birthdaySolarDate" -> birthdaySolarDate;
            default -> throw new IllegalArgumentException("unsupported person text field: " + field);
        };
        return value == null ? "" : value;
    }

    /**
     * Same null and unknown-field rules as requiredString, for the three boolean flags.
     */
    private static boolean requiredBoolean(PersonDto person, String field, String label) {
        if (person == null) throw new IllegalStateException(label + " response is missing");
        return switch (field) {
            case "archived" -> person.archived();
            case "lunarBirthday" -> person.lunarBirthday();
            case "noContact" -> person.noContact();
            default -> throw new IllegalArgumentException("unsupported person boolean field: " + field);
        };
    }

    /**
     * Searches the briefing occasions for one with this person's id, a label equal to the
     * localized birthday string and a lunar calendar type, and returns its date as text. The first
     * match wins; no match returns "". The argument 370 is passed to briefing as given.
     */
    private String lunarBirthdayOccurrence(String id) throws Exception {
        if (person == null || !requiredBoolean(person, "lunarBirthday", "person")
                || optionalString(person, "birthday", "person").isBlank()) return "";
        for (OccasionDto occasion : session.api().briefing(370)) {
            if (id.equals(occasion.personId())
                    && getString(R.string.birthday).equals(occasion.label())
                    && occasion.calendarType() == OccasionDto.CalendarType.LUNAR)
                return occasion.date().toString();
        }
        return "";
    }

    /**
     * Runs on the UI thread. Confirmed self memories and CONFIRMED event memories go into the
     * memory list; unconfirmed ones go into the pending list and are counted. Memory facts are
     * always added to the memory list, and closed items and blank texts are skipped.
     */
    private void bindLists(
        List<MemoryFactDto> facts, List<SelfMemoryDto> selfMemories,
        List<EventMemoryDto> eventMemories
    ) {
        LinearLayout pending = findViewById(R.id.pendingList);
        LinearLayout memory = findViewById(R.id.memoryList);
        pending.removeAllViews();
        memory.removeAllViews();
        int pendingCount = 0;
        for (SelfMemoryDto item : selfMemories) {
            if (closedSelf(item)) continue;
            String text = item.content();
            String id = item.id();
            if (item.confirmed()) {
                addMemory(memory, text, v -> DecideDetailActivity.open(this, "SELF", id));
            } else {
                pendingCount++;
                pending.addView(mineRow(text, LifeLabels.memoryKind(this, item.kind()), true,
                    v -> DecideDetailActivity.open(this, "SELF", id)));
            }
        }
        for (EventMemoryDto item : eventMemories) {
            if (closedEvent(item)) continue;
            // Event memories show the first non-blank of result, action and source text.
            String text = firstNonBlank(item.resultText(), item.actionText(), item.sourceText());
            String id = item.id();
            String status = item.status().name();
            if ("CONFIRMED".equals(status)) {
                addMemory(memory, text, v -> DecideDetailActivity.open(this, "EVENT", id));
            } else {
                pendingCount++;
                pending.addView(mineRow(text, TodayCardActions.label(
                        item.statusLabel(), LifeLabels.eventStatus(this, status)), true,
                    v -> DecideDetailActivity.open(this, "EVENT", id)));
            }
        }
        for (MemoryFactDto fact : facts) {
            String text = fact.content();
            addMemory(memory, text, v -> MemoryDetailActivity.open(this, fact.id()));
        }
        // Pending items show only if there are any and the open turn does not block actions,
        // matching bindPerson, which shows the resume cell in that case.
        boolean showPending = pendingCount > 0
            && !PendingOperationUiModel.fromTurn("PERSON", personId, openTurn).blocksAction();
        findViewById(R.id.pendingHead).setVisibility(showPending ? View.VISIBLE : View.GONE);
        pending.setVisibility(showPending ? View.VISIBLE : View.GONE);
        TextView badge = findViewById(R.id.pendingBadge);
        if (showPending) {
            // The badge caps at two digits: 7 shows "7", 120 shows "99+".
            badge.setText(pendingCount > 99 ? "99+" : String.valueOf(pendingCount));
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
        // The empty placeholder is added only after all three sources, so it appears only when
        // every item was skipped or none existed.
        if (memory.getChildCount() == 0) {
            memory.addView(memoryRow(getString(R.string.no_memories), null));
        }
        View memoryHead = findViewById(R.id.memorySectionHead);
        if (memoryHead != null) memoryHead.setVisibility(View.VISIBLE);
    }

    /**
     * Skips null or blank text so empty memories never make a row and the no_memories placeholder
     * can still appear.
     */
    private void addMemory(LinearLayout container, String text, View.OnClickListener click) {
        if (text == null || text.isBlank()) return;
        container.addView(memoryRow(text, click));
    }

    /**
     * Returns the first argument that is not null or blank, trimmed; e.g. (null, "  ", " call mom
     * ") gives "call mom", and all blank gives "".
     */
    private static String firstNonBlank(String... values) {
        if (values == null) return "";
        for (String value : values) if (value != null && !value.isBlank()) return value.trim();
        return "";
    }

    /**
     * A self memory counts as closed when its kind is DELETED or it is disabled; closed ones
     * appear in neither list.
     */
    private boolean closedSelf(SelfMemoryDto item) {
        return item.kind() == SelfMemoryDto.Kind.DELETED || !item.enabled();
    }

    /**
     * Event memories with status NEVER or DELETED are left out of both lists.
     */
    private boolean closedEvent(EventMemoryDto item) {
        return item.status() == EventMemoryStatusDto.Status.NEVER || item.status() == EventMemoryStatusDto.Status.DELETED;
    }

    /**
     * Builds an item_cell row. pendingList is passed only for layout parameters and the row is not
     * attached, so callers can add it to any list, as the special dates do. A blank meta hides the
     * second line, and a null click leaves the row without row styling or a listener.
     */
    private View mineRow(String title, String meta, boolean chevron, View.OnClickListener click) {
        View row = getLayoutInflater().inflate(R.layout.item_cell, findViewById(R.id.pendingList), false);
        ((TextView) row.findViewById(R.id.titleText)).setText(DisplayText.cleanTechnical(title));
        TextView metaText = row.findViewById(R.id.metaText);
        if (meta == null || meta.isBlank()) {
            metaText.setVisibility(View.GONE);
        } else {
            metaText.setText(meta);
            metaText.setVisibility(View.VISIBLE);
        }
        row.findViewById(R.id.rowChevron).setVisibility(chevron ? View.VISIBLE : View.GONE);
        if (click != null) {
            ActionUi.row(row);
            row.setOnClickListener(click);
        }
        return row;
    }

    /**
     * Rows without a click listener are non-interactive placeholders shown in the muted colour;
     * rows with one become clickable and focusable. Vertical padding is 12 dp and horizontal
     * padding is 0.
     */
    private TextView memoryRow(String text, View.OnClickListener click) {
        TextView row = (TextView) getLayoutInflater()
            .inflate(R.layout.item_memory, findViewById(R.id.memoryList), false);
        row.setText(DisplayText.cleanTechnical(text));
        row.setPadding(0, dp(12), 0, dp(12));
        if (click == null) row.setTextColor(getColor(R.color.muted));
        if (click != null) {
            row.setClickable(true);
            row.setFocusable(true);
            row.setOnClickListener(click);
        }
        return row;
    }

    /**
     * Assumes person is non-null. The meta line joins relationship, archived and no-contact chips
     * with the separator string and hides when there are none. Each profile field passes through
     * profileField, which drops blank values, and the section header hides when no field remains.
     */
    private void bindProfileFields() {
        List<String> chips = new ArrayList<>();
        if (person.relationshipType() != null) chips.add(RelationshipLabels.label(this, person.relationshipType()));
        if (person.archived()) chips.add(getString(R.string.archived_done));
        if (person.noContact()) chips.add(getString(R.string.do_not_contact));
        TextView meta = findViewById(R.id.metaText);
        meta.setText(String.join(getString(R.string.label_sep), chips));
        meta.setVisibility(chips.isEmpty() ? View.GONE : View.VISIBLE);

        LinearLayout fields = findViewById(R.id.profileFields);
        fields.removeAllViews();
        profileField(fields, R.string.person_alias, person.alias());
        profileField(fields, R.string.birthday, BirthdayDisplay.stored(this,
            person.birthday() == null ? "" : person.birthday().toString(), person.lunarBirthday()));
        // The solar line appears only after loadProfile found a lunar occurrence; e.g.
        // "2025-03-14" is shown as month and day only, 3月14日.
        if (!birthdaySolarDate.isBlank()) {
            profileField(fields, R.string.person_solar_birthday,
                LocalDate.parse(birthdaySolarDate).format(DateTimeFormatter.ofPattern("M月d日")));
        }
        profileField(fields, R.string.preference, person.preferences());
        profileField(fields, R.string.taboo, person.taboos());
        profileField(fields, R.string.person_notes, person.notes());
        findViewById(R.id.profileSectionHead).setVisibility(
            fields.getChildCount() == 0 ? View.GONE : View.VISIBLE);
    }

    private void profileField(LinearLayout fields, int label, String value) {
        if (value == null || value.isBlank()) return;
        View row = getLayoutInflater().inflate(R.layout.item_person_field, fields, false);
        ((TextView) row.findViewById(R.id.fieldLabel)).setText(label);
        ((TextView) row.findViewById(R.id.fieldValue)).setText(value);
        fields.addView(row);
    }

    /**
     * Converts dp to pixels with rounding; e.g. 12 dp at density 2.75 is 33 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Returns the first UTF-16 character of the name, e.g. "Alice" gives "A", or the fallback
     * string when the name is null or blank.
     */
    private String initial(String value) {
        return value == null || value.isBlank() ? getString(R.string.person_fallback) : value.substring(0, 1);
    }

    /**
     * shutdown stops new tasks but lets tasks already queued finish; the special-date, cycle and
     * memory callbacks check isDestroyed before touching views.
     */
    @Override
    protected void onDestroy() { io.shutdown(); super.onDestroy(); }
}
