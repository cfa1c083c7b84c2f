/*
 * Wraps the views of the schedule calendar layout so callers reach each one through a typed field
 * instead of repeated id lookups. Callers either call an inflate overload, which loads the layout
 * and passes its root to bind, or call bind on a view tree that already exists. bind checks each
 * required id in a fixed order and builds the object only when every view is found. As a result,
 * every public field of a returned binding is non-null and stays fixed for its lifetime.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

/**
 * The constructor is private, so instances come only from bind, directly or through inflate. Each
 * field is final and set once there.
 */
public final class ActivityScheduleCalendarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView backButton;

  @NonNull
  public final GridLayout calendarGrid;

  @NonNull
  public final ProgressBar calendarLoading;

  /**
   * This is the root view itself rather than a looked-up child, so it and getRoot() return the
   * same LinearLayout.
   */
  @NonNull
  public final LinearLayout calendarRoot;

  @NonNull
  public final TextView dayEmptyText;

  @NonNull
  public final LinearLayout dayScheduleList;

  @NonNull
  public final ScrollView detailScroll;

  @NonNull
  public final ProgressBar monthLoading;

  @NonNull
  public final TextView monthText;

  @NonNull
  public final ImageButton nextMonth;

  @NonNull
  public final ImageButton previousMonth;

  @NonNull
  public final TextView selectedDateText;

  @NonNull
  public final TextView showAllButton;

  @NonNull
  public final GridLayout weekdayGrid;

  /**
   * Arguments are positional and several share a type, so swapping two TextView or ImageButton
   * arguments still compiles but binds the wrong field.
   */
  private ActivityScheduleCalendarBinding(@NonNull LinearLayout rootView,
      @NonNull TextView backButton, @NonNull GridLayout calendarGrid,
      @NonNull ProgressBar calendarLoading, @NonNull LinearLayout calendarRoot,
      @NonNull TextView dayEmptyText, @NonNull LinearLayout dayScheduleList,
      @NonNull ScrollView detailScroll, @NonNull ProgressBar monthLoading,
      @NonNull TextView monthText, @NonNull ImageButton nextMonth,
      @NonNull ImageButton previousMonth, @NonNull TextView selectedDateText,
      @NonNull TextView showAllButton, @NonNull GridLayout weekdayGrid) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.calendarGrid = calendarGrid;
    this.calendarLoading = calendarLoading;
    this.calendarRoot = calendarRoot;
    this.dayEmptyText = dayEmptyText;
    this.dayScheduleList = dayScheduleList;
    this.detailScroll = detailScroll;
    this.monthLoading = monthLoading;
    this.monthText = monthText;
    this.nextMonth = nextMonth;
    this.previousMonth = previousMonth;
    this.selectedDateText = selectedDateText;
    this.showAllButton = showAllButton;
    this.weekdayGrid = weekdayGrid;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScheduleCalendarBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the inflated root gets no layout params from a container and is not
    // attached. The caller must place getRoot() into a window or view itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityScheduleCalendarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false and adding the view afterwards lets the parent supply
    // layout params while the call still returns the layout's own root, which bind needs; with
    // true, inflate would return the parent instead. When attachToParent is true, parent must be
    // non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_schedule_calendar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityScheduleCalendarBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.backButton;
      // findChildViewById searches only the descendants of rootView, and its generic result is
      // cast to the local's declared type. A view of another class under this id therefore fails
      // here rather than returning null.
      TextView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.calendarGrid;
      GridLayout calendarGrid = ViewBindings.findChildViewById(rootView, id);
      if (calendarGrid == null) {
        break missingId;
      }

      id = R.id.calendarLoading;
      ProgressBar calendarLoading = ViewBindings.findChildViewById(rootView, id);
      if (calendarLoading == null) {
        break missingId;
      }

      // No lookup is needed, so this step can never break out. The cast throws ClassCastException
      // if the layout's root is not a LinearLayout.
      LinearLayout calendarRoot = (LinearLayout) rootView;

      id = R.id.dayEmptyText;
      TextView dayEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (dayEmptyText == null) {
        break missingId;
      }

      id = R.id.dayScheduleList;
      LinearLayout dayScheduleList = ViewBindings.findChildViewById(rootView, id);
      if (dayScheduleList == null) {
        break missingId;
      }

      id = R.id.detailScroll;
      ScrollView detailScroll = ViewBindings.findChildViewById(rootView, id);
      if (detailScroll == null) {
        break missingId;
      }

      id = R.id.monthLoading;
      ProgressBar monthLoading = ViewBindings.findChildViewById(rootView, id);
      if (monthLoading == null) {
        break missingId;
      }

      id = R.id.monthText;
      TextView monthText = ViewBindings.findChildViewById(rootView, id);
      if (monthText == null) {
        break missingId;
      }

      id = R.id.nextMonth;
      ImageButton nextMonth = ViewBindings.findChildViewById(rootView, id);
      if (nextMonth == null) {
        break missingId;
      }

      id = R.id.previousMonth;
      ImageButton previousMonth = ViewBindings.findChildViewById(rootView, id);
      if (previousMonth == null) {
        break missingId;
      }

      id = R.id.selectedDateText;
      TextView selectedDateText = ViewBindings.findChildViewById(rootView, id);
      if (selectedDateText == null) {
        break missingId;
      }

      id = R.id.showAllButton;
      TextView showAllButton = ViewBindings.findChildViewById(rootView, id);
      if (showAllButton == null) {
        break missingId;
      }

      // Checks stop at the first miss. If both backButton and weekdayGrid were absent, only
      // backButton would appear in the error.
      id = R.id.weekdayGrid;
      GridLayout weekdayGrid = ViewBindings.findChildViewById(rootView, id);
      if (weekdayGrid == null) {
        break missingId;
      }

      // Reached only after all thirteen lookups succeed; the root is passed twice, once as
      // rootView and once as calendarRoot.
      return new ActivityScheduleCalendarBinding((LinearLayout) rootView, backButton, calendarGrid,
          calendarLoading, calendarRoot, dayEmptyText, dayScheduleList, detailScroll, monthLoading,
          monthText, nextMonth, previousMonth, selectedDateText, showAllButton, weekdayGrid);
    }
    // Gives the qualified resource name for the message, for example
    // "com.cyrotor.secretary:id/backButton".
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here instead of returning means a caller never receives a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
