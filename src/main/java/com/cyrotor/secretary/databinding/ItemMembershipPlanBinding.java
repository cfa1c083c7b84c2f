/*
 * Wraps the item_membership_plan layout so callers reach its eighteen child views (seventeen
 * TextViews and one LinearLayout) as typed fields instead of looking each one up. Both inflate
 * overloads create the layout and pass the new root to bind, or a caller hands an already inflated
 * view straight to bind. bind looks up every child by id and builds the object through the private
 * constructor only when all of them are found. Otherwise it throws a NullPointerException naming
 * the first missing resource, so a finished binding never holds a null field.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

/**
 * Every field is final and is set once by the private constructor, which only bind calls, so a
 * binding always points at the same views.
 */
public final class ItemMembershipPlanBinding implements ViewBinding {
  /**
   * The inflated root, reachable from outside only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView accountPlanAssistantBenefit;

  @NonNull
  public final TextView accountPlanFollowupBenefit;

  @NonNull
  public final TextView accountPlanManualLedger;

  @NonNull
  public final TextView accountPlanManualNotes;

  @NonNull
  public final TextView accountPlanManualSchedule;

  @NonNull
  public final TextView accountPlanPeriodMonth;

  @NonNull
  public final TextView accountPlanPeriodQuarter;

  @NonNull
  public final TextView accountPlanPeriodYear;

  @NonNull
  public final TextView accountPlanPlanAction;

  @NonNull
  public final TextView accountPlanPlanCredits;

  @NonNull
  public final TextView accountPlanPlanDescription;

  @NonNull
  public final TextView accountPlanPlanNote;

  /**
   * The only child held as a LinearLayout rather than a TextView; whatever view carries this id
   * must be of that type, or bind fails with a ClassCastException when it assigns the lookup
   * result.
   */
  @NonNull
  public final LinearLayout accountPlanPlanPicker;

  @NonNull
  public final TextView accountPlanPlanPrice;

  @NonNull
  public final TextView accountPlanPlanTitle;

  @NonNull
  public final TextView accountPlanPolicy;

  @NonNull
  public final TextView accountPlanPricePeriod;

  @NonNull
  public final TextView accountPlanReviewBenefit;

