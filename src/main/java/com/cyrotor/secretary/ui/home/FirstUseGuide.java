/*
 * Runs a step-by-step spotlight overlay for each account and keeps its progress in the session's
 * SharedPreferences under a "firstUse:<account>:" prefix. Core setup walks the fixed CORE table
 * and switches pages through the navigate callback. Per-tool context hints start only once core
 * progress reaches COMPLETE. Both flows build their overlay through show; each Next or Previous
 * action writes the new index, calls close, then re-enters its own show method, which refuses to
 * open a second overlay while one exists. The constructor first moves progress kept under older
 * key layouts into the current keys.
 */
package com.cyrotor.secretary.ui.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.tools.Tool;

import java.util.Map;
import java.util.function.IntConsumer;

/** Replayable guide keeps first-use completion separate from per-account context hints. */
public final class FirstUseGuide {
    public static final String EXTRA_REPLAY = "firstUseReplay";
    /**
     * Key suffix for core progress: absent (read as -1) means never started, 0 to CORE.length - 1
     * is the step to show, CORE.length counts as finished, and COMPLETE marks setup done.
     */
    public static final String PROGRESS = "onboardingMicrophone";

    /**
     * Resource ids for a hint's title and detail text, plus the view it spotlights; a null or
     * hidden target makes showContextIfPending wait instead of advancing.
     */
    public record Step(int title, int detail, View target) {}

    /**
     * page is the id passed to navigate before the step is shown; target is the id of the view to
     * spotlight.
     */
    private record CoreStep(int page, int target, int title, int detail) {}

    /**
     * A step's position here is its stored progress index, so inserting or moving entries changes
     * the meaning of indices already saved.
     */
    private static final CoreStep[] CORE = {
            new CoreStep(R.id.navToday, R.id.navToday, R.string.first_use_home, R.string.first_use_home_detail),
            new CoreStep(R.id.navToday, R.id.secretaryDock, R.string.first_use_voice, R.string.first_use_voice_detail),
            new CoreStep(R.id.navToday, R.id.secretaryDock, R.string.first_use_keyboard, R.string.first_use_keyboard_detail),
            new CoreStep(R.id.navToday, R.id.homeSchedule, R.string.first_use_workbench, R.string.first_use_workbench_detail),
            new CoreStep(R.id.navToday, R.id.homeQuietMode, R.string.first_use_quiet, R.string.first_use_quiet_detail),
            new CoreStep(R.id.navToday, R.id.navTools, R.string.first_use_tools, R.string.first_use_tools_detail),
            new CoreStep(R.id.navTools, R.id.homeToolSwitch, R.string.first_use_switch, R.string.first_use_switch_detail),
            new CoreStep(R.id.navPeople, R.id.navPeople, R.string.first_use_people, R.string.first_use_people_detail),
            new CoreStep(R.id.navMe, R.id.navMe, R.string.first_use_me, R.string.first_use_me_detail)
    };

    /**
     * One past CORE.length (10 with nine steps), which leaves CORE.length itself as a pending
     * value that showIfPending turns into completion.
     */
    public static final int COMPLETE = CORE.length + 1;

    private final HomeActivity activity;
    private final SessionStore session;
    private final IntConsumer navigate;
    /**
     * Non-null exactly while an overlay is attached; both show methods return true early when it
     * is set.
     */
    private FrameLayout overlay;
    /**
     * Action for Previous and the back key; null on a first step, so back is swallowed without
     * moving.
     */
    private Runnable back;

    public FirstUseGuide(HomeActivity activity, SessionStore session, IntConsumer navigate) {
        this.activity = activity;
        this.session = session;
        this.navigate = navigate;
        String key = key(session);
        SharedPreferences previous = session.prefs();
        migrateContextProgress(session);
        SharedPreferences.Editor migration = previous.edit();
        // Only accounts without current progress get a value carried over; the old keys are
        // removed below either way.
        if (!previous.contains(key + PROGRESS)) {
            int oldLifecycle = previous.getInt(key + "onboardingWithRinging", -1);
            if (oldLifecycle < 0) {
                oldLifecycle = previous.getInt(key + "onboarding", -1);
                int oldCore = previous.getInt(key + "core", -1);
                // Example: an old core of 3 becomes 4 here, is untouched by the >4 shift, then
                // becomes 5 at the >=2 shift; core 5 or more ends at 10, which equals COMPLETE.
                if (oldLifecycle < 0 && oldCore >= 0) {
                    // Map progress stored by the older core-step layout.
                    oldLifecycle = oldCore >= 5 ? 8 : oldCore == 0  ? 0 : oldCore + 1;
                }
                // Shift past the step inserted after index 4.
                if (oldLifecycle > 4) oldLifecycle++;
            }
            // Indices of 2 and above move up one, for example a stored onboardingWithRinging of 3
            // becomes 4, while 0 and 1 keep their value.
            if (oldLifecycle >= 0) oldLifecycle = oldLifecycle >= 2 ? oldLifecycle + 1 : oldLifecycle;
            if (oldLifecycle >= 0) migration.putInt(key + PROGRESS, oldLifecycle);
        }
        // Old keys are dropped even when nothing was carried over, so later constructions find
        // nothing left to convert.
        migration.remove(key + "onboardingWithRinging").remove(key + "onboarding")
                .remove(key + "core").remove(key + "awaitNavigation");
        migration.apply();
    }

