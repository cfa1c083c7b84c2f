/*
 * Binds the views of the activity_account_plan layout to typed final fields, so callers reach them
 * without repeated lookups. A caller either calls inflate, which inflates the layout and passes
 * the new root to bind, or calls bind directly on a view that is already inflated. bind looks up
 * each required child by id in a fixed order and stops at the first absent one, throwing with that
 * id's resource name. When every lookup succeeds it passes all the views to the private
 * constructor, so each public field is set exactly once. The root must be a LinearLayout, and it
 * is exposed both by getRoot and as accountPlanRoot.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.ui.settings.MembershipPlanPager;

/**
 * Instances come only from bind, because the constructor is private; they hold view references and
 * do no work of their own.
 */
public final class ActivityAccountPlanBinding implements ViewBinding {
  /**
   * The top view of the bound layout, returned by getRoot; it is the same object as
   * accountPlanRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView accountPlanActivation;

  @NonNull
  public final TextView accountPlanBack;

  @NonNull
  public final LinearLayout accountPlanContent;

  @NonNull
  public final TextView accountPlanCycle;

  @NonNull
  public final LinearLayout accountPlanError;

  @NonNull
  public final TextView accountPlanOrders;

  /**
   * Declared as MembershipPlanPager, so the view under this id must be that class or a subclass,
   * or the assignment in bind fails with a ClassCastException.
   */
  @NonNull
  public final MembershipPlanPager accountPlanPager;

  @NonNull
  public final TextView accountPlanPlanEmpty;

  @NonNull
  public final ProgressBar accountPlanProgress;

  @NonNull
  public final TextView accountPlanQuotaDetail;

  @NonNull
  public final TextView accountPlanRecovery;

  /**
   * Not found by id: bind fills it by casting the root itself, so it aliases rootView.
   */
  @NonNull
  public final LinearLayout accountPlanRoot;

  /**
   * The layout must declare this id as an ImageButton or a subclass of it, for the same cast
   * reason as the other typed fields.
   */
  @NonNull
  public final ImageButton accountPlanRulesHead;

  @NonNull
  public final LinearLayout accountPlanSkeleton;

  @NonNull
  public final TextView accountPlanSubscription;

  @NonNull
  public final LinearLayout accountPlanTabs;

  @NonNull
  public final TextView accountPlanUsage;

  /**
   * Only bind calls this, and only after every lookup has returned a view, so no argument arrives
   * null.
   */
  private ActivityAccountPlanBinding(@NonNull LinearLayout rootView,
      @NonNull TextView accountPlanActivation, @NonNull TextView accountPlanBack,
      @NonNull LinearLayout accountPlanContent, @NonNull TextView accountPlanCycle,
      @NonNull LinearLayout accountPlanError, @NonNull TextView accountPlanOrders,
      @NonNull MembershipPlanPager accountPlanPager, @NonNull TextView accountPlanPlanEmpty,
      @NonNull ProgressBar accountPlanProgress, @NonNull TextView accountPlanQuotaDetail,
      @NonNull TextView accountPlanRecovery, @NonNull LinearLayout accountPlanRoot,
      @NonNull ImageButton accountPlanRulesHead, @NonNull LinearLayout accountPlanSkeleton,
      @NonNull TextView accountPlanSubscription, @NonNull LinearLayout accountPlanTabs,
      @NonNull TextView accountPlanUsage) {
    this.rootView = rootView;
    this.accountPlanActivation = accountPlanActivation;
    this.accountPlanBack = accountPlanBack;
    this.accountPlanContent = accountPlanContent;
    this.accountPlanCycle = accountPlanCycle;
    this.accountPlanError = accountPlanError;
    this.accountPlanOrders = accountPlanOrders;
    this.accountPlanPager = accountPlanPager;
    this.accountPlanPlanEmpty = accountPlanPlanEmpty;
    this.accountPlanProgress = accountPlanProgress;
    this.accountPlanQuotaDetail = accountPlanQuotaDetail;
    this.accountPlanRecovery = accountPlanRecovery;
    this.accountPlanRoot = accountPlanRoot;
    this.accountPlanRulesHead = accountPlanRulesHead;
    this.accountPlanSkeleton = accountPlanSkeleton;
    this.accountPlanSubscription = accountPlanSubscription;
    this.accountPlanTabs = accountPlanTabs;
    this.accountPlanUsage = accountPlanUsage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience form with no parent and no attaching; with a null parent the inflater has no
   * container to build the root's layout parameters from.
   */
  @NonNull
  public static ActivityAccountPlanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAccountPlanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent goes to the inflater only so the root gets matching layout parameters; attaching
    // is left false here so that the add below happens only when asked.
    View root = inflater.inflate(R.layout.activity_account_plan, parent, false);
    // A true flag needs a non-null parent, because addView is then called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate paths finish in bind, so inflated and pre-inflated views are checked the same
    // way.
    return bind(root);
  }

