/*
 * Turns a backend snapshot of follow-up items into posted and cancelled notifications for the
 * signed-in account. sync fetches the snapshot without holding the lock, then hands it to the
 * synchronized record, which re-checks the session, applies plan and stores two per-account string
 * sets in the "follow-up-delivery" preferences. One set holds the ids whose notifications are
 * still shown, and the key with ":active" appended holds every id in the latest snapshot. clear
 * shares the class lock with record, so a sign-out and a delivery pass cannot interleave.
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
import com.cyrotor.secretary.assistant.FollowUpNotificationsDto;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.home.HomeActivity;
import com.cyrotor.secretary.widget.SecretaryWidgetProvider;

import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** Posts and cancels follow-up notifications from the backend snapshot. */
public final class FollowUpNotifications {
    public static final String CHANNEL = "follow_up_attention";
    private static final String PREFS = "follow-up-delivery";

    private FollowUpNotifications() {
    }

    /** Reconciliation of a snapshot against the already delivered operation ids. */
    public record Plan(
            List<FollowUpNotificationsDto.Item> deliver,
            Set<String> cancel,
            Set<String> retained
    ) {
    }

    /** Unread items not yet delivered are announced; items that are gone or read are cancelled. */
    public static Plan plan(
            FollowUpNotificationsDto snapshot,
            Set<String> delivered
    ) {
        // Example: delivered {A,B}; snapshot has A unread, C unread and D read. Then active is
        // {A,C,D} and cancel is {B} plus {D}. Retained is {A}, or {A,D} had D been delivered, and
        // deliver is [C] because A was already announced.
        Set<String> active = new HashSet<>();
        snapshot.items().forEach(item -> active.add(item.operationId()));
        Set<String> cancel = new HashSet<>(delivered);
        cancel.removeAll(active);
        snapshot.items().stream().filter(item -> !item.unread())
                .forEach(item -> cancel.add(item.operationId()));
        // A read item that was delivered stays in retained even though it is cancelled, so it is
        // not announced again while it remains in the snapshot.
        Set<String> retained = new HashSet<>(delivered);
        retained.retainAll(active);
        List<FollowUpNotificationsDto.Item> deliver = snapshot.items().stream()
                .filter(item -> item.unread() && !delivered.contains(item.operationId()))
                .toList();
        // Set.copyOf makes both sets unmodifiable, so callers cannot alter the plan.
        return new Plan(deliver, Set.copyOf(cancel), Set.copyOf(retained));
    }

    /**
     * Fetches the snapshot, posts and cancels notifications and returns the refresh delay in seconds,
     * or null when signed out or the account changed meanwhile.
     */
    public static Long sync(Context context) throws Exception {
        SessionStore session = new SessionStore(context);
        // A blank account id is treated like being signed out, because it would key the preference
        // sets.
        if (!session.isLoggedIn() || session.accountId().isBlank()) return null;
        String account = session.accountId();
        // Fetched outside this class's lock: a rejected request waits for the session's lock, which
        // a sign-out holds while it clears these records through clear().
        return record(context, session, account, session.api().followUpNotifications());
    }

    private static synchronized Long record(Context context, SessionStore session, String account,
            FollowUpNotificationsDto snapshot) throws Exception {
        // The session is checked again under the lock because a sign-out or account switch may
        // have happened while the request was in flight.
        if (!session.isLoggedIn() || !account.equals(session.accountId())) return null;
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // The stored set is only read here: plan copies it into new sets before changing anything.
        Plan plan = plan(snapshot, preferences.getStringSet(account, Set.of()));
        // Stale and read notifications are cancelled before new ones are posted.
        for (String id : plan.cancel()) manager.cancel(tag(account, id), 0);
        // Only posts that succeed are added, so anything not posted here is delivered again by a
        // later sync.
        Set<String> delivered = new HashSet<>(plan.retained());
        NotificationManager platform = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = platform.getNotificationChannel(CHANNEL);
        // When notifications are off, or the shared channel is missing or blocked, nothing is
        // posted and the deliver list is simply retried on the next pass.
        boolean allowed = manager.areNotificationsEnabled() && channel != null
                && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        boolean stateChanged = false;
        if (allowed) for (FollowUpNotificationsDto.Item item : plan.deliver()) {
            Intent open = new Intent(context, HomeActivity.class)
                    .setData(Uri.parse("allsec://follow-up/" + item.operationId()))
                    .putExtra("resumeOperationId", item.operationId())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 is shared by every item, but each intent has a distinct data URI, so
            // FLAG_UPDATE_CURRENT only updates the PendingIntent of the same operation.
            PendingIntent pending = PendingIntent.getActivity(context, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.ic_nav_today)
                    .setContentTitle(item.title())
                    .setContentText(item.question())
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(item.question()))
                    .setContentIntent(pending).setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setSilent(snapshot.quiet() || session.inQuietHours(Instant.now()))
                    .setCategory(NotificationCompat.CATEGORY_REMINDER)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .setPublicVersion(new NotificationCompat.Builder(context, CHANNEL)
                            .setSmallIcon(R.drawable.ic_nav_today)
                            .setContentTitle(context.getString(R.string.follow_up_notification_title))
                            .setContentText(context.getString(R.string.follow_up_notification_text))
                            .build());
            // The break stops posting the remaining items, and they are left out of delivered so
            // they are retried next time.
            try {
                manager.notify(tag(account, item.operationId()), 0, builder.build());
                delivered.add(item.operationId());
            } catch (SecurityException ignored) {
                // Permission can be revoked between the check and the post.
                break;
            }
        }
        // The refresh of home and the widget depends on snapshot membership, not on read state or
        // delivery.
        Set<String> activeIds = snapshot.items().stream().map(
                FollowUpNotificationsDto.Item::operationId).collect(Collectors.toSet());
        Set<String> previous = preferences.getStringSet(account + ":active", Set.of());
        if (!activeIds.equals(previous)) stateChanged = true;
        // commit writes synchronously while the lock is held, so a following clear sees these
        // sets.
        preferences.edit().putStringSet(account, delivered)
                .putStringSet(account + ":active", activeIds).commit();
        if (stateChanged) {
            // The active set changed, so home and widget are refreshed at once.
            session.notifyBusinessChange();
            SecretaryWidgetProvider.requestRefresh(context, true);
        }
        // The next background sync is scheduled with the same delay that is returned to the
        // caller.
        FollowUpNotificationWorker.schedule(context, snapshot.refreshAfterSeconds());
        return snapshot.refreshAfterSeconds();
    }

    /** Cancels the account's delivered notifications and forgets its delivery records. */
    public static synchronized void clear(Context context, String accountId) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        for (String id : preferences.getStringSet(accountId, Set.of())) {
            NotificationManagerCompat.from(context).cancel(tag(accountId, id), 0);
        }
        preferences.edit().remove(accountId)
                .remove(accountId + ":active").commit();
    }

    /**
     * The tag carries the account so that two accounts on one device never cancel each other's
     * notifications, and every notification uses id 0, so the tag alone identifies it.
     */
    private static String tag(String accountId, String operationId) {
        return "follow-up:" + accountId + ":" + operationId;
    }
}
