/*
 * Builds and posts a notification for a finished assistant operation, but only while the account
 * that submitted it is still logged in. The title comes from the turn status, the text is a
 * shortened preview of the message, and a tap reopens the conversation window for that operation.
 * AssistantReplyRead cancels the same tag, assistant:<account>:<operation> with id 0, once the
 * reply is acknowledged. Posting again for the same operation replaces the earlier notification.
 */
package com.cyrotor.secretary.assistant;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.DisplayText;
import com.cyrotor.secretary.ui.home.ConversationWindowActivity;

import java.time.Instant;

/**
 * Shows a notification for an assistant result; tapping it opens the conversation window.
 */
public final class AssistantResultNotifications {

    /**
     * Channel id used by both the full builder and the lock-screen builder.
     */
    public static final String CHANNEL = "assistant_replies";

    private AssistantResultNotifications() {}

    static void show(Context context, String submittedAccount, AssistantOperationResult result) {
        // A result without a turn or an operation id has nothing to open, so no notification is
        // posted.
        if (result == null || result.turn() == null || result.turn().operationId().isBlank()) return;
        SessionStore session = new SessionStore(context);
        if (!session.isLoggedIn() || submittedAccount == null
                || !submittedAccount.equals(session.accountId())) return;
        String operationId = result.turn().operationId();
        // The data URI differs per operation, which keeps the PendingIntents for different
        // operations distinct even though all use request code 0; FLAG_UPDATE_CURRENT refreshes
        // the extras of an existing one.
        Intent open = new Intent(
                context, ConversationWindowActivity.class)
                .setData(Uri.parse("allsec://assistant-result/" + operationId))
                .putExtra("resumeOperationId", operationId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent tap = PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Statuses not listed here, such as COMPLETED or TALK, get the generic ready title.
        int label = switch (result.turn().status()) {
            case NEEDS_CONFIRMATION -> R.string.assistant_result_needs_confirmation;
            case NEEDS_CLARIFICATION -> R.string.assistant_result_needs_input;
            case FAILED -> R.string.assistant_result_incomplete;
            default -> R.string.assistant_result_ready;
        };
        String openConversation = context.getString(R.string.assistant_result_open);
        // Collapses every run of whitespace, including line breaks, into one space so the preview
        // reads as a single line.
        String preview = DisplayText.userFacing(result.turn().message())
                .replaceAll("\\s+", " ");
        int previewLimit = 160;
        // Counts and cuts by code points so a surrogate pair is never split: a 200-code-point
        // preview keeps its first 160, loses trailing spaces and gains an ellipsis.
        if (preview.codePointCount(0, preview.length()) > previewLimit) {
            preview = preview.substring(0, preview.offsetByCodePoints(0, previewLimit))
                    .stripTrailing() + "…";
        }
        // A message that is empty after cleaning falls back to the open-conversation text.
        if (preview.isBlank()) preview = openConversation;
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_nav_today)
                .setContentTitle(context.getString(label))
                .setContentText(preview)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(preview))
                .setContentIntent(tap).setAutoCancel(true).setCategory(
                        NotificationCompat.CATEGORY_STATUS)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSilent(session.inQuietHours(Instant.now()))
                // On the lock screen only the public version without the preview is shown.
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(new NotificationCompat.Builder(context, CHANNEL)
                        .setSmallIcon(R.drawable.ic_nav_today)
                        .setContentTitle(context.getString(label))
                        .setContentText(openConversation)
                        .build());
        try {
            // The tag carries the submitting account, so the same operation id under two accounts
            // gives two separate notifications.
            NotificationManagerCompat.from(context).notify(
                    "assistant:" + submittedAccount + ':' + operationId, 0, notification.build());
        } catch (SecurityException ignored) {
            // Notification permission not granted; nothing is shown.
        }
    }
}
