/*
 * Tracks the pending assistant operation for one detail context and decides from it whether a
 * requested action may proceed. load fetches the state on the executor, publishing a loading model
 * first and the result later through the listener on the UI thread; the loading flag lets only one
 * fetch run at a time. acceptTurn replaces the state directly from a turn already in hand.
 * guardAction reads the latest state and either lets the caller continue, shows a notice, resumes
 * the operation, or offers to reject it. The static handleResult and resumeTurn classify a
 * finished turn without instance state.
 */
package com.cyrotor.secretary.ui.today;

import android.app.Activity;
import android.widget.TextView;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SecretaryApp;
import com.cyrotor.secretary.assistant.AssistantTurnDto;
import com.cyrotor.secretary.assistant.OperationStatusDto;
import com.cyrotor.secretary.assistant.OperationUi;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.ConfirmAction;
import com.cyrotor.secretary.ui.home.HomeActivity;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/** Loads the current pending operation state and guards actions against it. */
public final class PendingOperationCoordinator {
    /**
     * Receives each new state on the UI thread through notifyChanged.
     */
    public interface Listener { void onChanged(PendingOperationUiModel state); }

    private final Activity activity;
    private final ApiClient api;
    private final Executor executor;
    /**
     * Set while a fetch is in flight; load claims it with compareAndSet, and both a finished fetch
     * and acceptTurn clear it.
     */
    private final AtomicBoolean loading = new AtomicBoolean();
    /**
     * Volatile because the executor thread writes it while other threads read it through current
     * and guardAction.
     */
    private volatile PendingOperationUiModel current =
            PendingOperationUiModel.none("", "");

    public PendingOperationCoordinator(Activity activity, ApiClient api,
            Executor executor) {
        this.activity = activity;
        this.api = api;
        this.executor = executor;
    }

    public PendingOperationUiModel current() { return current; }

    public PendingOperationUiModel acceptTurn(String contextType, String contextId,
            AssistantTurnDto turn) {
        current = PendingOperationUiModel.fromTurn(contextType, contextId, turn);
        // Clears the loading flag so load and retry can fetch again.
        loading.set(false);
        return current;
    }

    /**
     * Converts a send/voice result into one of three outcomes: a success result,
     * a visible terminal failure, or a resumable operation.
     */
    public static boolean handleResult(Activity activity, AssistantTurnDto turn,
            Runnable afterSuccess) {
        // Returns false without acting when the activity is missing, finishing or destroyed, or
        // when there is no turn.
        if (activity == null || activity.isFinishing()
                || activity.isDestroyed() || turn == null) return false;
        if (OperationUi.writeSucceededTurn(turn)) {
            afterSuccess.run();
            return true;
        }
        // A failed operation is reported, not resumed.
        if (turn.status() == OperationStatusDto.FAILED) {
            // Prefers the message, then the error, then the generic string; for example, a blank
            // message with error "timeout" shows "timeout".
            String reason = turn.message().isBlank()
                    ? turn.error() : turn.message();
            AppNotice.show(activity,
                    reason.isBlank() ? activity.getString(R.string.operation_failed)
                            : reason, true);
            return true;
        }
        // A turn that neither succeeded nor failed goes to resumeTurn, whose result becomes this
        // method's result.
        return resumeTurn(activity, turn);
    }

    /** Open only a still-live operation. */
    public static boolean resumeTurn(Activity activity, AssistantTurnDto turn) {
        if (activity == null || turn == null) return false;
        // Empty type and id are passed because only loadFailed, blocksAction and operationId are
        // read from this model.
        PendingOperationUiModel pending =
                PendingOperationUiModel.fromTurn("", "", turn);
        if (pending.loadFailed()) {
            return false;
        }
        // A turn that does not block actions is still resumed when OperationUi reports that the
        // failed turn may be resumed.
        if (!pending.blocksAction() && !OperationUi.resumeFailedTurn(turn)) {
            return false;
        }
        String id = pending.operationId();
        if (id.isBlank()) return false;
        // Passes the screen's titleText, or an empty string when that view is absent, along with
        // the operation id.
        TextView context =
                activity.findViewById(R.id.titleText);
        HomeActivity.resumeOperation(activity, id,
                context == null ? "" : context.getText().toString());
        return true;
    }

