/*
 * Shows a floating recording panel in a separate application-panel window attached to the source
 * view's window, and positions it around that view. `show` resets per-session state, adds the
 * window and forces a first measure and layout. While the panel is shown, callers push `setLevel`
 * and `setTranscript` updates, and call `select` with raw screen coordinates to get the current
 * `Action`. `onMeasure` switches to a compact arrangement when the full panel fits neither above
 * nor below the anchor, and `layoutPanel` places it, running on every layout and every pre-draw. A
 * tag on the source root records the active overlay, so showing a new overlay dismisses the
 * previous one on that root. `dismissAnimated` fades the panel out before removing the window,
 * while `dismiss` removes it at once.
 */
package com.cyrotor.secretary.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.cyrotor.secretary.R;

/**
 * The window is added as not touchable, so touches pass through to the window below and the
 * pointer position only reaches this class through `select`.
 */
public final class VoiceRecordingOverlay extends FrameLayout {
  /**
   * `SEND` is the default choice; `show`, `dismiss` and `select` return to it whenever the pointer
   * is over neither target.
   */
  public enum Action {
    SEND,
    EDIT,
    CANCEL,
  }

  /**
   * Scratch rectangle shared by `onMeasure`, `layoutPanel` and `contains`; each call overwrites
   * it, so its contents mean nothing between calls.
   */
  private final Rect visible = new Rect();
  /**
   * Scratch buffer for `getLocationOnScreen`, reused in the same way as `visible`.
   */
  private final int[] location = new int[2];
  private final LinearLayout panel;
  private final LevelView wave;
  private final TextView transcript;
  private final ScrollView transcriptWindow;
  private final TextView status;
  private final LinearLayout targets;
  private final LinearLayout edit;
  private final LinearLayout cancel;
  private final ImageView editIcon;
  private final ImageView cancelIcon;
  private final TextView editLabel;
  private final TextView cancelLabel;
  /**
   * Only changes the status text shown for `SEND`.
   */
  private boolean fieldEntry;
  /**
   * True while the wave is hidden and the targets row sits at the top of the panel; only `arrange`
   * changes it.
   */
  private boolean compact;
  /**
   * True from the start of `dismissAnimated` until its fade ends; level and transcript updates are
   * ignored meanwhile, and `dismiss` clears it so a pending fade end does nothing.
   */
  private boolean dismissing;
  /**
   * Panel height in the non-compact arrangement at `measuredPanelWidth`; zero forces `onMeasure`
   * to measure it again.
   */
  private int naturalPanelHeight;
  private int measuredPanelWidth;
  /**
   * Non-null only while this view is added to the window manager.
   */
  private WindowManager windowManager;
  private View sourceRoot;
  /**
   * View the panel is placed against; when null, positioning and the compact check are skipped.
   */
  private View anchor;
  private Action action = Action.SEND;
  /**
   * Registered only while attached, this listener repositions the panel before each frame;
   * returning true lets the frame proceed.
   */
  private final ViewTreeObserver.OnPreDrawListener positionPanel = () -> {
    layoutPanel();
    return true;
  };

  public VoiceRecordingOverlay(Context context) {
    super(context);
    setId(R.id.voiceRecordingOverlay);
    setClickable(true);

    panel = new LinearLayout(context);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setGravity(Gravity.CENTER_HORIZONTAL);
    panel.setPadding(dp(20), dp(20), dp(20), dp(20));
    panel.setBackground(shape(R.color.voiceRecordingSurface, 0, 24));
    // Full width and wrap-content height here, but `onMeasure` always measures the panel again at
    // its own computed width.
    addView(panel, new FrameLayout.LayoutParams(-1, -2));

    // Created before the wave but added after the transcript, so the panel order is wave,
    // transcript, status, then targets.
    status = text(16, R.color.voiceRecordingText);
    status.setId(R.id.voiceRecordingStatus);
    status.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);

    wave = new LevelView(context);
    LinearLayout.LayoutParams waveParams = new LinearLayout.LayoutParams(dp(176), dp(72));
    waveParams.gravity = Gravity.CENTER_HORIZONTAL;
    panel.addView(wave, waveParams);

