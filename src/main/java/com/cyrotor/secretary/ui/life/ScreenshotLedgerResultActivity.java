/*
 * Shows one dialog for a screenshot-ledger result, or a confirmation prompt for a pending
 * operation, once the session no longer needs unlocking. Both onResume and a successful return
 * from the unlock screen call showResult, and the dialog field stops a second dialog from being
 * built. A confirmation intent takes precedence over a result id; otherwise the stored result's
 * state decides whether to hand off to the review screen, finish quietly, or offer acknowledge and
 * open buttons. Dismissing the dialog finishes the activity, and onDestroy detaches that listener
 * before dismissing.
 */
package com.cyrotor.secretary.ui.life;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.session.AppLock;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.session.ScreenshotLedgerResults;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.CenteredDialog;
import com.cyrotor.secretary.ui.home.HomeActivity;
import com.cyrotor.secretary.ui.today.DetailRoutes;

import java.util.Locale;

public final class ScreenshotLedgerResultActivity extends LockedActivity {
    public static final String KIND = "SCREENSHOT_LEDGER_RESULT";

    /**
     * Set once a dialog is built; while it is non-null, showResult returns early, so repeated
     * resumes do not stack dialogs.
     */
    private AlertDialog dialog;

    /**
     * Intent for showing a stored result; the id is looked up in ScreenshotLedgerResults only when
     * the activity resumes and is unlocked.
     */
    public static Intent intent(Context context, String resultId) {
        return new Intent(context, ScreenshotLedgerResultActivity.class)
                .putExtra("resultId", resultId);
    }

    /**
     * Intent for the confirmation path; a non-blank operation id here makes showResult skip the
     * result lookup entirely.
     */
    public static Intent confirmIntent(Context context, String operationId, String message) {
        return new Intent(context, ScreenshotLedgerResultActivity.class)
                .putExtra("confirmOperationId", operationId)
                .putExtra("confirmMessage", message);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the unlock screen; the guards at the top
        // of showResult make these repeat calls harmless.
        showResult();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // AppLock.REQUEST (7101): request code of the unlock screen
        if (requestCode == AppLock.REQUEST && resultCode == RESULT_OK) {
            // Retries here because showResult returned without a dialog while the session still
            // needed unlocking.
            showResult();
        }
    }