    /**
     * Moves per-tool hint state from prefix+"tool:<name>" keys to prefix+"context:tool:<name>"
     * with a :complete flag or a :step index. Example: the integer 2 under tool:LEDGER, which had
     * 4 steps, becomes :step 2, while 4 there, or 1 under any other tool, becomes :complete.
     * Values that are neither Boolean.TRUE nor an Integer are only removed.
     */
    private static void migrateContextProgress(SessionStore session) {
        String prefix = key(session);
        SharedPreferences.Editor edit = session.prefs().edit();
        // Edits go to an editor that is applied after the loop, so the map being iterated is not
        // changed while looping.
        for (Map.Entry<String, ?> entry : session.prefs().getAll().entrySet()) {
            if (!entry.getKey().startsWith(prefix + "tool:")) continue;
            String tool = entry.getKey().substring(prefix.length());
            String migrated = prefix + "context:" + tool;
            int oldSteps = tool.equals("tool:LEDGER") || tool.equals("tool:SHARED_LEDGER") ? 4 : 1;
            boolean oldComplete = Boolean.TRUE.equals(entry.getValue())
                    || (entry.getValue() instanceof Integer index && index >= oldSteps);
            if (oldComplete) edit.putBoolean(migrated + ":complete", true);
            else if (entry.getValue() instanceof Integer index) {
                // max keeps a negative stored index from reaching the step key.
                edit.putInt(migrated + ":step", Math.max(0, index));
            }
            edit.remove(entry.getKey());
        }
        edit.apply();
    }

    /**
     * Scopes all guide state to one account; begin clears everything under this prefix, context
     * hints included.
     */
    private static String key(SessionStore session) { return "firstUse:" + session.accountId() + ":"; }

    /** Starts the guide from its first step for the current account. */
    public static void begin(SessionStore session) {
        SharedPreferences.Editor edit = session.prefs().edit();
        String prefix = key(session);
        // Clear any earlier guide state stored under this account's prefix.
        for (String name : session.prefs().getAll().keySet()) {
            if (name.startsWith(prefix)) edit.remove(name);
        }
        // Writing 0 makes isPending true again, and the next showIfPending starts at the first
        // CORE step.
        edit.putInt(prefix + PROGRESS, 0).apply();
        session.saveSelectedTool(Tool.LEDGER.name());
    }

    /** Normal setup completion ends here; contextual feature hints remain available afterwards. */
    public static void completeSetup(SessionStore session) {
        session.prefs().edit().putInt(key(session) + PROGRESS, COMPLETE).apply();
    }

    /**
     * Null sessions and blank account ids never count as pending. Any stored index from 0 to
     * COMPLETE - 1 counts, CORE.length included, so showIfPending may still return false because
     * it finishes setup instead.
     */
    public static boolean isPending(SessionStore session) {
        if (session == null || session.accountId().isBlank()) return false;
        int value = session.prefs().getInt(key(session) + PROGRESS, -1);
        return value >= 0 && value < COMPLETE;
    }

    public boolean showIfPending() {
        SharedPreferences prefs = session.prefs();
        int index = prefs.getInt(key(session) + PROGRESS, -1);
        if (index < 0 || index >= COMPLETE) return false;
        // A repeated call while the overlay is up keeps the existing overlay instead of stacking
        // another.
        if (overlay != null) return true;
        if (index >= CORE.length) {
            // Progress past the last core step counts as finished setup.
            completeSetup(session);
            return false;
        }
        CoreStep step = CORE[index];
        navigate.accept(step.page());
        // Steps on the Tools page also highlight the Tools tab.
        View[] targets = step.page() == R.id.navTools
                ? new View[]{activity.findViewById(step.target()), activity.findViewById(R.id.navTools)}
                : new View[]{activity.findViewById(step.target())};
        // Example: index 8 (the last) shows Got it, index 5, whose target is navTools, shows Open
        // tools, and the rest show Next.
        int nextLabel = index == CORE.length - 1 ? R.string.first_use_got_it
                : step.target() == R.id.navTools ? R.string.first_use_open_tools : R.string.first_use_next;
        // The caption gets the one-based step and the total, for example 3 and 9 for index 2.
        return show(activity.getString(R.string.first_use_step, index + 1, CORE.length),
                step.title(), step.detail(), targets, nextLabel,
                () -> {
                    // On the last step COMPLETE is stored before close, so any later showIfPending
                    // returns false; then the guide returns to Today and notifies the activity.
                    if (index == CORE.length - 1) {
                        completeSetup(session);
                        close();
                        navigate.accept(R.id.navToday);
                        activity.onFirstUseGuideCompleted();
                    } else {
                        // The index is saved and the overlay closed before re-entering, because
                        // showIfPending returns early while overlay is still set.
                        session.prefs().edit().putInt(key(session) + PROGRESS, index + 1).apply();
                        close();
                        showIfPending();
                    }
                },
                index == 0 ? null : () -> {
                    session.prefs().edit().putInt(key(session) + PROGRESS, index - 1).apply();
                    close();
                    showIfPending();
                });
    }

