/*
 * Binds the dialog_quota_upgrade tree to a holder of four TextViews under a root LinearLayout.
 * inflate creates the tree, optionally attaches it, and passes it to bind. bind finds each
 * TextView by ID and either returns a holder or throws naming the first absent ID.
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
 * This is the backing binding class for the dialog_quota_upgrade
 * layout resource file.
 */
public final class DialogQuotaUpgradeBinding implements ViewBinding {
  /**
   * Returned by getRoot with the narrower LinearLayout type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView quotaPromptBody;

  @NonNull
  public final TextView quotaPromptLater;

  @NonNull
  public final TextView quotaPromptPlans;

  @NonNull
  public final TextView quotaPromptTitle;

  private DialogQuotaUpgradeBinding(@NonNull LinearLayout rootView,
      @NonNull TextView quotaPromptBody, @NonNull TextView quotaPromptLater,
      @NonNull TextView quotaPromptPlans, @NonNull TextView quotaPromptTitle) {
    this.rootView = rootView;
    this.quotaPromptBody = quotaPromptBody;
    this.quotaPromptLater = quotaPromptLater;
    this.quotaPromptPlans = quotaPromptPlans;
    this.quotaPromptTitle = quotaPromptTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogQuotaUpgradeBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment, so the root has no container-derived layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogQuotaUpgradeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false argument keeps the inflater from attaching. The explicit addView below does it
    // only on request, which requires a non-null parent.
    View root = inflater.inflate(R.layout.dialog_quota_upgrade, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogQuotaUpgradeBinding bind(@NonNull View rootView) {
    int id;
    // Order matters only for reporting: checks follow declaration order, so if both
    // quotaPromptPlans and quotaPromptTitle are missing, the message names quotaPromptPlans. id
    // holds the value last assigned when a break jumps out.
    missingId: {
      id = R.id.quotaPromptBody;
      TextView quotaPromptBody = ViewBindings.findChildViewById(rootView, id);
      if (quotaPromptBody == null) {
        break missingId;
      }

      id = R.id.quotaPromptLater;
      TextView quotaPromptLater = ViewBindings.findChildViewById(rootView, id);
      if (quotaPromptLater == null) {
        break missingId;
      }

      id = R.id.quotaPromptPlans;
      TextView quotaPromptPlans = ViewBindings.findChildViewById(rootView, id);
      if (quotaPromptPlans == null) {
        break missingId;
      }

      id = R.id.quotaPromptTitle;
      TextView quotaPromptTitle = ViewBindings.findChildViewById(rootView, id);
      if (quotaPromptTitle == null) {
        break missingId;
      }

      // Reached only when all four lookups returned non-null views. The root is then cast, which
      // fails with ClassCastException if it is not a LinearLayout.
      return new DialogQuotaUpgradeBinding((LinearLayout) rootView, quotaPromptBody,
          quotaPromptLater, quotaPromptPlans, quotaPromptTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
