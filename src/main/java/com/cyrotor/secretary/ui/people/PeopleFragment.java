/*
 * Builds the people page from three server reads (people, occasions from the briefing, and waits)
 * plus private-cycle displays: up to three attention cards sit above a contact list that can be
 * filtered by search. A JSON snapshot saved under "home.people"/"all" is restored in onViewCreated
 * so the page can paint before any network call. refresh then runs the reads on one background
 * thread and posts the results back to the UI thread, where a generation counter drops results
 * from refreshes that were superseded or that outlived the view. PageRefreshGate decides whether a
 * refresh may start. paint draws the headers, the watchlist and the list, while each search edit
 * reruns only paintList; contactMeta reads watches, so watches must be set before the list is
 * painted.
 */
package com.cyrotor.secretary.ui.people;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.network.dto.OccasionDto;
import com.cyrotor.secretary.network.dto.PersonDto;
import com.cyrotor.secretary.network.dto.PrivateCycleDto;
import com.cyrotor.secretary.network.dto.WaitItemDto;
import com.cyrotor.secretary.people.BirthdayDisplay;
import com.cyrotor.secretary.people.PeopleMeta;
import com.cyrotor.secretary.people.RelationshipLabels;
import com.cyrotor.secretary.reminder.WaitItemStatus;
import com.cyrotor.secretary.session.AccountZones;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.speech.RealtimeVoiceController;
import com.cyrotor.secretary.ui.ConfirmAction;
import com.cyrotor.secretary.ui.DisplayText;
import com.cyrotor.secretary.ui.home.HomeHost;
import com.cyrotor.secretary.ui.home.PageRefreshGate;
import com.cyrotor.secretary.ui.input.InputHistoryController;
import com.cyrotor.secretary.ui.life.LifeLabels;
import com.cyrotor.secretary.ui.today.DetailRoutes;
import com.cyrotor.secretary.ui.today.OccasionDetailActivity;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/** People page: an attention watchlist (upcoming occasions, replies awaited, private cycle cards) above the
 * full contact list, with an in-page search once the list reaches people_search_min entries. */
public class PeopleFragment extends Fragment {

    /**
     * OCCASION cards open the occasion detail screen and can supply a contact's birthday line;
     * WAIT cards open through DetailRoutes as "WAIT" and can supply a contact's pending-wait line.
     */
    private enum WatchKind { OCCASION, WAIT }

    /** One attention card: an occasion, or an outstanding reply to wait on. */
    private record WatchCard(String title, String detail, String timing, WatchKind kind, String id,
                             String personId, String label, OccasionDto.CalendarType calendarType,
                             long daysUntil, String party, String waitMeta) {
    }