    /**
     * Runs a per-tool hint sequence whose position is kept in context:<tool>:step and :complete.
     * Only the index is saved, so callers must pass the same steps in the same order on every
     * call.
     */
    public boolean showContextIfPending(String tool, Step... steps) {
        String key = key(session) + "context:" + tool;
        SharedPreferences prefs = session.prefs();
        int index = prefs.getInt(key + ":step", 0);
        boolean coreComplete = session.prefs().getInt(key(session) + PROGRESS, -1) >= COMPLETE;
        // Hints wait until core setup is COMPLETE; a tool already marked complete, or an empty
        // step list, never shows.
        if (!coreComplete || prefs.getBoolean(key + ":complete", false) || steps.length == 0) return false;
        // A stored index past the end, for example 3 saved for a list now 2 long, is treated as
        // finished.
        if (index >= steps.length) {
            prefs.edit().putBoolean(key + ":complete", true).remove(key + ":step").apply();
            return false;
        }
        if (overlay != null) return true;
        Step active = steps[index];
        View target = active.target();
        // A missing or hidden target returns false without changing state, so the same step is
        // offered again on a later call.
        if (target == null || !target.isShown()) return false;
        String title = activity.getString(R.string.first_use_replay);
        return show(title, active.title(), active.detail(), new View[]{target},
                index + 1 == steps.length ? R.string.first_use_got_it : R.string.first_use_next,
                () -> {
                    SharedPreferences.Editor edit = prefs.edit();
                    if (index + 1 == steps.length) edit.putBoolean(key + ":complete", true)
                            .remove(key + ":step");
                    else edit.putInt(key + ":step", index + 1);
                    edit.apply();
                    close();
                    // After the final step nothing re-enters; an earlier step recurses with the
                    // same steps to show the next one.
                    if (index + 1 < steps.length) showContextIfPending(tool, steps);
                },
                index == 0 ? null : () -> {
                    prefs.edit().putInt(key + ":step", index - 1).apply();
                    close();
                    showContextIfPending(tool, steps);
                });
    }

    /**
     * Builds a fresh overlay on each call and stores it and backAction in the fields that close
     * and handleBack read; both callers check overlay first because this overwrites the field.
     */
    private boolean show(String captionText, int titleResource, int detailResource,
                         View[] targets, int nextLabel, Runnable advance, Runnable backAction) {
        back = backAction;
        View target = targets[0];
        FrameLayout host = activity.findViewById(android.R.id.content);
        overlay = new FrameLayout(activity);
        overlay.setId(R.id.firstUseOverlay);
        // Clickable, so taps on the dimmed area are consumed instead of reaching the views
        // underneath.
        overlay.setClickable(true);
        // The overlay takes focus so it receives the back key.
        overlay.setFocusableInTouchMode(true);
        overlay.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // Added before the card so that the card draws above the dim layer.
        overlay.addView(new Spotlight(activity, targets), new FrameLayout.LayoutParams(-1, -1));

        // One spotlight can span several targets; the card is placed relative to the first one.
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(20), dp(20), dp(20), dp(16));
        card.setBackgroundResource(R.drawable.bg_secretary_brief);
        TextView caption = text(captionText, 14);
        caption.setTextColor(activity.getColor(R.color.muted));
        card.addView(caption);
        TextView title = text(activity.getString(titleResource), 21);
        title.setLineSpacing(dp(4), 1.1f);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
        titleParams.topMargin = dp(12);
        card.addView(title, titleParams);
        TextView detail = text(activity.getString(detailResource), 16);
        detail.setLineSpacing(dp(3), 1.12f);
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(-1, -2);
        detailParams.topMargin = dp(12);
        card.addView(detail, detailParams);

