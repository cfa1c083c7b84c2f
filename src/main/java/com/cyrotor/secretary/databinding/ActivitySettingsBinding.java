/*
 * Turns the settings screen layout into one object whose final fields hold typed references to its
 * rows, value labels, group containers, header views and one switch. The inflate overloads build
 * the view tree from the layout resource, optionally attach it to a parent, and always finish by
 * calling bind. bind looks up every required view by resource ID in a fixed order; only if each
 * lookup succeeds does it call the private constructor, which stores the references. The first
 * absent view ends the search, and its resource name goes into a NullPointerException, so a caller
 * either gets a fully populated binding or an exception, never a partial one.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

/**
 * Each public field is filled exactly once, by the constructor, and bind reaches the constructor
 * only after every lookup has returned a non-null view, so a maintainer can read any field without
 * a null check. Adding a view means adding a field, a constructor parameter and assignment, a
 * lookup block in bind and an argument in the constructor call, all four kept in the same order.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Same object as settingsRoot: bind casts its rootView argument to LinearLayout for both
   * constructor arguments, and getRoot returns this one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout aboutGroup;

  @NonNull
  public final TextView aboutSettingsCell;

  @NonNull
  public final LinearLayout appearanceCell;

  @NonNull
  public final TextView appearanceValue;

  @NonNull
  public final TextView backButton;

  @NonNull
  public final TextView calendarCell;

  @NonNull
  public final LinearLayout calendarGroup;

  @NonNull
  public final TextView calendarSettingsCell;

  @NonNull
  public final LinearLayout defaultCalendarCell;

  @NonNull
  public final TextView defaultCalendarValue;

  @NonNull
  public final LinearLayout defaultLedgerCell;

  @NonNull
  public final TextView defaultLedgerValue;

  @NonNull
  public final LinearLayout defaultReminderCell;

  @NonNull
  public final TextView defaultReminderValue;

  @NonNull
  public final TextView deleteCell;

  @NonNull
  public final TextView devicesCell;

  @NonNull
  public final TextView exportCalendarCell;

  @NonNull
  public final TextView firstUseGuideCell;

  @NonNull
  public final TextView generalSettingsCell;

  @NonNull
  public final TextView headerTitle;

  @NonNull
  public final TextView icsCell;

  @NonNull
  public final TextView ledgerInvitationsCell;

  @NonNull
  public final TextView lockCell;

  @NonNull
  public final TextView logoutCell;

  @NonNull
  public final TextView metaText;

  @NonNull
  public final LinearLayout morningDefaultCell;

  @NonNull
  public final TextView morningDefaultValue;

  @NonNull
  public final TextView notificationCell;

  @NonNull
  public final LinearLayout notificationGroup;

  @NonNull
  public final TextView notificationSettingsCell;

  @NonNull
  public final TextView passwordCell;

  @NonNull
  public final LinearLayout quietHoursCell;

  @NonNull
  public final TextView quietHoursValue;

  @NonNull
  public final LinearLayout ringingSettingsCell;

  /**
   * The only field typed as SwitchCompat; the others here are TextView or LinearLayout, so code
   * that toggles or listens for checked changes works through this field.
   */
  @NonNull
  public final SwitchCompat ringingSettingsSwitch;

  @NonNull
  public final LinearLayout securityGroup;

  @NonNull
  public final TextView securitySettingsCell;

  @NonNull
  public final LinearLayout settingsGroup;

  /**
   * Unlike the other fields, this one is not found by ID; bind stores the root view itself here,
   * so settingsRoot == getRoot() holds for every instance.
   */
  @NonNull
  public final LinearLayout settingsRoot;

  @NonNull
  public final LinearLayout settingsRootGroup;

  @NonNull
  public final LinearLayout travelTimeCell;

  @NonNull
  public final TextView travelTimeValue;

  @NonNull
  public final LinearLayout updateCell;

  @NonNull
  public final LinearLayout updateDownloadCell;

  @NonNull
  public final TextView updateDownloadValue;

  @NonNull
  public final TextView updateValue;

  @NonNull
  public final TextView widgetSettingsCell;

  /**
   * Private, so instances come only from bind. Most parameters share one of two types, TextView or
   * LinearLayout, in long runs, so swapping two same-typed arguments in the call from bind would
   * compile and silently bind the wrong views; the parameter order must match that call exactly.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout aboutGroup,
      @NonNull TextView aboutSettingsCell, @NonNull LinearLayout appearanceCell,
      @NonNull TextView appearanceValue, @NonNull TextView backButton,
      @NonNull TextView calendarCell, @NonNull LinearLayout calendarGroup,
      @NonNull TextView calendarSettingsCell, @NonNull LinearLayout defaultCalendarCell,
      @NonNull TextView defaultCalendarValue, @NonNull LinearLayout defaultLedgerCell,
      @NonNull TextView defaultLedgerValue, @NonNull LinearLayout defaultReminderCell,
      @NonNull TextView defaultReminderValue, @NonNull TextView deleteCell,
      @NonNull TextView devicesCell, @NonNull TextView exportCalendarCell,
      @NonNull TextView firstUseGuideCell, @NonNull TextView generalSettingsCell,
      @NonNull TextView headerTitle, @NonNull TextView icsCell,
      @NonNull TextView ledgerInvitationsCell, @NonNull TextView lockCell,
      @NonNull TextView logoutCell, @NonNull TextView metaText,
      @NonNull LinearLayout morningDefaultCell, @NonNull TextView morningDefaultValue,
      @NonNull TextView notificationCell, @NonNull LinearLayout notificationGroup,
      @NonNull TextView notificationSettingsCell, @NonNull TextView passwordCell,
      @NonNull LinearLayout quietHoursCell, @NonNull TextView quietHoursValue,
      @NonNull LinearLayout ringingSettingsCell, @NonNull SwitchCompat ringingSettingsSwitch,
      @NonNull LinearLayout securityGroup, @NonNull TextView securitySettingsCell,
      @NonNull LinearLayout settingsGroup, @NonNull LinearLayout settingsRoot,
      @NonNull LinearLayout settingsRootGroup, @NonNull LinearLayout travelTimeCell,
      @NonNull TextView travelTimeValue, @NonNull LinearLayout updateCell,
      @NonNull LinearLayout updateDownloadCell, @NonNull TextView updateDownloadValue,
      @NonNull TextView updateValue, @NonNull TextView widgetSettingsCell) {
    // Plain assignments with no checks: non-null is guaranteed by bind having tested every
    // looked-up value before calling here, and rootView by its @NonNull parameter.
    this.rootView = rootView;
    this.aboutGroup = aboutGroup;
    this.aboutSettingsCell = aboutSettingsCell;
    this.appearanceCell = appearanceCell;
    this.appearanceValue = appearanceValue;
    this.backButton = backButton;
    this.calendarCell = calendarCell;
    this.calendarGroup = calendarGroup;
    this.calendarSettingsCell = calendarSettingsCell;
    this.defaultCalendarCell = defaultCalendarCell;
    this.defaultCalendarValue = defaultCalendarValue;
    this.defaultLedgerCell = defaultLedgerCell;
    this.defaultLedgerValue = defaultLedgerValue;
    this.defaultReminderCell = defaultReminderCell;
    this.defaultReminderValue = defaultReminderValue;
    this.deleteCell = deleteCell;
    this.devicesCell = devicesCell;
    this.exportCalendarCell = exportCalendarCell;
    this.firstUseGuideCell = firstUseGuideCell;
    this.generalSettingsCell = generalSettingsCell;
    this.headerTitle = headerTitle;
    this.icsCell = icsCell;
    this.ledgerInvitationsCell = ledgerInvitationsCell;
    this.lockCell = lockCell;
    this.logoutCell = logoutCell;
    this.metaText = metaText;
    this.morningDefaultCell = morningDefaultCell;
    this.morningDefaultValue = morningDefaultValue;
    this.notificationCell = notificationCell;
    this.notificationGroup = notificationGroup;
    this.notificationSettingsCell = notificationSettingsCell;
    this.passwordCell = passwordCell;
    this.quietHoursCell = quietHoursCell;
    this.quietHoursValue = quietHoursValue;
    this.ringingSettingsCell = ringingSettingsCell;
    this.ringingSettingsSwitch = ringingSettingsSwitch;
    this.securityGroup = securityGroup;
    this.securitySettingsCell = securitySettingsCell;
    this.settingsGroup = settingsGroup;
    this.settingsRoot = settingsRoot;
    this.settingsRootGroup = settingsRootGroup;
    this.travelTimeCell = travelTimeCell;
    this.travelTimeValue = travelTimeValue;
    this.updateCell = updateCell;
    this.updateDownloadCell = updateDownloadCell;
    this.updateDownloadValue = updateDownloadValue;
    this.updateValue = updateValue;
    this.widgetSettingsCell = widgetSettingsCell;
  }

  /**
   * Fulfils the ViewBinding contract by handing back the outermost view of the inflated tree, the
   * same LinearLayout that bind received.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent and false means the tree is built detached; with no parent, the
    // inflater has no container against which to resolve the root element's layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, even when the caller asked for it, because with
    // attachToRoot true LayoutInflater returns the parent rather than the new root, and bind would
    // then search the wrong view. Attaching is done by hand below so the returned root stays the
    // inflated layout.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // Precondition: when attachToParent is true the parent must be non-null, since addView is
    // called on it directly. When false, parent is only used by the inflater as context for the
    // root's layout parameters.
    if (attachToParent) {
      parent.addView(root);
    }
    // Inflation and lookup are kept separate so code that already has an inflated view tree can
    // call bind directly and get the same checks.
    return bind(root);
  }

  /**
   * Requires rootView to be the root of the settings layout and a LinearLayout. A missing child
   * fails with NullPointerException naming the ID; a root of another class fails with
   * ClassCastException at the cast further down, but only after all preceding lookups have
   * succeeded.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labelled block works as a single exit for failures: every break jumps past the return
    // straight to the error code after the block, and id still holds the ID whose lookup came back
    // null. For example, if aboutGroup is found but aboutSettingsCell is not, the break happens
    // with id == R.id.aboutSettingsCell, and that is the name reported.
    missingId: {
      // id is written before each lookup, not after, so that on a break it always names the view
      // that failed rather than the last one found.
      id = R.id.aboutGroup;
      // The result is assigned to a typed local, so if the view under this ID exists but is of
      // another class, the failure is a ClassCastException here rather than the missing-ID path.
      // Each lookup below follows the same pattern.
      LinearLayout aboutGroup = ViewBindings.findChildViewById(rootView, id);
      if (aboutGroup == null) {
        break missingId;
      }

      id = R.id.aboutSettingsCell;
      TextView aboutSettingsCell = ViewBindings.findChildViewById(rootView, id);
      if (aboutSettingsCell == null) {
        break missingId;
      }

      id = R.id.appearanceCell;
      LinearLayout appearanceCell = ViewBindings.findChildViewById(rootView, id);
      if (appearanceCell == null) {
        break missingId;
      }

      id = R.id.appearanceValue;
      TextView appearanceValue = ViewBindings.findChildViewById(rootView, id);
      if (appearanceValue == null) {
        break missingId;
      }

      id = R.id.backButton;
      TextView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.calendarCell;
      TextView calendarCell = ViewBindings.findChildViewById(rootView, id);
      if (calendarCell == null) {
        break missingId;
      }

      id = R.id.calendarGroup;
      LinearLayout calendarGroup = ViewBindings.findChildViewById(rootView, id);
      if (calendarGroup == null) {
        break missingId;
      }

      id = R.id.calendarSettingsCell;
      TextView calendarSettingsCell = ViewBindings.findChildViewById(rootView, id);
      if (calendarSettingsCell == null) {
        break missingId;
      }

      id = R.id.defaultCalendarCell;
      LinearLayout defaultCalendarCell = ViewBindings.findChildViewById(rootView, id);
      if (defaultCalendarCell == null) {
        break missingId;
      }

      id = R.id.defaultCalendarValue;
      TextView defaultCalendarValue = ViewBindings.findChildViewById(rootView, id);
      if (defaultCalendarValue == null) {
        break missingId;
      }

      id = R.id.defaultLedgerCell;
      LinearLayout defaultLedgerCell = ViewBindings.findChildViewById(rootView, id);
      if (defaultLedgerCell == null) {
        break missingId;
      }

      id = R.id.defaultLedgerValue;
      TextView defaultLedgerValue = ViewBindings.findChildViewById(rootView, id);
      if (defaultLedgerValue == null) {
        break missingId;
      }

      id = R.id.defaultReminderCell;
      LinearLayout defaultReminderCell = ViewBindings.findChildViewById(rootView, id);
      if (defaultReminderCell == null) {
        break missingId;
      }

      id = R.id.defaultReminderValue;
      TextView defaultReminderValue = ViewBindings.findChildViewById(rootView, id);
      if (defaultReminderValue == null) {
        break missingId;
      }

      id = R.id.deleteCell;
      TextView deleteCell = ViewBindings.findChildViewById(rootView, id);
      if (deleteCell == null) {
        break missingId;
      }

      id = R.id.devicesCell;
      TextView devicesCell = ViewBindings.findChildViewById(rootView, id);
      if (devicesCell == null) {
        break missingId;
      }

      id = R.id.exportCalendarCell;
      TextView exportCalendarCell = ViewBindings.findChildViewById(rootView, id);
      if (exportCalendarCell == null) {
        break missingId;
      }

      id = R.id.firstUseGuideCell;
      TextView firstUseGuideCell = ViewBindings.findChildViewById(rootView, id);
      if (firstUseGuideCell == null) {
        break missingId;
      }

      id = R.id.generalSettingsCell;
      TextView generalSettingsCell = ViewBindings.findChildViewById(rootView, id);
      if (generalSettingsCell == null) {
        break missingId;
      }

      id = R.id.headerTitle;
      TextView headerTitle = ViewBindings.findChildViewById(rootView, id);
      if (headerTitle == null) {
        break missingId;
      }

      id = R.id.icsCell;
      TextView icsCell = ViewBindings.findChildViewById(rootView, id);
      if (icsCell == null) {
        break missingId;
      }

      id = R.id.ledgerInvitationsCell;
      TextView ledgerInvitationsCell = ViewBindings.findChildViewById(rootView, id);
      if (ledgerInvitationsCell == null) {
        break missingId;
      }

      id = R.id.lockCell;
      TextView lockCell = ViewBindings.findChildViewById(rootView, id);
      if (lockCell == null) {
        break missingId;
      }

      id = R.id.logoutCell;
      TextView logoutCell = ViewBindings.findChildViewById(rootView, id);
      if (logoutCell == null) {
        break missingId;
      }

      id = R.id.metaText;
      TextView metaText = ViewBindings.findChildViewById(rootView, id);
      if (metaText == null) {
        break missingId;
      }

      id = R.id.morningDefaultCell;
      LinearLayout morningDefaultCell = ViewBindings.findChildViewById(rootView, id);
      if (morningDefaultCell == null) {
        break missingId;
      }

      id = R.id.morningDefaultValue;
      TextView morningDefaultValue = ViewBindings.findChildViewById(rootView, id);
      if (morningDefaultValue == null) {
        break missingId;
      }

      id = R.id.notificationCell;
      TextView notificationCell = ViewBindings.findChildViewById(rootView, id);
      if (notificationCell == null) {
        break missingId;
      }

      id = R.id.notificationGroup;
      LinearLayout notificationGroup = ViewBindings.findChildViewById(rootView, id);
      if (notificationGroup == null) {
        break missingId;
      }

      id = R.id.notificationSettingsCell;
      TextView notificationSettingsCell = ViewBindings.findChildViewById(rootView, id);
      if (notificationSettingsCell == null) {
        break missingId;
      }

      id = R.id.passwordCell;
      TextView passwordCell = ViewBindings.findChildViewById(rootView, id);
      if (passwordCell == null) {
        break missingId;
      }

      id = R.id.quietHoursCell;
      LinearLayout quietHoursCell = ViewBindings.findChildViewById(rootView, id);
      if (quietHoursCell == null) {
        break missingId;
      }

      id = R.id.quietHoursValue;
      TextView quietHoursValue = ViewBindings.findChildViewById(rootView, id);
      if (quietHoursValue == null) {
        break missingId;
      }

      id = R.id.ringingSettingsCell;
      LinearLayout ringingSettingsCell = ViewBindings.findChildViewById(rootView, id);
      if (ringingSettingsCell == null) {
        break missingId;
      }

      id = R.id.ringingSettingsSwitch;
      // Same lookup-and-check pattern, but the local is typed SwitchCompat, so the layout must
      // declare this ID on a SwitchCompat or a subclass of it.
      SwitchCompat ringingSettingsSwitch = ViewBindings.findChildViewById(rootView, id);
      if (ringingSettingsSwitch == null) {
        break missingId;
      }

      id = R.id.securityGroup;
      LinearLayout securityGroup = ViewBindings.findChildViewById(rootView, id);
      if (securityGroup == null) {
        break missingId;
      }

      id = R.id.securitySettingsCell;
      TextView securitySettingsCell = ViewBindings.findChildViewById(rootView, id);
      if (securitySettingsCell == null) {
        break missingId;
      }

      // settingsGroup is the last lookup before the root is taken; the order of lookups only
      // decides which absent ID is reported first when several are missing.
      id = R.id.settingsGroup;
      LinearLayout settingsGroup = ViewBindings.findChildViewById(rootView, id);
      if (settingsGroup == null) {
        break missingId;
      }

      // No ID lookup and no null test: the root itself is used, and rootView is a @NonNull
      // parameter. Because id is not updated here, a failing cast is reported as
      // ClassCastException, never through the missing-ID message.
      LinearLayout settingsRoot = (LinearLayout) rootView;

      // Lookups resume after the root cast with the same pattern; id is reassigned, so the error
      // path still names the correct view if this one is absent.
      id = R.id.settingsRootGroup;
      LinearLayout settingsRootGroup = ViewBindings.findChildViewById(rootView, id);
      if (settingsRootGroup == null) {
        break missingId;
      }

      id = R.id.travelTimeCell;
      LinearLayout travelTimeCell = ViewBindings.findChildViewById(rootView, id);
      if (travelTimeCell == null) {
        break missingId;
      }

      id = R.id.travelTimeValue;
      TextView travelTimeValue = ViewBindings.findChildViewById(rootView, id);
      if (travelTimeValue == null) {
        break missingId;
      }

      id = R.id.updateCell;
      LinearLayout updateCell = ViewBindings.findChildViewById(rootView, id);
      if (updateCell == null) {
        break missingId;
      }

      id = R.id.updateDownloadCell;
      LinearLayout updateDownloadCell = ViewBindings.findChildViewById(rootView, id);
      if (updateDownloadCell == null) {
        break missingId;
      }

      id = R.id.updateDownloadValue;
      TextView updateDownloadValue = ViewBindings.findChildViewById(rootView, id);
      if (updateDownloadValue == null) {
        break missingId;
      }

      id = R.id.updateValue;
      TextView updateValue = ViewBindings.findChildViewById(rootView, id);
      if (updateValue == null) {
        break missingId;
      }

      // Last required view; once this check passes, every local is non-null and the constructor
      // can be called.
      id = R.id.widgetSettingsCell;
      TextView widgetSettingsCell = ViewBindings.findChildViewById(rootView, id);
      if (widgetSettingsCell == null) {
        break missingId;
      }

      // Arguments are passed in the constructor's parameter order; rootView is cast again for the
      // first argument, so it and settingsRoot refer to one object. Returning from inside the
      // block skips the error code entirely.
      return new ActivitySettingsBinding((LinearLayout) rootView, aboutGroup, aboutSettingsCell,
          appearanceCell, appearanceValue, backButton, calendarCell, calendarGroup,
          calendarSettingsCell, defaultCalendarCell, defaultCalendarValue, defaultLedgerCell,
          defaultLedgerValue, defaultReminderCell, defaultReminderValue, deleteCell, devicesCell,
          exportCalendarCell, firstUseGuideCell, generalSettingsCell, headerTitle, icsCell,
          ledgerInvitationsCell, lockCell, logoutCell, metaText, morningDefaultCell, morningDefaultValue,
          notificationCell, notificationGroup, notificationSettingsCell, passwordCell,
          quietHoursCell, quietHoursValue, ringingSettingsCell, ringingSettingsSwitch, securityGroup,
          securitySettingsCell, settingsGroup, settingsRoot, settingsRootGroup, travelTimeCell,
          travelTimeValue, updateCell, updateDownloadCell, updateDownloadValue, updateValue,
          widgetSettingsCell);
    }
    // Reached only through a break. getResourceName turns the numeric ID into its full resource
    // name in package:type/entry form, so the message names the layout entry rather than an opaque
    // integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as an unchecked exception, so callers of inflate and bind need no throws clause; no
    // binding object exists when this happens, and any views already found are simply not kept.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
