/*
 * Binds the activity_login layout, whose ScrollView root is exposed alongside one ProgressBar,
 * four EditTexts and eight TextViews as final fields. The inflate overloads create the tree from
 * the layout resource and always route through bind. Bind resolves each child id in declaration
 * order, puts the cast root in loginRoot's slot, and throws on the first absent id with that id's
 * resource name. Instances come only from bind, so every field is set once a binding exists.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

public final class ActivityLoginBinding implements ViewBinding {
  /**
   * A ScrollView, so getRoot's covariant return type gives callers the ScrollView without a cast.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ProgressBar authProgress;

  @NonNull
  public final EditText displayNameInput;

  @NonNull
  public final TextView forgotPhonePassword;

  @NonNull
  public final EditText inviteCodeInput;

  @NonNull
  public final TextView inviteCodeToggle;

  /**
   * Same object as rootView; bind assigns it by casting the root, not by searching.
   */
  @NonNull
  public final ScrollView loginRoot;

  @NonNull
  public final TextView loginStatus;

  @NonNull
  public final EditText passwordInput;

  @NonNull
  public final TextView phoneAuthMethodToggle;

  @NonNull
  public final EditText phoneInput;

  @NonNull
  public final TextView phoneLoginNote;

  @NonNull
  public final TextView registrationHeading;

  /**
   * Declared as TextView, so the view with this id must be a TextView or a subclass; the lookup's
   * result is cast to this type at assignment, and a mismatch throws ClassCastException in bind.
   */
  @NonNull
  public final TextView submitButton;

  @NonNull
  public final TextView verifiedPhoneLabel;

  /**
   * Private and unchecked; it relies on bind having found every argument before it is called.
   */
  private ActivityLoginBinding(@NonNull ScrollView rootView, @NonNull ProgressBar authProgress,
      @NonNull EditText displayNameInput, @NonNull TextView forgotPhonePassword,
      @NonNull EditText inviteCodeInput, @NonNull TextView inviteCodeToggle,
      @NonNull ScrollView loginRoot, @NonNull TextView loginStatus,
      @NonNull EditText passwordInput, @NonNull TextView phoneAuthMethodToggle,
      @NonNull EditText phoneInput, @NonNull TextView phoneLoginNote,
      @NonNull TextView registrationHeading, @NonNull TextView submitButton,
      @NonNull TextView verifiedPhoneLabel) {
    this.rootView = rootView;
    this.authProgress = authProgress;
    this.displayNameInput = displayNameInput;
    this.forgotPhonePassword = forgotPhonePassword;
    this.inviteCodeInput = inviteCodeInput;
    this.inviteCodeToggle = inviteCodeToggle;
    this.loginRoot = loginRoot;
    this.loginStatus = loginStatus;
    this.passwordInput = passwordInput;
    this.phoneAuthMethodToggle = phoneAuthMethodToggle;
    this.phoneInput = phoneInput;
    this.phoneLoginNote = phoneLoginNote;
    this.registrationHeading = registrationHeading;
    this.submitButton = submitButton;
    this.verifiedPhoneLabel = verifiedPhoneLabel;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * No parent, so the ScrollView's XML layout params are not applied until a container adds it.
   */
  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false because inflating with attach true would return the parent, and bind
    // needs the ScrollView root itself; the optional attach happens below.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    // attachToParent true requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is overwritten before every lookup so the code after this block knows which view was
    // missing; a break skips all remaining lookups and the constructor.
    missingId: {
      id = R.id.authProgress;
      ProgressBar authProgress = ViewBindings.findChildViewById(rootView, id);
      if (authProgress == null) {
        break missingId;
      }

      id = R.id.displayNameInput;
      EditText displayNameInput = ViewBindings.findChildViewById(rootView, id);
      if (displayNameInput == null) {
        break missingId;
      }

      id = R.id.forgotPhonePassword;
      TextView forgotPhonePassword = ViewBindings.findChildViewById(rootView, id);
      if (forgotPhonePassword == null) {
        break missingId;
      }

      id = R.id.inviteCodeInput;
      EditText inviteCodeInput = ViewBindings.findChildViewById(rootView, id);
      if (inviteCodeInput == null) {
        break missingId;
      }

      id = R.id.inviteCodeToggle;
      TextView inviteCodeToggle = ViewBindings.findChildViewById(rootView, id);
      if (inviteCodeToggle == null) {
        break missingId;
      }

      // Cast between inviteCodeToggle and loginStatus; a root that is not a ScrollView throws
      // ClassCastException here, after five lookups have already passed.
      ScrollView loginRoot = (ScrollView) rootView;

      id = R.id.loginStatus;
      TextView loginStatus = ViewBindings.findChildViewById(rootView, id);
      if (loginStatus == null) {
        break missingId;
      }

      id = R.id.passwordInput;
      EditText passwordInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordInput == null) {
        break missingId;
      }

      id = R.id.phoneAuthMethodToggle;
      TextView phoneAuthMethodToggle = ViewBindings.findChildViewById(rootView, id);
      if (phoneAuthMethodToggle == null) {
        break missingId;
      }

      id = R.id.phoneInput;
      EditText phoneInput = ViewBindings.findChildViewById(rootView, id);
      if (phoneInput == null) {
        break missingId;
      }

      id = R.id.phoneLoginNote;
      TextView phoneLoginNote = ViewBindings.findChildViewById(rootView, id);
      if (phoneLoginNote == null) {
        break missingId;
      }

      id = R.id.registrationHeading;
      TextView registrationHeading = ViewBindings.findChildViewById(rootView, id);
      if (registrationHeading == null) {
        break missingId;
      }

      id = R.id.submitButton;
      TextView submitButton = ViewBindings.findChildViewById(rootView, id);
      if (submitButton == null) {
        break missingId;
      }

      id = R.id.verifiedPhoneLabel;
      TextView verifiedPhoneLabel = ViewBindings.findChildViewById(rootView, id);
      if (verifiedPhoneLabel == null) {
        break missingId;
      }

      return new ActivityLoginBinding((ScrollView) rootView, authProgress, displayNameInput,
          forgotPhonePassword, inviteCodeInput, inviteCodeToggle, loginRoot, loginStatus,
          passwordInput, phoneAuthMethodToggle, phoneInput, phoneLoginNote, registrationHeading,
          submitButton, verifiedPhoneLabel);
    }
    // Converts the remembered id into its resource name; a layout without passwordInput, for
    // example, produces a message ending in id/passwordInput.
    String missingId = rootView.getResources().getResourceName(id);
    // Unchecked, so a caller that catches nothing fails at bind time rather than later, when a
    // field is first used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
