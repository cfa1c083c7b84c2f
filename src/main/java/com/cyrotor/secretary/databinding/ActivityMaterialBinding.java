/*
 * Holds typed references to the views of the activity_material layout so callers reach them
 * without repeated lookups. Either inflate method builds the view tree and passes its root to
 * bind, which can also be called on a tree inflated elsewhere. bind looks up each required child
 * by ID and hands them all to the private constructor. The first child that cannot be found stops
 * the lookups with a NullPointerException naming that ID. The views sit in final fields, so each
 * binding stays tied to the one tree it was built from.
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

public final class ActivityMaterialBinding implements ViewBinding {
  /**
   * Root of the bound tree. The same object is also exposed publicly as materialRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView backButton;

  @NonNull
  public final TextView headerTitle;

  @NonNull
  public final TextView importButton;

  @NonNull
  public final TextView materialDeleteSelected;

  @NonNull
  public final LinearLayout materialList;

  /**
   * This field is not found by ID. bind fills it with the root view itself, cast to LinearLayout,
   * so it is the same object that getRoot returns.
   */
  @NonNull
  public final LinearLayout materialRoot;

  @NonNull
  public final ScrollView materialScroll;

  @NonNull
  public final EditText materialSearch;

  @NonNull
  public final FrameLayout materialSearchBar;

  @NonNull
  public final ImageButton materialSearchVoice;

  @NonNull
  public final TextView materialSelectAll;

  @NonNull
  public final LinearLayout materialSelectionBar;

  @NonNull
  public final TextView materialSelectionCount;

  @NonNull
  public final TextView materialState;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null
   * before it is stored.
   */
  private ActivityMaterialBinding(@NonNull LinearLayout rootView, @NonNull TextView backButton,
      @NonNull TextView headerTitle, @NonNull TextView importButton,
      @NonNull TextView materialDeleteSelected, @NonNull LinearLayout materialList,
      @NonNull LinearLayout materialRoot, @NonNull ScrollView materialScroll,
      @NonNull EditText materialSearch, @NonNull FrameLayout materialSearchBar,
      @NonNull ImageButton materialSearchVoice, @NonNull TextView materialSelectAll,
      @NonNull LinearLayout materialSelectionBar, @NonNull TextView materialSelectionCount,
      @NonNull TextView materialState) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.headerTitle = headerTitle;
    this.importButton = importButton;
    this.materialDeleteSelected = materialDeleteSelected;
    this.materialList = materialList;
    this.materialRoot = materialRoot;
    this.materialScroll = materialScroll;
    this.materialSearch = materialSearch;
    this.materialSearchBar = materialSearchBar;
    this.materialSearchVoice = materialSearchVoice;
    this.materialSelectAll = materialSelectAll;
    this.materialSelectionBar = materialSelectionBar;
    this.materialSelectionCount = materialSelectionCount;
    this.materialState = materialState;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the view every field was found under. Callers show the bound views by displaying
    // this root, for example through setContentView.
    return rootView;
  }

  @NonNull
  public static ActivityMaterialBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to build LayoutParams for the root from, and
    // the view is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMaterialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching. The inflater then returns the layout's
    // own root rather than the parent, and that root is what bind needs. A non-null parent here
    // only supplies the root's LayoutParams.
    View root = inflater.inflate(R.layout.activity_material, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMaterialBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its ID in id before the lookup, so a break leaves id holding exactly the
    // missing view's ID. Lookups run in alphabetical order of the ID names and stop at the first
    // miss. For example, if materialList is absent, the four earlier views were found, id equals
    // R.id.materialList, and the later views are never searched.
    missingId: {
      id = R.id.backButton;
      TextView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.headerTitle;
      TextView headerTitle = ViewBindings.findChildViewById(rootView, id);
      if (headerTitle == null) {
        break missingId;
      }

      id = R.id.importButton;
      TextView importButton = ViewBindings.findChildViewById(rootView, id);
      if (importButton == null) {
        break missingId;
      }

      id = R.id.materialDeleteSelected;
      TextView materialDeleteSelected = ViewBindings.findChildViewById(rootView, id);
      if (materialDeleteSelected == null) {
        break missingId;
      }

      id = R.id.materialList;
      LinearLayout materialList = ViewBindings.findChildViewById(rootView, id);
      if (materialList == null) {
        break missingId;
      }

      // The root is cast in its alphabetical slot, not looked up. A root that is not a
      // LinearLayout throws ClassCastException here, unless one of the five earlier lookups has
      // already failed.
      LinearLayout materialRoot = (LinearLayout) rootView;

      id = R.id.materialScroll;
      ScrollView materialScroll = ViewBindings.findChildViewById(rootView, id);
      if (materialScroll == null) {
        break missingId;
      }

      id = R.id.materialSearch;
      EditText materialSearch = ViewBindings.findChildViewById(rootView, id);
      if (materialSearch == null) {
        break missingId;
      }

      id = R.id.materialSearchBar;
      FrameLayout materialSearchBar = ViewBindings.findChildViewById(rootView, id);
      if (materialSearchBar == null) {
        break missingId;
      }

      id = R.id.materialSearchVoice;
      ImageButton materialSearchVoice = ViewBindings.findChildViewById(rootView, id);
      if (materialSearchVoice == null) {
        break missingId;
      }

      id = R.id.materialSelectAll;
      TextView materialSelectAll = ViewBindings.findChildViewById(rootView, id);
      if (materialSelectAll == null) {
        break missingId;
      }

      id = R.id.materialSelectionBar;
      LinearLayout materialSelectionBar = ViewBindings.findChildViewById(rootView, id);
      if (materialSelectionBar == null) {
        break missingId;
      }

      id = R.id.materialSelectionCount;
      TextView materialSelectionCount = ViewBindings.findChildViewById(rootView, id);
      if (materialSelectionCount == null) {
        break missingId;
      }

      id = R.id.materialState;
      TextView materialState = ViewBindings.findChildViewById(rootView, id);
      if (materialState == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups succeeded, so every argument is non-null. The root
      // is cast again for the private rootView field.
      return new ActivityMaterialBinding((LinearLayout) rootView, backButton, headerTitle,
          importButton, materialDeleteSelected, materialList, materialRoot, materialScroll,
          materialSearch, materialSearchBar, materialSearchVoice, materialSelectAll,
          materialSelectionBar, materialSelectionCount, materialState);
    }
    // Gives the full resource name, e.g. "com.cyrotor.secretary:id/materialState", so the message
    // says which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    // A layout missing any required ID therefore fails when bind runs, not later when a field is
    // used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
