/*
 * Gives typed, non-null access to the views of the fragment_people layout. The inflate overloads
 * inflate the layout and pass the root to bind, which looks up eleven child ids in turn. Once
 * every view is found, bind creates the binding through the private constructor. If any id is
 * absent, it throws a NullPointerException naming the first missing one. Callers use the final
 * fields for the views and getRoot for the FrameLayout that contains them.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

public final class FragmentPeopleBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot; it is the view bind received, cast to FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout contactsHead;

  @NonNull
  public final TextView contactsTitle;

  @NonNull
  public final TextView emptyAdd;

  @NonNull
  public final LinearLayout peopleEmpty;

  @NonNull
  public final LinearLayout peopleList;

  @NonNull
  public final ScrollView peopleScroll;

  @NonNull
  public final EditText peopleSearch;

  @NonNull
  public final FrameLayout peopleSearchBar;

  @NonNull
  public final ImageButton peopleSearchVoice;

  @NonNull
  public final LinearLayout watchBlock;

  @NonNull
  public final LinearLayout watchList;

  /**
   * Only bind calls this, after all eleven lookups succeed, so no field can be left null; the
   * views are stored as given and never reassigned.
   */
  private FragmentPeopleBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout contactsHead,
      @NonNull TextView contactsTitle, @NonNull TextView emptyAdd,
      @NonNull LinearLayout peopleEmpty, @NonNull LinearLayout peopleList,
      @NonNull ScrollView peopleScroll, @NonNull EditText peopleSearch,
      @NonNull FrameLayout peopleSearchBar, @NonNull ImageButton peopleSearchVoice,
      @NonNull LinearLayout watchBlock, @NonNull LinearLayout watchList) {
    this.rootView = rootView;
    this.contactsHead = contactsHead;
    this.contactsTitle = contactsTitle;
    this.emptyAdd = emptyAdd;
    this.peopleEmpty = peopleEmpty;
    this.peopleList = peopleList;
    this.peopleScroll = peopleScroll;
    this.peopleSearch = peopleSearch;
    this.peopleSearchBar = peopleSearchBar;
    this.peopleSearchVoice = peopleSearchVoice;
    this.watchBlock = watchBlock;
    this.watchList = watchList;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPeopleBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and false, giving an unattached root with no container layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPeopleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater sees parent only to derive layout params and never attaches; attaching is a
    // separate addView step, which needs parent to be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_people, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPeopleBinding bind(@NonNull View rootView) {
    // Each missing view breaks out of the block to report the id that was not found.
    int id;
    // Lookups run in alphabetical id order, from contactsHead to watchList, and this order decides
    // which id is reported when several views are missing at once.
    missingId: {
      id = R.id.contactsHead;
      // findChildViewById is generic, so assigning its result casts the view to the declared type;
      // a view that has the right id but an incompatible class throws ClassCastException instead
      // of breaking out.
      LinearLayout contactsHead = ViewBindings.findChildViewById(rootView, id);
      if (contactsHead == null) {
        break missingId;
      }

      id = R.id.contactsTitle;
      TextView contactsTitle = ViewBindings.findChildViewById(rootView, id);
      if (contactsTitle == null) {
        break missingId;
      }

      id = R.id.emptyAdd;
      TextView emptyAdd = ViewBindings.findChildViewById(rootView, id);
      if (emptyAdd == null) {
        break missingId;
      }

      id = R.id.peopleEmpty;
      LinearLayout peopleEmpty = ViewBindings.findChildViewById(rootView, id);
      if (peopleEmpty == null) {
        break missingId;
      }

      id = R.id.peopleList;
      LinearLayout peopleList = ViewBindings.findChildViewById(rootView, id);
      if (peopleList == null) {
        break missingId;
      }

      id = R.id.peopleScroll;
      ScrollView peopleScroll = ViewBindings.findChildViewById(rootView, id);
      if (peopleScroll == null) {
        break missingId;
      }

      id = R.id.peopleSearch;
      EditText peopleSearch = ViewBindings.findChildViewById(rootView, id);
      if (peopleSearch == null) {
        break missingId;
      }

      id = R.id.peopleSearchBar;
      FrameLayout peopleSearchBar = ViewBindings.findChildViewById(rootView, id);
      if (peopleSearchBar == null) {
        break missingId;
      }

      id = R.id.peopleSearchVoice;
      ImageButton peopleSearchVoice = ViewBindings.findChildViewById(rootView, id);
      if (peopleSearchVoice == null) {
        break missingId;
      }

      id = R.id.watchBlock;
      LinearLayout watchBlock = ViewBindings.findChildViewById(rootView, id);
      if (watchBlock == null) {
        break missingId;
      }

      id = R.id.watchList;
      LinearLayout watchList = ViewBindings.findChildViewById(rootView, id);
      if (watchList == null) {
        break missingId;
      }

      // The root is cast to FrameLayout only here, after every child lookup, so a wrong root type
      // surfaces as ClassCastException only when no id is missing.
      return new FragmentPeopleBinding((FrameLayout) rootView, contactsHead, contactsTitle,
          emptyAdd, peopleEmpty, peopleList, peopleScroll, peopleSearch, peopleSearchBar,
          peopleSearchVoice, watchBlock, watchList);
    }
    // getResourceName turns the integer id into a readable name such as
    // com.cyrotor.secretary:id/watchList for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    // Because id is reassigned before every lookup, it names the first failure: with contactsHead
    // through peopleSearchVoice present and watchBlock absent, the message names R.id.watchBlock
    // and watchList is never searched.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
