/*
 * Decides, from the result of an assistant operation asked from a detail screen, whether to hand
 * off to the secretary screen or resume a pending operation, and gates sending a question. Null
 * results and jobs count as nothing to do: false or an empty id.
 */
package com.cyrotor.secretary.ui.today;

import android.app.Activity;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.assistant.AssistantJobDto;
import com.cyrotor.secretary.assistant.AssistantOperationResult;
import com.cyrotor.secretary.assistant.AssistantTurnDto;
import com.cyrotor.secretary.assistant.OperationUi;
import com.cyrotor.secretary.assistant.SecretaryResultModel;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.home.HomeActivity;

public final class DetailAskUi {
    private DetailAskUi() {}

    /**
     * True when the turn is waiting for the user or OperationUi reports that resuming its
     * operation failed; a non-null result must carry a non-null turn.
     */
    public static boolean shouldLeaveForSecretary(AssistantOperationResult result) {
        if (result == null) {
            return false;
        }
        AssistantTurnDto turn = result.turn();
        return turn.status().waitingForUser()
                || OperationUi.resumeFailed(turn.status(), turn.operationId());
    }

    /**
     * Also opens the secretary when the parsed result model asks for a card, even if no handoff is
     * needed.
     */
    public static boolean shouldOpenSecretary(AssistantOperationResult result) {
        return shouldLeaveForSecretary(result)
                || result != null && SecretaryResultModel.parse(result.turn()).showCard();
    }

    public static String resumeOperationId(AssistantOperationResult result) {
        return result == null ? "" : result.turn().operationId();
    }

    public static boolean canResume(AssistantOperationResult result) {
        return result != null
                && OperationUi.hasOperation(resumeOperationId(result));
    }

    public static boolean canResumeJob(AssistantJobDto job) {
        return job != null && OperationUi.hasOperation(job.operationId());
    }

    public static String resumeOperationIdForJob(AssistantJobDto job) {
        return job == null ? "" : job.operationId();
    }

    /**
     * Shows an error notice instead of navigating when there is no resumable operation id; a null
     * activity does nothing.
     */
    public static void resumeWaiting(Activity activity, AssistantOperationResult result) {
        if (activity == null) {
            return;
        }
        if (!canResume(result)) {
            AppNotice.show(activity, activity.getString(R.string.history_unavailable), true);
            return;
        }
        HomeActivity.resumeOperation(activity, resumeOperationId(result));
    }

    public static boolean hasContext(String contextType, String contextId) {
        return contextType != null && !contextType.isBlank() && contextId != null && !contextId.isBlank();
    }

    /**
     * Blocks sending while a request is in flight, for a blank question, or without both a context
     * type and id.
     */
    public static boolean canSend(String question, String contextType, String contextId, boolean asking) {
        return !asking && question != null && !question.isBlank() && hasContext(contextType, contextId);
    }
}
