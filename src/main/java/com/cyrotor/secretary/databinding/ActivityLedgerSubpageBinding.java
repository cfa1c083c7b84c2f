/*
 * Wraps the activity_ledger_subpage layout: a LinearLayout root holding two ImageButtons, a
 * TextView and a FrameLayout, each reachable as a final field. The inflate overloads build the
 * tree and hand it to bind. Bind resolves the four child ids in order and throws on the first one
 * absent; the root itself is cast, not searched for.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

public final class ActivityLedgerSubpageBinding implements ViewBinding {
  /**
   * Shared with ledgerPageRoot; both fields refer to the one root view.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final TextView headerTitle;

  @NonNull
  public final ImageButton ledgerPageAction;

  @NonNull
  public final FrameLayout ledgerPageContent;

  @NonNull
  public final LinearLayout ledgerPageRoot;

  private ActivityLedgerSubpageBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton backButton, @NonNull TextView headerTitle,
      @NonNull ImageButton ledgerPageAction, @NonNull FrameLayout ledgerPageContent,
      @NonNull LinearLayout ledgerPageRoot) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.headerTitle = headerTitle;
    this.ledgerPageAction = ledgerPageAction;
    this.ledgerPageContent = ledgerPageContent;
    this.ledgerPageRoot = ledgerPageRoot;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLedgerSubpageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLedgerSubpageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so the inflater returns the new root rather than the parent; the parent
    // is attached to below, so a null parent with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.activity_ledger_subpage, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLedgerSubpageBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id tracks the lookup in progress, so a break leaves behind the id that was not found.
    missingId: {
      id = R.id.backButton;
      ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.headerTitle;
      TextView headerTitle = ViewBindings.findChildViewById(rootView, id);
      if (headerTitle == null) {
        break missingId;
      }

      id = R.id.ledgerPageAction;
      ImageButton ledgerPageAction = ViewBindings.findChildViewById(rootView, id);
      if (ledgerPageAction == null) {
        break missingId;
      }

      id = R.id.ledgerPageContent;
      FrameLayout ledgerPageContent = ViewBindings.findChildViewById(rootView, id);
      if (ledgerPageContent == null) {
        break missingId;
      }

      // Cast without a lookup; a root that is not a LinearLayout throws ClassCastException here,
      // after all four lookups have succeeded.
      LinearLayout ledgerPageRoot = (LinearLayout) rootView;

      return new ActivityLedgerSubpageBinding((LinearLayout) rootView, backButton, headerTitle,
          ledgerPageAction, ledgerPageContent, ledgerPageRoot);
    }
    // Builds the message from the resource name of the id that broke the block; a layout lacking
    // headerTitle, for example, reports a name ending in id/headerTitle rather than the raw
    // integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
