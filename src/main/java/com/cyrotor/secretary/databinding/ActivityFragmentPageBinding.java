/*
 * Gives a page layout typed, final references to its title, back and add views and the
 * FragmentContainerView that hosts a fragment. inflate builds the layout and passes its root to
 * bind. bind finds each required view by id and, if one is absent, throws an exception naming it
 * before any binding is made.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

public final class ActivityFragmentPageBinding implements ViewBinding {
  /**
   * Same object as fragmentPageRoot; both come from the view passed to bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView addButton;

  @NonNull
  public final TextView backButton;

  /**
   * The container a fragment is placed into. Its id must be present in the layout or bind throws.
   */
  @NonNull
  public final FragmentContainerView fragmentPageHost;

  @NonNull
  public final LinearLayout fragmentPageRoot;

  @NonNull
  public final TextView fragmentPageTitle;

  private ActivityFragmentPageBinding(@NonNull LinearLayout rootView, @NonNull TextView addButton,
      @NonNull TextView backButton, @NonNull FragmentContainerView fragmentPageHost,
      @NonNull LinearLayout fragmentPageRoot, @NonNull TextView fragmentPageTitle) {
    this.rootView = rootView;
    this.addButton = addButton;
    this.backButton = backButton;
    this.fragmentPageHost = fragmentPageHost;
    this.fragmentPageRoot = fragmentPageRoot;
    this.fragmentPageTitle = fragmentPageTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFragmentPageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFragmentPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; attaching happens through addView below, which needs
    // a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_fragment_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFragmentPageBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is updated before each lookup so that, after a break from this block, it names the view
    // that was not found.
    missingId: {
      id = R.id.addButton;
      TextView addButton = ViewBindings.findChildViewById(rootView, id);
      if (addButton == null) {
        break missingId;
      }

      id = R.id.backButton;
      TextView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.fragmentPageHost;
      FragmentContainerView fragmentPageHost = ViewBindings.findChildViewById(rootView, id);
      if (fragmentPageHost == null) {
        break missingId;
      }

      // Cast rather than looked up, because findChildViewById searches only descendants; a root
      // that is not a LinearLayout throws ClassCastException here.
      LinearLayout fragmentPageRoot = (LinearLayout) rootView;

      id = R.id.fragmentPageTitle;
      TextView fragmentPageTitle = ViewBindings.findChildViewById(rootView, id);
      if (fragmentPageTitle == null) {
        break missingId;
      }

      return new ActivityFragmentPageBinding((LinearLayout) rootView, addButton, backButton,
          fragmentPageHost, fragmentPageRoot, fragmentPageTitle);
    }
    // Expands the failed id to a full name such as com.cyrotor.secretary:id/addButton for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
