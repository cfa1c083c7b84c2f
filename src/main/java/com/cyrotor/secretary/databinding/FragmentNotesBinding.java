/*
 * Gives typed, non-null access to the views of the fragment_notes layout. Either inflate overload
 * inflates the layout and passes the root to bind. bind looks up each required child id in a fixed
 * order and builds the immutable binding through the private constructor. The first id that is not
 * found ends the lookup with a NullPointerException that names it. Callers then reach the views
 * through the public final fields and reach the FrameLayout root through getRoot.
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

public final class FragmentNotesBinding implements ViewBinding {
  /**
   * Root of the inflated layout, handed out only by getRoot; every public field below is a
   * descendant that bind found beneath it.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout notesEmpty;

  @NonNull
  public final LinearLayout notesError;

  @NonNull
  public final LinearLayout notesList;

  @NonNull
  public final TextView notesLoadState;

  /**
   * A ScrollView found among the root's descendants, so it is a different view from the
   * FrameLayout held in rootView.
   */
  @NonNull
  public final ScrollView notesRoot;

  @NonNull
  public final EditText notesSearch;

  @NonNull
  public final FrameLayout notesSearchBar;

  @NonNull
  public final ImageButton notesSearchVoice;

  /**
   * Private, so instances exist only after bind has found every view; each field is final and is
   * assigned once here.
   */
  private FragmentNotesBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout notesEmpty,
      @NonNull LinearLayout notesError, @NonNull LinearLayout notesList,
      @NonNull TextView notesLoadState, @NonNull ScrollView notesRoot,
      @NonNull EditText notesSearch, @NonNull FrameLayout notesSearchBar,
      @NonNull ImageButton notesSearchVoice) {
    this.rootView = rootView;
    this.notesEmpty = notesEmpty;
    this.notesError = notesError;
    this.notesList = notesList;
    this.notesLoadState = notesLoadState;
    this.notesRoot = notesRoot;
    this.notesSearch = notesSearch;
    this.notesSearchBar = notesSearchBar;
    this.notesSearchVoice = notesSearchVoice;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNotesBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNotesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while always using false lets the inflater build the root's layout params
    // from parent without attaching it; addView attaches it afterwards when asked, so
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_notes, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNotesBinding bind(@NonNull View rootView) {
    // Each missing view breaks out of the block to report the id that was not found.
    int id;
    missingId: {
      id = R.id.notesEmpty;
      LinearLayout notesEmpty = ViewBindings.findChildViewById(rootView, id);
      if (notesEmpty == null) {
        break missingId;
      }

      id = R.id.notesError;
      LinearLayout notesError = ViewBindings.findChildViewById(rootView, id);
      if (notesError == null) {
        break missingId;
      }

      id = R.id.notesList;
      LinearLayout notesList = ViewBindings.findChildViewById(rootView, id);
      if (notesList == null) {
        break missingId;
      }

      id = R.id.notesLoadState;
      TextView notesLoadState = ViewBindings.findChildViewById(rootView, id);
      if (notesLoadState == null) {
        break missingId;
      }

      id = R.id.notesRoot;
      ScrollView notesRoot = ViewBindings.findChildViewById(rootView, id);
      if (notesRoot == null) {
        break missingId;
      }

      id = R.id.notesSearch;
      EditText notesSearch = ViewBindings.findChildViewById(rootView, id);
      if (notesSearch == null) {
        break missingId;
      }

      id = R.id.notesSearchBar;
      FrameLayout notesSearchBar = ViewBindings.findChildViewById(rootView, id);
      if (notesSearchBar == null) {
        break missingId;
      }

      id = R.id.notesSearchVoice;
      ImageButton notesSearchVoice = ViewBindings.findChildViewById(rootView, id);
      if (notesSearchVoice == null) {
        break missingId;
      }

      // This cast runs only after all eight children are found, so a root that is not a
      // FrameLayout throws ClassCastException here rather than the missing-view exception.
      return new FragmentNotesBinding((FrameLayout) rootView, notesEmpty, notesError, notesList,
          notesLoadState, notesRoot, notesSearch, notesSearchBar, notesSearchVoice);
    }
    // The message uses the resource name, such as com.cyrotor.secretary:id/notesList, instead of the
    // bare integer id.
    String missingId = rootView.getResources().getResourceName(id);
    // id is set just before each lookup, so after a break it holds the first missing id: with
    // notesEmpty found and notesError absent, it is R.id.notesError and the six later ids are
    // never checked.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