    public void load(String contextType, String contextId, Listener listener) {
        // A null or blank context fails at once with a loadFailed model and a listener update,
        // without touching the loading flag.
        if (contextType == null || contextType.isBlank()
                || contextId == null || contextId.isBlank()) {
            current = PendingOperationUiModel.loadFailed(
                    contextType, contextId, activity == null ? "invalid detail context"
                            : activity.getString(R.string.history_unavailable));
            notifyChanged(listener, current);
            return;
        }
        // A second load while one is in flight returns without notifying its listener; only the
        // running fetch's listener gets the result.
        if (!loading.compareAndSet(false, true)) return;
        current = PendingOperationUiModel.loading(contextType, contextId);
        notifyChanged(listener, current);
        // Any exception from the request becomes a loadFailed model with SecretaryApp's failure
        // text, so a started fetch ends in a new state either way.
        executor.execute(() -> {
            PendingOperationUiModel next;
            try {
                AssistantTurnDto turn = api.openAssistantForDto(contextType, contextId);
                next = PendingOperationUiModel.fromTurn(contextType, contextId, turn);
            } catch (Exception request) {
                next = PendingOperationUiModel.loadFailed(contextType, contextId,
                        SecretaryApp.failureCopy(request));
            }
            current = next;
            loading.set(false);
            notifyChanged(listener, next);
        });
    }

    /**
     * Returns true when the requested action is blocked or intentionally routed.
     * Callers must not proceed after a true return. When the user chooses to
     * leave an incompatible operation, it is rejected before the requested
     * action continues.
     */
    public boolean guardAction(String requestedType, String requestedAction,
            Runnable continueAction) {
        // With no activity nothing can be shown, so the action is allowed.
        if (activity == null) return false;
        // Reads current once so every check below and both dialog callbacks use the same snapshot.
        PendingOperationUiModel state = current;
        // Loading and failed states both block with a notice; only the failed case is shown as an
        // error.
        if (state.loading()) {
            notice(activity.getString(R.string.pending_checking), false);
            return true;
        }
        if (state.loadFailed()) {
            notice(activity.getString(R.string.pending_status_load_failed), true);
            return true;
        }
        if (!state.blocksAction()) return false;
        // As an exception, a SCHEDULE action of COMPLETE, RESUME or WAIT_FOR passes when the
        // pending step is a CLARIFY asking a follow-up question.
        if ("SCHEDULE".equals(requestedType)
                && Set.of("COMPLETE", "RESUME", "WAIT_FOR").contains(requestedAction)
                && state.state() == PendingOperationUiModel.State.CLARIFY
                && state.response().arguments().followUpQuestion()) {
            return false;
        }
        // When the state matches the requested type and action, the pending operation is opened
        // instead and the caller stops.
        if (state.matches(requestedType, requestedAction)) {
            open(state.operationId());
            return true;
        }
        // Let the user process the pending operation or reject it and continue.
        ConfirmAction.choose(activity,
                activity.getString(R.string.pending_conflict_title),
                new ConfirmAction.Action(
                        activity.getString(R.string.pending_conflict_process),
                        ConfirmAction.Role.SECONDARY,
                        () -> open(state.operationId())),
                new ConfirmAction.Action(
                        activity.getString(R.string.pending_conflict_continue),
                        ConfirmAction.Role.SECONDARY,
                        activity.getString(R.string.pending_conflict_body),
                        () -> rejectAndContinue(state, continueAction)));
        // Returns true at once; the chosen dialog action runs later, and the caller's action only
        // continues through rejectAndContinue.
        return true;
    }

    public void retry(String contextType, String contextId, Listener listener) {
        // Ignored while a fetch is in flight, so repeated retries start at most one request.
        if (!loading.get()) load(contextType, contextId, listener);
    }

    public void open(String operationId) {
        if (operationId == null || operationId.isBlank()) {
            // A null or blank id shows an operation-failed notice instead of resuming.
            notice(activity == null ? SecretaryApp.copy("ui_pendingoperationcoordinator_copy_001") : activity.getString(R.string.operation_failed), true);
            return;
        }
        if (activity == null) return;
        HomeActivity.resumeOperation(activity, operationId);
    }

    private void rejectAndContinue(PendingOperationUiModel state, Runnable continueAction) {
        // Without a continuation there is nothing to run after rejecting, so the operation is not
        // rejected either.
        if (continueAction == null) return;
        if (api == null || executor == null) {
            runOnUiThread(() -> notice(activity.getString(
                    R.string.pending_conflict_failed), true));
            return;
        }
        // The reject request runs on the executor; the caller's action runs on the UI thread only
        // after the request returns without throwing, and any exception shows the conflict-failed
        // notice instead.
        executor.execute(() -> {
            try {
                api.rejectOperationDto(state.operationId());
                runOnUiThread(continueAction);
            } catch (Exception request) {
                runOnUiThread(() -> notice(activity.getString(
                        R.string.pending_conflict_failed), true));
            }
        });
    }

    private void notifyChanged(Listener listener, PendingOperationUiModel state) {
        if (listener == null) return;
        runOnUiThread(() -> listener.onChanged(state));
    }

    /**
     * Posts to the UI thread and drops the action if, by the time it runs, the activity is
     * finishing or destroyed, so late executor results never touch a closed screen.
     */
    private void runOnUiThread(Runnable action) {
        if (activity == null || action == null) return;
        activity.runOnUiThread(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) action.run();
        });
    }

    private void notice(String message, boolean error) {
        if (activity != null) AppNotice.show(activity, message, error);
    }
}
