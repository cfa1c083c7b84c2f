/*
 * Each bound field gets a Binding that watches its text and feeds every state into its own
 * InputHistoryModel, then calls refresh. Static weak maps tie a root view to its controller and a
 * field to the controller that binds it, and they remember fields marked as excluded. Text set
 * from code goes through write with the binding muted, so the watcher records nothing and each
 * caller decides whether the change becomes a history step, a new baseline or no record at all.
 * refresh places a single floating Bar in the window's content frame and points it at the focused
 * field, and the Bar repositions itself before each draw. saveState and restoreState flatten the
 * histories into a Bundle keyed by view id, so the fields need ids and should already hold their
 * restored text when restoreState runs.
 */
package com.cyrotor.secretary.ui.input;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.ui.ActionUi;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Undo and redo for the text fields under one root view. Every bound field keeps its own
 * InputHistoryModel; while a bound field with history has focus, a small undo/redo bar floats at
 * the end of that field inside its window's content. Sensitive and structured fields are never
 * bound, so their text is neither recorded nor saved.
 */
public final class InputHistoryController {
    /**
     * The key under which saveState nests one bundle per field and restoreState looks for them.
     */
    private static final String STATE_KEY = "inputHistory";
    /** Views are only touched on the main thread, so plain weak maps are enough. */
    private static final Map<View, WeakReference<InputHistoryController>> ROOTS = new WeakHashMap<>();
    /**
     * Maps each field to the controller that bound it; binding reads it to enforce one owner per
     * field, and find reads it too.
     */
    private static final Map<View, WeakReference<InputHistoryController>> FIELDS = new WeakHashMap<>();
    /**
     * An exclusion lasts as long as the field object, so a later bind or bindTree skips it.
     */
    private static final Map<View, Boolean> EXCLUDED = new WeakHashMap<>();

    private final ViewGroup root;
    private final Map<EditText, Binding> bindings = new LinkedHashMap<>();
    /**
     * A focus change anywhere in the root's tree moves or hides the bar.
     */
    private final ViewTreeObserver.OnGlobalFocusChangeListener focusChange = (before, after) -> refresh();
    /**
     * Once set, binding refuses new fields, find returns null for this controller, and attach
     * creates a fresh one for the same root.
     */
    private boolean destroyed;

    private InputHistoryController(ViewGroup root) {
        this.root = root;
        // Registered here and removed in destroy, which is the only place that undoes it.
        root.getViewTreeObserver().addOnGlobalFocusChangeListener(focusChange);
    }

    /** Attaches to the activity's content and binds every field already in it. */
    public static InputHistoryController attach(Activity activity) {
        // With no activity or no content view the method returns null, so callers must check for
        // it.
        ViewGroup content = activity == null ? null : activity.findViewById(android.R.id.content);
        if (content == null) return null;
        InputHistoryController controller = attach(content);
        // Only fields present at this moment are bound; views added later need bind or bindTree.
        controller.bindTree(content);
        return controller;
    }

    /** One controller per root; fields are bound by the caller. */
    public static InputHistoryController attach(ViewGroup root) {
        InputHistoryController existing = lookup(ROOTS, root);
        // A destroyed controller still in the map is replaced by a new one for the same root.
        if (existing != null && !existing.destroyed) return existing;
        InputHistoryController controller = new InputHistoryController(root);
        ROOTS.put(root, new WeakReference<>(controller));
        return controller;
    }

    private static InputHistoryController lookup(Map<View, WeakReference<InputHistoryController>> map, View key) {
        WeakReference<InputHistoryController> ref = map.get(key);
        // The reference may be cleared by the collector, which reads the same as no entry.
        return ref == null ? null : ref.get();
    }

    /** The controller that records the field, or null. */
    public static InputHistoryController find(View field) {
        InputHistoryController controller = lookup(FIELDS, field);
        // A destroyed owner counts as none, so binding can hand the field to another controller.
        return controller == null || controller.destroyed ? null : controller;
    }

