/*
 * Gives typed access to the views of the activity_password layout, including the passwordPhone,
 * passwordNew and passwordRepeat inputs. Both inflate overloads produce the view tree and pass it
 * to bind. bind finds each required child by ID and then calls the private constructor, so every
 * returned binding is fully populated. A layout missing any required ID makes bind throw a
 * NullPointerException that names the ID.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

public final class ActivityPasswordBinding implements ViewBinding {
  /**
   * Private and exposed by getRoot. bind passes the same cast root as passwordRoot, so these two
   * fields are one view.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final TextView headerTitle;

  @NonNull
  public final FrameLayout passwordLoadError;

  @NonNull
  public final EditText passwordNew;

  @NonNull
  public final EditText passwordPhone;

  @NonNull
  public final EditText passwordRepeat;

  /**
   * This is the root view, obtained by a cast in bind rather than a child lookup.
   */
  @NonNull
  public final LinearLayout passwordRoot;

  @NonNull
  public final TextView passwordStatus;

  @NonNull
  public final TextView passwordSubmit;

  /**
   * Private, so the only route to an instance is bind, which calls this after all lookups succeed.
   */
  private ActivityPasswordBinding(@NonNull LinearLayout rootView, @NonNull ImageButton backButton,
      @NonNull TextView headerTitle, @NonNull FrameLayout passwordLoadError,
      @NonNull EditText passwordNew, @NonNull EditText passwordPhone,
      @NonNull EditText passwordRepeat, @NonNull LinearLayout passwordRoot,
      @NonNull TextView passwordStatus, @NonNull TextView passwordSubmit) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.headerTitle = headerTitle;
    this.passwordLoadError = passwordLoadError;
    this.passwordNew = passwordNew;
    this.passwordPhone = passwordPhone;
    this.passwordRepeat = passwordRepeat;
    this.passwordRoot = passwordRoot;
    this.passwordStatus = passwordStatus;
    this.passwordSubmit = passwordSubmit;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and does not attach. The caller places the root, for example with
   * setContentView.
   */
  @NonNull
  public static ActivityPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent must be non-null whenever attachToParent is true, since the attach step calls addView
   * on it.
   */
  @NonNull
  public static ActivityPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so inflate returns the layout root itself. parent, when given, still
    // supplies layout parameters, and attaching happens separately below.
    View root = inflater.inflate(R.layout.activity_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up children in a fixed order and reports only the first missing one. For example, if
   * passwordNew and passwordRepeat were both absent, the message would name passwordNew. rootView
   * must be a LinearLayout, or the casts throw ClassCastException.
   */
  @NonNull
  public static ActivityPasswordBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Leaving this labeled block by break skips the constructor call and reaches the one throw
    // below.
    missingId: {
      // id is set before each lookup so that it still names the failed view when control leaves
      // the block.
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

      id = R.id.passwordLoadError;
      FrameLayout passwordLoadError = ViewBindings.findChildViewById(rootView, id);
      if (passwordLoadError == null) {
        break missingId;
      }

      id = R.id.passwordNew;
      EditText passwordNew = ViewBindings.findChildViewById(rootView, id);
      if (passwordNew == null) {
        break missingId;
      }

      id = R.id.passwordPhone;
      EditText passwordPhone = ViewBindings.findChildViewById(rootView, id);
      if (passwordPhone == null) {
        break missingId;
      }

      id = R.id.passwordRepeat;
      EditText passwordRepeat = ViewBindings.findChildViewById(rootView, id);
      if (passwordRepeat == null) {
        break missingId;
      }

      // findChildViewById only searches below rootView, so the root is taken by a cast instead.
      LinearLayout passwordRoot = (LinearLayout) rootView;

      id = R.id.passwordStatus;
      TextView passwordStatus = ViewBindings.findChildViewById(rootView, id);
      if (passwordStatus == null) {
        break missingId;
      }

      id = R.id.passwordSubmit;
      TextView passwordSubmit = ViewBindings.findChildViewById(rootView, id);
      if (passwordSubmit == null) {
        break missingId;
      }

      return new ActivityPasswordBinding((LinearLayout) rootView, backButton, headerTitle,
          passwordLoadError, passwordNew, passwordPhone, passwordRepeat, passwordRoot,
          passwordStatus, passwordSubmit);
    }
    // Resolves the failed ID to its resource name. For example, a missing passwordStatus produces
    // "Missing required view with ID: com.cyrotor.secretary:id/passwordStatus".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