    transcript = text(17, R.color.voiceRecordingText);
    transcript.setId(R.id.voiceRecordingTranscript);
    transcript.setGravity(Gravity.START | Gravity.TOP);
    transcript.setLineSpacing(dp(3), 1f);
    transcriptWindow = new ScrollView(context);
    transcriptWindow.setFillViewport(true);
    transcriptWindow.setVerticalScrollBarEnabled(false);
    transcriptWindow.setOverScrollMode(OVER_SCROLL_NEVER);
    transcriptWindow.addView(transcript);
    // Keep the latest transcript line in view as the text grows.
    transcript.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
        transcriptWindow.scrollTo(0, bottom - top));
    // Room for two lines of transcript.
    panel.addView(transcriptWindow, new LinearLayout.LayoutParams(
        -1, transcript.getLineHeight() * 2 + dp(2)));

    // The 20dp bottom margin is the non-compact value; `arrange` drops it to zero in compact mode.
    LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-1, -2);
    statusParams.topMargin = dp(8);
    statusParams.bottomMargin = dp(20);
    panel.addView(status, statusParams);

    targets = new LinearLayout(context);
    targets.setOrientation(LinearLayout.HORIZONTAL);
    panel.addView(targets, new LinearLayout.LayoutParams(-1, -2));
    edit = target();
    edit.setId(R.id.voiceRecordingEdit);
    cancel = target();
    cancel.setId(R.id.voiceRecordingCancel);
    editIcon = icon(R.drawable.ic_edit);
    cancelIcon = icon(R.drawable.ic_close);
    edit.addView(editIcon, iconParams());
    cancel.addView(cancelIcon, iconParams());
    editLabel = text(14, R.color.voiceRecordingText);
    cancelLabel = text(14, R.color.voiceRecordingText);
    editLabel.setTypeface(null, Typeface.BOLD);
    cancelLabel.setTypeface(null, Typeface.BOLD);
    edit.addView(editLabel, new LinearLayout.LayoutParams(-2, -2));
    cancel.addView(cancelLabel, new LinearLayout.LayoutParams(-2, -2));
    // Both targets have zero width and weight 1, so they share the row equally after cancel's
    // right margin; for example, a 320dp row gives each target 150dp.
    LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(0, -2, 1f);
    cancelParams.rightMargin = dp(20);
    targets.addView(cancel, cancelParams);
    targets.addView(edit, new LinearLayout.LayoutParams(0, -2, 1f));

    // Applies the text and colours for the initial `SEND` state.
    paint();
  }

  /**
   * Calls `dismiss` first, so calling `show` again drops any window this instance already holds.
   * The state is reset before the attachment check, so an unattached source leaves a reset overlay
   * with no window.
   */
  public void show(View source, boolean fieldEntry) {
    dismiss();
    anchor = source;
    this.fieldEntry = fieldEntry;
    setBackgroundColor(color(R.color.scrim));
    targets.setVisibility(VISIBLE);
    int inset = dp(20);
    panel.setPadding(inset, inset, inset, inset);
    wave.getLayoutParams().height = dp(72);
    action = Action.SEND;
    // Show the placeholder until the first transcript arrives.
    transcript.setText(R.string.transcribing);
    transcript.setAlpha(0.72f);
    transcriptWindow.scrollTo(0, 0);
    // Zero makes the next `onMeasure` measure the full panel again.
    naturalPanelHeight = 0;

    View root = source.getRootView();
    // Without a root `ViewGroup` or an attached source, no window is added; `getParent` then stays
    // null, so the update methods do nothing.
    if (!(root instanceof ViewGroup sourceRoot) || !source.isAttachedToWindow()) {
      return;
    }
    // The tag holds the overlay that last showed on this root window.
    Object existing = sourceRoot.getTag(R.id.voiceRecordingOverlay);
    if (existing instanceof VoiceRecordingOverlay) {
      // Only one overlay per root window.
      ((VoiceRecordingOverlay) existing).dismiss();
    }
    this.sourceRoot = sourceRoot;
    sourceRoot.setTag(R.id.voiceRecordingOverlay, this);
    windowManager = source.getContext().getSystemService(WindowManager.class);
    // `TYPE_APPLICATION_PANEL` with the source's window token (set below) attaches this window to
    // the source window. `FLAG_NOT_FOCUSABLE` leaves input focus with the source window, and
    // `FLAG_LAYOUT_IN_SCREEN` lets the window cover the whole screen.
    WindowManager.LayoutParams window = new WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
        PixelFormat.TRANSLUCENT);
    window.token = source.getWindowToken();
    window.gravity = Gravity.TOP | Gravity.START;
    window.setTitle("Voice recording");
    // Clears any alpha or slide left over from an interrupted fade-out.
    setAlpha(1f);
    panel.setTranslationY(0f);
    windowManager.addView(this, window);
    // Repaints now that `fieldEntry` is set, so the status text matches this session.
    paint();
    // Drive the first geometry pass immediately so the panel is laid out before the first draw.
    int width = getResources().getDisplayMetrics().widthPixels;
    int height = getResources().getDisplayMetrics().heightPixels;
    measure(
        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    layout(0, 0, width, height);
    // Turns on bar drawing, starting from a zero level.
    wave.setRecording(true);
  }

  /**
   * Edit is tested before cancel, so edit wins where both match. Repaint and haptic tick happen
   * only on a change: moving from empty space onto cancel returns `CANCEL` with one tick, and
   * further moves inside cancel return it silently.
   */
  public Action select(float rawX, float rawY) {
    Action next = contains(edit, rawX, rawY) ? Action.EDIT
        : contains(cancel, rawX, rawY) ? Action.CANCEL
            : Action.SEND;
    if (next != action) {
      action = next;
      paint();
      performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
    }
    return action;
  }

  /**
   * Ignored when the panel isn't shown or is fading out.
   */
  public void setLevel(float signalLevel) {
    if (getParent() != null && !dismissing) {
      wave.setLevel(signalLevel);
    }
  }

  /**
   * `text` must be non-null. Blank text, including whitespace only, shows the placeholder at
   * reduced alpha; unchanged text returns early to avoid needless relayout.
   */
  public void setTranscript(String text) {
    if (getParent() == null || dismissing) {
      return;
    }
    boolean pending = text.isBlank();
    CharSequence value = pending ? getResources().getText(R.string.transcribing) : text;
    if (TextUtils.equals(value, transcript.getText())) {
      return;
    }
    transcript.setText(value);
    transcript.setAlpha(pending ? 0.72f : 1f);
  }

  /**
   * With no parent this falls back to `dismiss` for cleanup; repeated calls during a fade are
   * ignored.
   */
  public void dismissAnimated() {
    if (getParent() == null) {
      dismiss();
      return;
    }
    if (dismissing) {
      return;
    }
    dismissing = true;
    wave.setRecording(false);
    // Stop repositioning the panel while it fades out.
    anchor = null;
    // Cancels running animations and resets alpha and offset, so the 150ms fade and the 12dp
    // upward slide always start from the fully shown state.
    animate().cancel();
    panel.animate().cancel();
    setAlpha(1f);
    panel.setTranslationY(0f);
    animate()
        .alpha(0f)
        .setDuration(150)
        .withEndAction(() -> {
          // If `dismiss` ran during the fade, directly or through `show`, `dismissing` is already
          // false and the window is already handled, so this end action must not remove anything.
          if (!dismissing) {
            return;
          }
          dismissing = false;
          removeWindow();
          setAlpha(1f);
          panel.setTranslationY(0f);
        })
        .start();
    panel.animate()
        .translationY(-dp(12))
        .setDuration(150)
        .start();
  }

  /**
   * Immediate and idempotent: each step tolerates there being no window, no running animation and
   * no anchor.
   */
  public void dismiss() {
    dismissing = false;
    animate().cancel();
    panel.animate().cancel();
    wave.setRecording(false);
    anchor = null;
    action = Action.SEND;
    removeWindow();
    setAlpha(1f);
    panel.setTranslationY(0f);
  }

  /**
   * The root tag is cleared only while it still points to this instance, so removing an older
   * overlay never clears a newer one's entry. `windowManager` is nulled before removal so a second
   * call skips it, and a `ViewGroup` parent, if any, is also detached.
   */
  private void removeWindow() {
    if (sourceRoot != null && sourceRoot.getTag(R.id.voiceRecordingOverlay) == this) {
      sourceRoot.setTag(R.id.voiceRecordingOverlay, null);
    }
    sourceRoot = null;
    if (windowManager != null) {
      WindowManager current = windowManager;
      windowManager = null;
      current.removeViewImmediate(this);
    }
    ViewParent parent = getParent();
    if (parent instanceof ViewGroup group) {
      group.removeView(this);
    }
  }

  /**
   * Panel width is capped at 360dp, otherwise the overlay width minus the side insets and 32dp,
   * never below zero; at density 2 and 1080px with no insets, that is min(720, 1016) = 720px. The
   * full height is cached per width and then compared with the room around the anchor.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(this);
    Insets bars = insets == null ? Insets.NONE : ActionUi.safeInsets(insets);
    int width = Math.min(dp(360), Math.max(0, getMeasuredWidth() - bars.left - bars.right - dp(32)));
    // Remeasure the full-size panel whenever the available width changes.
    if (naturalPanelHeight == 0 || measuredPanelWidth != width) {
      arrange(false);
      panel.measure(
          MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
      naturalPanelHeight = panel.getMeasuredHeight();
      measuredPanelWidth = width;
    }
    if (anchor != null) {
      anchor.getWindowVisibleDisplayFrame(visible);
      getLocationOnScreen(location);
      // Clips the visible frame to this overlay's on-screen bounds.
      visible.intersect(location[0], location[1], location[0] + getMeasuredWidth(), location[1] + getMeasuredHeight());
      anchor.getLocationOnScreen(location);
      // Room on each side of the anchor, keeping 28dp clear; for example, at density 2 with the
      // anchor top at 900px and visible top at 100px, above = 900 − 100 − 56 = 744px.
      int above = location[1] - visible.top - dp(28);
      int below = visible.bottom - location[1] - anchor.getHeight() - dp(28);
      // Go compact (no wave) when the full panel fits on neither side of the anchor.
      int availableHeight = Math.max(above, below);
      arrange(naturalPanelHeight > availableHeight);
    }
    panel.measure(
        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
  }

  /**
   * The targets row moves only when the mode actually flips: to index 0 in compact mode, to the
   * end otherwise. Repeated calls therefore leave the hierarchy alone, and the status bottom
   * margin follows the mode.
   */
  private void arrange(boolean compact) {
    wave.setVisibility(compact ? GONE : VISIBLE);
    if (this.compact != compact) {
      this.compact = compact;
      panel.removeView(targets);
      panel.addView(targets, compact ? 0 : panel.getChildCount());
    }
    LinearLayout.LayoutParams statusParams = (LinearLayout.LayoutParams) status.getLayoutParams();
    int bottom = compact ? 0 : dp(20);
    if (statusParams.bottomMargin != bottom) {
      statusParams.bottomMargin = bottom;
      status.setLayoutParams(statusParams);
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    getViewTreeObserver().addOnPreDrawListener(positionPanel);
  }

  @Override
  protected void onDetachedFromWindow() {
    getViewTreeObserver().removeOnPreDrawListener(positionPanel);
    super.onDetachedFromWindow();
  }

  /**
   * The panel is the only child and `layoutPanel` places it; with a null anchor it keeps its
   * previous bounds.
   */
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    // Same positioning as the pre-draw hook.
    layoutPanel();
  }

  private void layoutPanel() {
    if (anchor == null) {
      return;
    }
    getLocationOnScreen(location);
    int windowLeft = location[0];
    int windowTop = location[1];
    // Convert the anchor's visible frame into this view's coordinates.
    anchor.getWindowVisibleDisplayFrame(visible);
    visible.offset(-windowLeft, -windowTop);
    visible.intersect(0, 0, getWidth(), getHeight());
    WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(this);
    if (insets != null) {
      Insets bars = ActionUi.safeInsets(insets);
      // Keep the visible area inside the safe insets.
      int screenWidth = getResources().getDisplayMetrics().widthPixels;
      int screenHeight = getResources().getDisplayMetrics().heightPixels;
      // Insets are in screen coordinates, so they are shifted by the window origin; the screen
      // size comes from the display metrics.
      visible.left = Math.max(visible.left, bars.left - windowLeft);
      visible.top = Math.max(visible.top, bars.top - windowTop);
      visible.right = Math.min(visible.right, screenWidth - bars.right - windowLeft);
      visible.bottom = Math.min(visible.bottom, screenHeight - bars.bottom - windowTop);
    }
    anchor.getLocationOnScreen(location);
    // Keeps a 12dp margin on each side of the visible area.
    int availableWidth = Math.max(0, visible.width() - dp(24));
    int width = panel.getMeasuredWidth();
    if (width > availableWidth) {
      // Narrow the panel and refresh the cached full-size measurements.
      arrange(false);
      panel.measure(
          MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
      width = panel.getMeasuredWidth();
      naturalPanelHeight = panel.getMeasuredHeight();
      measuredPanelWidth = width;
    }
    int height = panel.getMeasuredHeight();
    int availableHeight = Math.max(0, visible.height() - dp(24));
    if (height > availableHeight && !compact) {
      // Drop the wave before text and targets when the panel is too tall.
      arrange(true);
      panel.measure(
          MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
      height = panel.getMeasuredHeight();
    }
    int minLeft = visible.left + dp(12);
    // `maxLeft` never falls below `minLeft`, so a panel too wide for the area is pinned to the
    // left margin. With an overlay 1080px wide, a panel 720px wide and a full-width visible area
    // at density 2: minLeft = 24, maxLeft = 336, and the centre (1080 − 720) / 2 = 180 lies inside
    // that range.
    int maxLeft = Math.max(minLeft, visible.right - dp(12) - width);
    // Center horizontally, clamped to the visible area.
    int left = Math.max(minLeft, Math.min((getWidth() - width) / 2, maxLeft));
    int minTop = visible.top + dp(12);
    int maxTop = Math.max(minTop, visible.bottom - dp(12) - height);
    // First choice is 16dp above the anchor; at density 2 with the anchor at 900px, window top 0
    // and a 400px panel, top = 900 − 32 − 400 = 468. Below the anchor is used only when above
    // falls under `minTop` and below still fits within `maxTop`.
    int top = location[1] - windowTop - dp(16) - height;
    if (top < minTop && location[1] - windowTop + anchor.getHeight() + dp(16) <= maxTop) {
      top = location[1] - windowTop + anchor.getHeight() + dp(16);
    }
    // Prefer above the anchor, then below; clamp into the visible area.
    top = Math.max(minTop, Math.min(top, maxTop));
    panel.layout(left, top, left + width, top + height);
  }

  /**
   * Returns false when the overlay isn't shown, or the target is zero-width, hidden or fully
   * clipped.
   */
  private boolean contains(View target, float rawX, float rawY) {
    if (getParent() == null || target.getWidth() == 0 || !target.isShown()
        || !target.getGlobalVisibleRect(visible) || visible.isEmpty()) {
      return false;
    }
    // `getGlobalVisibleRect` is relative to the root view, so adding the root's screen position
    // puts it in the same space as the raw pointer coordinates.
    target.getRootView().getLocationOnScreen(location);
    visible.offset(location[0], location[1]);
    float localX = rawX - visible.left;
    float localY = rawY - visible.top;
    if (localX < 0f || localY < 0f || localX >= visible.width() || localY >= visible.height()) {
      return false;
    }
    // Hit test against the rounded-corner shape of the target.
    float cornerRadius = Math.min(dp(32) * target.getScaleX(), Math.min(visible.width(), visible.height()) / 2f);
    float clampedX = Math.max(cornerRadius, Math.min(localX, visible.width() - cornerRadius));
    float clampedY = Math.max(cornerRadius, Math.min(localY, visible.height() - cornerRadius));
    double dx = localX - clampedX;
    double dy = localY - clampedY;
    return dx * dx + dy * dy <= cornerRadius * cornerRadius;
  }

  /**
   * The status text follows a fixed priority: edit, then cancel, then fill or send depending on
   * `fieldEntry`. The wave takes the cancel accent colour only while cancel is selected.
   */
  private void paint() {
    boolean isEdit = action == Action.EDIT;
    boolean isCancel = action == Action.CANCEL;
    status.setText(isEdit ? R.string.slide_to_edit
        : isCancel ? R.string.release_to_cancel
        : fieldEntry ? R.string.voice_release_to_fill
        : R.string.release_to_send);
    status.setTextColor(color(R.color.voiceRecordingText));
    wave.setColor(color(isCancel ? R.color.voiceRecordingCancelAccent : R.color.voiceRecordingText));
    editLabel.setText(R.string.voice_recording_edit);
    cancelLabel.setText(R.string.voice_recording_cancel);
    paintTarget(edit, editLabel, editIcon, isEdit, R.color.voiceRecordingText);
    paintTarget(cancel, cancelLabel, cancelIcon, isCancel, R.color.voiceRecordingCancelFill);
  }

  /**
   * A selected target scales to 1.06× over 120ms and is filled with `activeColor` without a
   * stroke. An unselected target gets the target colour with a 1dp stroke. Its content description
   * mirrors the label text.
   */
  private void paintTarget(LinearLayout target, TextView label, ImageView targetIcon, boolean selected, int activeColor) {
    target.setSelected(selected);
    target.animate().cancel();
    target.animate().scaleX(selected ? 1.06f : 1f).scaleY(selected ? 1.06f : 1f).setDuration(120).start();
    target.setBackground(shape(selected ? activeColor : R.color.voiceRecordingTarget,
        selected ? 0 : R.color.voiceRecordingTargetStroke,
        32));
    // On a text-colored fill, draw the label and icon in the surface color.
    int foreground = color(selected && activeColor == R.color.voiceRecordingText
        ? R.color.voiceRecordingSurface : R.color.voiceRecordingText);
    label.setTextColor(foreground);
    targetIcon.setColorFilter(foreground);
    target.setContentDescription(label.getText());
  }

  private LinearLayout target() {
    LinearLayout target = new LinearLayout(getContext());
    target.setOrientation(LinearLayout.HORIZONTAL);
    target.setGravity(Gravity.CENTER);
    target.setPadding(dp(12), dp(12), dp(12), dp(12));
    target.setMinimumHeight(dp(64));
    return target;
  }

  private ImageView icon(int resource) {
    ImageView icon = new ImageView(getContext());
    icon.setImageResource(resource);
    icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    return icon;
  }

  private LinearLayout.LayoutParams iconParams() {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(24), dp(24));
    params.rightMargin = dp(8);
    return params;
  }

  private TextView text(int sp, int colorRes) {
    TextView view = new TextView(getContext());
    view.setTextSize(sp);
    view.setTextColor(color(colorRes));
    view.setGravity(Gravity.CENTER);
    view.setIncludeFontPadding(false);
    return view;
  }

  /**
   * A `stroke` of zero means no outline.
   */
  private GradientDrawable shape(int fill, int stroke, int radius) {
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(color(fill));
    shape.setCornerRadius(dp(radius));
    if (stroke != 0) {
      shape.setStroke(dp(1), color(stroke));
    }
    return shape;
  }

  private int color(int colorRes) {
    return getResources().getColor(colorRes, null);
  }

  /**
   * Rounds to whole pixels; at density 2.75, dp(20) gives 55.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * Draws fifteen rounded bars whose heights follow the smoothed level, but only while recording.
   */
  private final class LevelView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float level;
    private boolean recording;

    private LevelView(Context context) {
      super(context);
      paint.setColor(color(R.color.voiceRecordingText));
    }

    /**
     * Each start or stop resets the level, so bars begin flat.
     */
    private void setRecording(boolean value) {
      recording = value;
      level = 0f;
      invalidate();
    }

    private void setColor(int color) {
      paint.setColor(color);
      invalidate();
    }

    /**
     * Rises take effect at once, but drops decay by 0.62 per update; going from 0.8 with input 0.1
     * gives max(0.1, 0.496) = 0.496.
     */
    private void setLevel(float value) {
      level = Math.max(Math.min(1f, value), level * 0.62f);
      invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
      if (!recording) {
        return;
      }
      float width = dp(4);
      float gap = dp(5);
      // Fifteen 4dp bars with fourteen 5dp gaps span 130dp, centred in the view.
      float left = (getWidth() - (15 * width) - (14 * gap)) / 2f;
      for (int index = 0; index < 15; index++) {
        // The envelope is 1 at the centre index 7 and falls to about 0.42 at the ends, and even
        // indexes are damped to 0.68. The odd centre bar therefore reaches 5 + 59 = 64dp at level
        // 1, within the 72dp view.
        float envelope = 1f - (Math.abs(index - 7) / 12f);
        float phase = (index % 2 == 0) ? 0.68f : 1f;
        float height = dp(5) + dp(59) * level * (phase * envelope);
        float x = left + index * (width + gap);
        canvas.drawRoundRect(x, (getHeight() - height) / 2f, x + width, (getHeight() + height) / 2f,
            width / 2f, width / 2f, paint);
      }
    }
  }
}
