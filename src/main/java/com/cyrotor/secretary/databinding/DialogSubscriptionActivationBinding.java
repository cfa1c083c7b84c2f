/*
 * Exposes the dialog_subscription_activation tree as typed fields. The fields are a close
 * ImageButton, an input EditText, a paste ImageButton, and two TextViews, all under a root
 * LinearLayout. inflate produces the tree and bind resolves the five children by ID, so a holder
 * exists only when every one was found. The fields are final and set once in the private
 * constructor, so a holder always refers to the views of one inflation.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

/**
 * This is the backing binding class for the dialog_subscription_activation
 * layout resource file.
 */
public final class DialogSubscriptionActivationBinding implements ViewBinding {
  /**
   * Returned by getRoot; the other five fields are looked up beneath it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton activationClose;

  @NonNull
  public final EditText activationInput;

  @NonNull
  public final ImageButton activationPaste;

  @NonNull
  public final TextView activationQuery;

  @NonNull
  public final TextView activationSubmit;

  /**
   * Private so instances come only from bind, which guarantees every argument is non-null.
   */
  private DialogSubscriptionActivationBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton activationClose, @NonNull EditText activationInput,
      @NonNull ImageButton activationPaste, @NonNull TextView activationQuery,
      @NonNull TextView activationSubmit) {
    this.rootView = rootView;
    this.activationClose = activationClose;
    this.activationInput = activationInput;
    this.activationPaste = activationPaste;
    this.activationQuery = activationQuery;
    this.activationSubmit = activationSubmit;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSubscriptionActivationBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so nothing is attached and the root gets default layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSubscriptionActivationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches. Passing parent only shapes the root's layout params, and
    // attachToParent true then adds the root explicitly, so parent must be non-null in that case.
    View root = inflater.inflate(R.layout.dialog_subscription_activation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSubscriptionActivationBinding bind(@NonNull View rootView) {
    int id;
    // A null from any lookup jumps past the constructor with id still set to that lookup's ID. If
    // activationPaste is absent, the first two lookups have succeeded and the thrown message names
    // R.id.activationPaste.
    missingId: {
      id = R.id.activationClose;
      ImageButton activationClose = ViewBindings.findChildViewById(rootView, id);
      if (activationClose == null) {
        break missingId;
      }

      id = R.id.activationInput;
      EditText activationInput = ViewBindings.findChildViewById(rootView, id);
      if (activationInput == null) {
        break missingId;
      }

      id = R.id.activationPaste;
      ImageButton activationPaste = ViewBindings.findChildViewById(rootView, id);
      if (activationPaste == null) {
        break missingId;
      }

      id = R.id.activationQuery;
      TextView activationQuery = ViewBindings.findChildViewById(rootView, id);
      if (activationQuery == null) {
        break missingId;
      }

      id = R.id.activationSubmit;
      TextView activationSubmit = ViewBindings.findChildViewById(rootView, id);
      if (activationSubmit == null) {
        break missingId;
      }

      return new DialogSubscriptionActivationBinding((LinearLayout) rootView, activationClose,
          activationInput, activationPaste, activationQuery, activationSubmit);
    }
    // Builds the message from the resource name of the failed ID so the cause is readable without
    // mapping integers back to resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