    private void showResult() {
        if (dialog != null || isFinishing()) return;
        SessionStore session = new SessionStore(this);
        // While locked, the activity stays open with no dialog until the unlock result or a later
        // resume calls back in.
        if (session.needsUnlock()) return;
        String confirmOperationId = getIntent().getStringExtra("confirmOperationId");
        // A blank operation id is treated the same as none, falling through to the result lookup.
        if (confirmOperationId != null && !confirmOperationId.isBlank()) {
            String confirmMessage = getIntent().getStringExtra("confirmMessage");
            // A missing or blank message falls back to the generic needs-input text; the later
            // button only dismisses, which finishes the activity through the dismiss listener.
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.screenshot_share_result_confirm)
                    .setMessage(confirmMessage == null || confirmMessage.isBlank()
                            ? getString(R.string.assistant_result_needs_input)
                            : confirmMessage)
                    .setNegativeButton(R.string.screenshot_share_confirm_later, null)
                    .setPositiveButton(R.string.screenshot_share_confirm_open,
                            (d, w) -> HomeActivity.resumeOperation(this, confirmOperationId));
            showStyledDialog(builder);
            return;
        }
        String resultId = getIntent().getStringExtra("resultId");
        ScreenshotLedgerResults results = new ScreenshotLedgerResults(session);
        // A missing id and an id with no stored result both end the activity without showing
        // anything.
        ScreenshotLedgerResults.Item result = resultId == null ? null : results.find(resultId);
        if (result == null) {
            finish();
            return;
        }
        // Results still awaiting review go to the review screen under the same id, and this
        // activity closes.
        if (result.state() == ScreenshotLedgerResults.State.REVIEW) {
            startActivity(new Intent(this, ScreenshotLedgerReviewActivity.class)
                    .putExtra("resultId", resultId));
            finish();
            return;
        }
        if (result.state() == ScreenshotLedgerResults.State.DISCARDED) {
            finish();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(result.title(this))
                .setMessage(result.message());
        // An empty target type is treated as LEDGER for both routing and the label, so a blank
        // type with entry id e1 asks DetailRoutes about LEDGER and e1, and openLabelRes gives the
        // generic open label.
        String targetType = result.targetType().isBlank() ? "LEDGER" : result.targetType();
        boolean canOpen = !result.entryId().isBlank()
                && DetailRoutes.canOpen(targetType, result.entryId());
        // Three layouts: an openable entry, a successful result whose operation can be resumed, or
        // acknowledge only; each button acknowledges before navigating, while closing the dialog
        // without a button leaves the result unacknowledged.
        if (canOpen) {
            builder.setNegativeButton(R.string.smart_ledger_result_acknowledge,
                            (d, w) -> results.acknowledge(resultId))
                    .setPositiveButton(openLabelRes(targetType), (d, w) -> {
                        results.acknowledge(resultId);
                        DetailRoutes.open(this, targetType, result.entryId(), result.title(this));
                    });
        } else if (!result.operationId().isBlank() && result.success()) {
            builder.setNegativeButton(R.string.smart_ledger_result_acknowledge,
                            (d, w) -> results.acknowledge(resultId))
                    .setPositiveButton(R.string.screenshot_share_open_conversation,
                            (d, w) -> {
                                results.acknowledge(resultId);
                                HomeActivity.resumeOperation(
                                        this, result.operationId());
                            });
        } else {
            builder.setPositiveButton(R.string.smart_ledger_result_acknowledge,
                    (d, w) -> results.acknowledge(resultId));
        }
        showStyledDialog(builder);
    }

    /**
     * Matching ignores case and surrounding spaces, so " schedule " and "CONFLICT" both give the
     * schedule label; null, blank and unlisted types get the generic open label.
     */
    private static int openLabelRes(String targetType) {
        String type = targetType == null ? "" : targetType.trim().toUpperCase(Locale.ROOT);
        switch (type) {
            case "MATERIAL":
            case "MATERIAL_TASK":
                return R.string.screenshot_share_open_material;
            case "SCHEDULE":
            case "RECURRING":
            case "CONFLICT":
                return R.string.screenshot_share_open_schedule;
            case "MATTER":
                return R.string.screenshot_share_open_matter;
            case "NOTE":
                return R.string.screenshot_share_open_note;
            case "LIST":
            case "CHECKLIST_DRAFT":
                return R.string.screenshot_share_open_checklist;
            case "EXPIRY":
                return R.string.screenshot_share_open_expiry;
            case "WAIT":
                return R.string.screenshot_share_open_wait;
            case "NOTICE":
                return R.string.screenshot_share_open_notice;
            case "OCCASION":
                return R.string.screenshot_share_open_occasion;
            case "PERSON":
            case "PERSON_MEMORY":
                return R.string.screenshot_share_open_person;
            case "SELF":
            case "DECISION":
            case "EVENT":
            case "EVENT_RESULT":
                return R.string.screenshot_share_open_decision;
            case "INBOX":
                return R.string.screenshot_share_open_inbox;
            default:
                return R.string.smart_ledger_result_open;
        }
    }

    private void showStyledDialog(AlertDialog.Builder builder) {
        dialog = builder.create();
        // However the dialog is dismissed, the activity finishes with it.
        dialog.setOnDismissListener(d -> finish());
        CenteredDialog.show(dialog);
        // Buttons are styled after showing because AlertDialog creates them only then; the
        // negative button is null when only a positive one was set, hence the check.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getColor(R.color.ink));
        Button neutral = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (neutral != null) neutral.setTextColor(getColor(R.color.muted));
    }

    @Override
    protected void onDestroy() {
        if (dialog != null) {
            // Clearing the listener first stops this dismiss from calling finish on an activity
            // that is already being destroyed.
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }
        super.onDestroy();
    }
}