        LinearLayout actions = new LinearLayout(activity);
        actions.setGravity(android.view.Gravity.CENTER_VERTICAL);
        if (backAction != null) {
            TextView secondary = text(activity.getString(R.string.first_use_previous), 16);
            ActionUi.text(secondary);
            secondary.setGravity(android.view.Gravity.CENTER);
            secondary.setId(R.id.firstUsePrevious);
            secondary.setOnClickListener(v -> backAction.run());
            // Equal weights split the row between Previous and Next; without Previous, Next fills
            // the row.
            LinearLayout.LayoutParams secondaryParams = new LinearLayout.LayoutParams(0, dp(48), 1);
            secondaryParams.setMarginEnd(dp(12));
            actions.addView(secondary, secondaryParams);
        }
        TextView next = text(activity.getString(nextLabel), 16);
        ActionUi.primary(next);
        next.setId(R.id.firstUseNext);
        next.setOnClickListener(v -> advance.run());
        actions.addView(next, new LinearLayout.LayoutParams(0, dp(48), 1));
        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(-1, -2);
        actionsParams.topMargin = dp(20);
        card.addView(actions, actionsParams);

        int[] location = new int[2];
        target.getLocationOnScreen(location);
        // Example: on a 2400 px display a target whose top is at 1800 px lies below 1200, so the
        // card docks to the top; otherwise it docks to the bottom, on the opposite half from the
        // target.
        boolean targetLower = location[1] > activity.getResources().getDisplayMetrics().heightPixels / 2;
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                -1, -2, targetLower ? android.view.Gravity.TOP : android.view.Gravity.BOTTOM);
        cardParams.setMargins(dp(20), dp(132), dp(20), dp(100));
        overlay.addView(card, cardParams);
        // Back key down and up are both consumed, and only ACTION_UP calls handleBack, so one
        // press steps back once.
        overlay.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_BACK) return false;
            if (event.getAction() == KeyEvent.ACTION_UP) handleBack();
            return true;
        });
        host.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        overlay.requestFocus();
        // Posted so that it runs after the current UI pass and announces the new title once the
        // overlay is in place.
        title.post(() -> title.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED));
        return true;
    }

    /**
     * Does nothing when no overlay is shown; clearing the field lets the show methods open the
     * next overlay.
     */
    public void close() {
        if (overlay != null) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
            overlay = null;
        }
    }

    /**
     * Returns false only when no overlay is up, which leaves back handling to the caller; with an
     * overlay up, back is always consumed, even when there is no back action.
     */
    public boolean handleBack() {
        if (overlay == null) return false;
        if (back != null) back.run();
        return true;
    }

    private TextView text(String value, int size) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(activity.getColor(R.color.ink));
        return view;
    }

    /**
     * Example: 20 dp at density 2.75 gives 55 px.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Full-size dim layer that cuts a rounded hole, with a white outline, around each visible
     * target.
     */
    private static final class Spotlight extends View {
        private final View[] targets;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Spotlight(Context context, View[] targets) {
            super(context);
            this.targets = targets;
            // A software layer gives the view its own bitmap, so the CLEAR fills in onDraw erase
            // only this view's dim.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Translucent black dim over the whole view.
            canvas.drawColor(0x99000000);
            for (View target : targets) {
                // Null or hidden targets get no hole, for example a Tools tab that is not on
                // screen.
                if (target == null || !target.isShown()) continue;
                int[] targetLocation = new int[2];
                int[] overlayLocation = new int[2];
                target.getLocationOnScreen(targetLocation);
                getLocationOnScreen(overlayLocation);
                float density = getResources().getDisplayMetrics().density;
                float padding = 6f * density;
                // Converts screen coordinates to this view's coordinates and pads by 6 dp. At
                // density 2, a target at (100, 500) sized 200x80, with the overlay at (0, 0),
                // gives (88, 488, 312, 592).
                RectF rectangle = new RectF(
                        targetLocation[0] - overlayLocation[0] - padding,
                        targetLocation[1] - overlayLocation[1] - padding,
                        targetLocation[0] - overlayLocation[0] + target.getWidth() + padding,
                        targetLocation[1] - overlayLocation[1] + target.getHeight() + padding);
                // Clips to 2 dp inside the view edges so the outline stroke stays visible; when
                // there is no overlap, intersect leaves the rectangle unchanged.
                rectangle.intersect(2 * density, 2 * density,
                        getWidth() - 2 * density, getHeight() - 2 * density);
                paint.setStyle(Paint.Style.FILL);
                // CLEAR erases the dim inside the rounded rectangle; the mode is reset before the
                // outline so that the stroke paints normally.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                canvas.drawRoundRect(rectangle, 20 * density, 20 * density, paint);
                paint.setXfermode(null);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.WHITE);
                paint.setStrokeWidth(2f * density);
                canvas.drawRoundRect(rectangle, 20 * density, 20 * density, paint);
            }
        }
    }
}
