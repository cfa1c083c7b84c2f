/*
 * Gives typed, non-null access to the twenty-four views of the fragment_secretary layout, whose
 * root is a LinearLayout. The inflate overloads inflate that layout and pass the root to bind.
 * bind searches the root's descendants for each required id in alphabetical order and fills
 * secretaryRoot from the root itself. It builds the binding through the private constructor only
 * when every lookup succeeds. Otherwise it throws a NullPointerException naming the first id that
 * was not found. After that, callers use the final fields and getRoot.
 */
package com.cyrotor.secretary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyrotor.secretary.R;

public final class FragmentSecretaryBinding implements ViewBinding {
  /**
   * Root of the inflated layout, returned by getRoot; bind also stores this same object in
   * secretaryRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText askInput;

  @NonNull
  public final ImageButton attachMaterialButton;

  @NonNull
  public final LinearLayout conversationContext;

  @NonNull
  public final TextView conversationContextSummary;

  @NonNull
  public final TextView conversationContextTitle;

  @NonNull
  public final TextView exampleAsk;

  @NonNull
  public final TextView exampleLedger;

  @NonNull
  public final TextView exampleReminder;

  @NonNull
  public final TextView hintText;

  @NonNull
  public final ImageButton keyboardButton;

  @NonNull
  public final LinearLayout referenceBar;

  @NonNull
  public final TextView referenceLabel;

  @NonNull
  public final ImageButton removeReference;

  /**
   * Refers to the same object as rootView, because bind fills it by casting the root rather than
   * by searching the root's children.
   */
  @NonNull
  public final LinearLayout secretaryRoot;

  @NonNull
  public final LinearLayout sendActions;

  @NonNull
  public final ImageButton sendAskButton;

  @NonNull
  public final LinearLayout threadList;

  @NonNull
  public final ScrollView threadScroll;

  @NonNull
  public final LinearLayout voiceBar;

  @NonNull
  public final TextView voiceButton;

  @NonNull
  public final LinearLayout welcomeBlock;

  @NonNull
  public final TextView welcomeBody;

  @NonNull
  public final TextView welcomeGreeting;

