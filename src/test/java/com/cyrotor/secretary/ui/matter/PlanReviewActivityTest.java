/*
 * Makes a matter with a goal through the API, opens its plan review, and uses the draft button to
 * hand a prepared request to the conversation window. Once the server's plan has three steps, the
 * resumed review lists them, and the first step is chosen and confirmed. The matter must then hold
 * one action, which its detail screen shows as the next action and in its timeline.
 */
package com.cyrotor.secretary.ui.matter;

import static com.cyrotor.secretary.ui.matter.MatterDetailActivityTest.next;
import static com.cyrotor.secretary.ui.notes.NoteEditorActivityTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;
import com.cyrotor.secretary.ui.home.ConversationWindowActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A matter's plan is drafted by the secretary on request, and a chosen step is arranged as a task, which the matter then shows. */
@RunWith(RobolectricTestRunner.class)
public class PlanReviewActivityTest {
    @Test
    public void draftedPlanStepIsArranged() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            app.session.api().commitAssistantActDto("MATTER", "NEW", "CREATE",
                    new JSONObject().put("title", "搬家").put("goal", "月底前搬完"));
            String matter = app.session.api().matters(false).get(0).id();
            ActivityController<PlanReviewActivity> review = Robolectric.buildActivity(PlanReviewActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), PlanReviewActivity.class)
                            .putExtra(PlanReviewActivity.EXTRA_ID, matter)).setup();
            View draft = review.get().findViewById(R.id.draftButton);
            // The draft button showing marks the plan as still empty, before it is clicked.
            SignedInApp.await("empty plan", draft::isShown);
            draft.performClick();
            // The review is paused while the conversation window runs, and it is resumed later so
            // it reloads the drafted steps.
            review.pause();
            ConversationWindowActivity secretary = Robolectric.buildActivity(ConversationWindowActivity.class,
                    next(review.get(), ConversationWindowActivity.class)).setup().get();
            EditText ask = secretary.findViewById(R.id.askInput);
            // The screen fills in the request text itself; waiting for the word 计划 keeps the send
            // from going out before that.
            SignedInApp.await("request prepared", () -> ask.getText().toString().contains("计划"));
            secretary.findViewById(R.id.sendAskButton).performClick();
            SignedInApp.await("plan drafted", () -> {
                // Polls the API directly, and any exception counts as not yet, so a failing call
                // just retries until await stops waiting.
                try { return app.session.api().plan(matter).steps().size() == 3; } catch (Exception e) { return false; }
            });

            // The same step list view is kept and searched again after each later change.
            View steps = review.resume().get().findViewById(R.id.stepList);
            SignedInApp.await("steps shown", () -> find(steps, "明确目标：月底前搬完") != null);
            ((CheckBox) ((ViewGroup) steps).getChildAt(0).findViewById(R.id.stepChoice)).setChecked(true);
            review.get().findViewById(R.id.confirmButton).performClick();
            SignedInApp.await("step arranged", () -> find(steps, "已安排") != null);
            assertEquals(1, app.session.api().matter(matter).actions().size());

            // The matter's detail shows the arranged task as its next action, and its timeline.
            MatterDetailActivity detail = Robolectric.buildActivity(MatterDetailActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), MatterDetailActivity.class)
                            .putExtra(MatterDetailActivity.EXTRA_ID, matter)).setup().get();
            TextView next = detail.findViewById(R.id.nextText);
            SignedInApp.await("next action", () -> next.getText().toString().equals("明确目标：月底前搬完"));
            // The progress heading is clicked to show the timeline, and the heading must then
            // count two entries.
            detail.findViewById(R.id.progressHead).performClick();
            assertEquals("进展（2）", ((TextView) detail.findViewById(R.id.progressHead)).getText().toString());
            assertNotNull(find(detail.findViewById(R.id.timelineList), "添加任务：明确目标：月底前搬完"));
        }
    }
}
