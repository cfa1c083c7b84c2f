/*
 * Wraps the Alicom fusion authentication SDK so the app can run a phone-verification scene and get
 * back a verify token. `init` fetches an auth token from the backend on a background thread, then
 * builds and configures the SDK business object on the main thread and notifies the queued
 * listeners. `startScene` stores the caller's callback, phone and activity. If the SDK has not yet
 * reported token auth success, the scene waits, with a timeout, until `onSDKTokenAuthSuccess`
 * launches it. SDK events are posted to the main handler and ignored when they come from a
 * replaced business object; every scene ending goes through `takeSceneCallback`, which clears the
 * stored callback before it is called. `styleSmsPage` restyles the SDK's SMS page and fits it to
 * the system bars and keyboard.
 */
package com.cyrotor.secretary.auth;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.alicom.fusion.auth.AlicomFusionAuthCallBack;
import com.alicom.fusion.auth.AlicomFusionAuthUICallBack;
import com.alicom.fusion.auth.AlicomFusionBusiness;
import com.alicom.fusion.auth.HalfWayVerifyResult;
import com.alicom.fusion.auth.error.AlicomFusionEvent;
import com.alicom.fusion.auth.numberauth.FusionNumberAuthModel;
import com.alicom.fusion.auth.smsauth.AlicomFusionAutoInputView;
import com.alicom.fusion.auth.smsauth.AlicomFusionInputView;
import com.alicom.fusion.auth.smsauth.AlicomFusionSendVerifyCodeView;
import com.alicom.fusion.auth.smsauth.AlicomFusionVerifyCodeView;
import com.alicom.fusion.auth.token.AlicomFusionAuthToken;
import com.alicom.fusion.auth.upsms.AlicomFusionUpSMSView;
import com.cyrotor.secretary.R;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.dto.AuthApiDtos;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.input.InputHistoryController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class FusionAuthBridge {
  /**
   * `PASSWORD_RESET` makes `startScene` use a fixed template id; `LOGIN` uses the template id
   * resolved during `init`.
   */
  public enum Scene {
    LOGIN,
    PASSWORD_RESET
  }

  /**
   * `success` comes only from `onVerifySuccess` and always gets a non-blank token. `failure` gets
   * a localized message, which is empty if `appContext` was never set.
   */
  public interface Callback {
    void success(String verifyToken);

    void failure(String message);
  }

  /**
   * How long a pending scene waits for token auth success before the business object is dropped
   * and the scene fails.
   */
  private static final long SDK_READY_TIMEOUT_MS = 15_000L;

  private final ApiClient api;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Callers of `init` that arrive while the token fetch is running; `finishInitialization` drains
   * this list once.
   */
  private final List<InitListener> initListeners = new ArrayList<>();
  private Context appContext;
  private AlicomFusionBusiness business;
  private volatile Callback callback;
  private WeakReference<Activity> sceneActivity;
  /**
   * `initialized` means the SDK object was built; `authReady` means the SDK reported token auth
   * success. `resetBusiness` clears both.
   */
  private boolean initialized;
  private boolean initializing;
  private boolean authReady;
  /**
   * True from a `startScene` that had to wait until `launchScene` runs or the scene is finished.
   */
  private volatile boolean scenePending;
  private boolean destroyed;
  private String schemeCode = "";
  private String templateId = "";
  /**
   * The template the current scene was started with; used later for stop, continue and logging.
   */
  private String activeTemplateId = "";
  private String verificationPhone = "";

  /**
   * Runs on the main looper. If the scene already launched or finished, `scenePending` is false
   * and nothing happens. Otherwise the business object is discarded, so later `startScene` calls
   * fail until `init` succeeds again.
   */
  private final Runnable sdkReadyTimeout = () -> {
    if (!scenePending) return;
    resetBusiness();
    finishScene(verificationUnavailable());
  };

  public FusionAuthBridge(ApiClient api) { this.api = api; }

  /**
   * When already initialized, `onReady` runs synchronously and `onError` is never used. Only the
   * first call during a fetch starts it; fallback values passed by later overlapping calls are
   * ignored. After `destroy` neither listener is called.
   */
  public void init(Context context, String fallbackSchemeCode, String fallbackTemplateId,
                   Runnable onReady, Consumer<String> onError) {
    if (destroyed) return;
    if (initialized) {
      onReady.run();
      return;
    }
    initListeners.add(new InitListener(onReady, onError));
    if (initializing) return;
    initializing = true;
    appContext = context.getApplicationContext();
    schemeCode = fallbackSchemeCode == null ? "" : fallbackSchemeCode.trim();
    templateId = fallbackTemplateId == null ? "" : fallbackTemplateId.trim();
    // The backend call runs off the main thread; all SDK setup and state changes are posted back
    // to the main looper.
    new Thread(() -> {
      try {
        AuthApiDtos.FusionToken token = api.fusionAuthToken();
        String authToken = token.authToken();
        String resolvedScheme = token.schemeCode();
        String resolvedTemplate = token.templateId();
        main.post(() -> {
          if (destroyed) return;
          try {
            business = new AlicomFusionBusiness();
            AlicomFusionAuthToken sdkToken = new AlicomFusionAuthToken();
            sdkToken.setAuthToken(authToken);
            // The server scheme code wins unless blank; then the trimmed fallback is used, so a
            // fallback of " abc " becomes "abc".
            business.initWithToken(appContext,
                resolvedScheme.isBlank() ? schemeCode : resolvedScheme, sdkToken);
            business.adapterPageShape(true);
            // `callback()` captures the business object just assigned, so events from it can be
            // told apart from events of a later instance.
            business.setAlicomFusionAuthCallBack(callback());
            if (!resolvedTemplate.isBlank()) {
              templateId = resolvedTemplate;
            }
            initialized = true;
            finishInitialization(null);
          } catch (Throwable failure) {
            initialized = false;
            finishInitialization(verificationUnavailable());
          }
        });
      } catch (Exception ignored) {
        // Any exception from the fetch or the token getters reaches every queued listener as the
        // unavailable message.
        main.post(() -> finishInitialization(verificationUnavailable()));
      }
    }).start();
  }

  private void finishInitialization(String failure) {
    initializing = false;
    // The list is copied and cleared before the loop, so a listener that calls `init` again queues
    // into a fresh list instead of changing the one being iterated.
    List<InitListener> listeners = List.copyOf(initListeners);
    initListeners.clear();
    // After `destroy` the queued listeners are dropped without `ready` or `error` being called.
    if (destroyed) return;
    for (InitListener listener : listeners) {
      if (failure == null) {
        listener.ready().run();
      } else {
        listener.error().accept(failure);
      }
    }
  }

  public void startScene(Activity activity, Scene scene, String phone, Callback completion) {
    // Fails at once without storing `completion`. After a timeout or token failure `initialized`
    // is false again, so `init` must be repeated before scenes work.
    if (!initialized || business == null || templateId.isBlank()) {
      completion.failure(verificationUnavailable());
      return;
    }
    // Replaces any earlier stored callback without notifying it.
    callback = completion;
    activeTemplateId = scene == Scene.PASSWORD_RESET ? "100003" : templateId;
    verificationPhone = phone == null ? "" : phone.trim();
    sceneActivity = new WeakReference<>(activity);
    // Not yet authorized: the scene is deferred; `onSDKTokenAuthSuccess` or the timeout resolves
    // it.
    if (!authReady) {
      scenePending = true;
      main.postDelayed(sdkReadyTimeout, SDK_READY_TIMEOUT_MS);
      return;
    }
    launchScene(activity);
  }

  public boolean isReady() {
    return initialized && authReady;
  }

  /**
   * If the scene is still waiting on auth, the business object is discarded. The caller then gets
   * the incomplete message, but only if a callback is still stored.
   */
  public void cancelScene() {
    if (scenePending) resetBusiness();
    finishScene(appContext == null ? "" : appContext.getString(R.string.phone_verification_incomplete));
  }

  /**
   * The pending flag and timer are cleared first, so the timeout cannot fail a scene that is
   * already running; a start that throws ends the scene as unavailable.
   */
  private void launchScene(Activity activity) {
    scenePending = false;
    main.removeCallbacks(sdkReadyTimeout);
    try {
      business.startSceneWithTemplateId(activity, activeTemplateId, uiCallback());
    } catch (RuntimeException ignored) {
      finishScene(verificationUnavailable());
    }
  }

  /**
   * Single place that claims the stored callback and clears the pending state and timer. It
   * returns null when the scene already ended, which turns later finish or success events into
   * no-ops.
   */
  private Callback takeSceneCallback() {
    Callback current = callback;
    callback = null;
    scenePending = false;
    sceneActivity = null;
    main.removeCallbacks(sdkReadyTimeout);
    return current;
  }

  private void finishScene(String failureMessage) {
    Callback current = takeSceneCallback();
    if (current == null) return;
    // The SDK scene is stopped only when a callback was still pending; `stopScene` swallows stop
    // errors.
    stopScene();
    current.failure(failureMessage);
  }

  private void stopScene() {
    if (business == null) return;
    try {
      business.stopSceneWithTemplateId(activeTemplateId);
    } catch (Exception ignored) {
    }
  }

  /**
   * Restyles the number-auth page and the SMS page; the upstream-SMS page is left as the SDK
   * builds it.
   */
  private AlicomFusionAuthUICallBack uiCallback() {
    return new AlicomFusionAuthUICallBack() {
      @Override
      public void onPhoneNumberVerifyUICustomView(String scene, String code,
                                                  FusionNumberAuthModel model) {
        if (model == null) {
          return;
        }
        try {
          // The switch link sends the user to entering another phone number.
          model.setSwitchLoginBack(() -> model.otherPhoneLogin());
          // Vertical offsets stack slogan, number, button and switch link top to bottom. The
          // button starts at 200 with height 48 and ends at 248, 4 units above the switch link at
          // 252.
          model.getBuilder()
              .setStatusBarColor(appContext.getColor(R.color.paper))
              .setNavColor(appContext.getColor(R.color.paper))
              .setNavTextColor(appContext.getColor(R.color.ink))
              .setLogBtnBackgroundPath("bg_action_primary")
              .setLogBtnTextColor(appContext.getColor(R.color.ink))
              .setLogBtnTextSizeDp(16)
              .setLogBtnHeight(48)
              .setSwitchAccTextColor(appContext.getColor(R.color.ink))
              .setLogoHidden(true)
              .setSloganOffsetY(64)
              .setNumFieldOffsetY(128)
              .setLogBtnOffsetY(200)
              .setSwitchOffsetY(252)
              .setPrivacyOffsetY_B(16);
        } catch (Exception ignored) {
          // A styling failure is only logged; the SDK shows the page with its own defaults.
          Log.w("FusionAuthBridge", "number-auth page layout failed");
        }
      }

      @Override
      public void onSMSCodeVerifyUICustomView(String scene, String code,
                                              boolean keyboardOpening,
                                              AlicomFusionVerifyCodeView smsView) {
        styleSmsPage(smsView);
      }

      @Override
      public void onSMSSendVerifyUICustomView(String scene, String code,
                                              AlicomFusionUpSMSView upSmsView,
                                              String upSmsNumber, String operatorName) {
      }
    };
  }

  private void styleSmsPage(AlicomFusionVerifyCodeView verifyView) {
    // Only the root is null-checked; the title bar, title and return image are assumed present,
    // while the input, auto-input and send views are each optional.
    if (verifyView == null || verifyView.getRootRl() == null) {
      return;
    }
    RelativeLayout root = verifyView.getRootRl();
    Context context = root.getContext();
    int paper = context.getColor(R.color.paper);
    int ink = context.getColor(R.color.ink);
    int muted = context.getColor(R.color.muted);
    root.setBackgroundColor(paper);

    verifyView.getTitleRl().setBackgroundColor(paper);
    ViewGroup.LayoutParams titleParams = verifyView.getTitleRl().getLayoutParams();
    titleParams.height = dp(root, 56);
    verifyView.getTitleRl().setLayoutParams(titleParams);

    TextView title = verifyView.getTitleContentTV();
    title.setText(R.string.password_verify_phone);
    title.setTextSize(17f);
    title.setTextColor(ink);
    title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    title.setGravity(Gravity.CENTER);
    title.setSingleLine(true);
    title.setEllipsize(TextUtils.TruncateAt.END);
    RelativeLayout.LayoutParams titleLayout = (RelativeLayout.LayoutParams) title.getLayoutParams();
    titleLayout.width = ViewGroup.LayoutParams.MATCH_PARENT;
    // 56 on both sides keeps the centered title clear of the back button's 8 margin plus its 48
    // width (8 + 48 = 56).
    titleLayout.leftMargin = titleLayout.rightMargin = dp(root, 56);
    title.setLayoutParams(titleLayout);

    ImageView back = verifyView.getReturnImg();
    back.setImageResource(R.drawable.ic_arrow_back);
    back.setColorFilter(ink);
    back.setContentDescription(context.getString(R.string.back));
    RelativeLayout.LayoutParams backLayout = (RelativeLayout.LayoutParams) back.getLayoutParams();
    backLayout.width = backLayout.height = dp(root, 48);
    backLayout.leftMargin = dp(root, 8);
    back.setLayoutParams(backLayout);
    // 12 padding inside the 48 box leaves a 24 area for the arrow icon.
    back.setPadding(dp(root, 12), dp(root, 12), dp(root, 12), dp(root, 12));
    ActionUi.icon(back);

    AlicomFusionInputView inputView = verifyView.getInputView();
    if (inputView != null) {
      inputView.getInputNumberRootRL().setPadding(0, dp(root, 24), 0, 0);
      RelativeLayout inputRow = inputView.getInputNumberContentRL();
      ViewGroup.LayoutParams rowParams = inputRow.getLayoutParams();
      rowParams.height = dp(root, 56);
      inputRow.setLayoutParams(rowParams);
      inputRow.setPadding(dp(root, 16), 0, dp(root, 16), 0);
      EditText input = inputView.getInputNumberET();
      input.setTextSize(16f);
      input.setTextColor(ink);
      input.setHint(R.string.auth_phone_hint);
      // Marked sensitive and with state saving off, so the phone number is not kept by input
      // history or restored with view state.
      InputHistoryController.markSensitive(input);
      input.setSaveEnabled(false);
      inputView.getmCountryTV().setTextColor(ink);
      inputView.getmCountryTV().setTextSize(16f);
      // A phone passed to `startScene` is prefilled and made read-only;
      // `onGetPhoneNumberForVerification` returns the same number.
      if (!verificationPhone.isBlank()) {
        input.setText(verificationPhone);
        input.setKeyListener(null);
        input.setFocusable(false);
      }
      ActionUi.primary(inputView.getInputNumberRequestCodeTV());
      inputView.getPrivacyTV().setTextColor(muted);
    }

    AlicomFusionAutoInputView autoView = verifyView.getAutoInputView();
    if (autoView != null) {
      autoView.getAutoInputRootRL().setPadding(0, dp(root, 24), 0, 0);
      autoView.getAutoInputPhoneNumTV().setTextColor(ink);
      autoView.getAutoInputPhoneHintTV().setTextColor(muted);
      ActionUi.primary(autoView.getAutoInputRequestCodeTV());
    }
    AlicomFusionSendVerifyCodeView sendView = verifyView.getSendVerifyCodeView();
    if (sendView != null) {
      sendView.getSendsmsRootRl().setPadding(0, dp(root, 24), 0, 0);
      sendView.getSendSmsHint().setTextColor(muted);
      sendView.getSendSmsHint().setTextSize(14f);
      ActionUi.primary(sendView.getSendSmsCode());
    }

    // Keep the system bars visible and pad the page for the system bars and the keyboard.
    if (context instanceof Activity activity) {
      // Posted so the window changes run after the current SDK callback returns.
      root.post(() -> {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        WindowInsetsControllerCompat insets = WindowCompat.getInsetsController(activity.getWindow(), root);
        insets.show(WindowInsetsCompat.Type.systemBars());
        // Bar icons are chosen from the page color: a white paper color has luminance 1.0 > 0.5,
        // so light bars with dark icons are requested.
        boolean lightChrome = ColorUtils.calculateLuminance(paper) > 0.5d;
        insets.setAppearanceLightStatusBars(lightChrome);
        insets.setAppearanceLightNavigationBars(lightChrome);
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, windowInsets) -> {
          Insets system = ActionUi.safeInsets(windowInsets);
          Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
          // The bottom padding uses the larger of the navigation bar and keyboard insets, so the
          // keyboard height applies while it is open. Returning `CONSUMED` stops children from
          // applying the insets again.
          view.setPadding(system.left, system.top, system.right, Math.max(system.bottom, ime.bottom));
          return WindowInsetsCompat.CONSUMED;
        });
        ViewCompat.requestApplyInsets(root);
      });
    }
  }

  /**
   * Converts dp to pixels with rounding; at density 2.75, 56 dp becomes 154 px.
   */
  private static int dp(View reference, int value) {
    return Math.round(value * reference.getResources().getDisplayMetrics().density);
  }

  /**
   * Marks the bridge destroyed so posted `init` work and SDK events return early. The stored
   * callback is dropped without notice, then the SDK object is released.
   */
  public void destroy() {
    destroyed = true;
    initializing = false;
    initListeners.clear();
    takeSceneCallback();
    resetBusiness();
  }

  /**
   * The field is nulled before teardown, so callbacks comparing their captured object with
   * `business` ignore the old instance; teardown errors are swallowed.
   */
  private void resetBusiness() {
    AlicomFusionBusiness oldBusiness = business;
    business = null;
    initialized = false;
    authReady = false;
    if (oldBusiness != null) {
      try {
        oldBusiness.destory();
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Runs a synchronous backend call on whatever thread the SDK uses and returns null on any
   * failure; scheme and template values are not refreshed here.
   */
  private AlicomFusionAuthToken onSDKTokenUpdate() {
    try {
      String token = api.fusionAuthToken().authToken();
      AlicomFusionAuthToken refreshed = new AlicomFusionAuthToken();
      refreshed.setAuthToken(token);
      return refreshed;
    } catch (Exception ignored) {
      return null;
    }
  }

  private AlicomFusionAuthCallBack callback() {
    AlicomFusionBusiness sourceBusiness = business;
    return new AlicomFusionAuthCallBack() {
      @Override
      public AlicomFusionAuthToken onSDKTokenUpdate() {
        return FusionAuthBridge.this.onSDKTokenUpdate();
      }

      @Override
      public void onSDKTokenAuthSuccess() {
        main.post(() -> {
          // Only counts for the current business object. It sets `authReady`, then launches a
          // waiting scene if its activity is still alive, otherwise fails it.
          if (destroyed || sourceBusiness != business || business == null) return;
          authReady = true;
          if (!scenePending) return;
          Activity activity = sceneActivity == null ? null : sceneActivity.get();
          if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            finishScene(verificationUnavailable());
          } else {
            launchScene(activity);
          }
        });
      }

      @Override
      public void onSDKTokenAuthFailure(AlicomFusionAuthToken token, AlicomFusionEvent event) {
        logEvent("token-failed", event);
        main.post(() -> {
          if (destroyed || sourceBusiness != business) return;
          // A token auth failure discards the business object, so `isReady` is false and
          // `startScene` fails until `init` succeeds again.
          resetBusiness();
          finishScene(verificationUnavailable());
        });
      }

      @Override
      public void onVerifySuccess(String verifyToken, String verifyCode, AlicomFusionEvent event) {
        main.post(() -> {
          if (destroyed || sourceBusiness != business) return;
          Callback current = takeSceneCallback();
          if (current == null) return;
          stopScene();
          // A blank token is reported as incomplete rather than as success.
          if (verifyToken == null || verifyToken.isBlank()) {
            current.failure(appContext.getString(R.string.phone_verification_incomplete));
          } else {
            current.success(verifyToken);
          }
        });
      }

      @Override
      public void onHalfWayVerifySuccess(String nodeName, String maskToken,
                                         AlicomFusionEvent event,
                                         HalfWayVerifyResult result) {
      }

      @Override
      public void onVerifyFailed(AlicomFusionEvent event, String message) {
        logEvent("verification-failed", event);
        main.post(() -> {
          // A failed verification does not end the scene; the SDK is asked to continue the
          // template, and only an exception from that reaches the caller. A null callback means no
          // scene is in progress.
          if (destroyed || sourceBusiness != business || callback == null || business == null) return;
          try {
            business.continueSceneWithTemplateId(activeTemplateId, false);
          } catch (Exception ignored) {
            finishScene(verificationUnavailable());
          }
        });
      }

      @Override
      public void onTemplateFinish(AlicomFusionEvent event) {
        logEvent("scene-finished", event);
        main.post(() -> {
          // A template that ends without success reports incomplete; after `onVerifySuccess` has
          // claimed the callback, this returns without doing anything.
          if (destroyed || sourceBusiness != business || callback == null) return;
          finishScene(appContext.getString(R.string.phone_verification_incomplete));
        });
      }

      @Override
      public void onAuthEvent(AlicomFusionEvent event) {
        logEvent("scene-event", event);
      }

      @Override
      public String onGetPhoneNumberForVerification(String carrier, AlicomFusionEvent event) {
        // The trimmed phone from `startScene`, possibly empty.
        return verificationPhone;
      }

      @Override
      public void onVerifyInterrupt(AlicomFusionEvent event) {
        logEvent("interrupted", event);
      }
    };
  }

  private void logEvent(String state, AlicomFusionEvent event) {
    if (event == null) return;
    // Logs the phase, template and SDK codes, not the phone number.
    Log.i("FusionAuthBridge", "phase=" + state + " scene=" + activeTemplateId
        + " code=" + event.getErrorCode()
        + " providerCode=" + event.getInnerCode()
        + " requestId=" + event.getRequestId());
  }

  private String verificationUnavailable() {
    // Empty before `init` has set `appContext`.
    return appContext == null ? "" : appContext.getString(R.string.auth_verification_unavailable);
  }

  /**
   * Pairs one caller's ready and error handlers for `finishInitialization`.
   */
  private record InitListener(Runnable ready, Consumer<String> error) { }
}