    /** Passwords, codes and private text: never recorded, never saved. */
    public static void markSensitive(EditText field) {
        // Both marks have the same effect; the two names only tell callers apart.
        exclude(field);
    }

    /** Fields written by pickers or keypads rather than typed: kept out of the history. */
    public static void markStructured(EditText field) {
        exclude(field);
    }

    private static void exclude(EditText field) {
        if (field == null) return;
        EXCLUDED.put(field, Boolean.TRUE);
        InputHistoryController owner = lookup(FIELDS, field);
        // A field that is already bound loses its watcher and history right away.
        if (owner != null) owner.unbind(field);
    }

    public void bind(EditText field) {
        // Does nothing for null, excluded or already-owned fields, and repeats are harmless
        // because an existing binding is returned.
        binding(field);
    }

    /**
     * Walks the whole subtree, binding each EditText it finds.
     */
    public void bindTree(View view) {
        if (view instanceof EditText field) bind(field);
        else if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) bindTree(group.getChildAt(index));
        }
    }

    public void unbindTree(View view) {
        if (view instanceof EditText field) unbind(field);
        else if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) unbindTree(group.getChildAt(index));
        }
        // Refreshes once after the walk, so the bar disappears if the focused field was just
        // unbound.
        refresh();
    }

    /** Sets the text as the new starting point: nothing before it can be undone. */
    public void replaceBaseline(EditText field, String text, int selectionStart, int selectionEnd) {
        // The text is written even when the field cannot be bound, such as an excluded field; only
        // the history step is skipped.
        Binding binding = binding(field);
        write(field, binding, text, selectionStart, selectionEnd);
        // The reset uses the state read after the write, so the new baseline includes the caret
        // and scroll position.
        if (binding != null) binding.model.reset(state(field));
        refresh();
    }

    /** Shows the text without recording it, e.g. a voice partial that is replaced later. */
    public void replaceSilently(EditText field, String text, int selectionStart, int selectionEnd) {
        // Uses bindings.get rather than binding, so an unbound field is not bound here; nothing is
        // recorded and the bar is not refreshed.
        write(field, bindings.get(field), text, selectionStart, selectionEnd);
    }

    /** Replaces the selection with text as one undo step. */
    public void applyEdit(EditText field, String text, InputHistoryModel.EditKind kind) {
        applyEditAt(field, text, field.getSelectionStart(), field.getSelectionEnd(), kind);
    }

    /** Replaces start..end with text as one undo step; the caret goes after the text. */
    public void applyEditAt(EditText field, String text, int start, int end, InputHistoryModel.EditKind kind) {
        Binding binding = binding(field);
        String current = field.getText() == null ? "" : field.getText().toString();
        // The range is ordered and clamped to the text; for "hello" with start 3, end 1 and text
        // "XY", from is 1 and to is 3, giving "hXYlo" with the caret at 3.
        int from = clamp(Math.min(start, end), current.length());
        int to = clamp(Math.max(start, end), current.length());
        String value = text == null ? "" : text;
        int caret = from + value.length();
        write(field, binding, current.substring(0, from) + value + current.substring(to), caret, caret);
        // The watcher was muted during the write, so the step is recorded here with the caller's
        // edit kind.
        if (binding != null) binding.model.record(state(field), kind, SystemClock.uptimeMillis());
        refresh();
    }

    /** Saves the history of every bound field that has an id. */
    public void saveState(Bundle out) {
        if (out == null) return;
        Bundle all = new Bundle();
        for (Binding binding : bindings.values()) {
            // The view id is the bundle key, so a field without one has nowhere to be saved.
            if (binding.field.getId() == View.NO_ID) continue;
            List<InputHistoryModel.State> states = binding.model.snapshot();
            ArrayList<String> texts = new ArrayList<>();
            // Four ints per state in the order start, end, scrollX, scrollY; two states give eight
            // numbers.
            int[] numbers = new int[states.size() * 4];
            for (int index = 0; index < states.size(); index++) {
                InputHistoryModel.State state = states.get(index);
                texts.add(state.text());
                numbers[index * 4] = state.selectionStart();
                numbers[index * 4 + 1] = state.selectionEnd();
                numbers[index * 4 + 2] = state.scrollX();
                numbers[index * 4 + 3] = state.scrollY();
            }
            Bundle one = new Bundle();
            one.putStringArrayList("texts", texts);
            one.putIntArray("numbers", numbers);
            one.putInt("position", binding.model.position());
            // Two bound fields that share an id would share this key, and the later one would
            // overwrite the earlier.
            all.putBundle(String.valueOf(binding.field.getId()), one);
        }
        out.putBundle(STATE_KEY, all);
    }

    /**
     * Restores a field's history only when its saved current text is the text the field holds
     * now; a field refilled differently starts a fresh history.
     */
    public void restoreState(Bundle saved) {
        Bundle all = saved == null ? null : saved.getBundle(STATE_KEY);
        if (all == null) return;
        for (Binding binding : bindings.values()) {
            // A field with no saved entry keeps its current history.
            Bundle one = all.getBundle(String.valueOf(binding.field.getId()));
            if (one == null) continue;
            ArrayList<String> texts = one.getStringArrayList("texts");
            int[] numbers = one.getIntArray("numbers");
            // An entry with missing arrays or a count that does not match four ints per text is
            // skipped.
            if (texts == null || numbers == null || numbers.length != texts.size() * 4) continue;
            List<InputHistoryModel.State> states = new ArrayList<>();
            for (int index = 0; index < texts.size(); index++) {
                states.add(new InputHistoryModel.State(texts.get(index), numbers[index * 4],
                        numbers[index * 4 + 1], numbers[index * 4 + 2], numbers[index * 4 + 3]));
            }
            InputHistoryModel.BindingSnapshot snapshot =
                    new InputHistoryModel.BindingSnapshot(states, one.getInt("position"));
            // The saved position is clamped to the list; a saved 5 with three states becomes 2,
            // and an empty list gives 0, which the emptiness check below catches before get is
            // called.
            int position = Math.max(0, Math.min(snapshot.position(), states.size() - 1));
            if (states.isEmpty() || !states.get(position).text().equals(binding.field.getText().toString())) continue;
            // The clamped position is used, not the raw saved one.
            binding.model.restore(snapshot.states(), position);
        }
        refresh();
    }

    public void destroy() {
        if (destroyed) return;
        // The key set is copied because unbind removes entries while the loop runs.
        for (EditText field : new ArrayList<>(bindings.keySet())) unbind(field);
        // Set after unbinding and before refresh, so refresh finds no focused binding and hides
        // the bar if this controller owns it.
        destroyed = true;
        root.getViewTreeObserver().removeOnGlobalFocusChangeListener(focusChange);
        // The entry is removed only if it still points to this controller.
        if (lookup(ROOTS, root) == this) ROOTS.remove(root);
        refresh();
    }

    private Binding binding(EditText field) {
        // Refuses null fields, destroyed controllers and excluded fields, returning null for each.
        if (field == null || destroyed || EXCLUDED.containsKey(field)) return null;
        Binding existing = bindings.get(field);
        if (existing != null) return existing;
        // The first controller to bind a field keeps it.
        if (find(field) != null) return null;
        Binding binding = new Binding(field);
        bindings.put(field, binding);
        // Recording the owner here is what stops a second controller from binding the same field.
        FIELDS.put(field, new WeakReference<>(this));
        // The watcher is added only on first binding, so repeat calls never attach it twice.
        field.addTextChangedListener(binding);
        return binding;
    }

    private void unbind(EditText field) {
        Binding binding = bindings.remove(field);
        if (binding == null) return;
        field.removeTextChangedListener(binding);
        // The map entry is removed only when this controller is still listed as the owner.
        if (lookup(FIELDS, field) == this) FIELDS.remove(field);
    }

    /**
     * Applies the model's undo or redo state through a muted write, so stepping never records a
     * new step.
     */
    private void step(EditText field, boolean back) {
        Binding binding = bindings.get(field);
        if (binding == null) return;
        InputHistoryModel.State state = back ? binding.model.undo() : binding.model.redo();
        write(field, binding, state.text(), state.selectionStart(), state.selectionEnd());
        // Scroll is restored after the selection is set, so the saved view wins over any scroll
        // the selection caused.
        field.scrollTo(state.scrollX(), state.scrollY());
        refresh();
    }

    private static void write(EditText field, Binding binding, String text, int selectionStart, int selectionEnd) {
        String value = text == null ? "" : text;
        // The flag mutes afterTextChanged for this controller's own writes; the finally block
        // unmutes it even if the write throws.
        if (binding != null) binding.silent = true;
        try {
            Editable editable = field.getText();
            if (editable == null) field.setText(value);
            else if (!editable.toString().equals(value)) editable.replace(0, editable.length(), value);
            // The selection is clamped to the new text length, so a stale saved caret cannot fall
            // outside it.
            field.setSelection(clamp(selectionStart, value.length()), clamp(selectionEnd, value.length()));
        } finally {
            if (binding != null) binding.silent = false;
        }
    }

    private static InputHistoryModel.State state(EditText field) {
        return new InputHistoryModel.State(field.getText() == null ? "" : field.getText().toString(),
                field.getSelectionStart(), field.getSelectionEnd(), field.getScrollX(), field.getScrollY());
    }

    /**
     * For example clamp(-2, 5) gives 0 and clamp(9, 5) gives 5.
     */
    private static int clamp(int value, int length) {
        return Math.max(0, Math.min(length, value));
    }

    /** Shows the bar for this controller's focused field, or hides the bar this controller owns. */
    private void refresh() {
        // Only a focused field bound here with something to undo or redo shows the bar.
        View focused = destroyed ? null : root.findFocus();
        Binding binding = focused == null ? null : bindings.get(focused);
        boolean show = binding != null && (binding.model.canUndo() || binding.model.canRedo());
        // When showing, the focused field's own window is used, since it may differ from the
        // root's; when hiding, the root's window is used.
        View rootView = show ? focused.getRootView() : root.getRootView();
        View content = rootView == null ? null : rootView.findViewById(android.R.id.content);
        // The bar can only sit in a FrameLayout content view; otherwise nothing is shown or
        // hidden.
        if (!(content instanceof FrameLayout frame)) return;
        // One bar per content frame, found by id and shared by every controller in that window.
        Bar bar = frame.findViewById(R.id.input_history_toolbar) instanceof Bar existing ? existing : null;
        if (!show) {
            // Only the bar this controller last owned is hidden, so a controller losing focus does
            // not hide a bar that another controller has just claimed.
            if (bar != null && bar.owner == this) bar.setVisibility(View.GONE);
            return;
        }
        if (bar == null) {
            bar = new Bar(frame.getContext());
            // Both sizes are WRAP_CONTENT; the bar sits at the top-left corner and place moves it
            // by translation.
            frame.addView(bar, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START));
        }
        // Owner and field are reassigned on every refresh, so one bar can serve different fields
        // and controllers in turn.
        bar.owner = this;
        bar.field = binding.field;
        bar.undo.setEnabled(binding.model.canUndo());
        bar.redo.setEnabled(binding.model.canRedo());
        // Disabled buttons stay visible but are dimmed to 35 percent.
        bar.undo.setAlpha(binding.model.canUndo() ? 1f : 0.35f);
        bar.redo.setAlpha(binding.model.canRedo() ? 1f : 0.35f);
        bar.setVisibility(View.VISIBLE);
        // Views added to the frame after the bar would cover it, so it is moved back to the top.
        if (frame.getChildAt(frame.getChildCount() - 1) != bar) bar.bringToFront();
    }

    /**
     * Joins one field to its model and acts as that field's text watcher.
     */
    private final class Binding implements TextWatcher {
        final EditText field;
        final InputHistoryModel model;
        /**
         * Set only while write changes the field from code.
         */
        boolean silent;

        Binding(EditText field) {
            this.field = field;
            // The text the field holds when bound becomes the first state, the point undo cannot
            // go past.
            model = new InputHistoryModel(state(field));
        }

        @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

        @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}

        @Override public void afterTextChanged(Editable text) {
            if (silent) return;
            // Every change the user makes is recorded as TYPING with an uptime stamp; muted writes
            // return before this.
            model.record(state(field), InputHistoryModel.EditKind.TYPING, SystemClock.uptimeMillis());
            refresh();
        }
    }

    /** Undo and redo buttons that follow the focused field: above its end edge, else below it. */
    private static final class Bar extends LinearLayout {
        final ImageButton undo;
        final ImageButton redo;
        InputHistoryController owner;
        EditText field;
        /**
         * These arrays are reused on each placement instead of allocating two per frame.
         */
        private final int[] fieldAt = new int[2];
        private final int[] contentAt = new int[2];
        /**
         * Runs before every draw, so the bar follows scrolling and layout changes; returning true
         * lets the draw proceed.
         */
        private final ViewTreeObserver.OnPreDrawListener follow = () -> {
            place();
            return true;
        };

        Bar(Context context) {
            super(context);
            // The fixed id is how refresh finds an existing bar in the content frame.
            setId(R.id.input_history_toolbar);
            float density = getResources().getDisplayMetrics().density;
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(context.getColor(R.color.surface));
            shape.setStroke(Math.round(density), context.getColor(R.color.rowDivider));
            shape.setCornerRadius(20 * density);
            setBackground(shape);
            setElevation(4 * density);
            undo = button(context, R.drawable.ic_undo, context.getString(R.string.undo), true);
            redo = button(context, R.drawable.ic_redo, "重做", false);
        }

        private ImageButton button(Context context, int icon, String label, boolean back) {
            ImageButton button = new ImageButton(context);
            button.setImageResource(icon);
            button.setContentDescription(label);
            ActionUi.icon(button);
            button.setOnClickListener(view -> {
                // Owner and field are read at click time, so the bar acts on whichever field it
                // currently serves.
                if (owner != null && field != null) owner.step(field, back);
            });
            int size = Math.round(40 * getResources().getDisplayMetrics().density);
            addView(button, new LayoutParams(size, size));
            return button;
        }

        private void place() {
            if (getVisibility() != VISIBLE || field == null || !(getParent() instanceof View content)) return;
            // A field that is no longer shown hides the bar until the next refresh shows it again.
            if (!field.isShown()) {
                setVisibility(GONE);
                return;
            }
            content.getLocationInWindow(contentAt);
            field.getLocationInWindow(fieldAt);
            // With the field at window x 100, content at x 0, field width 200 and bar width 80,
            // left is 220, which lines up the bar's end with the field's end.
            int left = fieldAt[0] - contentAt[0] + field.getWidth() - getWidth();
            int top = fieldAt[1] - contentAt[1] - getHeight();
            // With the field at window y 100, content at y 80 and bar height 40, top would be -20,
            // so the bar drops below the field instead, at 20 plus the field's height.
            if (top < 0) top = fieldAt[1] - contentAt[1] + field.getHeight();
            setTranslationX(Math.max(0, left));
            // The vertical offset is held between 0 and the content height minus the bar height,
            // so the bar stays inside the frame.
            setTranslationY(Math.max(0, Math.min(top, content.getHeight() - getHeight())));
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // The listener is tied to attachment, so a detached bar stops repositioning and a
            // reattached one starts again.
            getViewTreeObserver().addOnPreDrawListener(follow);
        }

        @Override protected void onDetachedFromWindow() {
            getViewTreeObserver().removeOnPreDrawListener(follow);
            super.onDetachedFromWindow();
        }
    }
}
