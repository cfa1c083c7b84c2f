/*
 * Shows the signed-in account's own invitation code, its invitation records and the reward terms,
 * and lets the user copy or rotate that code or redeem another one. onCreate wires the views and
 * paints any cached snapshot at once. It then calls load, which fetches code, invitations and
 * benefits on a single background thread, stores them as one JSON snapshot and repaints through
 * paint. Rotate and redeem use the same executor and call load again on success. Results come back
 * via runOnUiThread and are dropped once the activity is finishing or destroyed; successful loads
 * and all redeem results are also dropped if the session's account id changed meanwhile.
 */
package com.cyrotor.secretary.ui.settings;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.network.ApiErrorMessages;
import com.cyrotor.secretary.network.dto.AccountProtocolDto;
import com.cyrotor.secretary.network.dto.BillingApiDtos;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.input.InputHistoryController;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class InvitationActivity extends LockedActivity {
    /**
     * One thread, so load, rotate and redeem requests run one at a time in the order they were
     * submitted; onDestroy shuts it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private SessionStore session;
    private TextView invitationStatusValue;
    private TextView invitationCodeValue;
    private View invitationRotateAction;
    private TextView invitationCopyAction;
    private TextView invitationRedeemAction;
    private EditText invitationInput;
    /**
     * Empty until a snapshot or rotation sets it; while blank, paintInvitationCode hides the code
     * and disables copy and rotate.
     */
    private String personalInvitationCode = "";
    /**
     * Blank until the first paint, and showRulesDialog refuses to open while it is blank.
     */
    private String invitationRulesText = "";
    private AlertDialog rulesDialog;
    /**
     * Set from saved state and consumed by paint, because the dialog cannot reopen until the rules
     * text exists.
     */
    private boolean restoreRulesDialog;
    private boolean recordsExpanded;
    /**
     * True while a rotate request is in flight, so a repaint from load or cache cannot re-enable
     * the rotate action early.
     */
    private boolean invitationRotating;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        session = new SessionStore(this);
        // Without a logged-in session the screen closes before inflating anything; the rest of the
        // class assumes an account id exists.
        if (!session.isLoggedIn()) { finish(); return; }
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_invitation);
        // Pads the root by the system bars and by the larger of the bar and keyboard bottoms, so
        // the redeem input stays above the keyboard; returning CONSUMED keeps children from
        // applying the insets again.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.invitationRoot), (view, inserted) -> { Insets bars = ActionUi.safeInsets(inserted); view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, inserted.getInsets(WindowInsetsCompat.Type.ime()).bottom)); return WindowInsetsCompat.CONSUMED; });
        findViewById(R.id.invitationBack).setOnClickListener(view -> finish());
        invitationStatusValue = findViewById(R.id.accountPlanInvitationStatus);
        invitationCodeValue = findViewById(R.id.accountPlanInvitationCode);
        invitationRotateAction = findViewById(R.id.accountPlanInvitationRotate);
        invitationCopyAction = findViewById(R.id.accountPlanInvitationCopy);
        invitationRedeemAction = findViewById(R.id.accountPlanInvitationRedeem);
        invitationInput = findViewById(R.id.accountPlanInvitationInput);
        // A null bundle means a fresh start, so both flags default to false.
        restoreRulesDialog = state != null && state.getBoolean("invitationRulesVisible");
        recordsExpanded = state != null && state.getBoolean("invitationRecordsExpanded");
        findViewById(R.id.invitationRulesHead).setOnClickListener(view -> showRulesDialog());
        findViewById(R.id.invitationRecordsHead).setOnClickListener(view -> { recordsExpanded = !recordsExpanded; paintDisclosures(); });
        ActionUi.icon(findViewById(R.id.invitationRulesHead));
        ActionUi.icon(invitationRotateAction);
        paintDisclosures();
        invitationCopyAction.setOnClickListener(view -> copyInvitation());
        // Rotation only starts after the user confirms in a dialog.
        invitationRotateAction.setOnClickListener(view -> new AlertDialog.Builder(this)
                .setTitle(R.string.account_plan_invitation_rotate)
                .setMessage(R.string.account_plan_invitation_rotate_confirm)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, (dialog, button) -> rotateInvitation())
                .show());
        invitationRedeemAction.setOnClickListener(view -> redeemInvitation());
        paintInvitationCode();
        // The cached snapshot is painted synchronously before any network call; if it fails to
        // decode, the entry is removed so the same bad data is not read on the next open.
        try { JSONObject cached = session.pageSnapshots().readObject("account.invitation", "current"); if (cached != null) paint(cached); }
        catch (Exception malformed) { session.pageSnapshots().remove("account.invitation", "current"); }
        // Runs even after a cache hit, so the cached snapshot is always refreshed.
        load();
    }

    private void load() {
        // Captured on the UI thread before dispatch so the background task can detect an account
        // switch.
        String owner = session.accountId();
        io.execute(() -> {
            try {
                // The three calls run in sequence; any failure jumps to the catch, nothing is
                // stored and the screen keeps what it already shows.
                BillingApiDtos.PersonalInvitationCode code = session.api().personalInvitationCode();
                List<BillingApiDtos.Invitation> invitations = session.api().invitations();
                BillingApiDtos.InvitationBenefits benefits = session.api().invitationBenefits();
                JSONArray invitationJson = new JSONArray();
                for (BillingApiDtos.Invitation invitation : invitations) invitationJson.put(invitation.encode());
                JSONObject snapshot = new JSONObject().put("code", code.encode()).put("invitations", invitationJson).put("benefits", benefits.encode());
                // A fresh SessionStore is read instead of the field so the current account id is
                // compared; data fetched for an earlier account is neither stored nor painted.
                if (!owner.equals(new SessionStore(this).accountId())) return;
                session.pageSnapshots().writeObject("account.invitation", "current", snapshot);
                // Rechecked on the UI thread because the account can change between the write and
                // this post; a paint failure shows the generic load-failed notice.
                runOnUiThread(() -> { if (!isFinishing() && !isDestroyed() && owner.equals(new SessionStore(this).accountId())) { try { paint(snapshot); } catch (Exception malformed) { AppNotice.show(this, getString(R.string.load_failed), true); } } });
            } catch (Exception error) { runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) AppNotice.show(this, ApiErrorMessages.resolve(this, error), true); }); }
        });
    }

    /**
     * Decodes only from JSON, so cached and fresh data share one path; a missing key or unknown
     * status throws to the caller.
     */
    private void paint(JSONObject snapshot) throws Exception {
        personalInvitationCode = BillingApiDtos.PersonalInvitationCode.decode(snapshot.getJSONObject("code")).code();
        paintInvitations(BillingApiDtos.invitations(snapshot.getJSONArray("invitations")));
        BillingApiDtos.InvitationBenefits benefits = BillingApiDtos.InvitationBenefits.decode(snapshot.getJSONObject("benefits"));
        // quotaUnits is read with four decimal places, e.g. 15000 gives 1.5000 and prints "1.5",
        // and 10000 prints "1".
        String quota = BigDecimal.valueOf(benefits.quotaUnits(), 4).stripTrailingZeros().toPlainString();
        ((TextView) findViewById(R.id.accountPlanInvitationHint)).setText(getString(R.string.invitation_reward_description, benefits.days(), quota));
        invitationRulesText = getString(R.string.invitation_rules_body, benefits.days(), quota, 30);
        // The rules header becomes usable only once rules text exists.
        findViewById(R.id.invitationRulesHead).setEnabled(true);
        findViewById(R.id.invitationRulesHead).setAlpha(1f);
        // An open rules dialog is updated in place rather than reopened.
        if (rulesDialog != null && rulesDialog.isShowing()) ((TextView) rulesDialog.findViewById(R.id.invitationRulesBody)).setText(invitationRulesText);
        if (restoreRulesDialog) { restoreRulesDialog = false; showRulesDialog(); }
    }

    /**
     * Dismissing the dialog before destruction avoids a leaked window; shutdownNow interrupts any
     * request still running.
     */
    @Override protected void onDestroy() { if (rulesDialog != null) rulesDialog.dismiss(); io.shutdownNow(); super.onDestroy(); }
    @Override protected void onSaveInstanceState(Bundle state) { state.putBoolean("invitationRulesVisible", rulesDialog != null && rulesDialog.isShowing()); state.putBoolean("invitationRecordsExpanded", recordsExpanded); super.onSaveInstanceState(state); }
    /**
     * Ignores taps while the rules text is blank, during teardown, or when a dialog is already up,
     * so only one exists; the dismiss listener clears the field so saved state sees it closed.
     * Width is the screen minus 40dp, capped at 480dp: at density 3 on a 1080px screen,
     * 1080-120=960 beats 1440, giving 960px.
     */
    private void showRulesDialog() { if (isFinishing() || isDestroyed() || invitationRulesText.isBlank() || rulesDialog != null && rulesDialog.isShowing()) return; View view = getLayoutInflater().inflate(R.layout.dialog_invitation_rules, null); ((TextView) view.findViewById(R.id.invitationRulesBody)).setText(invitationRulesText); AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create(); rulesDialog = dialog; view.findViewById(R.id.invitationRulesClose).setOnClickListener(close -> dialog.dismiss()); dialog.setOnDismissListener(dismissed -> rulesDialog = null); dialog.show(); Window dialogWindow = dialog.getWindow(); if (dialogWindow != null) { dialogWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT)); float density = getResources().getDisplayMetrics().density; int width = Math.min(getResources().getDisplayMetrics().widthPixels - Math.round(40 * density), Math.round(480 * density)); dialogWindow.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT); } }

    private void paintDisclosures() {
        // Only the records section is collapsible, and its body is the status text view.
        paintDisclosure(findViewById(R.id.invitationRecordsHead), invitationStatusValue, recordsExpanded);
    }

    private void paintDisclosure(TextView head, View body, boolean expanded) {
        body.setVisibility(expanded ? View.VISIBLE : View.GONE);
        head.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, expanded ? R.drawable.ic_chevron_up : R.drawable.ic_chevron_down, 0);
        // The state description tells accessibility services whether tapping will expand or
        // collapse.
        ViewCompat.setStateDescription(head, getString(expanded ? R.string.collapse_section : R.string.expand_section));
        ActionUi.row(head);
    }

    private String formatInstant(Instant value) {
        // Uses the session's timezone, not the device's, with a month/day and 24-hour time
        // pattern.
        return DateTimeFormatter.ofPattern("M月d日 HH:mm", Locale.getDefault()).withZone(ZoneId.of(session.timezone())).format(value);
    }

    private void paintInvitations(List<BillingApiDtos.Invitation> invitations) {
        ((TextView) findViewById(R.id.invitationRecordsHead)).setText(getString(R.string.invitation_records_count, invitations.size()));
        if (invitations.isEmpty()) invitationStatusValue.setText(R.string.account_plan_invitation_none);
        else {
            StringBuilder text = new StringBuilder();
            for (int index = 0; index < invitations.size(); index++) {
                if (index > 0) text.append('\n');
                BillingApiDtos.Invitation invitation = invitations.get(index);
                // One line per record: status label, separator, creation time.
                text.append(invitationStatus(invitation.status())).append(" · ").append(formatInstant(invitation.createdAt()));
            }
            invitationStatusValue.setText(text.toString());
        }
        // Repainted here because paint set personalInvitationCode just before calling this.
        paintInvitationCode();
    }

    private void paintInvitationCode() {
        boolean hasCode = !personalInvitationCode.isBlank();
        invitationCodeValue.setVisibility(hasCode ? View.VISIBLE : View.GONE);
        invitationCopyAction.setEnabled(hasCode);
        // Rotate stays disabled while a rotation is in flight even if a code is present.
        invitationRotateAction.setEnabled(hasCode && !invitationRotating);
        if (hasCode) invitationCodeValue.setText(personalInvitationCode);
    }

    private String invitationStatus(AccountProtocolDto.InvitationStatus status) {
        if (status == AccountProtocolDto.InvitationStatus.REWARDED) return getString(R.string.account_plan_invitation_rewarded);
        if (status == AccountProtocolDto.InvitationStatus.PENDING_REWARD) return getString(R.string.account_plan_invitation_pending_reward);
        // Any other status makes the whole paint fail; callers show a load error or drop the
        // cache.
        throw new IllegalStateException("invitation status is invalid");
    }

    private void rotateInvitation() {
        // The enabled check drops a second confirmation while a rotation is already running.
        if (!invitationRotateAction.isEnabled()) return;
        invitationRotateAction.setEnabled(false);
        invitationRotating = true;
        invitationRotateAction.setContentDescription(getString(R.string.account_plan_invitation_rotating));
        invitationRotateAction.setAlpha(0.45f);
        io.execute(() -> {
            try {
                BillingApiDtos.PersonalInvitationCode rotated = session.api().rotateInvitationCode();
                String newCode = rotated.code();
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    // The new code is shown immediately; load then refreshes the full snapshot.
                    personalInvitationCode = newCode;
                    invitationRotating = false;
                    invitationRotateAction.setEnabled(true);
                    invitationRotateAction.setContentDescription(getString(R.string.account_plan_invitation_rotate));
                    invitationRotateAction.setAlpha(1f);
                    paintInvitationCode();
                    AppNotice.show(this, getString(R.string.account_plan_invitation_rotated_notice), false);
                    load();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    // On failure the action is restored and the previous code stays on screen.
                    invitationRotating = false;
                    invitationRotateAction.setEnabled(true);
                    invitationRotateAction.setContentDescription(getString(R.string.account_plan_invitation_rotate));
                    invitationRotateAction.setAlpha(1f);
                    AppNotice.show(this, getString(R.string.account_plan_invitation_rotate_failed), true);
                });
            }
        });
    }

    private void copyInvitation() {
        // Nothing to copy until a code has been painted.
        if (personalInvitationCode.isBlank()) return;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) { AppNotice.show(this, getString(R.string.account_plan_invitation_rotate_failed), true); return; }
        clipboard.setPrimaryClip(ClipData.newPlainText("invitation-code", personalInvitationCode));
        AppNotice.show(this, getString(R.string.draft_copied), false);
    }

    private void redeemInvitation() {
        // Whitespace around the typed code is removed before sending.
        String code = invitationInput.getText() == null ? "" : invitationInput.getText().toString().trim();
        // An empty entry is reported even while a previous redeem is still running.
        if (code.isBlank()) { AppNotice.show(this, getString(R.string.account_plan_invitation_code_required), true); return; }
        // The button is disabled during a redeem, so repeated taps stop here.
        if (!invitationRedeemAction.isEnabled()) return;
        invitationRedeemAction.setEnabled(false); invitationRedeemAction.setText(R.string.account_plan_invitation_redeeming); String owner = session.accountId();
        io.execute(() -> {
            // The request is skipped if the account changed after the tap.
            try { if (!owner.equals(new SessionStore(this).accountId())) return; BillingApiDtos.InvitationAccepted accepted = session.api().redeemInvitation(code);
                // A response with accepted false is treated as an error. On success the input is
                // cleared through its history controller when one is attached, making the empty
                // text the new baseline, else by setText.
                if (!accepted.accepted()) throw new IllegalStateException("not accepted"); runOnUiThread(() -> { if (isFinishing() || isDestroyed() || !owner.equals(new SessionStore(this).accountId())) return; InputHistoryController history = InputHistoryController.find(invitationInput); if (history != null) history.replaceBaseline(invitationInput, "", 0, 0); else invitationInput.setText(""); invitationRedeemAction.setEnabled(true); invitationRedeemAction.setText(R.string.account_plan_invitation_redeem); AppNotice.show(this, getString(R.string.account_plan_invitation_redeemed_notice), false); load(); });
}
            catch (Exception error) { runOnUiThread(() -> { if (isFinishing() || isDestroyed() || !owner.equals(new SessionStore(this).accountId())) return; invitationRedeemAction.setEnabled(true); invitationRedeemAction.setText(R.string.account_plan_invitation_redeem); AppNotice.show(this, ApiErrorMessages.resolve(this, error), true); }); }
        });
    }

}
