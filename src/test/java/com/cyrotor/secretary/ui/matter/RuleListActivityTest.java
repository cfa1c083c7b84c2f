/*
 * Adds a rule by sending a request from the rule list's action button to the conversation window.
 * The list is paused while each conversation window runs and resumed to reload it. The resumed
 * list must show the rule, mark it disabled after 停用, and after 调整 show the wording changed in a
 * second conversation.
 */
package com.cyrotor.secretary.ui.matter;

import static com.cyrotor.secretary.ui.matter.MatterDetailActivityTest.choose;
import static com.cyrotor.secretary.ui.matter.MatterDetailActivityTest.next;
import static com.cyrotor.secretary.ui.notes.NoteEditorActivityTest.find;
import static com.cyrotor.secretary.ui.notes.NoteEditorActivityTest.tap;

import android.view.View;
import android.widget.EditText;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.ui.home.ConversationWindowActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A rule told to the secretary from the rule list is listed there, can be switched off, and is adjusted through the secretary. */
@RunWith(RobolectricTestRunner.class)
public class RuleListActivityTest {
    @Test
    public void ruleIsAddedThroughTheSecretaryDisabledAndAdjusted() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            ActivityController<RuleListActivity> rules = Robolectric.buildActivity(RuleListActivity.class).setup();
            rules.get().findViewById(R.id.actionButton).performClick();
            // Pausing before the conversation window runs lets the later resume reload the list.
            rules.pause();
            ConversationWindowActivity secretary = Robolectric.buildActivity(ConversationWindowActivity.class,
                    next(rules.get(), ConversationWindowActivity.class)).setup().get();
            ((EditText) secretary.findViewById(R.id.askInput)).setText("下雨天出门提醒我带伞");
            secretary.findViewById(R.id.sendAskButton).performClick();
            // Polls the rules API with an empty argument; any exception counts as not yet.
            SignedInApp.await("rule filed", () -> {
                try { return !app.session.api().rules("").isEmpty(); } catch (Exception e) { return false; }
            });

            // The same list view is searched for the rest of the test, so each later find sees its
            // reloaded rows.
            View list = rules.resume().get().findViewById(R.id.pageList);
            SignedInApp.await("rule listed", () -> find(list, "带伞") != null);
            tap(list, "带伞");
            choose("停用");
            SignedInApp.await("rule disabled", () -> find(list, "已停用") != null);

            tap(list, "带伞");
            choose("调整");
            rules.pause();
            ConversationWindowActivity adjust = Robolectric.buildActivity(ConversationWindowActivity.class,
                    next(rules.get(), ConversationWindowActivity.class)).setup().get();
            ((EditText) adjust.findViewById(R.id.askInput)).setText("把带伞改成带雨衣");
            adjust.findViewById(R.id.sendAskButton).performClick();
            // The result card marks the adjusting request as handled before the list is resumed.
            SignedInApp.await("rule adjusted", () -> adjust.findViewById(R.id.resultCard) != null);
            rules.resume();
            // Matching the whole new sentence shows that the list reloads the changed rule text on
            // resume.
            SignedInApp.await("adjusted rule listed", () -> find(list, "下雨天出门提醒我带雨衣") != null);
        }
    }
}
