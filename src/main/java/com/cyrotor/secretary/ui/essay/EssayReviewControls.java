/*
 * Custom control bar for paging through essay pages and switching between the original and
 * rendered view. The owner wires callbacks once with bind, then pushes state in through showPage
 * and showOriginal. The view reports taps but does not change page or mode on its own. The
 * previous, next and position controls are enabled from the stored page and count in setEnabled.
 * The original/rendered toggle moves a thumb view under the selected option, animated or at once.
 */
package com.cyrotor.secretary.ui.essay;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.ConfirmAction;

import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

public class EssayReviewControls extends LinearLayout {
  private final View previous;
  private final View next;
  private final Button position;
  private final Button original;
  private final Button rendered;
  private final View thumb;
  private int page;
  private int count;
  /**
   * True while an animated thumb slide is running, so a layout pass in the middle of it keeps
   * animating instead of jumping.
   */
  private boolean sliding;

  public EssayReviewControls(final Context context, final AttributeSet attributes) {
    super(context, attributes);
    setOrientation(HORIZONTAL);
    setGravity(Gravity.CENTER_VERTICAL);
    inflate(context, R.layout.view_essay_review_controls, this);
    previous = findViewById(R.id.essayPagePrevious);
    next = findViewById(R.id.essayPageNext);
    position = findViewById(R.id.essayPagePosition);
    original = findViewById(R.id.essayViewOriginal);
    rendered = findViewById(R.id.essayViewRendered);
    thumb = findViewById(R.id.essayViewThumb);
    ActionUi.text(position);
    ActionUi.text(original);
    ActionUi.text(rendered);
    final View options = findViewById(R.id.essayViewOptions);
    // Re-places the thumb whenever the options box lays out, because the buttons have no width
    // until the first layout and may resize later.
    options.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop,
        oldRight, oldBottom) -> moveThumb(sliding));
    // The rendered view starts out selected.
    showOriginal(false, false);
  }

  /**
   * Previous and next report page - 1 and page + 1 without checking bounds; out-of-range values
   * are avoided because setEnabled disables those buttons at the ends.
   */
  void bind(final IntConsumer selectPage, final IntFunction<String> label,
      final Consumer<Boolean> selectOriginal) {
    previous.setOnClickListener(view -> selectPage.accept(page - 1));
    next.setOnClickListener(view -> selectPage.accept(page + 1));
    position.setOnClickListener(view -> {
      // Builds one chooser entry per page; the entry for the current page is labeled through
      // essay_review_current_page.
      final ConfirmAction.Action[] actions = new ConfirmAction.Action[count];
      for (int index = 0; index < count; ++index) {
        final int target = index;
        final String label_ = label.apply(target);
        actions[index] = ConfirmAction.Action.of(target == page
            ? getContext().getString(R.string.essay_review_current_page, label_) : label_,
            ConfirmAction.Role.SECONDARY, () -> selectPage.accept(target));
      }
      ConfirmAction.choose(getContext(),
          getContext().getString(R.string.essay_review_jump_page), actions);
    });
    original.setOnClickListener(view -> {
      // A tap on the option that is already selected does nothing, so the callback fires only on a
      // real mode change.
      if (!original.isSelected()) selectOriginal.accept(true);
    });
    rendered.setOnClickListener(view -> {
      if (!rendered.isSelected()) selectOriginal.accept(false);
    });
  }

  void showPage(final int value, final int total) {
    page = value;
    count = total;
    previous.setVisibility(total > 1 ? View.VISIBLE : View.GONE);
    next.setVisibility(total > 1 ? View.VISIBLE : View.GONE);
    position.setGravity(total > 1 ? Gravity.CENTER : Gravity.START | Gravity.CENTER_VERTICAL);
    // When total is 0, the text and description are cleared; otherwise page 1 of 3 is shown for
    // value 0 and total 3.
    position.setText(total == 0 ? "" : getContext().getString(R.string.essay_review_page_position,
        page + 1, count));
    position.setContentDescription(total == 0 ? null : getContext().getString(
        R.string.essay_review_page_position_accessibility, page + 1, count));
    // Re-applies the current enabled state so the children are updated for the new page and count.
    setEnabled(isEnabled());
  }

  void showOriginal(final boolean selected, final boolean animated) {
    original.setSelected(selected);
    rendered.setSelected(!selected);
    styleOption(original, selected);
    styleOption(rendered, !selected);
    moveThumb(animated);
  }

  void showModes(final boolean visible) {
    findViewById(R.id.essayViewOptions).setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  private void styleOption(final Button button, final boolean selected) {
    button.setTypeface(Typeface.create(selected ? "sans-serif-medium" : "sans-serif",
        Typeface.NORMAL));
    button.setTextColor(getContext().getColor(selected ? R.color.ink : R.color.muted));
  }

  private void moveThumb(final boolean animated) {
    final View selected = original.isSelected() ? original : rendered;
    // A zero width means layout has not happened yet; the layout listener calls again once sizes
    // are known.
    if (selected.getWidth() == 0) return;
    final int margin = Math.round(2f * getResources().getDisplayMetrics().density);
    // The thumb is inset by 2dp on each side; at density 3 that is 6px, so a 200px button gives a
    // 188px thumb at x = left + 6.
    final int targetWidth = selected.getWidth() - 2 * margin;
    if (thumb.getLayoutParams().width != targetWidth) {
      final ViewGroup.LayoutParams params = thumb.getLayoutParams();
      params.width = targetWidth;
      thumb.setLayoutParams(params);
    }
    final float target = selected.getLeft() + margin;
    // Cancels any slide in progress so two animations never compete for x.
    thumb.animate().cancel();
    sliding = animated;
    if (animated) thumb.animate().x(target).setDuration(160).withEndAction(() -> sliding = false)
        .start();
    else thumb.setX(target);
  }

  @Override public void setEnabled(final boolean enabled) {
    super.setEnabled(enabled);
    // The child fields are still null while the superclass constructor runs, so the per-child
    // updates are skipped until they are assigned.
    if (position == null) return;
    // Example: page 0 of 3 disables previous and dims it to 0.38 alpha while next stays enabled;
    // with a single page, position is disabled too, since there is nothing to jump to.
    previous.setEnabled(enabled && page > 0);
    previous.setAlpha(previous.isEnabled() ? 1f : 0.38f);
    position.setEnabled(enabled && count > 1);
    next.setEnabled(enabled && page + 1 < count);
    next.setAlpha(next.isEnabled() ? 1f : 0.38f);
    original.setEnabled(enabled);
    rendered.setEnabled(enabled);
  }
}
