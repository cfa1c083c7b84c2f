/*
 * Binds the activity_life_page layout, whose LinearLayout root is exposed alongside eighteen child
 * views and one nested binding as final fields. The inflate overloads create the tree, and bind
 * resolves every id in the order the fields are declared, failing on the first one missing.
 * pageLoading is the exception to plain lookup: the found view is passed to
 * ViewPageLoadingLineBinding.bind, and the resulting nested binding is what gets stored. The root
 * is cast and stored twice, as rootView and pageRoot. Because instances come only from bind, every
 * field is non-null once a binding exists.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

public final class ActivityLifePageBinding implements ViewBinding {
  /**
   * Same object as pageRoot; returned by getRoot to satisfy ViewBinding.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView actionButton;

  @NonNull
  public final TextView backButton;

  @NonNull
  public final ScrollView detailScroll;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final Button historyDeleteSelected;

  @NonNull
  public final Button historySelectAll;

  @NonNull
  public final LinearLayout historySelectionBar;

  @NonNull
  public final TextView historySelectionCount;

  @NonNull
  public final TextView pageFilterFirst;

  @NonNull
  public final TextView pageFilterSecond;

  @NonNull
  public final TextView pageFilterThird;

  @NonNull
  public final LinearLayout pageFilters;

  @NonNull
  public final LinearLayout pageList;

  /**
   * Typed as the nested binding, not a View, so code reaches the included layout's parts through
   * this object.
   */
  @NonNull
  public final ViewPageLoadingLineBinding pageLoading;

  @NonNull
  public final ImageButton pageMore;

  /**
   * Identical to rootView; bind fills it with a cast rather than an id lookup.
   */
  @NonNull
  public final LinearLayout pageRoot;

  @NonNull
  public final TextView pageTitle;

  @NonNull
  public final FrameLayout searchBar;

  @NonNull
  public final EditText searchInput;

  @NonNull
  public final ImageButton searchVoice;

  /**
   * Takes the already-built nested binding for pageLoading, so bind must finish that child binding
   * before it calls this constructor.
   */
  private ActivityLifePageBinding(@NonNull LinearLayout rootView, @NonNull TextView actionButton,
      @NonNull TextView backButton, @NonNull ScrollView detailScroll, @NonNull TextView emptyText,
      @NonNull Button historyDeleteSelected, @NonNull Button historySelectAll,
      @NonNull LinearLayout historySelectionBar, @NonNull TextView historySelectionCount,
      @NonNull TextView pageFilterFirst, @NonNull TextView pageFilterSecond,
      @NonNull TextView pageFilterThird, @NonNull LinearLayout pageFilters,
      @NonNull LinearLayout pageList, @NonNull ViewPageLoadingLineBinding pageLoading,
      @NonNull ImageButton pageMore, @NonNull LinearLayout pageRoot, @NonNull TextView pageTitle,
      @NonNull FrameLayout searchBar, @NonNull EditText searchInput,
      @NonNull ImageButton searchVoice) {
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.backButton = backButton;
    this.detailScroll = detailScroll;
    this.emptyText = emptyText;
    this.historyDeleteSelected = historyDeleteSelected;
    this.historySelectAll = historySelectAll;
    this.historySelectionBar = historySelectionBar;
    this.historySelectionCount = historySelectionCount;
    this.pageFilterFirst = pageFilterFirst;
    this.pageFilterSecond = pageFilterSecond;
    this.pageFilterThird = pageFilterThird;
    this.pageFilters = pageFilters;
    this.pageList = pageList;
    this.pageLoading = pageLoading;
    this.pageMore = pageMore;
    this.pageRoot = pageRoot;
    this.pageTitle = pageTitle;
    this.searchBar = searchBar;
    this.searchInput = searchInput;
    this.searchVoice = searchVoice;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLifePageBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root's XML layout params are not applied until a container adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLifePageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the inflater returns this layout's root, not the parent; the parent only
    // supplies layout params, and attaching happens in the next step.
    View root = inflater.inflate(R.layout.activity_life_page, parent, false);
    // attachToParent true needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLifePageBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup sets id first, so a null result breaks out with id naming the missing view;
    // every lookup after it, and the constructor, are skipped.
    missingId: {
      id = R.id.actionButton;
      TextView actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.backButton;
      TextView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.detailScroll;
      ScrollView detailScroll = ViewBindings.findChildViewById(rootView, id);
      if (detailScroll == null) {
        break missingId;
      }

      id = R.id.emptyText;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.historyDeleteSelected;
      Button historyDeleteSelected = ViewBindings.findChildViewById(rootView, id);
      if (historyDeleteSelected == null) {
        break missingId;
      }

      id = R.id.historySelectAll;
      Button historySelectAll = ViewBindings.findChildViewById(rootView, id);
      if (historySelectAll == null) {
        break missingId;
      }

      id = R.id.historySelectionBar;
      LinearLayout historySelectionBar = ViewBindings.findChildViewById(rootView, id);
      if (historySelectionBar == null) {
        break missingId;
      }

      id = R.id.historySelectionCount;
      TextView historySelectionCount = ViewBindings.findChildViewById(rootView, id);
      if (historySelectionCount == null) {
        break missingId;
      }

      id = R.id.pageFilterFirst;
      TextView pageFilterFirst = ViewBindings.findChildViewById(rootView, id);
      if (pageFilterFirst == null) {
        break missingId;
      }

      id = R.id.pageFilterSecond;
      TextView pageFilterSecond = ViewBindings.findChildViewById(rootView, id);
      if (pageFilterSecond == null) {
        break missingId;
      }

      id = R.id.pageFilterThird;
      TextView pageFilterThird = ViewBindings.findChildViewById(rootView, id);
      if (pageFilterThird == null) {
        break missingId;
      }

      id = R.id.pageFilters;
      LinearLayout pageFilters = ViewBindings.findChildViewById(rootView, id);
      if (pageFilters == null) {
        break missingId;
      }

      id = R.id.pageList;
      LinearLayout pageList = ViewBindings.findChildViewById(rootView, id);
      if (pageList == null) {
        break missingId;
      }

      // Found as a plain View; typed access to the included layout comes from the nested bind call
      // that follows.
      id = R.id.pageLoading;
      View pageLoading = ViewBindings.findChildViewById(rootView, id);
      if (pageLoading == null) {
        break missingId;
      }
      // Runs before the remaining lookups. Any exception from the nested bind propagates directly
      // and bypasses the missing-id message below, while id still holds pageLoading at that
      // moment.
      ViewPageLoadingLineBinding binding_pageLoading = ViewPageLoadingLineBinding.bind(pageLoading);

      id = R.id.pageMore;
      ImageButton pageMore = ViewBindings.findChildViewById(rootView, id);
      if (pageMore == null) {
        break missingId;
      }

      // Cast, not looked up, between pageMore and pageTitle; a root of another type throws
      // ClassCastException here, so the four lookups after it never run.
      LinearLayout pageRoot = (LinearLayout) rootView;

      id = R.id.pageTitle;
      TextView pageTitle = ViewBindings.findChildViewById(rootView, id);
      if (pageTitle == null) {
        break missingId;
      }

      id = R.id.searchBar;
      FrameLayout searchBar = ViewBindings.findChildViewById(rootView, id);
      if (searchBar == null) {
        break missingId;
      }

      id = R.id.searchInput;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.searchVoice;
      ImageButton searchVoice = ViewBindings.findChildViewById(rootView, id);
      if (searchVoice == null) {
        break missingId;
      }

      // The constructor receives the nested binding_pageLoading, not the raw pageLoading view.
      return new ActivityLifePageBinding((LinearLayout) rootView, actionButton, backButton,
          detailScroll, emptyText, historyDeleteSelected, historySelectAll, historySelectionBar,
          historySelectionCount, pageFilterFirst, pageFilterSecond, pageFilterThird, pageFilters,
          pageList, binding_pageLoading, pageMore, pageRoot, pageTitle, searchBar, searchInput,
          searchVoice);
    }
    // Turns the int left by the break into its resource name for the message; a layout lacking
    // searchVoice, for example, yields a message ending in id/searchVoice.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception instead of a null return, so a failed bind stops at this point and
    // never produces a partly empty binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
