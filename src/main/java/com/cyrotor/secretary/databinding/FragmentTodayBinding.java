/*
 * Binds the views of the fragment_today layout, whose root is a ScrollView, to typed final fields
 * so callers can reach each view without repeated lookups. Either inflate overload inflates the
 * layout and hands the root to bind. bind looks up every required id in a fixed order, casts the
 * root itself to ScrollView, and wraps the todayLoading view in a nested
 * ViewPageLoadingLineBinding. An instance is built only when every id is found; the first missing
 * one aborts bind with a NullPointerException naming that resource. The object holds no other
 * state, and its fields are never reassigned after construction.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

public final class FragmentTodayBinding implements ViewBinding {
  /**
   * Root of the inflated layout, returned by getRoot; bind stores this same object again as
   * todayScroll.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Every public field is final and non-null once bind returns, because bind refuses to construct
   * the binding while any view is missing. Fields are declared alphabetically by id, which matches
   * both bind's lookup order and the constructor's parameter order.
   */
  @NonNull
  public final TextView briefingEmptyText;

  /**
   * LinearLayout fields like this one are containers; bind only checks that they exist and leaves
   * their children untouched.
   */
  @NonNull
  public final LinearLayout briefingList;

  @NonNull
  public final TextView decideBadge;

  @NonNull
  public final LinearLayout decideBlock;

  @NonNull
  public final LinearLayout decideBody;

  @NonNull
  public final ImageView decideExpand;

  @NonNull
  public final LinearLayout decideHead;

  @NonNull
  public final LinearLayout mustBlock;

  @NonNull
  public final LinearLayout mustBody;

  @NonNull
  public final LinearLayout mustHead;

  @NonNull
  public final TextView scheduleEmptyText;

  @NonNull
  public final LinearLayout scheduleList;

  @NonNull
  public final LinearLayout todayActiveLists;

  @NonNull
  public final ImageButton todayAddReminder;

  @NonNull
  public final TextView todayDate;

  /**
   * Held as a nested ViewPageLoadingLineBinding built from the view with id todayLoading rather
   * than as a plain View, so its inner views are reached through that binding.
   */
  @NonNull
  public final ViewPageLoadingLineBinding todayLoading;

  /**
   * Not looked up by id: bind assigns the root itself after casting it, so this field and rootView
   * are one object.
   */
  @NonNull
  public final ScrollView todayScroll;

  @NonNull
  public final LinearLayout todayUpcomingDates;

  @NonNull
  public final TextView tomorrowBadge;

  @NonNull
  public final LinearLayout tomorrowBlock;

  @NonNull
  public final LinearLayout tomorrowBody;

  @NonNull
  public final TextView tomorrowEmptyText;

  @NonNull
  public final ImageView tomorrowExpand;

  @NonNull
  public final LinearLayout tomorrowHead;

  @NonNull
  public final LinearLayout tomorrowList;

  @NonNull
  public final LinearLayout workbenchTipActions;

  @NonNull
  public final LinearLayout workbenchTipBadge;

  @NonNull
  public final TextView workbenchTipBody;

  @NonNull
  public final LinearLayout workbenchTipCard;

  @NonNull
  public final TextView workbenchTipDismiss;

  @NonNull
  public final TextView workbenchTipHeaderDismiss;

  @NonNull
  public final TextView workbenchTipPrimaryAction;

  @NonNull
  public final TextView workbenchTipTitle;

  /**
   * Private, so within this class the only caller is bind, which passes arguments only after every
   * lookup has succeeded. It just stores references, with todayLoading taking the nested binding
   * instead of the raw view.
   */
  private FragmentTodayBinding(@NonNull ScrollView rootView, @NonNull TextView briefingEmptyText,
      @NonNull LinearLayout briefingList, @NonNull TextView decideBadge,
      @NonNull LinearLayout decideBlock, @NonNull LinearLayout decideBody,
      @NonNull ImageView decideExpand, @NonNull LinearLayout decideHead,
      @NonNull LinearLayout mustBlock, @NonNull LinearLayout mustBody,
      @NonNull LinearLayout mustHead, @NonNull TextView scheduleEmptyText,
      @NonNull LinearLayout scheduleList, @NonNull LinearLayout todayActiveLists,
      @NonNull ImageButton todayAddReminder, @NonNull TextView todayDate,
      @NonNull ViewPageLoadingLineBinding todayLoading, @NonNull ScrollView todayScroll,
      @NonNull LinearLayout todayUpcomingDates, @NonNull TextView tomorrowBadge,
      @NonNull LinearLayout tomorrowBlock, @NonNull LinearLayout tomorrowBody,
      @NonNull TextView tomorrowEmptyText, @NonNull ImageView tomorrowExpand,
      @NonNull LinearLayout tomorrowHead, @NonNull LinearLayout tomorrowList,
      @NonNull LinearLayout workbenchTipActions, @NonNull LinearLayout workbenchTipBadge,
      @NonNull TextView workbenchTipBody, @NonNull LinearLayout workbenchTipCard,
      @NonNull TextView workbenchTipDismiss, @NonNull TextView workbenchTipHeaderDismiss,
      @NonNull TextView workbenchTipPrimaryAction, @NonNull TextView workbenchTipTitle) {
    this.rootView = rootView;
    this.briefingEmptyText = briefingEmptyText;
    this.briefingList = briefingList;
    this.decideBadge = decideBadge;
    this.decideBlock = decideBlock;
    this.decideBody = decideBody;
    this.decideExpand = decideExpand;
    this.decideHead = decideHead;
    this.mustBlock = mustBlock;
    this.mustBody = mustBody;
    this.mustHead = mustHead;
    this.scheduleEmptyText = scheduleEmptyText;
    this.scheduleList = scheduleList;
    this.todayActiveLists = todayActiveLists;
    this.todayAddReminder = todayAddReminder;
    this.todayDate = todayDate;
    this.todayLoading = todayLoading;
    this.todayScroll = todayScroll;
    this.todayUpcomingDates = todayUpcomingDates;
    this.tomorrowBadge = tomorrowBadge;
    this.tomorrowBlock = tomorrowBlock;
    this.tomorrowBody = tomorrowBody;
    this.tomorrowEmptyText = tomorrowEmptyText;
    this.tomorrowExpand = tomorrowExpand;
    this.tomorrowHead = tomorrowHead;
    this.tomorrowList = tomorrowList;
    this.workbenchTipActions = workbenchTipActions;
    this.workbenchTipBadge = workbenchTipBadge;
    this.workbenchTipBody = workbenchTipBody;
    this.workbenchTipCard = workbenchTipCard;
    this.workbenchTipDismiss = workbenchTipDismiss;
    this.workbenchTipHeaderDismiss = workbenchTipHeaderDismiss;
    this.workbenchTipPrimaryAction = workbenchTipPrimaryAction;
    this.workbenchTipTitle = workbenchTipTitle;
  }

  /**
   * Narrows the ViewBinding return type to ScrollView, so callers need no cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so nothing is attached and the root has no parent to resolve layout
   * params against; the caller must add getRoot to a hierarchy itself.
   */
  @NonNull
  public static FragmentTodayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTodayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so LayoutInflater returns the inflated root instead of parent, while a non-null
    // parent still supplies matching layout params. Attaching is done explicitly by the addView
    // below.
    View root = inflater.inflate(R.layout.fragment_today, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Builds the binding over an already inflated root. If the root is not a ScrollView, the
   * todayScroll cast throws ClassCastException, after the sixteen lookups before it have already
   * passed.
   */
  @NonNull
  public static FragmentTodayBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; its id is reported below.
    int id;
    // id always holds the id last tried, so after a break it names the absent view. For example,
    // if decideBadge is missing, the briefingEmptyText and briefingList lookups pass and id is
    // left equal to R.id.decideBadge.
    missingId: {
      id = R.id.briefingEmptyText;
      // findChildViewById returns null when no view under rootView has the id, which lets each
      // check below turn absence into a break. The result is cast to the declared type by
      // inference, so a view of another class under this id throws ClassCastException instead of
      // breaking.
      TextView briefingEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (briefingEmptyText == null) {
        break missingId;
      }

      id = R.id.briefingList;
      LinearLayout briefingList = ViewBindings.findChildViewById(rootView, id);
      if (briefingList == null) {
        break missingId;
      }

      id = R.id.decideBadge;
      TextView decideBadge = ViewBindings.findChildViewById(rootView, id);
      if (decideBadge == null) {
        break missingId;
      }

      id = R.id.decideBlock;
      LinearLayout decideBlock = ViewBindings.findChildViewById(rootView, id);
      if (decideBlock == null) {
        break missingId;
      }

      id = R.id.decideBody;
      LinearLayout decideBody = ViewBindings.findChildViewById(rootView, id);
      if (decideBody == null) {
        break missingId;
      }

      id = R.id.decideExpand;
      ImageView decideExpand = ViewBindings.findChildViewById(rootView, id);
      if (decideExpand == null) {
        break missingId;
      }

      id = R.id.decideHead;
      LinearLayout decideHead = ViewBindings.findChildViewById(rootView, id);
      if (decideHead == null) {
        break missingId;
      }

      id = R.id.mustBlock;
      LinearLayout mustBlock = ViewBindings.findChildViewById(rootView, id);
      if (mustBlock == null) {
        break missingId;
      }

      id = R.id.mustBody;
      LinearLayout mustBody = ViewBindings.findChildViewById(rootView, id);
      if (mustBody == null) {
        break missingId;
      }

      id = R.id.mustHead;
      LinearLayout mustHead = ViewBindings.findChildViewById(rootView, id);
      if (mustHead == null) {
        break missingId;
      }

      id = R.id.scheduleEmptyText;
      TextView scheduleEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (scheduleEmptyText == null) {
        break missingId;
      }

      id = R.id.scheduleList;
      LinearLayout scheduleList = ViewBindings.findChildViewById(rootView, id);
      if (scheduleList == null) {
        break missingId;
      }

      id = R.id.todayActiveLists;
      LinearLayout todayActiveLists = ViewBindings.findChildViewById(rootView, id);
      if (todayActiveLists == null) {
        break missingId;
      }

      id = R.id.todayAddReminder;
      ImageButton todayAddReminder = ViewBindings.findChildViewById(rootView, id);
      if (todayAddReminder == null) {
        break missingId;
      }

      id = R.id.todayDate;
      TextView todayDate = ViewBindings.findChildViewById(rootView, id);
      if (todayDate == null) {
        break missingId;
      }

      id = R.id.todayLoading;
      // Looked up as a plain View because the nested binding's bind takes a View; typed access to
      // its contents comes from that binding.
      View todayLoading = ViewBindings.findChildViewById(rootView, id);
      if (todayLoading == null) {
        break missingId;
      }
      // Any exception raised inside ViewPageLoadingLineBinding.bind propagates straight out of
      // this method and never reaches the missing-id message below.
      ViewPageLoadingLineBinding binding_todayLoading = ViewPageLoadingLineBinding.bind(todayLoading);

      // No lookup and no null check here: the root is the todayScroll view, and this cast throws
      // ClassCastException for a root of any other type.
      ScrollView todayScroll = (ScrollView) rootView;

      id = R.id.todayUpcomingDates;
      LinearLayout todayUpcomingDates = ViewBindings.findChildViewById(rootView, id);
      if (todayUpcomingDates == null) {
        break missingId;
      }

      id = R.id.tomorrowBadge;
      TextView tomorrowBadge = ViewBindings.findChildViewById(rootView, id);
      if (tomorrowBadge == null) {
        break missingId;
      }

      id = R.id.tomorrowBlock;
      LinearLayout tomorrowBlock = ViewBindings.findChildViewById(rootView, id);
      if (tomorrowBlock == null) {
        break missingId;
      }

      id = R.id.tomorrowBody;
      LinearLayout tomorrowBody = ViewBindings.findChildViewById(rootView, id);
      if (tomorrowBody == null) {
        break missingId;
      }

      id = R.id.tomorrowEmptyText;
      TextView tomorrowEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (tomorrowEmptyText == null) {
        break missingId;
      }

      id = R.id.tomorrowExpand;
      ImageView tomorrowExpand = ViewBindings.findChildViewById(rootView, id);
      if (tomorrowExpand == null) {
        break missingId;
      }

      id = R.id.tomorrowHead;
      LinearLayout tomorrowHead = ViewBindings.findChildViewById(rootView, id);
      if (tomorrowHead == null) {
        break missingId;
      }

      id = R.id.tomorrowList;
      LinearLayout tomorrowList = ViewBindings.findChildViewById(rootView, id);
      if (tomorrowList == null) {
        break missingId;
      }

      // The workbenchTip group is looked up last, so a missing view in it is reported only after
      // every other view has been found.
      id = R.id.workbenchTipActions;
      LinearLayout workbenchTipActions = ViewBindings.findChildViewById(rootView, id);
      if (workbenchTipActions == null) {
        break missingId;
      }

      id = R.id.workbenchTipBadge;
      LinearLayout workbenchTipBadge = ViewBindings.findChildViewById(rootView, id);
      if (workbenchTipBadge == null) {
        break missingId;
      }

      id = R.id.workbenchTipBody;
      TextView workbenchTipBody = ViewBindings.findChildViewById(rootView, id);
      if (workbenchTipBody == null) {
        break missingId;
      }

      id = R.id.workbenchTipCard;
      LinearLayout workbenchTipCard = ViewBindings.findChildViewById(rootView, id);
      if (workbenchTipCard == null) {
        break missingId;
      }

      id = R.id.workbenchTipDismiss;
      TextView workbenchTipDismiss = ViewBindings.findChildViewById(rootView, id);
      if (workbenchTipDismiss == null) {
        break missingId;
      }

      id = R.id.workbenchTipHeaderDismiss;
      TextView workbenchTipHeaderDismiss = ViewBindings.findChildViewById(rootView, id);
      if (workbenchTipHeaderDismiss == null) {
        break missingId;
      }

      id = R.id.workbenchTipPrimaryAction;
      TextView workbenchTipPrimaryAction = ViewBindings.findChildViewById(rootView, id);
      if (workbenchTipPrimaryAction == null) {
        break missingId;
      }

      id = R.id.workbenchTipTitle;
      TextView workbenchTipTitle = ViewBindings.findChildViewById(rootView, id);
      if (workbenchTipTitle == null) {
        break missingId;
      }

      // Reached only when all lookups have succeeded. rootView is cast a second time for the
      // private root field, and the same object is also passed as todayScroll.
      return new FragmentTodayBinding((ScrollView) rootView, briefingEmptyText, briefingList,
          decideBadge, decideBlock, decideBody, decideExpand, decideHead, mustBlock, mustBody,
          mustHead, scheduleEmptyText, scheduleList, todayActiveLists, todayAddReminder, todayDate,
          binding_todayLoading, todayScroll, todayUpcomingDates, tomorrowBadge, tomorrowBlock,
          tomorrowBody, tomorrowEmptyText, tomorrowExpand, tomorrowHead, tomorrowList,
          workbenchTipActions, workbenchTipBadge, workbenchTipBody, workbenchTipCard,
          workbenchTipDismiss, workbenchTipHeaderDismiss, workbenchTipPrimaryAction,
          workbenchTipTitle);
    }
    // Converts the numeric id into its full resource name in package:id/entry form, so a missing
    // decideBadge yields a message ending in id/decideBadge.
    String missingId = rootView.getResources().getResourceName(id);
    // Callers that want to handle a missing view must catch NullPointerException, since no
    // dedicated exception type is used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
