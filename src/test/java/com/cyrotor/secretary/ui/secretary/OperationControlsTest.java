/*
 * Follows three delete requests typed into the conversation window. The first asks for
 * confirmation and raises a follow-up notification. It is confirmed from its result card, which
 * withdraws the notification, and is then undone. The second is cancelled from the job history's
 * row menu. The cancelled entry is then bulk-deleted, and a tap made while that delete runs must
 * leave the selection as it was. Every helper reads the thread field, and a card is any thread
 * child that holds a result card.
 */
package com.cyrotor.secretary.ui.secretary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkManager;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.ui.home.ConversationWindowActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A delete the secretary asks about is notified as a follow-up until confirmed, then undone; another is
 * rejected from the job history.
 */
@RunWith(RobolectricTestRunner.class)
public class OperationControlsTest {
    /**
     * The conversation window's thread list, set in the test before any helper that reads it is
     * called.
     */
    private LinearLayout thread;

    /**
     * Types the text, sends it and waits until the result-card count passes the count taken before
     * sending, then returns the newest card. Counting first matters because the thread already
     * holds earlier cards.
     */
    private View say(ConversationWindowActivity window, String text) throws Exception {
        int before = cards().size();
        ((EditText) window.findViewById(R.id.askInput)).setText(text);
        window.findViewById(R.id.sendAskButton).performClick();
        SignedInApp.await(text, () -> cards().size() > before);
        return last();
    }

    /**
     * Rebuilt on each call from the thread's current children, so it includes cards added since
     * the last call.
     */
    private List<View> cards() {
        List<View> cards = new ArrayList<>();
        for (int i = 0; i < thread.getChildCount(); i++) {
            if (thread.getChildAt(i).findViewById(R.id.resultCard) != null) cards.add(thread.getChildAt(i));
        }
        return cards;
    }

    private View last() {
        return cards().get(cards().size() - 1);
    }

    /**
     * Depth-first search for the first ListView among the given views and their descendants,
     * returning null if there is none. A subtree that holds one is searched twice, once to test
     * and once to return.
     */
    private static ListView list(List<View> views) {
        for (View view : views) {
            if (view instanceof ListView found) return found;
            List<View> children = new ArrayList<>();
            for (int i = 0; view instanceof ViewGroup group && i < group.getChildCount(); i++) children.add(group.getChildAt(i));
            if (list(children) != null) return list(children);
        }
        return null;
    }

    /**
     * The first row's meta text, or an empty string when there are no rows, so the startsWith
     * checks fail instead of throwing.
     */
    private static String meta(LinearLayout rows) {
        return rows.getChildCount() == 0 ? "" : ((TextView) rows.getChildAt(0).findViewById(R.id.metaText)).getText().toString();
    }

    /** Whether a follow-up notification asks the question. */
    private static boolean notified(String question) {
        for (StatusBarNotification shown : RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)
                .getActiveNotifications()) {
            // String.valueOf keeps a notification without text from throwing a
            // NullPointerException in the comparison.
            if (question.equals(String.valueOf(shown.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)))) return true;
        }
        return false;
    }

    @Test
    public void confirmUndoAndRejectFromHistory() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            var window = Robolectric.buildActivity(ConversationWindowActivity.class).setup().get();
            thread = window.findViewById(R.id.threadList);
            say(window, "今天23:58开会");
            // The id of the one open schedule is kept to check later that undo brings back the
            // same entry rather than a new one.
            String id = app.session.api().openSchedules().get(0).id();
            // As a later tap would, the ask comes after the follow-up sync the first request started.
            SignedInApp.await("follow-ups synced", () -> SignedInApp.off(WorkManager.getInstance(window).getWorkInfosForUniqueWork(
                    "follow-up-notifications-now")::get).stream().allMatch(work -> work.getState().isFinished()));
            View asked = say(window, "删除开会");
            // A delete that asks first leaves the schedule in place until it is confirmed.
            assertEquals(1, app.session.api().openSchedules().size());
            SignedInApp.await("follow-up notified", () -> notified("确定删除「今天23:58开会」吗？"));
            asked.findViewById(R.id.resultPrimary).performClick();
            String undo = window.getString(R.string.undo);
            SignedInApp.await("deleted", () -> SignedInApp.text(last(), undo) != null);
            SignedInApp.await("follow-up withdrawn", () -> !notified("确定删除「今天23:58开会」吗？"));
            assertTrue(app.session.api().openSchedules().isEmpty());
            SignedInApp.text(last(), undo).performClick();
            SignedInApp.await("undone", () -> SignedInApp.text(thread, "已撤销这项操作") != null);
            assertEquals(id, app.session.api().openSchedules().get(0).id());

            say(window, "删掉开会");
            JobHistoryActivity history = Robolectric.buildActivity(JobHistoryActivity.class).setup().get();
            LinearLayout rows = history.findViewById(R.id.pageList);
            // Three history rows are expected at this point, one for each request sent so far.
            SignedInApp.await("history", () -> rows.getChildCount() == 3);
            history.findViewById(R.id.pageFilterSecond).performClick();
            // The second filter is expected to leave only the request still waiting for
            // confirmation.
            SignedInApp.await("in progress", () -> rows.getChildCount() == 1);
            assertTrue(meta(rows).startsWith("待确认"));
            rows.getChildAt(0).findViewById(R.id.menuButton).performClick();
            // The row menu opens in a window of its own, so the ListView is searched for among all
            // window root views rather than in the activity.
            ListView menu = list(WindowManagerGlobal.getInstance().getWindowViews());
            assertEquals(history.getString(R.string.cancel_operation), menu.getAdapter().getItem(0).toString());
            menu.performItemClick(null, 0, 0);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            SignedInApp.await("rejected", () -> rows.getChildCount() == 0);
            history.findViewById(R.id.pageFilterFirst).performClick();
            SignedInApp.await("listed as cancelled", () -> meta(rows).startsWith("已取消"));
            assertEquals(1, app.session.api().openSchedules().size());

            // A tap while a confirmed bulk delete runs leaves the confirmed selection as it is.
            rows.getChildAt(0).performLongClick();
            Button delete = history.findViewById(R.id.historyDeleteSelected);
            delete.performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The dialog hands its tap on through the main looper, and the delete starts with it.
            while (delete.isEnabled()) shadowOf(Looper.getMainLooper()).runOneTask();
            // This tap lands while the delete runs, and the selection count must stay at one.
            rows.getChildAt(0).performClick();
            assertEquals(history.getString(R.string.history_selected_count, 1),
                    ((TextView) history.findViewById(R.id.historySelectionCount)).getText().toString());
            SignedInApp.await("bulk deleted",
                    () -> history.findViewById(R.id.historySelectionBar).getVisibility() == View.GONE);
        }
    }
}
