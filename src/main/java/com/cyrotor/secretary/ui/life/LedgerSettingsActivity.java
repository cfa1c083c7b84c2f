/*
 * Builds a scrollable settings page for one ledger book from a Bundle of values that intent()
 * packs and onSaveInstanceState keeps across recreation. render() clears and rebuilds the whole
 * view tree from that Bundle plus a few fields whenever something changes. Personal books get
 * period, balance and management rows; shared books get membership, pending invitations, budget
 * and owner-only management rows. Background calls run on one single-thread executor, and
 * requestShared uses the sharedBusy flag so only one of its requests is in flight at a time. Edit
 * dialogs send LEDGER_BOOK operations through submit, then update the Bundle, set RESULT_OK and
 * re-render.
 */
package com.cyrotor.secretary.ui.life;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.assistant.AssistantTurnDto;
import com.cyrotor.secretary.network.ApiErrorMessages;
import com.cyrotor.secretary.network.dto.LedgerBookDto;
import com.cyrotor.secretary.network.dto.LedgerDashboardDto;
import com.cyrotor.secretary.network.dto.LedgerSharingDto;
import com.cyrotor.secretary.session.LedgerLocalStore;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.CenteredDialog;
import com.cyrotor.secretary.ui.ConfirmAction;
import com.cyrotor.secretary.ui.archive.ArchiveActivity;
import com.cyrotor.secretary.ui.input.InputHistoryController;
import com.cyrotor.secretary.ui.today.PendingOperationCoordinator;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/** Independent, page-like ledger settings destination. */
public final class LedgerSettingsActivity extends LedgerSubpageActivity {

    /**
     * Copies the book's fields into a nested Bundle stored under the "values" extra. Money fields
     * are added only when a dashboard is given; otherwise "moneyKnown" is absent and reads as
     * false, so onCreate or the edit actions fetch the dashboard before showing or editing money
     * values.
     */
    static Intent intent(
        android.content.Context context,
        LedgerBookDto book,
        LedgerDashboardDto dashboard,
        String periodType,
        String anchor,
        long personalBookCount
    ) {
        Bundle values = new Bundle();
        values.putString("bookId", book.id());
        values.putString("bookName", book.name());
        values.putInt("paydayDay", book.paydayDay());
        if (dashboard != null) applyMoneyValues(values, dashboard);
        values.putString("periodType", periodType);
        values.putString("anchor", anchor);
        values.putBoolean("shared", book.shared());
        values.putLong("personalBookCount", personalBookCount);
        return new Intent(context, LedgerSettingsActivity.class)
            .putExtra("values", values);
    }

    /**
     * Marks the money values as known and either stores or removes each amount. Removal matters
     * because money() and the opening-balance row treat a missing key as "unset". Without it, a
     * Bundle being refreshed in place would keep a stale budget or balance from an earlier
     * dashboard.
     */
    private static void applyMoneyValues(Bundle values, LedgerDashboardDto dashboard) {
        values.putBoolean("moneyKnown", true);
        if (dashboard.budgetCents() != null) {
            values.putLong("budgetCents", dashboard.budgetCents());
        } else {
            values.remove("budgetCents");
        }
        if (dashboard.totalBalanceCents() != null) {
            values.putLong("balanceCents", dashboard.totalBalanceCents());
        } else {
            values.remove("balanceCents");
        }
    }