    /**
     * One thread, so refresh tasks run one at a time in submission order; private cycle rows also
     * use it. It is shut down only in onDestroy, so it lives across view recreations.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Decides whether a refresh may start (begin) and is told how each attempt ended: restored,
     * succeeded, failed or cancel.
     */
    private final PageRefreshGate refreshGate = new PageRefreshGate();
    /**
     * Each refresh takes the next number; UI posts carrying an older number are dropped, and
     * onDestroyView also bumps it so that posts for a destroyed view are ignored.
     */
    private final AtomicInteger refreshGeneration = new AtomicInteger();
    /**
     * Non-self, non-archived people in server order; replaced only on the UI thread, after a
     * snapshot restore or a refresh result.
     */
    private final List<PersonDto> contacts = new ArrayList<>();
    /**
     * Self is excluded from both lists; archived people are kept for change detection, while
     * paintList draws only contacts.
     */
    private final List<PersonDto> archived = new ArrayList<>();
    /**
     * At most three cards built by attention; contactMeta also scans them for a person's birthday
     * or wait line.
     */
    private final List<WatchCard> watches = new ArrayList<>();
    /**
     * Not part of the saved snapshot, so it stays empty after a restore until a refresh delivers
     * cycles in its second UI post.
     */
    private List<PrivateCycleDto.Display> cycleDisplays = List.of();
    /**
     * Trimmed search text set by the text watcher and passed to PeopleMeta.matches for every
     * contact.
     */
    private String query = "";
    /** Skips the resume reload when the gate says so — see DetailResumeGate. */
    private final com.cyrotor.secretary.ui.today.DetailResumeGate resumeGate =
            new com.cyrotor.secretary.ui.today.DetailResumeGate();
    /**
     * Set only when a refresh fails with no snapshot on screen; it makes paint show the failure
     * row instead of the normal sections.
     */
    private boolean loadFailed;
    /**
     * Becomes true once this view has painted snapshot or server data; combined with the gate's
     * snapshot flag it decides whether a refresh is needed. Reset in onDestroyView.
     */
    private boolean hasRenderedContent;
    /**
     * Stays null when the host is not both an AppCompatActivity and a PeopleHost, which is why
     * onDestroyView null-checks it.
     */
    private RealtimeVoiceController searchVoice;
    // Input history bound to this fragment's view tree; unbound again in onDestroyView.
    private InputHistoryController inputHistory;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle saved) {
        // Not attached here; the fragment manager adds the returned view to the container itself.
        return inflater.inflate(R.layout.fragment_people, container, false);
    }

    /**
     * Order matters: listeners are wired first, then the snapshot is restored, then it is painted,
     * so the first frame can show cached rows.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle saved) {
        // Person mutations happen on other screens; reload once the current refresh has finished.
        new SessionStore(requireContext()).observeBusinessWrites(getViewLifecycleOwner(),
                () -> refreshGate.afterCurrentRefresh(this::reload));
        // The add button in the empty state opens a blank person review.
        view.findViewById(R.id.emptyAdd).setOnClickListener(v -> addNew());
        // Search box with voice dictation; typing filters the contact list.
        EditText search = view.findViewById(R.id.peopleSearch);
        // Voice search needs both the AppCompatActivity (for input history) and the PeopleHost
        // session; without both, only typed search works.
        ImageButton searchVoiceAction = view.findViewById(R.id.peopleSearchVoice);
        if (getActivity() instanceof AppCompatActivity activity
                && getActivity() instanceof PeopleHost peopleSession) {
            inputHistory = InputHistoryController.attach(activity);
            // A host that yields no input history controller is treated as misconfigured and fails
            // at once rather than running without voice.
            if (inputHistory == null) {
              throw new IllegalStateException("people host has no content root");
            } else {
              inputHistory.bindTree(view);
              searchVoice = new RealtimeVoiceController(activity, peopleSession.session());
              // Callbacks keep the voice button's accessibility description in step with the
              // recognizer state and put it back to the idle voice label when a session ends.
              searchVoice.bind(searchVoiceAction, search, inputHistory, "PEOPLE_SEARCH", "COLLECTION", new RealtimeVoiceController.Callback() {
                public void onState(String contentDescription) {
                  searchVoiceAction.setContentDescription(contentDescription);
                }

                public void onComplete(String transcript) {
                  // Completion can arrive after the view is torn down; the window-token check
                  // makes sure the button is still attached before views are touched. Only a blank
                  // transcript is handled here, as an error on the search field.
                  if (PeopleFragment.this.isAdded() && PeopleFragment.this.getView() != null && searchVoiceAction.getWindowToken() != null) {
                    searchVoiceAction.setContentDescription(PeopleFragment.this.getString(R.string.voice_input));
                    if (transcript == null || transcript.isBlank()) {
                      search.setError(PeopleFragment.this.getString(R.string.not_heard));
                    }

                  }
                }

                // The description is reset unconditionally, but the message is only flashed while
                // the fragment is added and hosted by a PeopleHost.
                public void onError(String message) {
                  searchVoiceAction.setContentDescription(PeopleFragment.this.getString(R.string.voice_input));
                  if (PeopleFragment.this.isAdded()) {
                    if (PeopleFragment.this.getActivity() instanceof PeopleHost peopleSession) {
                      peopleSession.flash(message, true);
                    }

                  }
                }
              });
            }
        }
        // Every edit re-filters the contacts already in memory through paintList; searching never
        // triggers a network read.
        search.addTextChangedListener(new TextWatcher() {
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {
          }

          public void onTextChanged(CharSequence s, int start, int before, int count) {
          }

          public void afterTextChanged(Editable s) {
            // A null Editable counts as empty, and trimming means that "  Ann " filters the same
            // way as "Ann".
            PeopleFragment.this.query = s == null ? "" : s.toString().trim();
            PeopleFragment.this.paintList();
          }
        });
        // Restore runs before the hasSnapshot check below, so a valid cache is painted in the same
        // frame.
        if (getActivity() instanceof PeopleHost peopleSession) {
          this.restoreSnapshot(peopleSession);
        }

        // The gate holds a snapshot only after a successful restore; marking content as rendered
        // lets refreshIfStale skip a reload the gate deems unnecessary.
        if (this.refreshGate.hasSnapshot()) {
          this.paint();
          this.hasRenderedContent = true;
        }
    }

    /**
     * Decodes the cached JSON into the same split that refresh produces. On any exception the
     * cache entry is deleted and the fields stay as they were, so a corrupt cache costs one failed
     * restore and no crash.
     */
    private void restoreSnapshot(@NonNull PeopleHost host) {
        try {
            JSONObject snapshot = host.session()
                    .pageSnapshots().readObject("home.people", "all");
            // No cache yet is not an error: nothing changes, and the gate keeps no snapshot.
            if (snapshot == null) return;
            JSONArray peopleArray = snapshot.optJSONArray("people");
            JSONArray occasionArray = snapshot.optJSONArray("occasions");
            JSONArray waitArray = snapshot.optJSONArray("waits");
            // All three arrays must be present; a partial snapshot is thrown into the catch, which
            // removes it.
            if (peopleArray == null || occasionArray == null || waitArray == null) {
                throw new IllegalStateException(
                        "cached people snapshot is incomplete");
            }
            List<OccasionDto> occasions =
                    OccasionDto.decodeList(occasionArray);
            List<WaitItemDto> waits =
                    WaitItemDto.decodeList(waitArray);
            List<PersonDto> peopleList =
                    PersonDto.decodeList(peopleArray);
            // The local lists shadow the fields on purpose: the fields are replaced only after
            // every decode and the attention build have succeeded.
            List<PersonDto> contacts = new ArrayList<>();
            List<PersonDto> archived = new ArrayList<>();
            for (PersonDto person : peopleList) {
                // The account's own person is never listed, both here and in refresh.
                if (person.self()) continue;
                if (person.archived()) {
                    archived.add(person);
                } else {
                    contacts.add(person);
                }
            }
            // Today's date is taken in the account's zone from the UTC clock, so the day counts
            // match the account rather than the device zone.
            ZoneId zone = AccountZones.of(host.session());
            LocalDate today =
                    AccountZones.today(host.session(),
                            java.time.Clock.systemUTC());
            List<WatchCard> watches =
                    attention(contacts, occasions, waits,
                            today, zone, requireContext());
            this.contacts.clear();
            this.contacts.addAll(contacts);
            this.archived.clear();
            this.archived.addAll(archived);
            this.watches.clear();
            this.watches.addAll(watches);
            // A restored snapshot clears any earlier failure, and the gate records when the
            // restore happened.
            this.loadFailed = false;
            this.refreshGate.restored(SystemClock.elapsedRealtime());
        } catch (Exception error) {
            // Removing the bad entry stops every later view creation from failing on the same
            // data.
            host.session().pageSnapshots()
                    .remove("home.people", "all");
            android.util.Log.w("PeopleFragment",
                    "Ignoring invalid cached people snapshot",
                    error);
        }
    }

    /** Opens the review screen for a new person. */
    public void addNew() {
        // A null input opens an empty review form; openFromInput passes text instead.
        PersonReviewActivity.open(requireContext(), null);
    }

    /**
     * Returning to the page forces a reload unless resumeGate reports that this resume should be
     * skipped.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (resumeGate.shouldSkip()) { return; }
        reload();
    }

    @Override
    public void onPause() {
        // The gate is told about the pause before the superclass runs, so it can judge the next
        // resume.
        resumeGate.onPause();
        super.onPause();
    }

    /** Opens the same review screen, seeded with the entered input. */
    public void openFromInput(String input) {
        PersonReviewActivity.open(requireContext(), input);
    }

    /**
     * Forced refresh: begin is asked with force set, whatever the snapshot state.
     */
    public void reload() { refresh(true); }

    /** Lazy refresh: rows already rendered from a snapshot are reloaded only when the gate allows it. */
    public void refreshIfStale() { refresh(false); }

    /**
     * Reads people, occasions and waits on the background thread, caches them when complete, and
     * posts contacts and watch cards to the UI. Private cycles are read afterwards and posted
     * separately, so contacts do not wait on them.
     */
    private void refresh(boolean force) {
        // The pattern variable is the host; it supplies both the API and the session used off the
        // UI thread.
        if (getView() == null || !(getActivity() instanceof PeopleHost session)) return;
        // True only when the gate holds a snapshot and this view has already painted it; a
        // recreated view with a cached snapshot but nothing drawn yet counts as false.
        boolean hadSnapshot = refreshGate.hasSnapshot() && hasRenderedContent;
        // The force flag is true when forced or when nothing is on screen; a false result means
        // the gate declined, and nothing else happens.
        if (!refreshGate.begin(SystemClock.elapsedRealtime(), force || !hadSnapshot)) return;
        android.app.Activity activity = getActivity();
        android.content.Context appContext = getContext();
        // If the host went away between checks, the gate is told this attempt failed before
        // returning.
        if (activity == null || appContext == null) { refreshGate.failed(); return; }
        // Captured before the task is queued; every UI post compares it with the counter's current
        // value.
        int generation = refreshGeneration.incrementAndGet();
        io.execute(() -> {
            try {
                // A people read failure falls to the outer catch and fails the whole refresh;
                // briefing and wait failures below are side errors that keep the page usable.
                List<PersonDto> people = session.api().people();
                List<OccasionDto> occasions = List.of();
                List<WaitItemDto> waits = List.of();
                String sideLoadError = null;
                // Only the first side failure's message is kept; a wait failure does not overwrite
                // a briefing failure.
                try { occasions = session.api().briefing(); }
                catch (Exception e) { sideLoadError = com.cyrotor.secretary.SecretaryApp.failureCopy(e); }
                try { waits = session.api().waits(); }
                catch (Exception e) {
                    if (sideLoadError == null) {
                        sideLoadError = com.cyrotor.secretary.SecretaryApp.failureCopy(e);
                    }
                }
                // Same split as restoreSnapshot: self dropped, archived set aside, the rest kept
                // in server order.
                var activeContacts = new ArrayList<PersonDto>();
                var archivedPeople = new ArrayList<PersonDto>();
                for (PersonDto person : people) {
                    if (person.self()) {
                        continue;
                    }
                    if (person.archived()) {
                        archivedPeople.add(person);
                    } else {
                        activeContacts.add(person);
                    }
                }
                ZoneId zone = AccountZones.of(session.session());
                LocalDate today = AccountZones.today(session.session(), java.time.Clock.systemUTC());
                // Built off the UI thread with the captured context, because attention only reads
                // strings and formatters.
                List<WatchCard> attentionCards = attention(
                        activeContacts, occasions, waits, today, zone, appContext);
                List<OccasionDto> freshOccasions = occasions;
                List<WaitItemDto> freshWaits = waits;
                // The snapshot is written only when all three reads succeeded, so an empty
                // occasion or wait list left by a failed read is never cached.
                if (sideLoadError == null) {
                    try {
                        // The raw people list, including self and archived, is cached;
                        // restoreSnapshot re-splits it on read.
                        JSONObject snapshot = new JSONObject()
                                .put("people", PersonDto.encodeList(people))
                                .put("occasions", OccasionDto.encodeList(freshOccasions))
                                .put("waits", WaitItemDto.encodeList(freshWaits));
                        session.session().pageSnapshots()
                                .writeObject("home.people", "all", snapshot);
                    } catch (Exception cacheError) {
                        // A cache write failure is only logged; the fresh data is still shown.
                        android.util.Log.w("PeopleFragment",
                                "Could not cache people snapshot", cacheError);
                    }
                }
                // Effectively final copy so the UI lambda can read the side error.
                String sideError = sideLoadError;
                // First UI post: contacts, archived people and watch cards.
                activity.runOnUiThread(() -> {
                    // Dropped if the view is gone, the activity was replaced, or a newer refresh
                    // has started since this one began.
                    if (!isAdded() || getView() == null || getActivity() != activity
                            || generation != refreshGeneration.get()) {
                        return;
                    }
                    // When a snapshot was already on screen and every field matches, the repaint
                    // is skipped. For example, the same five contacts with the same updatedAt and
                    // identical watch cards leave the views untouched.
                    boolean unchanged = hadSnapshot
                            && samePeople(contacts, activeContacts)
                            && samePeople(archived, archivedPeople)
                            && watches.equals(attentionCards);
                    // The gate records success even when nothing changed, so its staleness clock
                    // restarts.
                    refreshGate.succeeded(
                            SystemClock.elapsedRealtime());
                    loadFailed = false;
                    if (!unchanged) {
                        contacts.clear(); contacts.addAll(activeContacts);
                        archived.clear(); archived.addAll(archivedPeople);
                        watches.clear(); watches.addAll(attentionCards);
                        paint();
                    }
                    hasRenderedContent = true;
                    // The side failure is flashed even though contacts render, since occasion or
                    // wait cards may be missing.
                    if (sideError != null && getActivity() instanceof PeopleHost home) {
                        home.flash(getString(R.string.people_side_load_failed), true);
                    }
                });
                // Read after the contact post is queued, so a slow or failing cycle read never
                // delays the contact list.
                List<PrivateCycleDto.Display> cycles;
                try {
                    cycles = session.api().privateCycleDisplays();
                } catch (Exception e) {
                    // A failed private-cycle read must not hide contacts.
                    cycles = List.of();
                    android.util.Log.w("PeopleFragment", "Could not load cycle displays", e);
                }
                List<PrivateCycleDto.Display> freshCycles = cycles;
                activity.runOnUiThread(() -> {
                    // Skipped when the cycles are unchanged, which avoids rebuilding the watchlist
                    // for nothing.
                    if (!isAdded() || getView() == null || getActivity() != activity
                            || generation != refreshGeneration.get()
                            || cycleDisplays.equals(freshCycles)) {
                        return;
                    }
                    // Only the watchlist depends on cycles, so paintWatch is enough here.
                    cycleDisplays = freshCycles;
                    paintWatch();
                });
            } catch (Exception e) {
                // Reached when the people read or the work before the first post throws.
                activity.runOnUiThread(() -> {
                    if (!isAdded() || getView() == null || getActivity() != activity
                            || generation != refreshGeneration.get()) {
                        return;
                    }
                    refreshGate.failed();
                    // With a snapshot on screen, the old rows stay and only the cycle cards are
                    // cleared from the watchlist; without one, the lists are emptied and the
                    // failure message is shown.
                    loadFailed = !hadSnapshot; cycleDisplays = List.of();
                    if (!hadSnapshot) {
                        contacts.clear();
                        archived.clear();
                        watches.clear();
                        if (activity instanceof HomeHost home) {
                            home.showHomeMessage(getString(R.string.people_load_failed), true);
                        }
                    }
                    if (!hadSnapshot) {
                        paint();
                    } else {
                        paintWatch();
                    }
                });
            }
        });
    }

    /**
     * Draws the whole page from the current fields; paintWatch and paintList run last so they see
     * the headers' visibility already set.
     */
    private void paint() {
        if (getView() == null) return;
        // Failure layout: headers, search and watchlist are hidden, the list is repainted from the
        // cleared contacts, and a retry row that calls reload is appended.
        if (loadFailed) {
            getView().findViewById(R.id.peopleEmpty).setVisibility(android.view.View.GONE);
            getView().findViewById(R.id.contactsHead).setVisibility(android.view.View.GONE);
            getView().findViewById(R.id.peopleSearchBar).setVisibility(android.view.View.GONE);
            ((android.widget.LinearLayout) getView().findViewById(R.id.watchList)).removeAllViews();
            getView().findViewById(R.id.watchBlock).setVisibility(android.view.View.GONE);
            paintList();
            ((android.widget.LinearLayout) getView().findViewById(R.id.peopleList))
                    .addView(com.cyrotor.secretary.ui.FailureRow.make(requireContext(), this::reload));
            return;
        }
        // With no contacts, the empty state with its add button replaces the contacts header.
        boolean empty = contacts.isEmpty();
        getView().findViewById(R.id.peopleEmpty).setVisibility(empty ? android.view.View.VISIBLE : android.view.View.GONE);
        getView().findViewById(R.id.contactsHead).setVisibility(empty ? android.view.View.GONE : android.view.View.VISIBLE);
        // The search bar appears only at or above the resource's threshold; if it were 8, seven
        // contacts would hide the bar and eight would show it.
        int searchMin = getResources().getInteger(R.integer.people_search_min);
        getView().findViewById(R.id.peopleSearchBar).setVisibility(!empty && contacts.size() >= searchMin
                ? android.view.View.VISIBLE : android.view.View.GONE);
        ((TextView) getView().findViewById(R.id.contactsTitle)).setText(
                getString(R.string.section_count_dot, getString(R.string.contacts), contacts.size()));
        paintWatch();
        paintList();
    }

    /**
     * Order-sensitive, field-by-field comparison. id, name, statusLabel and updatedAt use equals
     * directly, while the optional fields go through Objects.equals, which accepts nulls.
     */
    private static boolean samePeople(List<PersonDto> first, List<PersonDto> second) {
        // Different lengths mean a change: four contacts against five returns false without
        // checking any fields.
        if (first.size() != second.size()) return false;
        for (int index = 0; index < first.size(); index++) {
            PersonDto left = first.get(index);
            PersonDto right = second.get(index);
            if (!left.id().equals(right.id())
                    || !left.name().equals(right.name())
                    || !java.util.Objects.equals(left.alias(), right.alias())
                    || !java.util.Objects.equals(left.relationshipType(), right.relationshipType())
                    || left.self() != right.self()
                    || left.importance() != right.importance()
                    || !java.util.Objects.equals(left.birthday(), right.birthday())
                    || left.lunarBirthday() != right.lunarBirthday()
                    || !java.util.Objects.equals(left.preferences(), right.preferences())
                    || !java.util.Objects.equals(left.taboos(), right.taboos())
                    || !java.util.Objects.equals(left.notes(), right.notes())
                    || left.noContact() != right.noContact()
                    || left.archived() != right.archived()
                    || !left.statusLabel()
                            .equals(right.statusLabel())
                    || !left.updatedAt().equals(right.updatedAt())) {
                return false;
            }
        }
        return true;
    }

    /** Lets the user pick one of the first 12 contacts to enrich; does nothing without contacts. */
    public void chooseEnrichment() {
        // Without contacts no chooser is shown at all.
        if (contacts.isEmpty()) return;
        var actions = new ArrayList<ConfirmAction.Action>();
        for (PersonDto person : contacts) {
            actions.add(ConfirmAction.Action.of(person.name(), ConfirmAction.Role.SECONDARY,
                    () -> PersonEnrichmentActivity.open(requireContext(), person.id(), person.name())));
            // The check comes after the add, so the loop stops right after the twelfth action;
            // with thirty contacts only the first twelve in list order are offered.
            if (actions.size() >= 12) break;
        }
        // The array passed to choose keeps the same order as contacts.
        ConfirmAction.choose(requireContext(), getString(R.string.choose_person_to_enrich),
                actions.toArray(new ConfirmAction.Action[0]));
    }

    /** Paints the attention watchlist: private cycle cards first, then watch cards. The block hides while
     * both are empty. */
    private void paintWatch() {
        // Rebuilt from scratch on every call, so repeated calls never duplicate cards.
        android.widget.LinearLayout list = requireView().findViewById(R.id.watchList);
        list.removeAllViews();
        requireView().findViewById(R.id.watchBlock).setVisibility(watches.isEmpty() && cycleDisplays.isEmpty()
                ? android.view.View.GONE : android.view.View.VISIBLE);
        // Cycle cards need the host's session, so without a PeopleHost they are skipped while
        // watch cards still render.
        if (getActivity() instanceof PeopleHost peopleHost) {
            for (PrivateCycleDto.Display display : cycleDisplays) {
                android.view.View card = getLayoutInflater().inflate(R.layout.item_watch_card, list, false);
                card.findViewById(R.id.watchDetail).setVisibility(android.view.View.GONE);
                card.findViewById(R.id.watchTiming).setVisibility(android.view.View.GONE);
                card.findViewById(R.id.watchChevron).setVisibility(android.view.View.GONE);
                // The overflow action takes the chevron's place on cycle cards.
                card.findViewById(R.id.moreAction).setVisibility(android.view.View.VISIBLE);
                com.cyrotor.secretary.ui.ActionUi.card(card);
                com.cyrotor.secretary.ui.privatecycle.PrivateCycleDisplayRow.bind(requireActivity(), card, display,
                        peopleHost.session(), io, () -> {
                        cycleDisplays = cycleDisplays.stream().filter(kept -> !kept.equals(display)).toList();
                        paintWatch();
                });
                list.addView(card);
            }
        }

        // Watch cards follow the cycle cards, in the order attention produced them.
        for (WatchCard w : watches) {
            android.view.View card = getLayoutInflater().inflate(R.layout.item_watch_card, list, false);
            ((TextView) card.findViewById(R.id.titleText)).setText(DisplayText.cleanTechnical(w.title()));
            TextView detail = card.findViewById(R.id.watchDetail);
            detail.setText(DisplayText.cleanTechnical(w.detail()));
            // A blank detail hides its line instead of leaving an empty gap.
            detail.setVisibility(w.detail().isBlank() ? android.view.View.GONE : android.view.View.VISIBLE);
            ((TextView) card.findViewById(R.id.watchTiming)).setText(w.timing());
            com.cyrotor.secretary.ui.ActionUi.card(card);
            card.setOnClickListener(v -> openWatch(w));
            list.addView(card);
        }
    }

    /**
     * Rebuilds only the contact rows, filtered by query; called on every search edit and by paint.
     */
    private void paintList() {
        if (getView() == null) return;
        android.widget.LinearLayout list = requireView().findViewById(R.id.peopleList);
        list.removeAllViews();
        // Rows need the account date, so a host that is not a PeopleHost is treated as a broken
        // setup.
        if (!(getActivity() instanceof PeopleHost timeHost)) {
            throw new IllegalStateException("people timezone context is unavailable");
        } else {
            AccountZones.of(timeHost.session());
            // Computed once per repaint and shared by every row's birthday countdown.
            LocalDate today = AccountZones.today(timeHost.session(), java.time.Clock.systemUTC());
            for (PersonDto person : contacts) {
                // A contact is kept when the query matches its name, alias, localized relationship
                // label, notes or preferences according to PeopleMeta.matches.
                if (!PeopleMeta.matches(query, person.name(), person.alias(),
                        RelationshipLabels.label(requireContext(), person.relationshipType() == null ? null : person.relationshipType()),
                        person.notes(), person.preferences())) {
                    continue;
                }
                list.addView(contactCard(person, today));
            }

        }
    }

    /** One contact card: avatar with the name's initial, name, and a one-line meta text. */
    private android.view.View contactCard(PersonDto person, LocalDate today) {
        // The list is passed as parent only for layout parameters; the caller attaches the row.
        android.view.View row = getLayoutInflater().inflate(
                R.layout.item_person_card, (android.view.ViewGroup) requireView().findViewById(R.id.peopleList), false);
        String personId = person.id();
        String personName = DisplayText.cleanTechnical(person.name());
        ((TextView) row.findViewById(R.id.avatarText)).setText(PeopleMeta.initial(personName, getString(R.string.person_fallback)));
        ((TextView) row.findViewById(R.id.nameText)).setText(personName);
        TextView meta = row.findViewById(R.id.metaText);
        // The meta text is flattened to one line, and a blank result hides the meta view below.
        String metaText = DisplayText.oneLine(contactMeta(person, today));
        meta.setText(metaText);
        meta.setVisibility(metaText.isBlank() ? android.view.View.GONE : android.view.View.VISIBLE);
        // The whole card is the tap target and opens the profile.
        com.cyrotor.secretary.ui.ActionUi.card(row);
        // The id is captured up front so the click handler does not keep the whole person object.
        row.setOnClickListener(v -> PersonProfileActivity.open(requireContext(), personId));
        return row;
    }

    /** Relationship label, followed by the archived state, an upcoming birthday or a pending wait when known. */
    private String contactMeta(PersonDto p, LocalDate today) {
        // Picks one meta line in fixed priority: archived state, then a birthday watch card, then
        // a stored lunar birthday, then a solar birthday within 60 days, then a pending wait, and
        // finally the relationship alone.
        String id = p.id();
        String name = p.name();
        String relationship = p.relationshipType() == null
                ? ""
                : RelationshipLabels.label(requireContext(), p.relationshipType());
        // Archived people get the archived label instead of any countdown.
        if (p.archived()) {
            return joinMeta(relationship, getString(R.string.archived_done));
        } else {
            // A birthday card is recognized by its label equal to the localized birthday string,
            // so occasions with other labels never match here.
            WatchCard birthdayCard = null;
            for (WatchCard card : watches) {
                if (card.kind() == WatchKind.OCCASION
                        && id.equals(card.personId())
                        && getString(R.string.birthday).equals(card.label())) {
                    birthdayCard = card;
                    break;
                }
            }
            if (birthdayCard != null) {
                // Lunar occasions get the lunar word prefixed to the birthday label.
                String birthdayLabel = birthdayCard.calendarType() == OccasionDto.CalendarType.LUNAR
                        ? getString(R.string.lunar) + getString(R.string.birthday)
                        : getString(R.string.birthday);
                String birthdayMeta = getString(
                        R.string.people_meta_join,
                                birthdayLabel,
                                LifeLabels.relativeDays(requireContext(), birthdayCard.daysUntil()));
                return joinMeta(relationship, birthdayMeta);
            } else if (p.lunarBirthday() && p.birthday() != null) {
                String storedBirthday = BirthdayDisplay.stored(
                        requireContext(), p.birthday().toString(), true);
                return joinMeta(relationship, storedBirthday);
            } else {
                String dateLike =
                        p.birthday() == null ? "" : p.birthday().toString();
                // A missing birthday is passed as an empty string, and the result is then checked
                // against the 0 to 60 window.
                int days = PeopleMeta.daysUntilBirthday(
                        dateLike, today);
                // Inclusive window: 60 days ahead shows the countdown, 61 falls through to the
                // wait lookup, and negative values never show.
                if (days >= 0 && days <= 60) {
                    String birthdayMeta = getString(
                            R.string.people_meta_join,
                            getString(R.string.birthday),
                            LifeLabels.relativeDays(requireContext(), days));
                    return joinMeta(relationship, birthdayMeta);
                } else {
                    WatchCard waitCard = null;
                    for (WatchCard card : watches) {
                        // A wait belongs to this person when its linked id matches or its party
                        // text equals the name exactly.
                        if (card.kind() == WatchKind.WAIT
                                && (id.equals(card.personId())
                                        || name.equals(card.party()))) {
                            waitCard = card;
                            break;
                        }
                    }
                    return waitCard != null
                            ? joinMeta(relationship, waitCard.waitMeta()) : relationship;
                }
            }
        }
    }

    /**
     * Without a relationship the occasion text stands alone; with one, both are joined by the
     * people_meta_join format.
     */
    private String joinMeta(String relationship, String occasion) {
        return relationship.isBlank() ? occasion
                : getString(R.string.people_meta_join, relationship, occasion);
    }

    /** Up to three attention cards: occasions bound to a person first, then unresolved waits whose party
     * matches a contact. */
    private List<WatchCard> attention(List<PersonDto> contacts, List<OccasionDto> upcoming,
                                      List<WaitItemDto> waits, LocalDate today, ZoneId zone,
                                      android.content.Context context) {
        // Occasions fill the slots first in briefing order, so waits only get what is left: two
        // person occasions leave one slot for a wait.
        List<WatchCard> out = new ArrayList<>();
        for (OccasionDto upcomingOccasion : upcoming) {
            if (out.size() >= 3) {
                break;
            }
            String occasionPersonId = upcomingOccasion.personId();
            // Occasions not tied to a person are skipped and use up no slot.
            if (occasionPersonId != null && !occasionPersonId.isBlank()) {
                long daysUntil = upcomingOccasion.daysUntil();
                String personName =
                        upcomingOccasion.personName() != null
                                ? upcomingOccasion.personName()
                                : "";
                // For example, personName "Ann" with label "Birthday" gives "AnnBirthday", joined
                // with no separator, while a label already containing "Ann" is used as is.
                String occasionLabel = upcomingOccasion.label();
                // Prefix the person's name only when the label doesn't already carry it.
                String title =
                        personName.isBlank() || occasionLabel.contains(personName)
                                ? occasionLabel
                                : (personName + occasionLabel);
                String detail =
                        BirthdayDisplay.occasion(context, upcomingOccasion);
                String timing = LifeLabels.relativeDays(context, daysUntil);
                // Occasion cards leave party and waitMeta null; contactMeta reads those only on
                // WAIT cards.
                out.add(
                        new WatchCard(
                                title,
                                detail,
                                timing,
                                WatchKind.OCCASION,
                                upcomingOccasion.id(),
                                occasionPersonId,
                                occasionLabel,
                                upcomingOccasion.calendarType(),
                                daysUntil,
                                null,
                                null));
            }
        }
        for (WaitItemDto wait : waits) {
            if (out.size() >= 3) {
                break;
            }
            // Resolved waits never produce a card.
            if (wait.status() != WaitItemStatus.RESOLVED) {
                String party = wait.party();
                // The party must name a contact according to matchPerson, so waits for strangers
                // are never shown.
                PersonDto linked = matchPerson(contacts, party);
                if (linked != null || !party.isBlank()) {
                    if (linked != null || linkedToPeople(contacts, party)) {
                        // A negative day count leaves the text empty, so the card shows no timing.
                        int waitedDays =
                                PeopleMeta.waitedDays(
                                        wait.createdAt().toString(), today, zone);
                        String detail =
                                waitedDays >= 0
                                        ? context.getString(
                                                R.string.people_waited_days,
                                                waitedDays)
                                        : "";
                        String title =
                                context.getString(R.string.people_wait_title, party);
                        // For waits the detail slot holds the wait content, while the waited-days
                        // text fills both the timing and waitMeta, which contactMeta uses as the
                        // wait line.
                        out.add(
                                new WatchCard(
                                        title,
                                        wait.content(),
                                        detail,
                                        WatchKind.WAIT,
                                        wait.id(),
                                        linked == null ? "" : linked.id(),
                                        null,
                        null, 0L, party, detail));
                    }
                }
            }
        }
        return out;
    }

    /**
     * Returns the first contact whose name equals the party or appears inside it, so list order
     * decides ties: "Ann and Bob" links to whichever of Ann or Bob comes first in contacts.
     */
    private PersonDto matchPerson(List<PersonDto> contacts, String party) {
        if (party == null || party.isBlank()) {
            return null;
        } else {
            for (PersonDto person : contacts) {
                String name = person.name();
                if (party.equals(name) || party.contains(name)) {
                    return person;
                }
            }
            return null;
        }
    }

    private boolean linkedToPeople(List<PersonDto> contacts, String party) {
        // True exactly when matchPerson finds a contact for the party.
        return matchPerson(contacts, party) != null;
    }

    private void openWatch(@NonNull WatchCard card) {
        // Waits go through the shared detail route with their title; occasions open the occasion
        // detail screen by id.
        if (card.kind() == WatchKind.WAIT) {
            DetailRoutes.open(requireContext(), "WAIT", card.id(), card.title());
        } else {
            OccasionDetailActivity.open(requireContext(), card.id());
        }
    }

    /** Invalidates in-flight loads, cancels the refresh gate, and releases the search voice and input
     * history bound to this view. */
    @Override
    public void onDestroyView() {
        // Bumping the generation first makes every UI post already queued for the old view return
        // without touching it.
        refreshGeneration.incrementAndGet();
        cycleDisplays = List.of();
        refreshGate.cancel();
        // A recreated view must paint again before a snapshot can count as shown.
        hasRenderedContent = false;
        if (searchVoice != null) { searchVoice.destroy(); searchVoice = null; }
        if (inputHistory != null) {
            // getView is still available here, because the superclass has not yet released the
            // view.
            inputHistory.unbindTree(getView());
            inputHistory = null;
        }
        super.onDestroyView();
    }

    /**
     * shutdownNow runs only when the fragment itself is destroyed, since the executor is shared by
     * every view the fragment creates.
     */
    @Override
    public void onDestroy() { io.shutdownNow(); super.onDestroy(); }
}