  /**
   * Reachable only from bind, so each of the twenty-four fields is assigned once from a view that
   * was already checked as present.
   */
  private FragmentSecretaryBinding(@NonNull LinearLayout rootView, @NonNull EditText askInput,
      @NonNull ImageButton attachMaterialButton, @NonNull LinearLayout conversationContext,
      @NonNull TextView conversationContextSummary, @NonNull TextView conversationContextTitle,
      @NonNull TextView exampleAsk, @NonNull TextView exampleLedger,
      @NonNull TextView exampleReminder, @NonNull TextView hintText,
      @NonNull ImageButton keyboardButton, @NonNull LinearLayout referenceBar,
      @NonNull TextView referenceLabel, @NonNull ImageButton removeReference,
      @NonNull LinearLayout secretaryRoot, @NonNull LinearLayout sendActions,
      @NonNull ImageButton sendAskButton, @NonNull LinearLayout threadList,
      @NonNull ScrollView threadScroll, @NonNull LinearLayout voiceBar,
      @NonNull TextView voiceButton, @NonNull LinearLayout welcomeBlock,
      @NonNull TextView welcomeBody, @NonNull TextView welcomeGreeting) {
    this.rootView = rootView;
    this.askInput = askInput;
    this.attachMaterialButton = attachMaterialButton;
    this.conversationContext = conversationContext;
    this.conversationContextSummary = conversationContextSummary;
    this.conversationContextTitle = conversationContextTitle;
    this.exampleAsk = exampleAsk;
    this.exampleLedger = exampleLedger;
    this.exampleReminder = exampleReminder;
    this.hintText = hintText;
    this.keyboardButton = keyboardButton;
    this.referenceBar = referenceBar;
    this.referenceLabel = referenceLabel;
    this.removeReference = removeReference;
    this.secretaryRoot = secretaryRoot;
    this.sendActions = sendActions;
    this.sendAskButton = sendAskButton;
    this.threadList = threadList;
    this.threadScroll = threadScroll;
    this.voiceBar = voiceBar;
    this.voiceButton = voiceButton;
    this.welcomeBlock = welcomeBlock;
    this.welcomeBody = welcomeBody;
    this.welcomeGreeting = welcomeGreeting;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSecretaryBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent and false, so the root is left unattached and gets no layout params from
    // a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSecretaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater uses parent only to make layout params and always skips attaching; addView
    // attaches the root afterwards when requested, so attachToParent true requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.fragment_secretary, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSecretaryBinding bind(@NonNull View rootView) {
    // Each missing view breaks out of the block to report the id that was not found.
    int id;
    missingId: {
      id = R.id.askInput;
      // findChildViewById is generic, so each assignment casts the found view to its declared
      // type; a view with the right id but an incompatible class, for example a voiceButton that
      // is not a TextView, throws ClassCastException instead of breaking out.
      EditText askInput = ViewBindings.findChildViewById(rootView, id);
      if (askInput == null) {
        break missingId;
      }

      id = R.id.attachMaterialButton;
      ImageButton attachMaterialButton = ViewBindings.findChildViewById(rootView, id);
      if (attachMaterialButton == null) {
        break missingId;
      }

      id = R.id.conversationContext;
      LinearLayout conversationContext = ViewBindings.findChildViewById(rootView, id);
      if (conversationContext == null) {
        break missingId;
      }

      id = R.id.conversationContextSummary;
      TextView conversationContextSummary = ViewBindings.findChildViewById(rootView, id);
      if (conversationContextSummary == null) {
        break missingId;
      }

      id = R.id.conversationContextTitle;
      TextView conversationContextTitle = ViewBindings.findChildViewById(rootView, id);
      if (conversationContextTitle == null) {
        break missingId;
      }

      id = R.id.exampleAsk;
      TextView exampleAsk = ViewBindings.findChildViewById(rootView, id);
      if (exampleAsk == null) {
        break missingId;
      }

      id = R.id.exampleLedger;
      TextView exampleLedger = ViewBindings.findChildViewById(rootView, id);
      if (exampleLedger == null) {
        break missingId;
      }

      id = R.id.exampleReminder;
      TextView exampleReminder = ViewBindings.findChildViewById(rootView, id);
      if (exampleReminder == null) {
        break missingId;
      }

      id = R.id.hintText;
      TextView hintText = ViewBindings.findChildViewById(rootView, id);
      if (hintText == null) {
        break missingId;
      }

      id = R.id.keyboardButton;
      ImageButton keyboardButton = ViewBindings.findChildViewById(rootView, id);
      if (keyboardButton == null) {
        break missingId;
      }

      id = R.id.referenceBar;
      LinearLayout referenceBar = ViewBindings.findChildViewById(rootView, id);
      if (referenceBar == null) {
        break missingId;
      }

      id = R.id.referenceLabel;
      TextView referenceLabel = ViewBindings.findChildViewById(rootView, id);
      if (referenceLabel == null) {
        break missingId;
      }

      id = R.id.removeReference;
      ImageButton removeReference = ViewBindings.findChildViewById(rootView, id);
      if (removeReference == null) {
        break missingId;
      }

      // This cast falls between the removeReference and sendActions lookups. A root that is not a
      // LinearLayout therefore throws ClassCastException before the nine remaining ids are
      // checked, although a missing id earlier in the list is still reported first.
      LinearLayout secretaryRoot = (LinearLayout) rootView;

      id = R.id.sendActions;
      LinearLayout sendActions = ViewBindings.findChildViewById(rootView, id);
      if (sendActions == null) {
        break missingId;
      }

      id = R.id.sendAskButton;
      ImageButton sendAskButton = ViewBindings.findChildViewById(rootView, id);
      if (sendAskButton == null) {
        break missingId;
      }

      id = R.id.threadList;
      LinearLayout threadList = ViewBindings.findChildViewById(rootView, id);
      if (threadList == null) {
        break missingId;
      }

      id = R.id.threadScroll;
      ScrollView threadScroll = ViewBindings.findChildViewById(rootView, id);
      if (threadScroll == null) {
        break missingId;
      }

      id = R.id.voiceBar;
      LinearLayout voiceBar = ViewBindings.findChildViewById(rootView, id);
      if (voiceBar == null) {
        break missingId;
      }

      id = R.id.voiceButton;
      TextView voiceButton = ViewBindings.findChildViewById(rootView, id);
      if (voiceButton == null) {
        break missingId;
      }

      id = R.id.welcomeBlock;
      LinearLayout welcomeBlock = ViewBindings.findChildViewById(rootView, id);
      if (welcomeBlock == null) {
        break missingId;
      }

      id = R.id.welcomeBody;
      TextView welcomeBody = ViewBindings.findChildViewById(rootView, id);
      if (welcomeBody == null) {
        break missingId;
      }

      id = R.id.welcomeGreeting;
      TextView welcomeGreeting = ViewBindings.findChildViewById(rootView, id);
      if (welcomeGreeting == null) {
        break missingId;
      }

      // The root is cast again and passed twice, as rootView and as secretaryRoot, so getRoot and
      // the secretaryRoot field return the same view.
      return new FragmentSecretaryBinding((LinearLayout) rootView, askInput, attachMaterialButton,
          conversationContext, conversationContextSummary, conversationContextTitle, exampleAsk,
          exampleLedger, exampleReminder, hintText, keyboardButton, referenceBar, referenceLabel,
          removeReference, secretaryRoot, sendActions, sendAskButton, threadList, threadScroll,
          voiceBar, voiceButton, welcomeBlock, welcomeBody, welcomeGreeting);
    }
    // getResourceName turns the integer id into a readable name such as
    // com.cyrotor.secretary:id/askInput for the exception message. The cast failure above never
    // reaches this line.
    String missingId = rootView.getResources().getResourceName(id);
    // Each lookup is preceded by its own id assignment, so id names the first failure: with every
    // view from askInput through hintText present and keyboardButton absent, the message names
    // R.id.keyboardButton and the later ids are never searched.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
