/*
 * Shows a matter's inbox either as a list of items or, when started with an item id, as one item's
 * detail with its extracted fields. Loads run on a single-thread executor, and their results come
 * back through runOnUiThread into bind. bind rebuilds the row list and the visibility of the
 * actions from the items list, the index and the ticked field keys. Writes (create, accept,
 * delete, retry extraction) go through the session API and reload on success. A list row opens the
 * detail for a result, and a delete there returns the removed id so the list drops that item at
 * once before reloading.
 */
package com.cyrotor.secretary.ui.matter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.assistant.AssistantTurnDto;
import com.cyrotor.secretary.assistant.OperationUi;
import com.cyrotor.secretary.network.dto.InboxExtractedFieldDto;
import com.cyrotor.secretary.network.dto.MatterInboxDto;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.ConfirmAction;
import com.cyrotor.secretary.ui.DisplayText;
import com.cyrotor.secretary.ui.home.HomeActivity;
import com.cyrotor.secretary.ui.material.MaterialActivity;
import com.cyrotor.secretary.ui.today.DetailFocusHeader;
import com.cyrotor.secretary.ui.today.DetailHierarchy;
import com.cyrotor.secretary.ui.today.DetailResumeGate;
import com.cyrotor.secretary.ui.today.DetailRoutes;
import com.cyrotor.secretary.ui.today.PendingOperationCoordinator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class InboxReviewActivity extends LockedActivity {
    /**
     * EXTRA_ID carries the matter id that scopes the inbox. EXTRA_ITEM_ID carries an item id, and
     * that id also decides, through DetailFocusHeader.shouldShow, whether the screen runs in
     * detail mode.
     */
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_ITEM_ID = "itemId";
    /**
     * Result extra that a detail screen sets after a successful delete; the itemDetails launcher
     * of the list screen reads it back.
     */
    private static final String EXTRA_REMOVED_ITEM = "removedInboxItem";
    /**
     * Single-thread executor for loads, creation, acceptance and extraction retries, so these
     * calls run one at a time in the order they were queued.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Deletes use their own thread, so a delete does not wait behind loads queued on io.
     */
    private final ExecutorService removals = Executors.newSingleThreadExecutor();
    private final DetailResumeGate resumeGate = new DetailResumeGate();
    private SessionStore session;
    private String matterId;
    /**
     * Keys of the extracted fields ticked for acceptance; filled with every field key the first
     * time an item's fields are bound.
     */
    private final List<String> selected = new ArrayList<>();
    /**
     * Position of the shown item in items; bind and current keep it in range.
     */
    private int index;
    /**
     * Set once the default selection has been made, so rebinding after a toggle keeps the user's
     * choices.
     */
    private boolean picked;
    private boolean openedAsDetail;
    /**
     * deleting and extracting block a second request while one is running; each is reset on the UI
     * thread when its request ends.
     */
    private boolean deleting;
    private boolean extracting;
    /**
     * Item id to focus on the next bind; that bind consumes it whether or not the item is found.
     */
    private String pendingItemId = "";
    private AssistantTurnDto openTurn;
    private List<MatterInboxDto> items = Collections.emptyList();
    /**
     * Raised by every reload; a finished load binds only if no newer reload has started since.
     */
    private int loadGeneration;
    private final ActivityResultLauncher<Intent> itemDetails = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Cancelled results and results without data are ignored, for example when the
                // user backs out of a detail without deleting.
                if (result.getResultCode() != RESULT_OK || result.getData() == null) {
                    return;
                }
                String removedId = result.getData().getStringExtra(EXTRA_REMOVED_ITEM);
                if (removedId == null) {
                    return;
                }
                // Drops the removed item locally so the list updates at once, then reload fetches
                // the server's list.
                final List<MatterInboxDto> remaining = items.stream()
                        .filter(item -> !removedId.equals(item.id()))
                        .toList();
                bind(remaining, null);
                reload();
            }
    );

    public static void open(Context context, String id) {
        Intent intent = new Intent(context, InboxReviewActivity.class);
        intent.putExtra(EXTRA_ID, id);
        context.startActivity(intent);
    }

    /**
     * Builds the assistant target for an inbox item. No id targets the whole inbox collection.
     */
    public static String[] conversationTarget(String targetId) {
        // Null and whitespace-only ids both map to the collection target; e.g. " a1 " gives
        // {"INBOX", "a1"}, while null gives {"INBOX", "COLLECTION"}.
        final String id = targetId == null ? "" : targetId.trim();
        return id.isBlank()
                ? new String[]{"INBOX", "COLLECTION"}
                : new String[]{"INBOX", id};
    }

    /** Builds the hierarchy layer shown for an inbox entry. */
    static DetailHierarchy.Layer hierarchy(String collectionName, String collectionRoute, String focusRoute) {
        // The third part of the layer is always empty here.
        return new DetailHierarchy.Layer(collectionName, collectionRoute, "", focusRoute);
    }

    /**
     * Puts the heading and the raw text on two lines. Blank parts are left out.
     */
    static String statusLine(String status, String createdAt) {
        final String label = status == null ? "" : status.trim();
        final String time = createdAt == null ? "" : createdAt.trim();
        // Examples: ("New", "") gives "New"; ("", "t") gives "t"; ("New", "t") gives "New", a line
        // break, then "t".
        if (time.isBlank()) return label;
        if (label.isBlank()) return time;
        return label + "\n" + time;
    }

    /** Opens one inbox item in the inbox review detail view. */
    public static void openItem(Context context, String itemId) {
        context.startActivity(itemIntent(context, itemId));
    }

    private static Intent itemIntent(Context context, String itemId) {
        final Intent intent = new Intent(context, InboxReviewActivity.class);
        // The normalized id is added only when it is non-blank, so a blank id opens the collection
        // view instead of a detail.
        final String id = DetailRoutes.extraId(itemId);
        if (!id.isBlank()) intent.putExtra(EXTRA_ITEM_ID, id);
        return intent;
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        session = new SessionStore(this);
        matterId = getIntent().getStringExtra(EXTRA_ID);
        // pendingItemId and openedAsDetail come from the same extra, so the detail mode and the
        // item to focus agree.
        pendingItemId = DetailRoutes.extraId(getIntent().getStringExtra(EXTRA_ITEM_ID));
        openedAsDetail = DetailFocusHeader.shouldShow(pendingItemId);
        // Login is checked before any layout is set, so a logged-out start finishes without
        // showing the screen or loading anything.
        if (!session.isLoggedIn()) { finish(); return; }
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_inbox_review);
        // Pads the root by the system bars and, at the bottom, by the taller of the keyboard and
        // the navigation bar; consuming the insets keeps child views from padding a second time.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.reviewRoot), (v, windowInsets) -> {
            final androidx.core.graphics.Insets bars = ActionUi.safeInsets(windowInsets);
            final androidx.core.graphics.Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            v.setPadding(bars.left, bars.top, bars.right,
                    Math.max(ime.bottom, bars.bottom));
            return WindowInsetsCompat.CONSUMED;
        });
        ((TextView) findViewById(R.id.reviewTitle)).setText(R.string.type_label_inbox);
        ActionUi.icon(findViewById(R.id.cancelButton));
        ActionUi.icon(findViewById(R.id.moreButton));
        findViewById(R.id.cancelButton).setOnClickListener(v -> finish());
        findViewById(R.id.moreButton).setOnClickListener(v -> showMenu());
        ActionUi.primary(findViewById(R.id.processButton));
        findViewById(R.id.processButton).setOnClickListener(v -> askCurrent());
        ActionUi.primary(findViewById(R.id.acceptButton));
        findViewById(R.id.acceptButton).setOnClickListener(v -> acceptSelected());
        findViewById(R.id.rawHead).setOnClickListener(v -> {
            final android.widget.TextView raw = findViewById(R.id.rawText);
            // Toggles the raw text between eight lines and unlimited; the chevron then points down
            // when the text is collapsed and up when it is expanded.
            raw.setMaxLines(raw.getMaxLines() == 8 ? Integer.MAX_VALUE : 8);
            ((TextView) v).setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
                    raw.getMaxLines() == 8 ? R.drawable.ic_chevron_down : R.drawable.ic_chevron_up, 0);
        });
        reload();
    }

    /**
     * Reloads on return unless the resume gate asks to skip this resume.
     */
    @Override protected void onResume() {
        super.onResume();
        // The gate is told of each pause in onPause; when it asks to skip, this resume keeps the
        // current items without reloading.
        if (resumeGate.shouldSkip()) return;
        if (session != null && session.isLoggedIn()) reload();
    }

    @Override protected void onPause() {
        resumeGate.onPause();
        super.onPause();
    }

    /**
     * Creates one inbox item from pasted text through the assistant API; blank input is dropped
     * before any work is queued.
     */
    private void submit(String content) {
        if (content.isBlank()) return;
        io.execute(() -> {
            try {
                final JSONObject args = new JSONObject().put("content", content)
                        .put("kind", content.startsWith("http")
                                ? InboxItemKindDto.Kind.LINK.name()
                                : InboxItemKindDto.Kind.TEXT.name());
                // The matter is attached only when one is known, so an item pasted into an
                // unscoped inbox is created without a matter.
                if (matterId != null && !matterId.isBlank()) args.put("matterId", matterId);
                final AssistantTurnDto turn = session.api().commitAssistantActDto("INBOX", "NEW",
                        "CREATE", args);
                runOnUiThread(() -> {
                    if (OperationUi.writeSucceededTurn(turn)) reload();
                    else AppNotice.show(this, getString(R.string.put_failed), true);
                });
            } catch (Exception exception) {
                runOnUiThread(() -> AppNotice.show(this,
                        getString(R.string.put_failed), true));
            }
        });
    }

    private void showMenu() {
        // The collection view offers paste and materials; the detail view offers only a delete of
        // the shown item.
        if (!openedAsDetail) {
            ConfirmAction.choose(this, getString(R.string.type_label_inbox),
                    ConfirmAction.Action.of(getString(R.string.paste_notice),
                            ConfirmAction.Role.SECONDARY, this::pasteText),
                    ConfirmAction.Action.of(getString(R.string.materials_title),
                            ConfirmAction.Role.SECONDARY, () -> {
                                // Materials are filtered to the matter when one is known;
                                // otherwise the general materials screen opens.
                                if (matterId != null && !matterId.isBlank()) MaterialActivity.openRelated(this, "MATTER", matterId);
                                else MaterialActivity.open(this);
                            }));
            return;
        }
        ConfirmAction.choose(this, getString(R.string.more),
                ConfirmAction.Action.of(getString(R.string.delete),
                        ConfirmAction.Role.DESTRUCTIVE, this::deleteCurrent));
    }

    /**
     * The paste action is offered only in the collection, so it always creates a new item.
     */
    private void pasteText() {
        final EditText input = new EditText(this);
        input.setHint(R.string.paste_notice);
        input.setMinLines(4);
        input.setGravity(Gravity.TOP);
        input.setBackgroundResource(R.drawable.bg_field);
        // 16 dp converted to pixels, e.g. 32 px at a density of 2.0.
        final int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        input.setPadding(padding, padding, padding, padding);
        // The text is trimmed on confirm, and submit ignores it if nothing is left.
        new AlertDialog.Builder(this)
                .setTitle(R.string.paste_notice)
                .setView(input)
                .setNegativeButton(R.string.cancel_sheet, null)
                .setPositiveButton(R.string.put_in, (dialog, which) ->
                        submit(input.getText().toString().trim()))
                .show();
    }

    private void acceptSelected() {
        final MatterInboxDto item = current();
        // Nothing is sent without an item and at least one ticked field.
        if (item == null || selected.isEmpty()) return;
        // Copies the keys on the UI thread so later toggles cannot change the list that the
        // background task sends.
        final List<String> keys = new ArrayList<>(selected);
        io.execute(() -> {
            try {
                final JSONObject args = new JSONObject();
                if (matterId != null && !matterId.isBlank()) args.put("matterId", matterId);
                if (!keys.isEmpty()) args.put("fieldKeys", new JSONArray(keys));
                // Accept is prepared rather than committed; PendingOperationCoordinator takes the
                // turn with reload as its callback, and a false return shows the failure notice.
                final AssistantTurnDto turn = session.api().prepareAssistantActDto("INBOX", item.id(), "ACCEPT", args);
                runOnUiThread(() -> {
                    if (!PendingOperationCoordinator.handleResult(this, turn, this::reload)) {
                        AppNotice.show(this, getString(R.string.accept_failed), true);
                    }
                });
            } catch (Exception exception) {
                runOnUiThread(() -> AppNotice.show(this,
                        getString(R.string.accept_failed), true));
            }
        });
    }

    private void deleteCurrent() {
        final MatterInboxDto item = current();
        if (item == null) return;
        // Both choices delete the item; they differ only in the deleteFacts flag sent with the
        // request.
        ConfirmAction.choose(this, getString(R.string.delete_facts_title),
                ConfirmAction.Action.of(getString(R.string.delete_keep_facts),
                        ConfirmAction.Role.SECONDARY, () -> deleteInbox(item.id(), false)),
                ConfirmAction.Action.of(getString(R.string.delete_void_facts),
                        ConfirmAction.Role.DESTRUCTIVE, () -> deleteInbox(item.id(), true)));
    }

    private void deleteInbox(String id, boolean voidFacts) {
        // Taps are ignored while a delete is running; the flag is cleared on either outcome.
        if (deleting) return;
        deleting = true;
        removals.execute(() -> {
            try {
                final JSONObject args = new JSONObject().put("deleteFacts", voidFacts);
                final AssistantTurnDto turn = session.api().commitAssistantActDto("INBOX", id, "DELETE", args);
                runOnUiThread(() -> {
                    deleting = false;
                    if (!PendingOperationCoordinator.handleResult(this, turn, () -> {
                        // On success the removed id goes back to the list screen, which drops it
                        // before reloading, and this detail closes.
                        setResult(RESULT_OK, new Intent().putExtra(EXTRA_REMOVED_ITEM, id));
                        finish();
                    })) AppNotice.show(this, getString(R.string.delete_failed), true);
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    deleting = false;
                    AppNotice.show(this, getString(R.string.delete_failed), true);
                });
            }
        });
    }

    private MatterInboxDto current() {
        // Clamps the index into range; e.g. index 5 with three items returns the third item, and
        // an empty list returns null.
        return items.isEmpty() ? null : items.get(Math.max(0, Math.min(index, items.size() - 1)));
    }

    private void askCurrent() {
        final MatterInboxDto item = current();
        // With no item, the assistant opens on the whole inbox collection.
        final String[] target = conversationTarget(item == null ? "" : item.id());
        HomeActivity.openSecretary(this, "", target[0], target[1]);
    }

    private void reload() {
        // Example: two quick reloads get generations 1 and 2; if the first one returns last, 1 no
        // longer equals loadGeneration, so its result is dropped.
        final int generation = ++loadGeneration;
        io.execute(() -> {
            try {
                // The item extra is read again on each load, so a detail screen keeps fetching
                // just that item.
                final String detailId = DetailRoutes.extraId(getIntent().getStringExtra(EXTRA_ITEM_ID));
                final MatterInboxDto detailItem = detailId == null || detailId.isBlank() ? null
                        : session.api().inboxItem(detailId);
                // The scope is the intent's matter if it has one, otherwise the detail item's
                // trimmed matter id, and otherwise matterId as it is, which may be null or blank.
                final String scopeId = matterId != null && !matterId.isBlank() ? matterId
                        : detailItem != null && detailItem.matterId() != null
                                && !detailItem.matterId().trim().isBlank()
                                ? detailItem.matterId().trim() : matterId;
                // A detail screen shows a one-item list holding the fetched item; otherwise the
                // whole inbox for the scope is loaded.
                final var entries = detailItem == null
                        ? session.api().inbox(scopeId) : java.util.List.of(detailItem);
                runOnUiThread(() -> {
                    // Results are also dropped once the activity is finishing or destroyed, so
                    // views are not touched after teardown.
                    if (generation == loadGeneration && !isFinishing() && !isDestroyed()) {
                        bind(entries, null);
                    }
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    if (generation == loadGeneration && !isFinishing() && !isDestroyed()) {
                        AppNotice.show(this, getString(R.string.load_failed), true);
                    }
                });
            }
        });
    }

    /**
     * Rebuilds the whole screen from entries; it is called after loads, after a local removal and
     * after every field toggle.
     */
    private void bind(List<MatterInboxDto> entries, AssistantTurnDto turn) {
        items = entries;
        openTurn = turn;
        // Focuses the requested item once; if it is found, the selection is reset so its fields
        // get the default state with every field ticked.
        if (!pendingItemId.isBlank()) {
            final int target = indexOfItem(items, pendingItemId);
            if (target >= 0) {
                index = target;
                selected.clear();
                picked = false;
            }
            pendingItemId = "";
        }
        // Keeps the index valid after the list shrinks; e.g. index 4 with two items becomes 1, and
        // an empty list gives 0.
        if (index >= items.size()) index = Math.max(0, items.size() - 1);
        final LinearLayout list = findViewById(R.id.stepList);
        list.removeAllViews();
        // The empty state shows in either mode when there are no entries; the detail and action
        // panels show only in detail mode when there is an item.
        findViewById(R.id.inboxState).setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
        findViewById(R.id.inboxDetail).setVisibility(openedAsDetail
                && !entries.isEmpty() ? View.VISIBLE : View.GONE);
        findViewById(R.id.inboxActions).setVisibility(openedAsDetail
                && !entries.isEmpty() ? View.VISIBLE : View.GONE);
        if (!openedAsDetail) {
            for (MatterInboxDto item : entries) {
                list.addView(row(itemTitle(item), statusText(item.status().name()),
                        v -> itemDetails.launch(itemIntent(this, item.id())), false));
            }
            return;
        }
        final MatterInboxDto item = current();
        if (item == null) return;
        ((TextView) findViewById(R.id.titleText)).setText(itemTitle(item));
        ((TextView) findViewById(R.id.metaText)).setText(statusText(item.status().name()));
        ((TextView) findViewById(R.id.rawText)).setText(item.rawText());
        // The accept button and the fields header start hidden and are shown below only when
        // fields are available.
        findViewById(R.id.acceptButton).setVisibility(View.GONE);
        findViewById(R.id.fieldsHead).setVisibility(View.GONE);
        // A failed extraction and fields that can't be read both show a single row that retries
        // extraction.
        if (item.status() == MatterInboxDto.Status.EXTRACT_FAILED) {
            list.addView(row(getString(R.string.inbox_extract_failed),
                    getString(R.string.inbox_extract_retry), v -> retryExtraction(item.id()), false));
            return;
        }
        final List<InboxExtractedFieldDto> fields = fieldsOf(item);
        if (fields == null) {
            list.addView(row(getString(R.string.inbox_extract_failed),
                    getString(R.string.inbox_extract_retry), v -> retryExtraction(item.id()), false));
            return;
        }
        // Accepting needs at least one field and the EXTRACTED status; fields of an item in any
        // other status are shown but can't be accepted.
        final boolean extracted = !fields.isEmpty() && item.status() == MatterInboxDto.Status.EXTRACTED;
        findViewById(R.id.acceptButton).setVisibility(extracted ? View.VISIBLE : View.GONE);
        findViewById(R.id.fieldsHead).setVisibility(fields.isEmpty() ? View.GONE : View.VISIBLE);
        // The first bind of an item's fields ticks every field; later binds keep the user's
        // choices.
        if (!picked) {
            picked = true;
            selected.clear();
            for (InboxExtractedFieldDto field : fields) selected.add(field.key());
        }
        findViewById(R.id.acceptButton).setEnabled(!selected.isEmpty());
        for (InboxExtractedFieldDto field : fields) {
            final String key = field.key();
            final boolean on = selected.contains(key);
            final String label = fieldLabel(key);
            final String value = field.value();
            final String quote = field.quote();
            // The title uses the ticked or the open checklist format; the meta line joins the
            // label with the quote and a pending-confirm note when these are present.
            list.addView(row(on ? getString(R.string.checklist_done, value)
                    : getString(R.string.checklist_open, value),
                    label + (quote.isBlank() ? "" : getString(R.string.label_sep) + getString(R.string.quoted, quote))
                            + (field.needsConfirm()
                            ? getString(R.string.label_sep) + getString(R.string.pending_confirm) : ""),
                    v -> {
                        // on is captured when the row is built, but each tap rebinds and rebuilds
                        // every row, so it always matches the current selection.
                        if (on) selected.remove(key);
                        else selected.add(key);
                        bind(entries, openTurn);
                    }, on));
        }
    }

    private String itemTitle(MatterInboxDto item) {
        final String text = DisplayText.oneLine(item.rawText());
        // Falls back to the inbox label when the raw text is blank after being flattened to one
        // line.
        return text.isBlank() ? getString(R.string.type_label_inbox) : text;
    }

    static int indexOfItem(List<MatterInboxDto> entries, String targetId) {
        // A null list counts as a missing response and fails; bind treats a negative result as not
        // found.
        if (entries == null) throw new IllegalStateException("inbox response is missing");
        final String[] ids = new String[entries.size()];
        for (int i = 0; i < entries.size(); i++) ids[i] = entries.get(i).id();
        return InboxLabels.indexOfId(ids, targetId);
    }

    /**
     * Asks the backend to extract the item again and reloads once the response matches the item.
     */
    private void retryExtraction(String inboxId) {
        // Repeats are ignored while a retry runs, and so are empty ids.
        if (extracting || inboxId == null || inboxId.isBlank()) return;
        extracting = true;
        AppNotice.show(this, getString(R.string.inbox_extract_retrying), false);
        io.execute(() -> {
            try {
                final MatterInboxDto result = session.api().extractInboxItem(inboxId);
                // A response for another item counts as a failure, so the failure notice shows
                // instead of a reload.
                if (!inboxId.equals(result.id())) throw new IllegalStateException("invalid extraction response");
                runOnUiThread(() -> {
                    extracting = false;
                    reload();
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    extracting = false;
                    AppNotice.show(this, getString(R.string.inbox_extract_failed), true);
                });
            }
        });
    }

    private String fieldLabel(String key) {
        final int resourceId = InboxLabels.fieldResource(key);
        // A resource id of 0 means no label is known, which yields an empty label; statusText
        // follows the same rule.
        return resourceId == 0 ? "" : getString(resourceId);
    }

    private String statusText(String status) {
        final int resourceId = InboxLabels.statusResource(status);
        return resourceId == 0 ? "" : getString(resourceId);
    }

    /**
     * Decodes the extracted fields. Returns null when the payload can't be read, has a field without
     * a known label, or is missing for an extracted item.
     */
    private List<InboxExtractedFieldDto> fieldsOf(MatterInboxDto item) {
        try {
            final String payload = item.extractJson();
            // An empty payload is only a fault for an EXTRACTED item, which gets null and so the
            // retry row; other statuses simply have no fields yet.
            if (payload == null || payload.isBlank()) {
                return item.status() == MatterInboxDto.Status.EXTRACTED ? null : Collections.emptyList();
            }
            final List<InboxExtractedFieldDto> fields = InboxExtractedFieldDto.decodePayload(payload);
            // A single field without a known label rejects the whole payload.
            for (InboxExtractedFieldDto field : fields) {
                if (InboxLabels.field(field.key()).isBlank()) return null;
            }
            return fields;
        } catch (Exception exception) {
            // Decode errors also return null, which leads to the retry row.
            return null;
        }
    }

    private View row(String title, String meta, View.OnClickListener action, boolean selected) {
        // Inflated against stepList to get its layout params but not attached; the caller adds the
        // row.
        final View row = getLayoutInflater().inflate(R.layout.item_event, findViewById(R.id.stepList), false);
        ((TextView) row.findViewById(R.id.titleText)).setText((selected ? "· " : "") + title);
        ((TextView) row.findViewById(R.id.metaText)).setText(meta);
        // Rows with an action are styled as tappable; rows without one get the status style.
        if (action != null) {
            ActionUi.row(row);
            row.setOnClickListener(action);
        } else {
            ActionUi.status(row);
        }
        return row;
    }

    @Override protected void onDestroy() {
        // shutdown stops new work but lets queued tasks run; a reload result that arrives
        // afterwards is dropped by its isDestroyed check.
        io.shutdown();
        removals.shutdown();
        super.onDestroy();
    }
}