    private SessionStore session;
    /**
     * A single thread, so background tasks run one at a time in the order they were queued.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * The state that render() reads. Edits write into it before re-rendering, and it is saved and
     * restored as a whole.
     */
    private Bundle values;
    private LinearLayout settings;
    /**
     * Empty until a book list arrives. The local read in onCreate only fills it while it is still
     * empty, so a fresher list from chooseScreenshotBook is not overwritten.
     */
    private java.util.List<LedgerBookDto> screenshotBooks = java.util.Collections.emptyList();
    /**
     * Stays null until loadShared succeeds; renderShared uses null to show a progress bar or a
     * retry row instead of the management rows.
     */
    private LedgerSharingDto.Book sharedBook;
    private java.util.List<LedgerSharingDto.Summary> sentInvitations =
        java.util.Collections.emptyList();
    /**
     * Set in requestShared and cleared in finishSharedRequest; while it is set, further
     * requestShared calls and invitations are ignored.
     */
    private boolean sharedBusy;
    /**
     * Tells renderShared to offer a retry row rather than a progress bar when sharedBook is still
     * null.
     */
    private boolean sharedLoadFailed;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        session = new SessionStore(this);
        // After recreation the saved Bundle wins over the launch extras, so edits made on this
        // page survive.
        values = saved == null
            ? getIntent().getBundleExtra("values")
            : saved.getBundle("values");
        // A logged-out session or a launch without the values Bundle closes the page before any
        // view is built.
        if (!session.isLoggedIn() || values == null) {
            finish();
            return;
        }
        setupPage(R.string.ledger_settings);
        settings = new LinearLayout(this);
        settings.setOrientation(LinearLayout.VERTICAL);
        settings.setPadding(dp(20), dp(20), dp(20), dp(24));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(settings);
        body().addView(scroll, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
        // The first render uses only what the Bundle already holds; the background loads below
        // re-render when they finish.
        render();
        // Reads the book list from local data only, to give the screenshot-target row a book name;
        // on failure the row keeps its fallback label.
        io.execute(() -> {
            try {
                java.util.List<LedgerBookDto> books =
                    session.api().localReadsOnly().ledgerBooks();
                runOnUiThread(() -> {
                    // Drops the result if the page is closing or if a list already arrived from
                    // chooseScreenshotBook.
                    if (isFinishing() || isDestroyed() || !screenshotBooks.isEmpty()) return;
                    screenshotBooks = books;
                    render();
                });
            } catch (Exception ignored) {
                // The settings row keeps its stable default/current label.
            }
        });
        // Shared books load their sharing details; personal books without known money values fetch
        // the dashboard so the budget and balance rows can show amounts.
        if (values.getBoolean("shared")) {
            loadShared();
        } else if (!values.getBoolean("moneyKnown")) {
            // Load the dashboard so the money rows can show their values.
            io.execute(() -> {
                try {
                    LedgerDashboardDto dashboard = session.api().ledgerDashboard(
                            values.getString("periodType"),
                            values.getString("anchor"),
                            values.getString("bookId"));
                    runOnUiThread(() -> {
                        if (isFinishing() || isDestroyed()) return;
                        // Runs on the UI thread, so the Bundle is only changed on the same thread
                        // that render() reads it from.
                        applyMoneyValues(values, dashboard);
                        render();
                    });
                } catch (Exception ignored) {
                    // The page keeps its always-safe navigation controls.
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        // Stores the possibly edited Bundle so that onCreate can restore it in place of the launch
        // extras.
        out.putBundle("values", values);
        super.onSaveInstanceState(out);
    }

    @Override
    protected void onDestroy() {
        // shutdown() stops new submissions but lets queued tasks finish; their UI callbacks check
        // isFinishing/isDestroyed before touching views.
        io.shutdown();
        super.onDestroy();
    }

    private void render() {
        // group() and row() append to settings in call order, so the order of calls below is the
        // on-screen order.
        settings.removeAllViews();
        TextView bookName = label(values.getString("bookName"), 22, R.color.ink);
        bookName.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // Shared books get a title row with an optional edit button, then the screenshot row and
        // the shared sections, and return before reaching the personal-book rows.
        if (values.getBoolean("shared")) {
            LinearLayout titleRow = new LinearLayout(this);
            titleRow.setGravity(Gravity.CENTER_VERTICAL);
            titleRow.addView(bookName, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            // The rename button appears only once sharing details have loaded, and only for the
            // owner of a book whose sharing has not ended.
            if (sharedBook != null
                    && sharedBook.endedAt() == null
                    && sharedBook.ownerId().equals(session.accountId())) {
                ImageButton edit = new ImageButton(this);
                edit.setImageResource(R.drawable.ic_edit);
                edit.setContentDescription(getString(R.string.ledger_rename_book));
                edit.setTooltipText(getString(R.string.ledger_rename_book));
                ActionUi.icon(edit);
                titleRow.addView(edit, new LinearLayout.LayoutParams(dp(48), dp(48)));
                // On success this reloads the sharing details, and loadShared then writes the
                // server's name back into the Bundle.
                edit.setOnClickListener(view -> renameBook(
                    this,
                    session,
                    io,
                    sharedBook.id(),
                    values.getString("bookName"),
                    ignored -> sharedChanged()));
            }
            titleRow.setPadding(0, 0, 0, dp(16));
            settings.addView(titleRow);
            renderScreenshotSettings();
            renderShared();
            return;
        }
        bookName.setPadding(0, 0, 0, dp(20));
        settings.addView(bookName);
        renderScreenshotSettings();
        // Period rows: payday, budget and the balance row.
        LinearLayout period = group(R.string.ledger_settings_period);
        row(period, R.string.payday,
            getString(R.string.ledger_payday_value, values.getInt("paydayDay")),
            this::editPayday);
        row(period, R.string.ledger_period_budget, money("budgetCents"), this::editBudget);
        // The opening balance can be set only while it is unknown; once known,
        // the balance row is read-only.
        String bookId = values.getString("bookId");
        // While money is known and no balance exists, a tappable "unset" opening-balance row is
        // shown. Otherwise the row is read-only; before money is known money() returns null, so
        // the balance appears blank.
        if (values.getBoolean("moneyKnown") && !values.containsKey("balanceCents")) {
            row(period, R.string.ledger_initial_balance,
                getString(R.string.ledger_setting_unset), this::initializeBalance);
        } else {
            row(period, R.string.ledger_current_balance,
                money("balanceCents"), null);
        }
        LinearLayout management = group(R.string.ledger_settings_management);
        // Renaming a personal book updates the Bundle locally and re-renders without reloading
        // anything.
        row(management, R.string.ledger_rename_book, null,
            () -> renameBook(this, session, io, bookId,
                values.getString("bookName"), name -> {
                    values.putString("bookName", name);
                    setResult(RESULT_OK);
                    render();
                }));
        // A created book closes this page and returns the new id through finishWithBook.
        row(management, R.string.new_ledger, null,
            () -> createBook(this, session, io, this::finishWithBook));
        row(management, R.string.ledger_trash, null,
            () -> ArchiveActivity.open(this, ArchiveActivity.Collection.LEDGER_BOOK));
        // personalBookCount lets deleteBook refuse to remove the last personal book.
        row(management, R.string.ledger_delete_book, null,
            () -> deleteBook(this, session, io, bookId,
                values.getString("bookName"), false,
                values.getLong("personalBookCount"), () -> finishDeleted(bookId)));
    }

    /**
     * Resolves the screenshot target label in order. A blank preference shows the last-book label.
     * Otherwise the label is the name of a loaded book with that id whose sharing has not ended.
     * Failing that, this page's book name is used if the id matches it and no shared details are
     * loaded. Otherwise the label asks the user to choose. For example, a preference equal to the
     * current personal book's id, with the list still empty, shows the Bundle's bookName.
     */
    private void renderScreenshotSettings() {
        LedgerLocalStore store = new LedgerLocalStore(session);
        String preference = store.screenshotBookPreference();
        String destination = preference.isBlank()
            ? getString(R.string.smart_ledger_last_book)
            : screenshotBooks.stream()
                .filter(book -> book.id().equals(preference)
                    && book.sharingEndedAt() == null)
                .map(LedgerBookDto::name)
                .findFirst()
                .orElse(preference.equals(values.getString("bookId"))
                        && sharedBook == null
                    ? values.getString("bookName")
                    : getString(R.string.choose_ledger));
        // Each call adds a new section, so render() must clear settings first, as it does.
        row(group(R.string.smart_ledger), R.string.smart_ledger_target,
            destination, this::chooseScreenshotBook);
    }

    /**
     * Fetches a fresh book list through requestShared, so a tap is ignored while another request
     * runs. The page re-renders with the new names, then opens the picker, which re-renders again
     * after a choice.
     */
    private void chooseScreenshotBook() {
        requestShared(
            () -> session.api().ledgerBooks(),
            books -> {
                screenshotBooks = books;
                render();
                LedgerBookPicker.showScreenshotTarget(
                    this,
                    books,
                    new LedgerLocalStore(session),
                    this::render);
            },
            this::showSharedFailure);
    }

    /**
     * Fetches the book and, only for the owner of an active book, the list of shares. These are
     * filtered to outgoing PENDING invitations for this book. Non-owners and ended books skip the
     * shares call and get an empty list.
     */
    private void loadShared() {
        String bookId = values.getString("bookId");
        requestShared(
            () -> {
                LedgerSharingDto.Book book = session.api().sharedLedgerBook(bookId);
                java.util.List<LedgerSharingDto.Summary> invitations =
                    book.ownerId().equals(session.accountId()) && book.endedAt() == null
                        ? session.api().ledgerShares().stream()
                            .filter(invite -> !invite.incoming()
                                && invite.status().equals("PENDING")
                                && invite.bookId().equals(bookId))
                            .toList()
                        : java.util.Collections.emptyList();
                return new SharedManagement(book, invitations);
            },
            result -> {
                // A success clears the failure flag, and the server's book name replaces the one
                // passed in at launch.
                sharedLoadFailed = false;
                sharedBook = result.book();
                sentInvitations = result.invitations();
                values.putString("bookName", sharedBook.name());
                render();
            },
            error -> {
                // Flags the failure so renderShared swaps the progress bar for a retry row, then
                // shows the error.
                sharedLoadFailed = true;
                render();
                AppNotice.show(
                    this,
                    ApiErrorMessages.resolve(this, error),
                    true);
            });
    }

    /**
     * Shows a progress bar or a retry row until sharing details exist, then membership,
     * invitations, budget and owner management sections.
     */
    private void renderShared() {
        if (sharedBook == null) {
            if (sharedLoadFailed) {
                row(settings, R.string.retry, null, this::loadShared);
            } else {
                // A thin indeterminate bar, 3dp tall, spanning the page width.
                ProgressBar progress = new ProgressBar(
                    this, null, android.R.attr.progressBarStyleHorizontal);
                progress.setIndeterminate(true);
                settings.addView(progress, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(3)));
            }
            return;
        }
        // Ownership and activity are recomputed from the loaded book on every render, so after a
        // reload the rows follow the server's state.
        boolean owner = sharedBook.ownerId().equals(session.accountId());
        boolean active = sharedBook.endedAt() == null;
        String bookId = sharedBook.id();

        if (!active) {
            settings.addView(label(getString(R.string.ledger_group_ended),
                15,
                R.color.muted));
        }

        // The section title carries the member count taken from the split's member list.
        LinearLayout membership = group(getString(
            R.string.ledger_group_member_count,
            sharedBook.split().members().size()));
        if (owner && active) {
            row(membership, R.string.ledger_share_invite, null, this::inviteMember);
        }
        // Member rows have no action. The current account is labelled as "me" and the owner gets
        // an owner tag in the value column.
        for (LedgerSharingDto.Member member : sharedBook.split().members()) {
            String status = member.userId().equals(session.accountId())
                ? getString(R.string.ledger_share_me) : member.name();
            String role = member.userId().equals(sharedBook.ownerId())
                ? getString(R.string.ledger_group_owner) : null;
            row(membership, status, role, null);
        }
        // The list is non-empty only for owners of active books, as loadShared fetches invitations
        // only in that case.
        if (!sentInvitations.isEmpty()) {
            LinearLayout invitationGroup = group(R.string.ledger_share_pending);
            for (LedgerSharingDto.Summary invitation : sentInvitations) {
                row(invitationGroup,
                    invitation.partnerName(),
                    getString(R.string.ledger_share_cancel),
                    () -> ConfirmAction.ask(
                        this,
                        invitation.partnerName(),
                        getString(R.string.ledger_share_cancel),
                        () -> changeShared(() -> {
                            session.api().revokeLedgerShare(invitation.id());
                            return true;
                        })));
            }
        }

        // The budget row appears only while sharing is active. If money is not yet known,
        // editBudget loads the dashboard before opening its dialog.
        if (active) {
            LinearLayout period = group(R.string.ledger_settings_shared_period);
            row(period, R.string.ledger_period_budget, money("budgetCents"), this::editBudget);
        }

        // Everything below is owner-only.
        if (!owner) return;
        LinearLayout management = group(R.string.ledger_settings_management);
        if (active) {
            row(management, R.string.ledger_share_end, null,
                () -> ConfirmAction.ask(
                    this,
                    getString(R.string.ledger_share_end),
                    getString(R.string.ledger_share_end_message),
                    getString(R.string.confirm),
                    ConfirmAction.Role.DESTRUCTIVE,
                    () -> changeShared(() -> {
                        session.api().endLedgerSharing(bookId);
                        return true;
                    })));
        }
        row(management, R.string.ledger_trash, null,
            () -> ArchiveActivity.open(this, ArchiveActivity.Collection.LEDGER_BOOK));
        // For shared books, deleteBook skips the keep-one-personal-book check, so the count passed
        // here is 0.
        row(management, R.string.ledger_delete_book, null,
            () -> deleteBook(this, session, io, bookId,
                values.getString("bookName"), true, 0L, () -> finishDeleted(bookId)));
    }

    /**
     * Checks sharedBusy before building the dialog, and marks the phone field sensitive for the
     * input-history controller.
     */
    private void inviteMember() {
        if (sharedBusy) return;
        EditText input = LedgerSharingActivity.field(
            this,
            R.string.ledger_share_phone,
            InputType.TYPE_CLASS_PHONE);
        InputHistoryController.markSensitive(input);
        CenteredDialog.showInput(
            this,
            R.string.ledger_share_invite,
            null,
            R.string.ledger_share_send,
            false,
            input,
            dialog -> {
                String phone = LedgerSharingActivity.phone(input);
                // Accepts exactly 11 digits where the first is 1 and the second is 3 to 9;
                // anything else keeps the dialog open with an error.
                if (!phone.matches("1[3-9]\\d{9}")) {
                    input.setError(getString(R.string.invalid_phone));
                    return;
                }
                android.widget.Button confirm = dialog.getButton(
                    DialogInterface.BUTTON_POSITIVE);
                // Disabled while the invitation is sent, and re-enabled only on failure; on
                // success the dialog is dismissed.
                confirm.setEnabled(false);
                requestShared(
                    () -> session.api().inviteLedgerShare(phone, "", sharedBook.id()),
                    invitation -> {
                        dialog.dismiss();
                        sharedChanged();
                    },
                    error -> {
                        confirm.setEnabled(true);
                        // The error is shown on the dialog only if it is still open.
                        if (dialog.isShowing()) {
                            AppNotice.show(
                                dialog,
                                ApiErrorMessages.resolve(this, error),
                                true);
                        }
                    });
            });
        input.requestFocus();
    }

    /**
     * Runs a sharing change and, on success, reloads the sharing details; failures only show a
     * notice.
     */
    private void changeShared(Callable<Boolean> task) {
        requestShared(task, completed -> sharedChanged(), this::showSharedFailure);
    }

    /**
     * Signals a data change to the session, marks the result so the caller refreshes, and reloads
     * this page's sharing details.
     */
    private void sharedChanged() {
        session.notifyBusinessChange();
        setResult(RESULT_OK);
        loadShared();
    }

    private void showSharedFailure(Exception error) {
        AppNotice.show(this, ApiErrorMessages.resolve(this, error), true);
    }

    /**
     * Single-flight helper: a call made while another is running is dropped, not queued. Every
     * caller here runs on the UI thread, which is also where the flag is cleared.
     */
    private <T> void requestShared(
        Callable<T> task,
        Consumer<T> completed,
        Consumer<Exception> failed
    ) {
        if (sharedBusy) return;
        sharedBusy = true;
        io.execute(() -> {
            try {
                T result = task.call();
                // Both outcomes are handed to the UI thread through finishSharedRequest, which
                // clears the busy flag before running the callback.
                runOnUiThread(() -> finishSharedRequest(() -> completed.accept(result)));
            } catch (Exception error) {
                runOnUiThread(() -> finishSharedRequest(() -> failed.accept(error)));
            }
        });
    }

    /**
     * If the page is closing, the callback is dropped and the flag stays set, since no further
     * requests matter then.
     */
    private void finishSharedRequest(Runnable followUp) {
        if (isFinishing() || isDestroyed()) return;
        sharedBusy = false;
        followUp.run();
    }

    /**
     * Returns null when money is unknown, so rows show an empty value, and the "unset" label when
     * the key is missing. Otherwise cents are shown as a plain decimal after the ¥ sign: 123450
     * becomes 1234.50, then "1234.5", and 100000 becomes "1000", since toPlainString undoes the
     * 1E+3 form left by stripTrailingZeros.
     */
    private String money(String key) {
        if (!values.getBoolean("moneyKnown")) return null;
        return values.containsKey(key)
            ? "¥" + java.math.BigDecimal.valueOf(values.getLong(key), 2)
                .stripTrailingZeros().toPlainString()
            : getString(R.string.ledger_setting_unset);
    }

    private LinearLayout group(int title) {
        return group(getString(title));
    }

    /**
     * Adds a caption and an empty vertical container to settings, then returns the container so
     * row() can fill it.
     */
    private LinearLayout group(String title) {
        TextView section = label(title, 14, R.color.muted);
        section.setPadding(0, 0, 0, dp(4));
        settings.addView(section);
        LinearLayout group = new LinearLayout(this);
        group.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams groupLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        groupLp.bottomMargin = dp(20);
        settings.addView(group, groupLp);
        return group;
    }

    private void row(LinearLayout group, int title, String value, Runnable action) {
        row(group, getString(title), value, action);
    }

    /**
     * Puts a divider before every row except a group's first. Only rows with an action get the
     * tappable styling, the chevron and a click listener. A null value shows as empty text, capped
     * at two lines.
     */
    private void row(
        LinearLayout group,
        String title,
        String value,
        Runnable action
    ) {
        if (group.getChildCount() > 0) {
            View divider = new View(this);
            divider.setBackgroundResource(R.drawable.row_divider);
            group.addView(divider, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
        }
        LinearLayout row = new LinearLayout(this);
        if (action != null) ActionUi.row(row);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(54));
        row.setPadding(0, dp(8), 0, dp(8));
        row.addView(label(title, 16, R.color.ink), new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView valueView = label(value == null ? "" : value, 14, R.color.muted);
        valueView.setMaxLines(2);
        if (action != null) {
            valueView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0, 0, R.drawable.ic_chevron_right, 0);
        }
        valueView.setCompoundDrawablePadding(dp(6));
        row.addView(valueView);
        if (action != null) row.setOnClickListener(v -> action.run());
        group.addView(row);
    }

    /**
     * Text size is in sp, as setTextSize(float) reads it; color is a resource id resolved here.
     */
    private TextView label(String text, int sp, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(getColor(color));
        return view;
    }

    /**
     * Prefills the current payday. Non-numeric text throws NumberFormatException, a subclass of
     * IllegalArgumentException, so the same catch handles it and out-of-range values: "0", "32"
     * and "abc" all keep the dialog open with an error.
     */
    private void editPayday() {
        EditText input = field(
            this,
            R.string.payday_range_hint,
            String.valueOf(values.getInt("paydayDay")),
            InputType.TYPE_CLASS_NUMBER);
        CenteredDialog.showInput(
            this,
            R.string.payday,
            getString(R.string.payday_message),
            R.string.save,
            false,
            input,
            dialog -> {
                int day;
                try {
                    day = Integer.parseInt(input.getText().toString().trim());
                    if (day < 1 || day > 31) {
                        throw new IllegalArgumentException();
                    }
                } catch (IllegalArgumentException ignored) {
                    input.setError(getString(R.string.invalid_payday));
                    return;
                }
                // The update carries the current periodType and anchor together with the new
                // paydayDay.
                JSONObject arguments = dashboardArgs(values.getString("periodType"),
                    values.getString("anchor"), "paydayDay", day);
                submit(this, session, io, dialog, input,
                    values.getString("bookId"), "UPDATE", arguments,
                    ignored -> {
                        // The Bundle is changed only after the server accepts the update.
                        values.putInt("paydayDay", day);
                        setResult(RESULT_OK);
                        render();
                    });
            });
    }

    /**
     * When money values are unknown, it loads the dashboard and calls itself again; by then
     * moneyKnown is true, so it does not loop. A missing budget key is passed as null so the
     * dialog starts empty.
     */
    private void editBudget() {
        if (!values.getBoolean("moneyKnown")) {
            loadMoneyValuesAndRun(this::editBudget);
            return;
        }
        editBudget(this, session, io, values.getString("bookId"),
            values.getString("periodType"), values.getString("anchor"),
            values.containsKey("budgetCents") ? values.getLong("budgetCents") : null,
            cents -> {
                // A null amount comes from the clear action, so the key is removed and money()
                // shows "unset".
                if (cents == null) {
                    values.remove("budgetCents");
                } else {
                    values.putLong("budgetCents", cents);
                }
                setResult(RESULT_OK);
                render();
            });
    }

    /**
     * Also returns if the dashboard load shows a balance already exists, since the opening balance
     * can only be set while it is unset.
     */
    private void initializeBalance() {
        if (!values.getBoolean("moneyKnown")) {
            loadMoneyValuesAndRun(this::initializeBalance);
            return;
        }
        if (values.containsKey("balanceCents")) return;
        initializeBalance(this, session, io, values.getString("bookId"),
            values.getString("periodType"), values.getString("anchor"), cents -> {
                // Stores the new balance; render() then shows the read-only current-balance row.
                if (cents != null) values.putLong("balanceCents", cents);
                setResult(RESULT_OK);
                render();
            });
    }

    /**
     * Goes through requestShared, so it is ignored while another request runs. On failure a notice
     * is shown and next is not run.
     */
    private void loadMoneyValuesAndRun(Runnable next) {
        requestShared(
            () -> session.api().ledgerDashboard(values.getString("periodType"),
                values.getString("anchor"), values.getString("bookId")),
            dashboard -> {
                applyMoneyValues(values, dashboard);
                render();
                next.run();
            },
            this::showSharedFailure);
    }

    /**
     * Package-visible so other pages can reuse it with their own activity, session and executor.
     * The field is prefilled with the current amount as a plain decimal, such as 1250 cents shown
     * as "12.5".
     */
    static void editBudget(
        androidx.appcompat.app.AppCompatActivity activity,
        SessionStore session,
        Executor io,
        String bookId,
        String periodType,
        String anchor,
        Long currentCents,
        Consumer<Long> saved
    ) {
        EditText input = field(
            activity,
            R.string.budget_input_hint,
            currentCents == null
                ? ""
                : java.math.BigDecimal.valueOf(currentCents, 2)
                    .stripTrailingZeros().toPlainString(),
            InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        CenteredDialog.showInput(
            activity,
            R.string.set_budget,
            null,
            R.string.save,
            false,
            input,
            dialog -> {
                long cents;
                try {
                    // Converts the text to whole cents. "12.5" becomes 1250, while "12.345"
                    // becomes 1234.5 and fails longValueExact with ArithmeticException. Text
                    // BigDecimal cannot parse throws NumberFormatException, caught as
                    // IllegalArgumentException.
                    cents = new java.math.BigDecimal(input.getText().toString().trim())
                        .movePointRight(2)
                        .longValueExact();
                    // Budgets can't be negative; this throw reuses the same error path.
                    if (cents < 0) {
                        throw new IllegalArgumentException();
                    }
                } catch (ArithmeticException | IllegalArgumentException ignored) {
                    input.setError(activity.getString(R.string.ledger_invalid_amount));
                    return;
                }
                JSONObject arguments = dashboardArgs(
                    periodType, anchor, "budgetCents", cents);
                submit(activity, session, io, dialog, input, bookId, "UPDATE",
                    arguments, ignored -> saved.accept(cents));
            },
            currentCents == null ? 0 : R.string.ledger_clear_budget,
            dialog -> {
                // Clearing sends clearBudget=true rather than an amount and reports null to the
                // caller.
                submit(activity, session, io, dialog, input, bookId, "UPDATE",
                    dashboardArgs(periodType, anchor, "clearBudget", true),
                    ignored -> saved.accept(null));
            });
    }

    /**
     * Like the budget dialog, but the field allows a sign and no sign check is made, so "-20.5"
     * saves as -2050 cents.
     */
    static void initializeBalance(
        androidx.appcompat.app.AppCompatActivity activity,
        SessionStore session,
        Executor io,
        String bookId,
        String periodType,
        String anchor,
        Consumer<Long> saved
    ) {
        EditText input = field(
            activity,
            R.string.balance_input_hint,
            "",
            InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | InputType.TYPE_NUMBER_FLAG_SIGNED);
        CenteredDialog.showInput(activity, R.string.set_balance, null,
            R.string.save, false, input, dialog -> {
                long cents;
                try {
                    cents = new java.math.BigDecimal(input.getText().toString().trim())
                        .movePointRight(2).longValueExact();
                } catch (ArithmeticException | IllegalArgumentException ignored) {
                    input.setError(activity.getString(R.string.ledger_invalid_amount));
                    return;
                }
                JSONObject arguments = dashboardArgs(
                    periodType, anchor, "openingCents", cents);
                submit(activity, session, io, dialog, input, bookId, "UPDATE",
                    arguments, ignored -> saved.accept(cents));
            });
    }

    /**
     * Builds its own dialog with a name field and an optional opening-balance field. The positive
     * listener is installed in onShow, replacing the builder's null listener, so a click no longer
     * dismisses automatically and failed validation keeps the dialog open.
     */
    static void createBook(
        androidx.appcompat.app.AppCompatActivity activity,
        SessionStore session,
        Executor io,
        Consumer<String> created
    ) {
        EditText input = field(activity, R.string.ledger_name, "",
            InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Optional opening balance entered together with the new book's name.
        EditText balanceInput = field(activity,
            R.string.ledger_initial_balance_optional_hint, "",
            InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | InputType.TYPE_NUMBER_FLAG_SIGNED);
        // Converts dp to pixels by hand because this static method has no dp() helper.
        float density = activity.getResources().getDisplayMetrics().density;
        int padding = Math.round(24 * density);
        LinearLayout field = new LinearLayout(activity);
        field.setOrientation(LinearLayout.VERTICAL);
        field.setPadding(padding, Math.round(8 * density), padding, 0);
        field.addView(input, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams balanceParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        balanceParams.topMargin = Math.round(12 * density);
        field.addView(balanceInput, balanceParams);
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle(R.string.new_ledger)
            .setView(field)
            .setNegativeButton(R.string.cancel_sheet, null)
            .setPositiveButton(R.string.create, null)
            .create();
        dialog.setOnShowListener(ignored -> {
            android.widget.Button confirm = dialog.getButton(
                DialogInterface.BUTTON_POSITIVE);
            confirm.setTextColor(activity.getColor(R.color.ink));
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setTextColor(activity.getColor(R.color.muted));
            confirm.setOnClickListener(view -> {
                String name = input.getText().toString().trim();
                if (name.isBlank()) {
                    input.setError(activity.getString(R.string.please_fill));
                    return;
                }
                Long openingCents = null;
                String balance = balanceInput.getText().toString().trim();
                // A blank balance leaves openingCents null, so the create request carries only the
                // title.
                if (!balance.isBlank()) {
                    try {
                        openingCents = new java.math.BigDecimal(balance)
                            .movePointRight(2).longValueExact();
                    } catch (ArithmeticException | IllegalArgumentException invalidBalance) {
                        balanceInput.setError(activity.getString(
                            R.string.ledger_invalid_amount));
                        return;
                    }
                }
                JSONObject arguments = json("title", name);
                if (openingCents != null) {
                    try {
                        arguments.put("openingCents", openingCents);
                    } catch (JSONException error) {
                        throw new IllegalStateException(error);
                    }
                }
                // "NEW" stands in for a book id; submit sends CREATE through
                // prepareAssistantActDto and passes the id from the turn's result to created.
                submit(activity, session, io, dialog, input, "NEW", "CREATE",
                    arguments, created);
            });
        });
        CenteredDialog.show(dialog);
    }

    /**
     * An unchanged name (after trimming) just closes the dialog without a request; a blank one
     * shows an error.
     */
    private static void renameBook(
        androidx.appcompat.app.AppCompatActivity activity,
        SessionStore session,
        Executor io,
        String bookId,
        String currentName,
        Consumer<String> renamed
    ) {
        EditText input = field(
            activity,
            R.string.ledger_name,
            currentName,
            InputType.TYPE_CLASS_TEXT);
        CenteredDialog.showInput(
            activity,
            R.string.rename_list,
            null,
            R.string.save,
            false,
            input,
            dialog -> {
                String name = input.getText().toString().trim();
                if (name.isBlank()) {
                    input.setError(activity.getString(R.string.please_fill));
                    return;
                }
                if (name.equals(currentName)) {
                    dialog.dismiss();
                    return;
                }
                submit(activity, session, io, dialog, input, bookId, "UPDATE",
                    json("title", name), ignored -> renamed.accept(name));
            });
    }

    /**
     * Personal books pass a warning confirmation before finalConfirm. Shared books go straight to
     * finalConfirm, with the warning placed above the name prompt. finalConfirm refuses to delete
     * the last personal book or a book with pending local operations, then requires the typed name
     * to match.
     */
    static void deleteBook(
        androidx.appcompat.app.AppCompatActivity activity,
        SessionStore session,
        Executor io,
        String bookId,
        String name,
        boolean shared,
        long personalBookCount,
        Runnable deleted
    ) {
        String warning = shared
            ? activity.getString(R.string.ledger_shared_delete_warning, name)
            : activity.getString(R.string.ledger_delete_book_warning, name);
        Runnable finalConfirm = () -> {
            // For example, a personal book with personalBookCount 1 stops here with a notice, and
            // no name dialog opens.
            if (!shared && personalBookCount < 2) {
                AppNotice.show(
                    activity,
                    activity.getString(R.string.ledger_keep_one_book),
                    true);
                return;
            }
            // Block locally while any ledger operation for this book is
            // still pending.
            if (new LedgerLocalStore(session).pending().stream()
                    .anyMatch(row -> bookId.equals(
                        row.arguments().optString("bookId")))) {
                AppNotice.show(
                    activity,
                    activity.getString(R.string.ledger_sync_before_delete),
                    true);
                return;
            }
            EditText input = field(
                activity,
                R.string.ledger_delete_name_hint,
                "",
                InputType.TYPE_CLASS_TEXT);
            String message = activity.getString(
                R.string.ledger_delete_name_message, name);
            if (shared) {
                message = warning + "\n\n" + message;
            }
            CenteredDialog.showInput(
                activity,
                R.string.ledger_delete_book,
                message,
                R.string.ledger_delete_confirm,
                true,
                input,
                dialog -> {
                    // The input is trimmed but the stored name is not, and the comparison is
                    // case-sensitive.
                    if (!name
                            .equals(input.getText().toString().trim())) {
                        AppNotice.show(
                            dialog,
                            activity.getString(
                                R.string.ledger_delete_name_mismatch),
                            true);
                        return;
                    }
                    // Deletion sends an empty argument object; the book is identified by bookId
                    // alone.
                    submit(activity, session, io, dialog, input, bookId,
                        "DELETE", new JSONObject(), ignored -> deleted.run());
                });
        };
        if (shared) {
            finalConfirm.run();
        } else {
            ConfirmAction.ask(
                activity,
                activity.getString(R.string.ledger_delete_book),
                warning,
                activity.getString(R.string.ledger_delete_confirm),
                ConfirmAction.Role.DESTRUCTIVE,
                finalConfirm);
        }
    }

    /**
     * The caller receives the new book's id in the "bookId" extra.
     */
    private void finishWithBook(String id) {
        setResult(RESULT_OK, new Intent().putExtra("bookId", id));
        finish();
    }

    /**
     * The caller receives the removed id under "deletedBookId", separate from the "bookId" extra
     * used for new books.
     */
    private void finishDeleted(String id) {
        setResult(RESULT_OK, new Intent().putExtra("deletedBookId", id));
        finish();
    }

    /**
     * Inflates the shared single-line input layout without a parent and places the cursor after
     * any prefilled text.
     */
    private static EditText field(
        androidx.appcompat.app.AppCompatActivity activity,
        int hint,
        String text,
        int type
    ) {
        EditText input = (EditText) activity.getLayoutInflater()
            .inflate(R.layout.input_note, null, false);
        input.setInputType(type);
        input.setSingleLine(true);
        input.setHint(hint);
        input.setText(text);
        input.setSelection(input.length());
        return input;
    }

    /**
     * Disables every dialog button and blocks cancelling while the request runs; the neutral
     * button may be absent. The account id is captured on the UI thread, and the task does nothing
     * if a newly read session reports a different account.
     */
    private static void submit(
        androidx.appcompat.app.AppCompatActivity activity,
        SessionStore session,
        Executor io,
        AlertDialog dialog,
        EditText input,
        String bookId,
        String operation,
        JSONObject arguments,
        Consumer<String> saved
    ) {
        android.widget.Button confirm =
            dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        android.widget.Button cancel =
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        confirm.setEnabled(false);
        cancel.setEnabled(false);
        android.widget.Button neutral =
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        if (neutral != null) neutral.setEnabled(false);
        dialog.setCancelable(false);
        input.setError(null);
        String account = session.accountId();
        io.execute(() -> {
            try {
                if (!account.equals(new SessionStore(activity).accountId())) return;
                // CREATE goes through prepareAssistantActDto; UPDATE and DELETE go through
                // commitAssistantActDto.
                AssistantTurnDto turn = "CREATE".equals(operation)
                    ? session.api().prepareAssistantActDto(
                        "LEDGER_BOOK", bookId, operation, arguments)
                    : session.api().commitAssistantActDto(
                        "LEDGER_BOOK", bookId, operation, arguments);
                activity.runOnUiThread(() -> {
                    // Results for a closed dialog or a finishing activity are ignored.
                    if (activity.isFinishing() || activity.isDestroyed() || !dialog.isShowing()) return;
                    confirm.setEnabled(true);
                    cancel.setEnabled(true);
                    if (neutral != null) neutral.setEnabled(true);
                    dialog.setCancelable(true);
                    // PendingOperationCoordinator decides whether the turn counts as handled. The
                    // runnable dismisses the dialog and passes on the created id, or the given
                    // bookId for other operations. A false return leaves the dialog open with a
                    // failure notice.
                    if (!PendingOperationCoordinator.handleResult(activity, turn, () -> {
                        dialog.dismiss();
                        saved.accept("CREATE".equals(operation)
                            ? turn.result().id()
                            : bookId);
                    })) {
                        AppNotice.show(
                            dialog,
                            activity.getString(R.string.ledger_setting_failed),
                            true);
                    }
                });
            } catch (Exception failure) {
                activity.runOnUiThread(() -> {
                    // On exceptions the dialog is restored for another try only if it is still
                    // open, and the resolved API error is shown on it.
                    if (!dialog.isShowing()) return;
                    confirm.setEnabled(true);
                    cancel.setEnabled(true);
                    if (neutral != null) neutral.setEnabled(true);
                    dialog.setCancelable(true);
                    AppNotice.show(
                        dialog,
                        ApiErrorMessages.resolve(activity, failure),
                        true);
                });
            }
        });
    }

    /**
     * Builds {periodType, anchor, field: value} for dashboard-scoped updates. The checked
     * JSONException is rethrown unchecked, so callers need no try block.
     */
    private static JSONObject dashboardArgs(
        String periodType,
        String anchor,
        String field,
        Object value
    ) {
        try {
            return new JSONObject()
                .put("periodType", periodType)
                .put("anchor", anchor)
                .put(field, value);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Single-field object builder, used for the book title in create and rename requests.
     */
    private static JSONObject json(String name, String value) {
        try {
            return new JSONObject().put(name, value);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Carries the book and its filtered invitations out of the single background task in
     * loadShared.
     */
    private record SharedManagement(
        LedgerSharingDto.Book book,
        java.util.List<LedgerSharingDto.Summary> invitations
    ) {}
}
