/*
 * Holds typed references to the schedule detail screen's views, including its header, text fields,
 * loading and error panels, the time, location, reminder and condition-check rows, and the action
 * buttons, two of which use classes from the ui package. An inflate overload loads the layout and
 * passes its root to bind, or bind runs on an existing tree. bind looks up thirty child ids one
 * after another and treats the root itself as detailRoot. It returns a binding only when all
 * thirty are found, so no public field is ever null. Every one of these views must therefore exist
 * in the layout, even ones a caller may show only some of the time.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.ui.DetailActionButton;
import com.cyrotor.secretary.ui.DetailSecretaryActionBar;

/**
 * Constructed only inside bind, since the constructor is private; each field is final and assigned
 * once.
 */
public final class ActivityScheduleDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The view under this id must be a DetailSecretaryActionBar or a subclass, otherwise the cast in
   * bind throws ClassCastException.
   */
  @NonNull
  public final DetailSecretaryActionBar actionRow;

  @NonNull
  public final TextView backButton;

  /**
   * completeButton, detailSecondaryAction and reminderButton share one class. Mixing up their ids
   * in the layout would pass the type cast and silently bind the wrong button.
   */
  @NonNull
  public final DetailActionButton completeButton;

  @NonNull
  public final ImageView conditionCheckChevron;

  @NonNull
  public final LinearLayout conditionCheckRow;

  @NonNull
  public final TextView conditionCheckTime;

  @NonNull
  public final FrameLayout detailContentHost;

  @NonNull
  public final LinearLayout detailError;

  @NonNull
  public final LinearLayout detailLoading;

  @NonNull
  public final TextView detailNoteLabel;

  @NonNull
  public final TextView detailRetry;

  /**
   * Same object as rootView; bind casts the root rather than searching for it.
   */
  @NonNull
  public final LinearLayout detailRoot;

  @NonNull
  public final ScrollView detailScroll;

  @NonNull
  public final DetailActionButton detailSecondaryAction;

  @NonNull
  public final TextView detailStatus;

  @NonNull
  public final TextView detailText;

  @NonNull
  public final TextView detailTimeLabel;

  @NonNull
  public final TextView headerTitle;

  @NonNull
  public final LinearLayout locationRow;

  @NonNull
  public final TextView locationText;

  @NonNull
  public final ImageButton moreButton;

  @NonNull
  public final TextView nextText;

  @NonNull
  public final DetailActionButton reminderButton;

  @NonNull
  public final ImageView reminderChevron;

  @NonNull
  public final TextView reminderHint;

  @NonNull
  public final LinearLayout reminderRow;

  @NonNull
  public final TextView scheduleNotificationLabel;

  @NonNull
  public final ImageView timeChevron;

  @NonNull
  public final LinearLayout timeRow;

  @NonNull
  public final TextView timeText;

  @NonNull
  public final TextView titleText;

  /**
   * The thirty-two arguments are positional and many share a type. Reordering two TextView
   * arguments still compiles but wires each field to the other's view, so keep this order matching
   * bind's call.
   */
  private ActivityScheduleDetailBinding(@NonNull LinearLayout rootView,
      @NonNull DetailSecretaryActionBar actionRow, @NonNull TextView backButton,
      @NonNull DetailActionButton completeButton, @NonNull ImageView conditionCheckChevron,
      @NonNull LinearLayout conditionCheckRow, @NonNull TextView conditionCheckTime,
      @NonNull FrameLayout detailContentHost, @NonNull LinearLayout detailError,
      @NonNull LinearLayout detailLoading, @NonNull TextView detailNoteLabel,
      @NonNull TextView detailRetry, @NonNull LinearLayout detailRoot,
      @NonNull ScrollView detailScroll, @NonNull DetailActionButton detailSecondaryAction,
      @NonNull TextView detailStatus, @NonNull TextView detailText,
      @NonNull TextView detailTimeLabel, @NonNull TextView headerTitle,
      @NonNull LinearLayout locationRow, @NonNull TextView locationText,
      @NonNull ImageButton moreButton, @NonNull TextView nextText,
      @NonNull DetailActionButton reminderButton, @NonNull ImageView reminderChevron,
      @NonNull TextView reminderHint, @NonNull LinearLayout reminderRow,
      @NonNull TextView scheduleNotificationLabel, @NonNull ImageView timeChevron,
      @NonNull LinearLayout timeRow, @NonNull TextView timeText, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.actionRow = actionRow;
    this.backButton = backButton;
    this.completeButton = completeButton;
    this.conditionCheckChevron = conditionCheckChevron;
    this.conditionCheckRow = conditionCheckRow;
    this.conditionCheckTime = conditionCheckTime;
    this.detailContentHost = detailContentHost;
    this.detailError = detailError;
    this.detailLoading = detailLoading;
    this.detailNoteLabel = detailNoteLabel;
    this.detailRetry = detailRetry;
    this.detailRoot = detailRoot;
    this.detailScroll = detailScroll;
    this.detailSecondaryAction = detailSecondaryAction;
    this.detailStatus = detailStatus;
    this.detailText = detailText;
    this.detailTimeLabel = detailTimeLabel;
    this.headerTitle = headerTitle;
    this.locationRow = locationRow;
    this.locationText = locationText;
    this.moreButton = moreButton;
    this.nextText = nextText;
    this.reminderButton = reminderButton;
    this.reminderChevron = reminderChevron;
    this.reminderHint = reminderHint;
    this.reminderRow = reminderRow;
    this.scheduleNotificationLabel = scheduleNotificationLabel;
    this.timeChevron = timeChevron;
    this.timeRow = timeRow;
    this.timeText = timeText;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScheduleDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root is not attached and gets no container layout params. The caller
    // must add getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityScheduleDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the return value the layout's own root for bind
    // while the parent still supplies layout params. The view is then added by hand, and a null
    // parent with attachToParent true makes addView throw NullPointerException.
    View root = inflater.inflate(R.layout.activity_schedule_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityScheduleDetailBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.actionRow;
      // findChildViewById searches only descendants of rootView and casts its generic result to
      // the local's type. A view of a different class under this id fails at this assignment
      // instead of yielding null.
      DetailSecretaryActionBar actionRow = ViewBindings.findChildViewById(rootView, id);
      if (actionRow == null) {
        break missingId;
      }

      id = R.id.backButton;
      TextView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.completeButton;
      DetailActionButton completeButton = ViewBindings.findChildViewById(rootView, id);
      if (completeButton == null) {
        break missingId;
      }

      id = R.id.conditionCheckChevron;
      ImageView conditionCheckChevron = ViewBindings.findChildViewById(rootView, id);
      if (conditionCheckChevron == null) {
        break missingId;
      }

      id = R.id.conditionCheckRow;
      LinearLayout conditionCheckRow = ViewBindings.findChildViewById(rootView, id);
      if (conditionCheckRow == null) {
        break missingId;
      }

      id = R.id.conditionCheckTime;
      TextView conditionCheckTime = ViewBindings.findChildViewById(rootView, id);
      if (conditionCheckTime == null) {
        break missingId;
      }

      id = R.id.detailContentHost;
      FrameLayout detailContentHost = ViewBindings.findChildViewById(rootView, id);
      if (detailContentHost == null) {
        break missingId;
      }

      id = R.id.detailError;
      LinearLayout detailError = ViewBindings.findChildViewById(rootView, id);
      if (detailError == null) {
        break missingId;
      }

      id = R.id.detailLoading;
      LinearLayout detailLoading = ViewBindings.findChildViewById(rootView, id);
      if (detailLoading == null) {
        break missingId;
      }

      id = R.id.detailNoteLabel;
      TextView detailNoteLabel = ViewBindings.findChildViewById(rootView, id);
      if (detailNoteLabel == null) {
        break missingId;
      }

      id = R.id.detailRetry;
      TextView detailRetry = ViewBindings.findChildViewById(rootView, id);
      if (detailRetry == null) {
        break missingId;
      }

      // No lookup here, so this step cannot break out of the block; the cast throws if the root is
      // not a LinearLayout.
      LinearLayout detailRoot = (LinearLayout) rootView;

      id = R.id.detailScroll;
      ScrollView detailScroll = ViewBindings.findChildViewById(rootView, id);
      if (detailScroll == null) {
        break missingId;
      }

      id = R.id.detailSecondaryAction;
      // Same type check as completeButton: any DetailActionButton under this id passes, whichever
      // button it is meant to be.
      DetailActionButton detailSecondaryAction = ViewBindings.findChildViewById(rootView, id);
      if (detailSecondaryAction == null) {
        break missingId;
      }

      id = R.id.detailStatus;
      TextView detailStatus = ViewBindings.findChildViewById(rootView, id);
      if (detailStatus == null) {
        break missingId;
      }

      id = R.id.detailText;
      TextView detailText = ViewBindings.findChildViewById(rootView, id);
      if (detailText == null) {
        break missingId;
      }

      id = R.id.detailTimeLabel;
      TextView detailTimeLabel = ViewBindings.findChildViewById(rootView, id);
      if (detailTimeLabel == null) {
        break missingId;
      }

      id = R.id.headerTitle;
      TextView headerTitle = ViewBindings.findChildViewById(rootView, id);
      if (headerTitle == null) {
        break missingId;
      }

      id = R.id.locationRow;
      LinearLayout locationRow = ViewBindings.findChildViewById(rootView, id);
      if (locationRow == null) {
        break missingId;
      }

      id = R.id.locationText;
      TextView locationText = ViewBindings.findChildViewById(rootView, id);
      if (locationText == null) {
        break missingId;
      }

      id = R.id.moreButton;
      ImageButton moreButton = ViewBindings.findChildViewById(rootView, id);
      if (moreButton == null) {
        break missingId;
      }

      id = R.id.nextText;
      TextView nextText = ViewBindings.findChildViewById(rootView, id);
      if (nextText == null) {
        break missingId;
      }

      id = R.id.reminderButton;
      DetailActionButton reminderButton = ViewBindings.findChildViewById(rootView, id);
      if (reminderButton == null) {
        break missingId;
      }

      id = R.id.reminderChevron;
      ImageView reminderChevron = ViewBindings.findChildViewById(rootView, id);
      if (reminderChevron == null) {
        break missingId;
      }

      id = R.id.reminderHint;
      TextView reminderHint = ViewBindings.findChildViewById(rootView, id);
      if (reminderHint == null) {
        break missingId;
      }

      id = R.id.reminderRow;
      LinearLayout reminderRow = ViewBindings.findChildViewById(rootView, id);
      if (reminderRow == null) {
        break missingId;
      }

      id = R.id.scheduleNotificationLabel;
      TextView scheduleNotificationLabel = ViewBindings.findChildViewById(rootView, id);
      if (scheduleNotificationLabel == null) {
        break missingId;
      }

      id = R.id.timeChevron;
      ImageView timeChevron = ViewBindings.findChildViewById(rootView, id);
      if (timeChevron == null) {
        break missingId;
      }

      id = R.id.timeRow;
      LinearLayout timeRow = ViewBindings.findChildViewById(rootView, id);
      if (timeRow == null) {
        break missingId;
      }

      id = R.id.timeText;
      TextView timeText = ViewBindings.findChildViewById(rootView, id);
      if (timeText == null) {
        break missingId;
      }

      // Checks stop at the first miss. With both actionRow and titleText absent, the error names
      // only actionRow, and titleText surfaces on the next run after that fix.
      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // Reached only after all thirty lookups succeed; the root is passed both as rootView and as
      // detailRoot.
      return new ActivityScheduleDetailBinding((LinearLayout) rootView, actionRow, backButton,
          completeButton, conditionCheckChevron, conditionCheckRow, conditionCheckTime,
          detailContentHost, detailError, detailLoading, detailNoteLabel, detailRetry, detailRoot,
          detailScroll, detailSecondaryAction, detailStatus, detailText, detailTimeLabel,
          headerTitle, locationRow, locationText, moreButton, nextText, reminderButton,
          reminderChevron, reminderHint, reminderRow, scheduleNotificationLabel, timeChevron,
          timeRow, timeText, titleText);
    }
    // Builds the qualified name for the message, for example "com.cyrotor.secretary:id/titleText"
    // when the title view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here means a caller never receives a binding with a missing view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