  /**
   * Does no lookup or null check of its own; it relies on bind passing views that were already
   * found, in field order.
   */
  private ItemMembershipPlanBinding(@NonNull LinearLayout rootView,
      @NonNull TextView accountPlanAssistantBenefit, @NonNull TextView accountPlanFollowupBenefit,
      @NonNull TextView accountPlanManualLedger, @NonNull TextView accountPlanManualNotes,
      @NonNull TextView accountPlanManualSchedule, @NonNull TextView accountPlanPeriodMonth,
      @NonNull TextView accountPlanPeriodQuarter, @NonNull TextView accountPlanPeriodYear,
      @NonNull TextView accountPlanPlanAction, @NonNull TextView accountPlanPlanCredits,
      @NonNull TextView accountPlanPlanDescription, @NonNull TextView accountPlanPlanNote,
      @NonNull LinearLayout accountPlanPlanPicker, @NonNull TextView accountPlanPlanPrice,
      @NonNull TextView accountPlanPlanTitle, @NonNull TextView accountPlanPolicy,
      @NonNull TextView accountPlanPricePeriod, @NonNull TextView accountPlanReviewBenefit) {
    this.rootView = rootView;
    this.accountPlanAssistantBenefit = accountPlanAssistantBenefit;
    this.accountPlanFollowupBenefit = accountPlanFollowupBenefit;
    this.accountPlanManualLedger = accountPlanManualLedger;
    this.accountPlanManualNotes = accountPlanManualNotes;
    this.accountPlanManualSchedule = accountPlanManualSchedule;
    this.accountPlanPeriodMonth = accountPlanPeriodMonth;
    this.accountPlanPeriodQuarter = accountPlanPeriodQuarter;
    this.accountPlanPeriodYear = accountPlanPeriodYear;
    this.accountPlanPlanAction = accountPlanPlanAction;
    this.accountPlanPlanCredits = accountPlanPlanCredits;
    this.accountPlanPlanDescription = accountPlanPlanDescription;
    this.accountPlanPlanNote = accountPlanPlanNote;
    this.accountPlanPlanPicker = accountPlanPlanPicker;
    this.accountPlanPlanPrice = accountPlanPlanPrice;
    this.accountPlanPlanTitle = accountPlanPlanTitle;
    this.accountPlanPolicy = accountPlanPolicy;
    this.accountPlanPricePeriod = accountPlanPricePeriod;
    this.accountPlanReviewBenefit = accountPlanReviewBenefit;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout parameters from the XML are not resolved against
   * any container and the view is not attached anywhere.
   */
  @NonNull
  public static ItemMembershipPlanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMembershipPlanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build the root's layout parameters
    // from that parent without adding it, and the returned view is then the new root itself, which
    // is what bind needs.
    View root = inflater.inflate(R.layout.item_membership_plan, parent, false);
    // A true attachToParent needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Expects rootView to be a LinearLayout with all eighteen ids among its child views; a missing
   * id ends in a NullPointerException and a root of another type ends in a ClassCastException.
   */
  @NonNull
  public static ItemMembershipPlanBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first child view that is missing.
    int id;
    missingId: {
      // Lookups run in alphabetical order of the ids, so the error names whichever missing view
      // comes first; for example, with both accountPlanPlanPicker and accountPlanPolicy absent,
      // the message names accountPlanPlanPicker.
      id = R.id.accountPlanAssistantBenefit;
      TextView accountPlanAssistantBenefit = ViewBindings.findChildViewById(rootView, id);
      if (accountPlanAssistantBenefit == null) {
        break missingId;
      }

      id = R.id.accountPlanFollowupBenefit;
      TextView accountPlanFollowupBenefit = ViewBindings.findChildViewById(rootView, id);
      if (accountPlanFollowupBenefit == null) {
        break missingId;
      }

      id = R.id.accountPlanManualLedger;
      TextView accountPlanManualLedger = ViewBindings.findChildViewById(rootView, id);
      if (accountPlanManualLedger == null) {
        break missingId;
      }

      id = R.id.accountPlanManualNotes;
      TextView accountPlanManualNotes = ViewBindings.findChildViewById(rootView, id);
      if (accountPlanManualNotes == null) {
        break missingId;
      }

      id = R.id.accountPlanManualSchedule;
      TextView accountPlanManualSchedule = ViewBindings.findChildViewById(rootView, id);
      if (accountPlanManualSchedule == null) {
        break missingId;
      }

      id = R.id.accountPlanPeriodMonth;
      TextView accountPlanPeriodMonth = ViewBindings.findChildViewById(rootView, id);
      if (accountPlanPeriodMonth == null) {
        break missingId;
      }

      id = R.id.accountPlanPeriodQuarter;
      TextView accountPlanPeriodQuarter = ViewBindings.findChildViewById(rootView, id);
      if (accountPlanPeriodQuarter == null) {
        break missingId;
      }

      id = R.id.accountPlanPeriodYear;
      TextView accountPlanPeriodYear = ViewBindings.findChildViewById(rootView, id);
      if (accountPlanPeriodYear == null) {
        break missingId;
      }

      id = R.id.accountPlanPlanAction;
      TextView accountPlanPlanAction = ViewBindings.findChildViewById(rootView, id);
      if (accountPlanPlanAction == null) {
        break missingId;
      }

      id = R.id.accountPlanPlanCredits;
      TextView accountPlanPlanCredits = ViewBindings.findChildViewById(rootView, id);
      if (accountPlanPlanCredits == null) {
        break missingId;
      }

      id = R.id.accountPlanPlanDescription;
      TextView accountPlanPlanDescription = ViewBindings.findChildViewById(rootView, id);
      if (accountPlanPlanDescription == null) {
        break missingId;
      }

      id = R.id.accountPlanPlanNote;
      TextView accountPlanPlanNote = ViewBindings.findChildViewById(rootView, id);
      if (accountPlanPlanNote == null) {
        break missingId;
      }

      id = R.id.accountPlanPlanPicker;
      // The generic lookup result is cast on assignment, so a view with this id that is not a
      // LinearLayout throws here, not at the null check.
      LinearLayout accountPlanPlanPicker = ViewBindings.findChildViewById(rootView, id);
      if (accountPlanPlanPicker == null) {
        break missingId;
      }

      id = R.id.accountPlanPlanPrice;
      TextView accountPlanPlanPrice = ViewBindings.findChildViewById(rootView, id);
      if (accountPlanPlanPrice == null) {
        break missingId;
      }

      id = R.id.accountPlanPlanTitle;
      TextView accountPlanPlanTitle = ViewBindings.findChildViewById(rootView, id);
      if (accountPlanPlanTitle == null) {
        break missingId;
      }

      id = R.id.accountPlanPolicy;
      TextView accountPlanPolicy = ViewBindings.findChildViewById(rootView, id);
      if (accountPlanPolicy == null) {
        break missingId;
      }

      id = R.id.accountPlanPricePeriod;
      TextView accountPlanPricePeriod = ViewBindings.findChildViewById(rootView, id);
      if (accountPlanPricePeriod == null) {
        break missingId;
      }

      id = R.id.accountPlanReviewBenefit;
      TextView accountPlanReviewBenefit = ViewBindings.findChildViewById(rootView, id);
      if (accountPlanReviewBenefit == null) {
        break missingId;
      }

      // Reached only after all eighteen checks pass; casting the root here is the last step that
      // can fail.
      return new ItemMembershipPlanBinding((LinearLayout) rootView, accountPlanAssistantBenefit,
          accountPlanFollowupBenefit, accountPlanManualLedger, accountPlanManualNotes,
          accountPlanManualSchedule, accountPlanPeriodMonth, accountPlanPeriodQuarter,
          accountPlanPeriodYear, accountPlanPlanAction, accountPlanPlanCredits,
          accountPlanPlanDescription, accountPlanPlanNote, accountPlanPlanPicker,
          accountPlanPlanPrice, accountPlanPlanTitle, accountPlanPolicy, accountPlanPricePeriod,
          accountPlanReviewBenefit);
    }
    // Turns the numeric id into its resource name for the message, for example
    // com.cyrotor.secretary:id/accountPlanPolicy.
    String missingId = rootView.getResources().getResourceName(id);
    // Because every child is checked here, a layout edit that drops or renames one of these ids
    // fails as soon as bind runs, not later when a null field is used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
