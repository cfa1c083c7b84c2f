/*
 * Shows one of two screens, chosen by the "create" extra: a form that creates a shared ledger by
 * inviting a phone number, or an inbox of incoming ledger invitations and pending settlements.
 * Every server call goes through request(), which runs one Callable at a time on a background
 * thread and hands the result back on the UI thread through finishRequest(). The inbox loads
 * invitations and settlements together into an InboxSnapshot, and renderInbox() then rebuilds the
 * list from scratch. Creating, accepting or completing a settlement closes the page through
 * openBook(), which returns the book id; other actions reload the inbox.
 */
package com.cyrotor.secretary.ui.life;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.network.dto.LedgerSharingDto;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.ConfirmAction;
import com.cyrotor.secretary.ui.input.InputHistoryController;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LedgerSharingActivity extends LedgerSubpageActivity {
    /**
     * A single thread, so queued requests run one after another. It is shut down in onDestroy().
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private SessionStore session;
    /**
     * The account captured at creation. request() and finishRequest() compare it with the session,
     * so work started under one account is dropped if the account changes.
     */
    private String account;
    private LinearLayout list;
    private ProgressBar progress;
    private EditText nameInput;
    private EditText phoneInput;
    /**
     * True from the start of a request until finishRequest() clears it. While it is set, new
     * requests and button clicks are ignored.
     */
    private boolean loading;

    /**
     * Setting the "create" extra to true makes onCreate() build the invitation form instead of the
     * inbox.
     */
    static Intent create(Context context) {
        return new Intent(context, LedgerSharingActivity.class).putExtra("create", true);
    }

    /**
     * Carries no "create" extra, so getBooleanExtra falls back to false and the inbox is shown.
     */
    public static Intent invitations(Context context) {
        return new Intent(context, LedgerSharingActivity.class);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionStore(this);
        // Returns before any view is built, so list stays null. onResume() checks for that.
        if (!session.isLoggedIn()) { finish(); return; }
        account = session.accountId();
        boolean creating = getIntent().getBooleanExtra("create", false);
        setupPage(creating ? R.string.ledger_group_create : R.string.ledger_shared_invitations);
        var frame = new LinearLayout(this);
        frame.setOrientation(LinearLayout.VERTICAL);
        // An indeterminate horizontal bar, 2dp tall. It is INVISIBLE rather than GONE, so its
        // space stays reserved and the list does not jump when it appears.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        progress.setVisibility(View.INVISIBLE);
        frame.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(2)));
        var scroll = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp(20), dp(20), dp(20), dp(24));
        // The container takes the initial focus, so the first input field does not.
        list.setFocusableInTouchMode(true);
        list.requestFocus();
        scroll.addView(list);
        // Height 0 with weight 1 lets the scroll view fill all the height left below the progress
        // bar.
        frame.addView(scroll, new LinearLayout.LayoutParams(
                MATCH_PARENT, 0, 1f));
        body().addView(frame,
                new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        if (creating) renderForm(savedInstanceState);
        else {
            // The shared page action button is turned into a settings entry, but only in inbox
            // mode.
            var setting = (ImageButton) findViewById(R.id.ledgerPageAction);
            setting.setImageResource(R.drawable.ic_tool_settings);
            setting.setContentDescription(getString(R.string.ledger_invitation_settings));
            setting.setVisibility(View.VISIBLE);
            setting.setOnClickListener(v -> startActivity(
                    new Intent(this, LedgerInvitationSettingsActivity.class)));
            // This first load sets loading, so the onResume() that follows onCreate() skips its
            // own reload.
            reloadInvitations();
        }
    }

    private void renderForm(Bundle savedInstanceState) {
        // Restores the values saved under "name" and "phone" in onSaveInstanceState(). On a fresh
        // start both fields begin empty.
        nameInput = addField(R.string.ledger_name_optional,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
                savedInstanceState == null ? "" : savedInstanceState.getString("name", ""));
        // Limits the optional ledger name to 40 characters.
        nameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
        phoneInput = addField(R.string.ledger_share_phone, InputType.TYPE_CLASS_PHONE,
                savedInstanceState == null ? "" : savedInstanceState.getString("phone", ""));
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears the invalid-phone error as soon as the user edits the number.
                phoneInput.setError(null);
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        InputHistoryController.markSensitive(phoneInput);
        button(list, R.string.ledger_group_create_invite, true, this::createBook);
    }

    @Override protected void onResume() {
        super.onResume();
        // Reloads only in inbox mode. A null list means onCreate() finished early. The !loading
        // check avoids starting a second load while one is still running, for example the load
        // begun in onCreate().
        if (list != null && !getIntent().getBooleanExtra("create", false) && !loading) {
            reloadInvitations();
        }
    }

    /**
     * The hint text becomes a separate label above the field and is removed from the field itself.
     * setLabelFor() ties the two together through the id generated in field().
     */
    private EditText addField(int hint, int inputType, String value) {
        var label = label(getString(hint), 15, R.color.ink);
        var input = field(this, hint, inputType);
        input.setHint(null);
        input.setText(value);
        label.setLabelFor(input.getId());
        list.addView(label);
        var prm = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        prm.setMargins(0, dp(8), 0, dp(18));
        list.addView(input, prm);
        return input;
    }

    /**
     * Inflates the shared input layout and gives it a generated id, which setLabelFor() needs. The
     * hint is also used as the content description.
     */
    static EditText field(AppCompatActivity activity, int hint, int inputType) {
        var input = (EditText) activity.getLayoutInflater().inflate(R.layout.input_note, null, false);
        input.setId(View.generateViewId());
        input.setHint(hint);
        input.setContentDescription(activity.getString(hint));
        input.setInputType(inputType);
        input.setSingleLine(true);
        return input;
    }

    /**
     * Trims the text, strips spaces and hyphens, then drops a leading "+86". Example: " +86
     * 139-1234-5678 " becomes "+8613912345678", then "13912345678".
     */
    static String phone(EditText input) {
        var value = input.getText().toString().trim().replace(" ", "").replace("-", "");
        return value.startsWith("+86") ? value.substring(3) : value;
    }

    private void createBook() {
        var name = nameInput.getText().toString().trim();
        var phone = phone(phoneInput);
        // Requires 11 digits, starting with 1 and then 3–9. "13912345678" passes; "12912345678"
        // fails on its second digit. An empty name is allowed.
        if (!phone.matches("1[3-9]\\d{9}")) {
            phoneInput.setError(getString(R.string.invalid_phone));
            phoneInput.requestFocus();
            return;
        }
        // Sends the invite with an empty third argument. The returned bookId goes to openBook(),
        // which closes this page.
        request(() -> session.api().inviteLedgerShare(phone, name, "").bookId(),
                this::openBook, this::showFailure);
    }

    private void reloadInvitations() {
        // Runs on the executor thread, so both fetches and the notification sync happen off the UI
        // thread.
        request(() -> {
            var invitations = session.api().ledgerShares();
            List<LedgerSharingDto.PendingSettlement> settlements = List.of();
            // A failed settlements fetch is treated as an empty list. A failed invitations fetch
            // fails the whole reload and leads to onReloadFailed().
            try {
                settlements = session.api().pendingLedgerSettlements();
            } catch (Exception e) {
                // Fall back to no pending settlements.
            }
            // Notifications are synced from the full invitation list, before it is filtered below.
            com.cyrotor.secretary.reminder.LedgerInvitationNotifications.sync(
                    this, account, invitations, settlements);
            // Only incoming invitations whose status is exactly "PENDING" reach the inbox.
            var pending = invitations.stream()
                    .filter(invitation -> invitation.incoming()
                            && invitation.status().equals("PENDING"))
                    .toList();
            return new InboxSnapshot(pending, settlements);
        }, this::renderInbox, this::onReloadFailed);
    }

    /**
     * Replaces everything on screen with a single retry button that runs the reload again.
     */
    private void onReloadFailed(Exception error) {
        list.removeAllViews();
        button(list, R.string.retry, true, this::reloadInvitations);
        showFailure(error);
    }

    private void renderInbox(InboxSnapshot snapshot) {
        var invitations = snapshot.invitations();
        var settlements = snapshot.settlements();
        com.cyrotor.secretary.reminder.LedgerInvitationNotifications.markSeen(
                this, session, invitations, settlements);
        // Every render rebuilds the list from nothing, so each reload fully replaces the previous
        // cards.
        list.removeAllViews();
        // The empty label is shown only when both lists are empty.
        if (invitations.isEmpty() && settlements.isEmpty()) {
            var empty = label(getString(R.string.ledger_share_empty), 16, R.color.muted);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, dp(24), 0, dp(24));
            list.addView(empty, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            return;
        }
        // Settlement cards are added first, then invitation cards below them.
        settlements.forEach(settlement -> {
            var card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setBackgroundResource(R.drawable.bg_today_card);
            card.setPadding(dp(16), dp(14), dp(16), dp(14));
            var lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            lp.bottomMargin = dp(12);
            list.addView(card, lp);
            var header = new LinearLayout(this);
            header.setGravity(Gravity.CENTER_VERTICAL);
            var book = label(settlement.bookName(), 17, R.color.ink);
            book.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            header.addView(book, new LinearLayout.LayoutParams(
                    0, WRAP_CONTENT, 1));
            header.addView(SharedLedgerPeriodPicker.tag(this,
                    getString(R.string.ledger_settlement_inbox_tag)));
            card.addView(header);
            // True when the current account is still among the members who must approve this
            // settlement.
            var viewerIsPending = settlement.pendingUserIds().contains(account);
            var initiator = LedgerSplitView.displayName(
                    this, account, settlement.proposedBy(), settlement.proposedByName());
            // A pending viewer sees who started the settlement. Anyone else sees the still-pending
            // members, joined with "、". Each id is resolved to a name from the split's members,
            // with a generic label when no member matches.
            var cardSubtitle = viewerIsPending
                    ? getString(R.string.ledger_settlement_inbox_initiator_waiting, initiator)
                    : getString(R.string.ledger_settlement_inbox_initiator_others, initiator,
                    java.lang.String.join("、", settlement.pendingUserIds().stream()
                            .map(id -> settlement.split().members().stream()
                                    .filter(member -> member.userId().equals(id)).findFirst()
                                    .map(LedgerSharingDto.Member::name)
                                    .orElse(getString(R.string.ledger_share_member_record)))
                            .toList()));
            var who = label(cardSubtitle, 13, R.color.muted);
            who.setPadding(0, dp(4), 0, 0);
            card.addView(who);
            var voucher = new LinearLayout(this);
            voucher.setOrientation(LinearLayout.VERTICAL);
            voucher.setBackgroundResource(R.drawable.bg_search);
            voucher.setPadding(dp(12), dp(10), dp(12), dp(10));
            var voucherPrm = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            voucherPrm.topMargin = dp(10);
            card.addView(voucher, voucherPrm);
            var direction = LedgerSplitView.transferHeadline(this, settlement.split(), account);
            var headline = label(direction, 17, R.color.ink);
            headline.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            voucher.addView(headline);
            var summary = getString(R.string.ledger_settlement_total_entries,
                    LedgerSplitView.money(settlement.totalCents()), settlement.entryCount());
            var ownShare = LedgerSplitView.memberPaidLine(this, settlement.split(), account);
            // When ownShare is blank the summary stands alone; otherwise the two are joined with "
            // · ".
            var summaryMeta = label(ownShare.isBlank() ? summary : summary + " · " + ownShare,
                    12, R.color.muted);
            summaryMeta.setPadding(0, dp(4), 0, 0);
            voucher.addView(summaryMeta);
            if (!settlement.note().isBlank()) {
                var note = label(getString(R.string.ledger_settlement_note_prefix,
                        settlement.note()), 12, R.color.muted);
                note.setPadding(0, dp(3), 0, 0);
                voucher.addView(note);
            }
            var footer = new LinearLayout(this);
            footer.setGravity(Gravity.CENTER_VERTICAL);
            var footerPrm = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            footerPrm.topMargin = dp(10);
            card.addView(footer, footerPrm);
            // Shows approvals so far against the total number of members in the split, for example
            // 2 of 3.
            var progressText = label(getString(R.string.ledger_settlement_progress_ready,
                    settlement.approvals().size(), settlement.split().members().size()),
                    13, R.color.muted);
            footer.addView(progressText, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            var actions = new LinearLayout(this);
            actions.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
            footer.addView(actions);
            // The same cancelLedgerSettlement call serves both cases. Only the label and the
            // success notice differ: decline for a pending viewer, withdraw otherwise.
            var closeText = viewerIsPending ? R.string.ledger_settlement_decline
                    : R.string.ledger_settlement_withdraw;
            // stacked is false, so buttons in this horizontal row get no top margin.
            button(actions, closeText, false, false, () -> request(() -> {
                        session.api().cancelLedgerSettlement(settlement.bookId(), settlement.id());
                        return true;
                    }, ignored -> {
                        session.notifyBusinessChange();
                        com.cyrotor.secretary.ui.AppNotice.show(this,
                                getString(viewerIsPending
                                        ? R.string.ledger_settlement_declined
                                        : R.string.ledger_settlement_withdrawn), false);
                        reloadInvitations();
                    }, this::showFailure)
            );
            // Only a pending viewer can approve. A "SETTLED" result means this approval completed
            // the settlement, so the page closes on that book; otherwise the inbox reloads.
            if (viewerIsPending) button(actions, R.string.ledger_settlement_approve, true, false,
                    () -> request(() -> session.api()
                                    .approveLedgerSettlement(settlement.bookId(), settlement.id()),
                            result -> {
                                session.notifyBusinessChange();
                                com.cyrotor.secretary.ui.AppNotice.show(this, getString(
                                        "SETTLED".equals(result.status())
                                                ? R.string.ledger_settlement_completed
                                                : R.string.ledger_settlement_approved), false);
                                if ("SETTLED".equals(result.status())) openBook(settlement.bookId());
                                else reloadInvitations();
                            }, this::showFailure));
        });
        if (!invitations.isEmpty()) {
            var hint = label(getString(R.string.ledger_group_join_scope), 14,
                    R.color.muted);
            // Top padding is added only when settlement cards sit above the hint.
            hint.setPadding(0, settlements.isEmpty() ? 0 : dp(4), 0, dp(14));
            list.addView(hint);
        }
        for (var invitation : invitations) {
            var card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setBackgroundResource(R.drawable.bg_today_card);
            card.setPadding(dp(16), dp(14), dp(16), dp(12));
            var lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            lp.bottomMargin = dp(12);
            list.addView(card, lp);
            var name = label(invitation.bookName(), 18, R.color.ink);
            name.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            var titleRow = new LinearLayout(this);
            titleRow.setGravity(Gravity.CENTER_VERTICAL);
            titleRow.addView(name, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            var more = new ImageButton(this);
            more.setImageResource(R.drawable.ic_more_vert);
            more.setContentDescription(getString(R.string.more));
            ActionUi.icon(more);
            titleRow.addView(more, new LinearLayout.LayoutParams(dp(44), dp(44)));
            card.addView(titleRow);
            // The overflow menu holds a single block action. On success the inbox reloads, so the
            // blocked invitation disappears.
            more.setOnClickListener(v -> ConfirmAction.menu(more,
                    ConfirmAction.Action.of(getString(R.string.ledger_invitation_block),
                            ConfirmAction.Role.SECONDARY, () -> request(() -> {
                                session.api().blockLedgerInvitation(invitation.id());
                                return true;
                            }, ignored -> reloadInvitations(), this::showFailure))));
            var source = label(getString(R.string.ledger_share_incoming,
                    invitation.partnerName()), 14, R.color.muted);
            source.setPadding(0, dp(4), 0, 0);
            card.addView(source);
            var row = new LinearLayout(this);
            row.setGravity(Gravity.END);
            card.addView(row);
            // Decline calls revokeLedgerShare with the invitation id and then reloads the inbox.
            button(row, R.string.ledger_share_decline, false,
                    () -> request(() -> {
                                session.api().revokeLedgerShare(invitation.id());
                                return true;
                            }, ignored -> reloadInvitations(), this::showFailure)
            );
            // Accepting closes this page and returns the id of the accepted book.
            button(row, R.string.ledger_share_accept, true,
                    () -> request(() -> session.api().acceptLedgerShare(invitation.id()),
                            accepted -> openBook(accepted.bookId()), this::showFailure));
        }
    }

    /**
     * Notifies the session of the change, returns bookId with RESULT_OK, and finishes. Every
     * success path that leaves the page goes through here.
     */
    private void openBook(String bookId) {
        session.notifyBusinessChange();
        setResult(RESULT_OK, new Intent().putExtra("bookId", bookId));
        finish();
    }

    private TextView label(String text, int size, int color) {
        var view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(getColor(color));
        return view;
    }

    /**
     * Shorthand for a stacked button, one with a 12dp top margin.
     */
    private TextView button(LinearLayout parent, int text, boolean primary, Runnable action) {
        return button(parent, text, primary, true, action);
    }

    private TextView button(LinearLayout parent, int text, boolean primary,
                            boolean stacked, Runnable action) {
        var view = label(getString(text), 15, R.color.ink);
        if (primary) ActionUi.primary(view); else ActionUi.row(view);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(14), dp(8), dp(14), dp(8));
        view.setMinimumHeight(dp(44));
        // A new LinearLayout is horizontal by default, so buttons in the row and actions
        // containers wrap their text. Buttons in the vertical list span its full width. A primary
        // button in a row gets a start margin that separates it from the button before it.
        var horizontal = parent.getOrientation() == LinearLayout.HORIZONTAL;
        var lp = new LinearLayout.LayoutParams(horizontal ? WRAP_CONTENT : MATCH_PARENT,
                WRAP_CONTENT);
        if (stacked) lp.topMargin = dp(12);
        if (horizontal && primary) lp.setMarginStart(dp(8));
        parent.addView(view, lp);
        // Clicks do nothing while a request is running, so one action cannot be fired twice.
        view.setOnClickListener(v -> {if (!loading) action.run();});
        return view;
    }

    private <T> void request(Callable<T> work, java.util.function.Consumer<T> success,
                             java.util.function.Consumer<Exception> failure) {
        // Returns without doing anything if a request is already running or the session account
        // differs from the one captured in onCreate().
        if (loading || !account.equals(session.accountId())) return;
        loading = true;
        progress.setVisibility(View.VISIBLE);
        io.execute(() -> {
            try {
                var value = work.call();
                // Both the success and the failure callback run on the UI thread, and only through
                // finishRequest().
                runOnUiThread(() -> finishRequest(() -> success.accept(value)));
            } catch (Exception exception) {
                runOnUiThread(() -> finishRequest(() -> failure.accept(exception)));
            }
        });
    }

    private void finishRequest(Runnable action) {
        // If the page is closing or the account has changed, the callback is dropped and loading
        // stays true.
        if (isFinishing() || isDestroyed() || !account.equals(session.accountId())) return;
        loading = false;
        progress.setVisibility(View.INVISIBLE);
        action.run();
    }

    /**
     * Turns the exception into a user-facing message through ApiErrorMessages and shows it as an
     * error notice.
     */
    private void showFailure(Exception e) {
        com.cyrotor.secretary.ui.AppNotice.show(this,
                com.cyrotor.secretary.network.ApiErrorMessages.resolve(this, e), true);
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        // The fields exist only in form mode, so the inbox saves nothing here.
        if (nameInput != null) outState.putString("name", nameInput.getText().toString());
        if (phoneInput != null) outState.putString("phone", phoneInput.getText().toString());
        super.onSaveInstanceState(outState);
    }

    /**
     * shutdown() refuses new tasks but lets a running one finish. A result it posts afterwards is
     * dropped by the isDestroyed() check in finishRequest().
     */
    @Override protected void onDestroy() { io.shutdown(); super.onDestroy(); }

    /**
     * Carries both lists from the background thread to renderInbox() as one value.
     */
    private record InboxSnapshot(
            List<LedgerSharingDto.Summary> invitations,
            List<LedgerSharingDto.PendingSettlement> settlements) {}
}
