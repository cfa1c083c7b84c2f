/*
 * Gives typed access to the views of the home screen layout, so callers reach each child through a
 * final field instead of repeated lookups. The two inflate methods inflate R.layout.activity_home
 * and pass the root to bind. bind finds each required child by id, wraps the four nav entries in
 * nested ItemHomeNavBinding objects, and calls the private constructor only once every lookup has
 * succeeded. If any child is absent, bind throws a NullPointerException naming that id, so the
 * layout's ids and view classes must stay in step with the fields here.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.ui.SecretaryMicrophone;

public final class ActivityHomeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout contentHost;

  @NonNull
  public final View conversationScrim;

  @NonNull
  public final ImageButton homeAction;

  @NonNull
  public final ImageButton homeArchive;

  @NonNull
  public final LinearLayout homeContent;

  @NonNull
  public final ImageButton homeEnrich;

  @NonNull
  public final LinearLayout homeHeader;

  @NonNull
  public final LinearLayout homeNav;

  @NonNull
  public final ImageButton homeQuietMode;

  @NonNull
  public final TextView homeQuietStatus;

  @NonNull
  public final LinearLayout homeReminderActions;

  @NonNull
  public final ImageButton homeRinging;

  /**
   * Not found by a child lookup: bind casts the root view itself, so homeRoot and getRoot() refer
   * to one FrameLayout.
   */
  @NonNull
  public final FrameLayout homeRoot;

  @NonNull
  public final ImageButton homeSchedule;

  @NonNull
  public final TextView homeTitle;

  @NonNull
  public final LinearLayout homeTitleBlock;

  @NonNull
  public final ImageButton homeToolSwitch;

  /**
   * Held as nested bindings rather than raw views, so the views inside each included nav item are
   * reached through the ItemHomeNavBinding fields.
   */
  @NonNull
  public final ItemHomeNavBinding navMe;

  @NonNull
  public final ItemHomeNavBinding navPeople;

  @NonNull
  public final ItemHomeNavBinding navToday;

  @NonNull
  public final ItemHomeNavBinding navTools;

  @NonNull
  public final ImageButton panelClose;

  @NonNull
  public final ImageButton panelHistory;

  @NonNull
  public final ImageButton panelNewConversation;

  /**
   * Typed as the app's own SecretaryMicrophone view; if a different view class sits at this id,
   * the generic lookup in bind fails with a ClassCastException when it assigns the result.
   */
  @NonNull
  public final SecretaryMicrophone secretaryDock;

  @NonNull
  public final FrameLayout secretaryDragHandle;

  @NonNull
  public final LinearLayout secretaryHandle;

  @NonNull
  public final LinearLayout secretaryPanel;

  @NonNull
  public final FrameLayout secretaryPanelHost;

  @NonNull
  public final TextView secretaryPanelTitle;

  @NonNull
  public final FrameLayout stage;

  @NonNull
  public final LinearLayout todayTitleAction;

  /**
   * Private, so an instance exists only after bind has found every view; at that point none of the
   * arguments can be null.
   */
  private ActivityHomeBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout contentHost,
      @NonNull View conversationScrim, @NonNull ImageButton homeAction,
      @NonNull ImageButton homeArchive, @NonNull LinearLayout homeContent,
      @NonNull ImageButton homeEnrich, @NonNull LinearLayout homeHeader,
      @NonNull LinearLayout homeNav, @NonNull ImageButton homeQuietMode,
      @NonNull TextView homeQuietStatus, @NonNull LinearLayout homeReminderActions,
      @NonNull ImageButton homeRinging, @NonNull FrameLayout homeRoot,
      @NonNull ImageButton homeSchedule, @NonNull TextView homeTitle,
      @NonNull LinearLayout homeTitleBlock, @NonNull ImageButton homeToolSwitch,
      @NonNull ItemHomeNavBinding navMe, @NonNull ItemHomeNavBinding navPeople,
      @NonNull ItemHomeNavBinding navToday, @NonNull ItemHomeNavBinding navTools,
      @NonNull ImageButton panelClose, @NonNull ImageButton panelHistory,
      @NonNull ImageButton panelNewConversation, @NonNull SecretaryMicrophone secretaryDock,
      @NonNull FrameLayout secretaryDragHandle, @NonNull LinearLayout secretaryHandle,
      @NonNull LinearLayout secretaryPanel, @NonNull FrameLayout secretaryPanelHost,
      @NonNull TextView secretaryPanelTitle, @NonNull FrameLayout stage,
      @NonNull LinearLayout todayTitleAction) {
    this.rootView = rootView;
    this.contentHost = contentHost;
    this.conversationScrim = conversationScrim;
    this.homeAction = homeAction;
    this.homeArchive = homeArchive;
    this.homeContent = homeContent;
    this.homeEnrich = homeEnrich;
    this.homeHeader = homeHeader;
    this.homeNav = homeNav;
    this.homeQuietMode = homeQuietMode;
    this.homeQuietStatus = homeQuietStatus;
    this.homeReminderActions = homeReminderActions;
    this.homeRinging = homeRinging;
    this.homeRoot = homeRoot;
    this.homeSchedule = homeSchedule;
    this.homeTitle = homeTitle;
    this.homeTitleBlock = homeTitleBlock;
    this.homeToolSwitch = homeToolSwitch;
    this.navMe = navMe;
    this.navPeople = navPeople;
    this.navToday = navToday;
    this.navTools = navTools;
    this.panelClose = panelClose;
    this.panelHistory = panelHistory;
    this.panelNewConversation = panelNewConversation;
    this.secretaryDock = secretaryDock;
    this.secretaryDragHandle = secretaryDragHandle;
    this.secretaryHandle = secretaryHandle;
    this.secretaryPanel = secretaryPanel;
    this.secretaryPanelHost = secretaryPanelHost;
    this.secretaryPanelTitle = secretaryPanelTitle;
    this.stage = stage;
    this.todayTitleAction = todayTitleAction;
  }

  /**
   * Returns the FrameLayout the binding was built from, which is the view to hand to
   * setContentView or to add to a container.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflater has nothing to resolve the root's XML layout parameters against,
   * so they are dropped.
   */
  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, or addView throws a
   * NullPointerException. A parent given without attaching still lets the inflater build the
   * root's layout params from it.
   */
  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, so root stays the layout's own top view rather than
    // the parent, and bind receives the FrameLayout it casts.
    View root = inflater.inflate(R.layout.activity_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view already inflated from activity_home, and rootView must be a FrameLayout or
   * the casts below throw ClassCastException. Lookups run in alphabetical order of id name and
   * stop at the first failure, so only that id is reported: if both homeTitle and stage were
   * absent, the message names homeTitle.
   */
  @NonNull
  public static ActivityHomeBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id set, for the error below.
    int id;
    missingId: {
      id = R.id.contentHost;
      // findChildViewById searches below rootView but skips rootView itself, which is why the
      // root's own id is handled by a cast further down rather than a lookup.
      FrameLayout contentHost = ViewBindings.findChildViewById(rootView, id);
      if (contentHost == null) {
        break missingId;
      }

      id = R.id.conversationScrim;
      View conversationScrim = ViewBindings.findChildViewById(rootView, id);
      if (conversationScrim == null) {
        break missingId;
      }

      id = R.id.homeAction;
      ImageButton homeAction = ViewBindings.findChildViewById(rootView, id);
      if (homeAction == null) {
        break missingId;
      }

      id = R.id.homeArchive;
      ImageButton homeArchive = ViewBindings.findChildViewById(rootView, id);
      if (homeArchive == null) {
        break missingId;
      }

      id = R.id.homeContent;
      LinearLayout homeContent = ViewBindings.findChildViewById(rootView, id);
      if (homeContent == null) {
        break missingId;
      }

      id = R.id.homeEnrich;
      ImageButton homeEnrich = ViewBindings.findChildViewById(rootView, id);
      if (homeEnrich == null) {
        break missingId;
      }

      id = R.id.homeHeader;
      LinearLayout homeHeader = ViewBindings.findChildViewById(rootView, id);
      if (homeHeader == null) {
        break missingId;
      }

      id = R.id.homeNav;
      LinearLayout homeNav = ViewBindings.findChildViewById(rootView, id);
      if (homeNav == null) {
        break missingId;
      }

      id = R.id.homeQuietMode;
      ImageButton homeQuietMode = ViewBindings.findChildViewById(rootView, id);
      if (homeQuietMode == null) {
        break missingId;
      }

      id = R.id.homeQuietStatus;
      TextView homeQuietStatus = ViewBindings.findChildViewById(rootView, id);
      if (homeQuietStatus == null) {
        break missingId;
      }

      id = R.id.homeReminderActions;
      LinearLayout homeReminderActions = ViewBindings.findChildViewById(rootView, id);
      if (homeReminderActions == null) {
        break missingId;
      }

      id = R.id.homeRinging;
      ImageButton homeRinging = ViewBindings.findChildViewById(rootView, id);
      if (homeRinging == null) {
        break missingId;
      }

      // The root carries this id, so it is taken directly; no null check is needed because bind's
      // parameter is non-null.
      FrameLayout homeRoot = (FrameLayout) rootView;

      id = R.id.homeSchedule;
      ImageButton homeSchedule = ViewBindings.findChildViewById(rootView, id);
      if (homeSchedule == null) {
        break missingId;
      }

      id = R.id.homeTitle;
      TextView homeTitle = ViewBindings.findChildViewById(rootView, id);
      if (homeTitle == null) {
        break missingId;
      }

      id = R.id.homeTitleBlock;
      LinearLayout homeTitleBlock = ViewBindings.findChildViewById(rootView, id);
      if (homeTitleBlock == null) {
        break missingId;
      }

      id = R.id.homeToolSwitch;
      ImageButton homeToolSwitch = ViewBindings.findChildViewById(rootView, id);
      if (homeToolSwitch == null) {
        break missingId;
      }

      id = R.id.navMe;
      View navMe = ViewBindings.findChildViewById(rootView, id);
      if (navMe == null) {
        break missingId;
      }
      // The found view becomes the root of a nested ItemHomeNavBinding; the same step repeats for
      // the People, Today and Tools entries below.
      ItemHomeNavBinding binding_navMe = ItemHomeNavBinding.bind(navMe);

      id = R.id.navPeople;
      View navPeople = ViewBindings.findChildViewById(rootView, id);
      if (navPeople == null) {
        break missingId;
      }
      ItemHomeNavBinding binding_navPeople = ItemHomeNavBinding.bind(navPeople);

      id = R.id.navToday;
      View navToday = ViewBindings.findChildViewById(rootView, id);
      if (navToday == null) {
        break missingId;
      }
      ItemHomeNavBinding binding_navToday = ItemHomeNavBinding.bind(navToday);

      id = R.id.navTools;
      View navTools = ViewBindings.findChildViewById(rootView, id);
      if (navTools == null) {
        break missingId;
      }
      ItemHomeNavBinding binding_navTools = ItemHomeNavBinding.bind(navTools);

      id = R.id.panelClose;
      ImageButton panelClose = ViewBindings.findChildViewById(rootView, id);
      if (panelClose == null) {
        break missingId;
      }

      id = R.id.panelHistory;
      ImageButton panelHistory = ViewBindings.findChildViewById(rootView, id);
      if (panelHistory == null) {
        break missingId;
      }

      id = R.id.panelNewConversation;
      ImageButton panelNewConversation = ViewBindings.findChildViewById(rootView, id);
      if (panelNewConversation == null) {
        break missingId;
      }

      id = R.id.secretaryDock;
      SecretaryMicrophone secretaryDock = ViewBindings.findChildViewById(rootView, id);
      if (secretaryDock == null) {
        break missingId;
      }

      id = R.id.secretaryDragHandle;
      FrameLayout secretaryDragHandle = ViewBindings.findChildViewById(rootView, id);
      if (secretaryDragHandle == null) {
        break missingId;
      }

      id = R.id.secretaryHandle;
      LinearLayout secretaryHandle = ViewBindings.findChildViewById(rootView, id);
      if (secretaryHandle == null) {
        break missingId;
      }

      id = R.id.secretaryPanel;
      LinearLayout secretaryPanel = ViewBindings.findChildViewById(rootView, id);
      if (secretaryPanel == null) {
        break missingId;
      }

      id = R.id.secretaryPanelHost;
      FrameLayout secretaryPanelHost = ViewBindings.findChildViewById(rootView, id);
      if (secretaryPanelHost == null) {
        break missingId;
      }

      id = R.id.secretaryPanelTitle;
      TextView secretaryPanelTitle = ViewBindings.findChildViewById(rootView, id);
      if (secretaryPanelTitle == null) {
        break missingId;
      }

      id = R.id.stage;
      FrameLayout stage = ViewBindings.findChildViewById(rootView, id);
      if (stage == null) {
        break missingId;
      }

      id = R.id.todayTitleAction;
      LinearLayout todayTitleAction = ViewBindings.findChildViewById(rootView, id);
      if (todayTitleAction == null) {
        break missingId;
      }

      // Reached only when no lookup above broke out of the block; rootView appears twice, once as
      // the private root and once as homeRoot.
      return new ActivityHomeBinding((FrameLayout) rootView, contentHost, conversationScrim,
          homeAction, homeArchive, homeContent, homeEnrich, homeHeader, homeNav, homeQuietMode,
          homeQuietStatus, homeReminderActions, homeRinging, homeRoot, homeSchedule, homeTitle,
          homeTitleBlock, homeToolSwitch, binding_navMe, binding_navPeople, binding_navToday,
          binding_navTools, panelClose, panelHistory, panelNewConversation, secretaryDock,
          secretaryDragHandle, secretaryHandle, secretaryPanel, secretaryPanelHost,
          secretaryPanelTitle, stage, todayTitleAction);
    }
    // getResourceName turns the int id left by the failed lookup into its full package:type/name
    // form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // The binding throws rather than returning null, so a caller never receives one with some
    // fields unset.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