  @NonNull
  public static ActivityAccountPlanBinding bind(@NonNull View rootView) {
    // Holds the id currently being looked up; after a break it still names the missing view, which
    // the error message below reads.
    int id;
    // Labeled block: any failed lookup breaks out to the throw, and only the path where every
    // lookup succeeds reaches the return inside.
    missingId: {
      id = R.id.accountPlanActivation;
      // findChildViewById searches the descendants of rootView, not rootView itself, which is why
      // the root is taken by a cast further down instead of by id.
      TextView accountPlanActivation = ViewBindings.findChildViewById(rootView, id);
      if (accountPlanActivation == null) {
        break missingId;
      }

      id = R.id.accountPlanBack;
      TextView accountPlanBack = ViewBindings.findChildViewById(rootView, id);
      if (accountPlanBack == null) {
        break missingId;
      }

      id = R.id.accountPlanContent;
      LinearLayout accountPlanContent = ViewBindings.findChildViewById(rootView, id);
      if (accountPlanContent == null) {
        break missingId;
      }

      id = R.id.accountPlanCycle;
      TextView accountPlanCycle = ViewBindings.findChildViewById(rootView, id);
      if (accountPlanCycle == null) {
        break missingId;
      }

      id = R.id.accountPlanError;
      LinearLayout accountPlanError = ViewBindings.findChildViewById(rootView, id);
      if (accountPlanError == null) {
        break missingId;
      }

      id = R.id.accountPlanOrders;
      TextView accountPlanOrders = ViewBindings.findChildViewById(rootView, id);
      if (accountPlanOrders == null) {
        break missingId;
      }

      id = R.id.accountPlanPager;
      MembershipPlanPager accountPlanPager = ViewBindings.findChildViewById(rootView, id);
      if (accountPlanPager == null) {
        break missingId;
      }

      id = R.id.accountPlanPlanEmpty;
      TextView accountPlanPlanEmpty = ViewBindings.findChildViewById(rootView, id);
      if (accountPlanPlanEmpty == null) {
        break missingId;
      }

      id = R.id.accountPlanProgress;
      ProgressBar accountPlanProgress = ViewBindings.findChildViewById(rootView, id);
      if (accountPlanProgress == null) {
        break missingId;
      }

      id = R.id.accountPlanQuotaDetail;
      TextView accountPlanQuotaDetail = ViewBindings.findChildViewById(rootView, id);
      if (accountPlanQuotaDetail == null) {
        break missingId;
      }

      id = R.id.accountPlanRecovery;
      TextView accountPlanRecovery = ViewBindings.findChildViewById(rootView, id);
      if (accountPlanRecovery == null) {
        break missingId;
      }

      // If the layout's root is not a LinearLayout, this cast throws ClassCastException before the
      // remaining lookups run.
      LinearLayout accountPlanRoot = (LinearLayout) rootView;

      id = R.id.accountPlanRulesHead;
      ImageButton accountPlanRulesHead = ViewBindings.findChildViewById(rootView, id);
      if (accountPlanRulesHead == null) {
        break missingId;
      }

      id = R.id.accountPlanSkeleton;
      LinearLayout accountPlanSkeleton = ViewBindings.findChildViewById(rootView, id);
      if (accountPlanSkeleton == null) {
        break missingId;
      }

      id = R.id.accountPlanSubscription;
      TextView accountPlanSubscription = ViewBindings.findChildViewById(rootView, id);
      if (accountPlanSubscription == null) {
        break missingId;
      }

      id = R.id.accountPlanTabs;
      LinearLayout accountPlanTabs = ViewBindings.findChildViewById(rootView, id);
      if (accountPlanTabs == null) {
        break missingId;
      }

      id = R.id.accountPlanUsage;
      TextView accountPlanUsage = ViewBindings.findChildViewById(rootView, id);
      if (accountPlanUsage == null) {
        break missingId;
      }

      // Reached only after all sixteen child lookups found a view.
      return new ActivityAccountPlanBinding((LinearLayout) rootView, accountPlanActivation,
          accountPlanBack, accountPlanContent, accountPlanCycle, accountPlanError, accountPlanOrders,
          accountPlanPager, accountPlanPlanEmpty, accountPlanProgress, accountPlanQuotaDetail,
          accountPlanRecovery, accountPlanRoot, accountPlanRulesHead, accountPlanSkeleton,
          accountPlanSubscription, accountPlanTabs, accountPlanUsage);
    }
    // Example: if accountPlanBack and accountPlanUsage were both absent, the lookup stops at
    // accountPlanBack, so only that name appears; getResourceName gives the full
    // package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing loudly with the id's name means callers never receive a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
