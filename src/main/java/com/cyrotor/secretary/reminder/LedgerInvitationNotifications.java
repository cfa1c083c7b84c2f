/*
 * Keeps shared-ledger invitations and settlement proposals that await this account in step with
 * the system notification shade, using the follow-up notification channel. Per account, the
 * "ledger-invitations" preferences hold three string sets: ":active" for ids in the latest
 * snapshot, ":delivered" for ids already notified and ":seen" for ids the user has viewed. sync
 * posts a notification for each active id that is neither seen nor delivered, cancels ids that
 * dropped out, and prunes the other two sets to the active set. markSeen adds viewed ids to the
 * seen set and cancels their notifications, and pending reports whether any active id is still
 * unseen. All public methods are synchronized on the class.
 */
package com.cyrotor.secretary.reminder;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.network.dto.LedgerSharingDto;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.life.LedgerSharingActivity;
import com.cyrotor.secretary.widget.SecretaryWidgetProvider;

import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Notifications for shared-ledger invitations and pending settlements. */
public final class LedgerInvitationNotifications {
    /**
     * Settlement ids get this prefix so they can share the invitation sets and tags without
     * colliding with ledger ids.
     */
    private static final String SETTLEMENT_PREFIX = "settlement:";

    private LedgerInvitationNotifications() {
    }

    /** Whether any active invitation or settlement is still unseen. */
    public static synchronized boolean pending(Context context, SessionStore session) {
        SharedPreferences preferences = context.getSharedPreferences(
                "ledger-invitations", Context.MODE_PRIVATE);
        String accountId = session.accountId();
        Set<String> seen = preferences.getStringSet(accountId + ":seen", Set.of());
        // Example: active {L1, settlement:S1} with seen {L1} gives true; once S1 is seen as well
        // it gives false.
        return preferences.getStringSet(accountId + ":active", Set.of()).stream()
                .anyMatch(ledgerId -> !seen.contains(ledgerId));
    }

    /** Marks the visible invitations as seen and cancels their notifications. */
    public static synchronized void markSeen(
            Context context, SessionStore session,
            List<LedgerSharingDto.Summary> visibleInvitations
    ) {
        markSeen(context, session, visibleInvitations, List.of());
    }

    /** Remembers both visible invitations and visible settlement proposals awaiting this account. */
    public static synchronized void markSeen(
            Context context, SessionStore session,
            List<LedgerSharingDto.Summary> visibleInvitations,
            List<LedgerSharingDto.PendingSettlement> visibleSettlements
    ) {
        // Calling this with both lists empty writes nothing and cancels nothing.
        if (!session.isLoggedIn() || (visibleInvitations.isEmpty() && visibleSettlements.isEmpty())) return;
        String accountId = session.accountId();
        SharedPreferences preferences = context.getSharedPreferences(
                "ledger-invitations", Context.MODE_PRIVATE);
        // The stored set is copied before it is changed, because it is added to below.
        Set<String> seen = new HashSet<>(preferences.getStringSet(
                accountId + ":seen", Set.of()));
        NotificationManagerCompat notifications = NotificationManagerCompat.from(context);
        boolean changed = false;
        for (LedgerSharingDto.Summary invitation : visibleInvitations) {
            // HashSet.add returns true only for an id that was not already there, so changed stays
            // false when every visible item was seen before.
            changed |= seen.add(invitation.id());
            notifications.cancel("ledger-invitation:" + accountId + ":" + invitation.id(), 0);
        }
        for (LedgerSharingDto.PendingSettlement settlement : visibleSettlements) {
            // This uses the same filter as sync, so the prefixed ids match the entries in the
            // active set.
            if (!settlement.pendingUserIds().contains(accountId)) continue;
            String ledgerId = SETTLEMENT_PREFIX + settlement.id();
            changed |= seen.add(ledgerId);
            notifications.cancel("ledger-invitation:" + accountId + ":" + ledgerId, 0);
        }
        if (changed) {
            // The write and the home refresh happen only when at least one new id was recorded.
            preferences.edit().putStringSet(accountId + ":seen", seen).apply();
            // Let home recompute its summary.
            session.notifyBusinessChange();
        }
    }

    /** Applies an invitation snapshot without settlements. */
    public static synchronized void sync(
            Context context, String accountId, List<LedgerSharingDto.Summary> snapshot
    ) {
        sync(context, accountId, snapshot, List.of());
    }

