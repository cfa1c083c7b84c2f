/*
 * Wraps row_ledger_entry, a LinearLayout row with three TextViews: an amount, meta text and a
 * title. The inflate overloads produce the row and call bind. bind finds each child by id and
 * builds the binding through the private constructor, so a returned binding always has all three
 * views.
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

public final class RowLedgerEntryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView ledgerAmount;

  @NonNull
  public final TextView metaText;

  @NonNull
  public final TextView titleText;

  /**
   * Private, so instances come only from bind, after each view has been checked for null.
   */
  private RowLedgerEntryBinding(@NonNull LinearLayout rootView, @NonNull TextView ledgerAmount,
      @NonNull TextView metaText, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.ledgerAmount = ledgerAmount;
    this.metaText = metaText;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowLedgerEntryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowLedgerEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attach set to false, inflate returns the row itself. Adding it afterwards keeps that
    // row for bind. A true attachToParent requires a non-null parent.
    View root = inflater.inflate(R.layout.row_ledger_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up ledgerAmount, metaText and titleText in that order, searching only this row's
   * descendants. The first one missing becomes the id named in the exception.
   */
  @NonNull
  public static RowLedgerEntryBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.ledgerAmount;
      TextView ledgerAmount = ViewBindings.findChildViewById(rootView, id);
      if (ledgerAmount == null) {
        break missingId;
      }

      id = R.id.metaText;
      TextView metaText = ViewBindings.findChildViewById(rootView, id);
      if (metaText == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // Throws ClassCastException if the row's root is not a LinearLayout.
      return new RowLedgerEntryBinding((LinearLayout) rootView, ledgerAmount, metaText, titleText);
    }
    // Only a break reaches this line. The resource name replaces the raw int id in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
