/*
 * Gives the fragment_me screen typed access to its ScrollView root and twelve descendants: seven
 * LinearLayouts and five TextViews. It also exposes the root a second time as meRoot. Both inflate
 * overloads end in bind. bind resolves the twelve descendants by ID in declaration order and
 * builds the holder only if all are present. Otherwise it throws with the name of the first
 * missing ID. Every field is final and non-null once an instance exists, so callers never
 * null-check them.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

/**
 * This is the backing binding class for the fragment_me
 * layout resource file.
 */
public final class FragmentMeBinding implements ViewBinding {
  /**
   * Backs getRoot; meRoot refers to the same ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout appGroup;

  @NonNull
  public final LinearLayout invitationEntry;

  @NonNull
  public final LinearLayout knowList;

  @NonNull
  public final TextView meLoadError;

  /**
   * Not a descendant: the root view carries this ID, so this field is the same object as rootView.
   */
  @NonNull
  public final ScrollView meRoot;

  @NonNull
  public final LinearLayout membershipCard;

  @NonNull
  public final TextView membershipSubtitle;

  @NonNull
  public final TextView membershipTitle;

  @NonNull
  public final TextView profileAvatar;

  @NonNull
  public final LinearLayout profileCard;

  @NonNull
  public final TextView profileName;

  @NonNull
  public final LinearLayout recordGroup;

  @NonNull
  public final LinearLayout reviewGroup;

  /**
   * Private, so bind is the only way to create an instance. Arguments arrive in the same order the
   * fields are declared.
   */
  private FragmentMeBinding(@NonNull ScrollView rootView, @NonNull LinearLayout appGroup,
      @NonNull LinearLayout invitationEntry, @NonNull LinearLayout knowList,
      @NonNull TextView meLoadError, @NonNull ScrollView meRoot,
      @NonNull LinearLayout membershipCard, @NonNull TextView membershipSubtitle,
      @NonNull TextView membershipTitle, @NonNull TextView profileAvatar,
      @NonNull LinearLayout profileCard, @NonNull TextView profileName,
      @NonNull LinearLayout recordGroup, @NonNull LinearLayout reviewGroup) {
    this.rootView = rootView;
    this.appGroup = appGroup;
    this.invitationEntry = invitationEntry;
    this.knowList = knowList;
    this.meLoadError = meLoadError;
    this.meRoot = meRoot;
    this.membershipCard = membershipCard;
    this.membershipSubtitle = membershipSubtitle;
    this.membershipTitle = membershipTitle;
    this.profileAvatar = profileAvatar;
    this.profileCard = profileCard;
    this.profileName = profileName;
    this.recordGroup = recordGroup;
    this.reviewGroup = reviewGroup;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with a null parent and no attachment, so the root has no container-derived layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches. A supplied parent only determines the root's layout params.
    // attachToParent true then attaches with addView, which requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_me, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMeBinding bind(@NonNull View rootView) {
    int id;
    // Each check that finds null breaks out with id still holding the ID it searched. The throw
    // below therefore names only the first absent view, and the remaining lookups are skipped.
    missingId: {
      id = R.id.appGroup;
      LinearLayout appGroup = ViewBindings.findChildViewById(rootView, id);
      if (appGroup == null) {
        break missingId;
      }

      id = R.id.invitationEntry;
      LinearLayout invitationEntry = ViewBindings.findChildViewById(rootView, id);
      if (invitationEntry == null) {
        break missingId;
      }

      id = R.id.knowList;
      LinearLayout knowList = ViewBindings.findChildViewById(rootView, id);
      if (knowList == null) {
        break missingId;
      }

      // findChildViewById is generic, so a view with this ID that is not a TextView throws
      // ClassCastException rather than reaching the break.
      id = R.id.meLoadError;
      TextView meLoadError = ViewBindings.findChildViewById(rootView, id);
      if (meLoadError == null) {
        break missingId;
      }

      // Taken from the root by cast, not by lookup. id still holds R.id.meLoadError here, and a
      // root of another type fails with ClassCastException, not the missing-view message.
      ScrollView meRoot = (ScrollView) rootView;

      id = R.id.membershipCard;
      LinearLayout membershipCard = ViewBindings.findChildViewById(rootView, id);
      if (membershipCard == null) {
        break missingId;
      }

      id = R.id.membershipSubtitle;
      TextView membershipSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (membershipSubtitle == null) {
        break missingId;
      }

      id = R.id.membershipTitle;
      TextView membershipTitle = ViewBindings.findChildViewById(rootView, id);
      if (membershipTitle == null) {
        break missingId;
      }

      id = R.id.profileAvatar;
      TextView profileAvatar = ViewBindings.findChildViewById(rootView, id);
      if (profileAvatar == null) {
        break missingId;
      }

      id = R.id.profileCard;
      LinearLayout profileCard = ViewBindings.findChildViewById(rootView, id);
      if (profileCard == null) {
        break missingId;
      }

      id = R.id.profileName;
      TextView profileName = ViewBindings.findChildViewById(rootView, id);
      if (profileName == null) {
        break missingId;
      }

      id = R.id.recordGroup;
      LinearLayout recordGroup = ViewBindings.findChildViewById(rootView, id);
      if (recordGroup == null) {
        break missingId;
      }

      id = R.id.reviewGroup;
      LinearLayout reviewGroup = ViewBindings.findChildViewById(rootView, id);
      if (reviewGroup == null) {
        break missingId;
      }

      // Reached only after all twelve lookups succeed. The root is cast a second time for
      // rootView; it is the same ScrollView passed as meRoot.
      return new FragmentMeBinding((ScrollView) rootView, appGroup, invitationEntry, knowList,
          meLoadError, meRoot, membershipCard, membershipSubtitle, membershipTitle, profileAvatar,
          profileCard, profileName, recordGroup, reviewGroup);
    }
    // Runs only after a break. If, for example, profileCard is absent, every earlier lookup
    // succeeded and the message ends with the resource name of R.id.profileCard.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