    /**
     * Posts notifications for new incoming invitations and settlements awaiting this account,
     * and cancels those that are no longer active.
     */
    public static synchronized void sync(
            Context context, String accountId, List<LedgerSharingDto.Summary> snapshot,
            List<LedgerSharingDto.PendingSettlement> pendingSettlements
    ) {
        SessionStore session = new SessionStore(context);
        // Snapshots for another account, or those that arrive after a sign-out, are dropped.
        if (!session.isLoggedIn() || !accountId.equals(session.accountId())) return;
        SharedPreferences preferences = context.getSharedPreferences(
                "ledger-invitations", Context.MODE_PRIVATE);
        NotificationManagerCompat notifications = NotificationManagerCompat.from(context);
        Set<String> previous = preferences.getStringSet(accountId + ":active", Set.of());
        Set<String> delivered = new HashSet<>(preferences.getStringSet(
                accountId + ":delivered", Set.of()));
        List<LedgerSharingDto.Summary> incoming = snapshot.stream()
                .filter(item -> item.incoming() && "PENDING".equals(item.status())).toList();
        // A null settlement list is treated like an empty one.
        List<LedgerSharingDto.PendingSettlement> settlements = pendingSettlements == null
                ? List.of()
                : pendingSettlements.stream().filter(item -> item.pendingUserIds().contains(accountId)).toList();
        Set<String> active = new HashSet<>();
        for (LedgerSharingDto.Summary item : incoming) active.add(item.id());
        for (LedgerSharingDto.PendingSettlement item : settlements) {
            active.add(SETTLEMENT_PREFIX + item.id());
        }
        Set<String> seen = new HashSet<>(preferences.getStringSet(accountId + ":seen", Set.of()));
        NotificationChannel channel = context.getSystemService(NotificationManager.class)
                .getNotificationChannel(FollowUpNotifications.CHANNEL);
        boolean allowed = notifications.areNotificationsEnabled()
                && channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        // When post fails, break ends only the current loop; the settlement loop below still
        // tries, and anything not posted stays out of delivered so it is retried later.
        for (LedgerSharingDto.Summary invitation : incoming) {
            if (allowed && !seen.contains(invitation.id())
                    && !delivered.contains(invitation.id())) {
                if (!post(context, session, notifications, accountId, invitation.id(),
                        invitation.bookName(), invitation.partnerName() + "邀请您加入共同账本")) break;
                delivered.add(invitation.id());
            }
        }
        for (LedgerSharingDto.PendingSettlement settlement : settlements) {
            String ledgerId = SETTLEMENT_PREFIX + settlement.id();
            if (allowed && !seen.contains(ledgerId) && !delivered.contains(ledgerId)) {
                // totalCents is read with scale 2 and trailing zeros are stripped. For example,
                // 12350 becomes "¥123.5", and 10000 becomes 100.00, then 1E+2, which toPlainString
                // prints as "100".
                String total = "¥" + java.math.BigDecimal.valueOf(settlement.totalCents(), 2)
                        .stripTrailingZeros().toPlainString();
                if (!post(context, session, notifications, accountId, ledgerId,
                        settlement.bookName(), settlement.proposedByName() + "发起了本期结清（" + total + "）")) break;
                delivered.add(ledgerId);
            }
        }
        // Only ids from the previous snapshot are cancelled, which covers every tag this method
        // could have posted for the account.
        for (String previousId : previous) {
            if (!active.contains(previousId)) notifications.cancel(
                    "ledger-invitation:" + accountId + ":" + previousId, 0);
        }
        // Pruning delivered and seen means an id that leaves the snapshot and later comes back is
        // notified again, as if it were new.
        delivered.retainAll(active);
        seen.retainAll(active);
        preferences.edit()
                .putStringSet(accountId + ":active", active)
                .putStringSet(accountId + ":delivered", delivered)
                .putStringSet(accountId + ":seen", seen).apply();
        // Home and the widget are refreshed only when the active set changed, not when new
        // notifications were merely posted.
        if (!active.equals(previous)) {
            // The active set changed, so home and widget are refreshed.
            session.notifyBusinessChange();
            SecretaryWidgetProvider.requestRefresh(context);
        }
    }

    /**
     * Returns false when the system rejects the post, telling the caller to stop posting.
     */
    private static boolean post(
            Context context, SessionStore session,
            NotificationManagerCompat notifications, String accountId,
            String ledgerId, String bookName, String message
    ) {
        // Each ledger id gives a distinct data URI, so the shared request code 0 still produces
        // one PendingIntent per notification.
        Intent open = LedgerSharingActivity.invitations(context)
                .setData(Uri.parse("allsec://ledger-invitation/" + ledgerId))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pending = PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            // This tag format must match the one used by markSeen and by the cancel loop in sync,
            // or those calls would miss this notification.
            notifications.notify(
                    "ledger-invitation:" + accountId + ":" + ledgerId, 0,
                    new NotificationCompat.Builder(context, FollowUpNotifications.CHANNEL)
                            .setSmallIcon(R.drawable.ic_ledger_invitation)
                            .setContentTitle(bookName)
                            .setContentText(message)
                            .setContentIntent(pending).setAutoCancel(true)
                            .setOnlyAlertOnce(true)
                            .setSilent(session.inQuietHours(Instant.now()))
                            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE).build());
        } catch (SecurityException ignored) {
            // Permission can be revoked between the check and the post.
            return false;
        }
        return true;
    }
}
