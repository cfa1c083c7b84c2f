/*
 * Runs the sign-in screen in three modes: one-tap phone verification through the bridge,
 * phone-plus-password login, and a registration form shown only after a verified number turns out
 * to be unregistered. Field and button state lives in mode, busy, inviteExpanded, proof and
 * verifiedPhoneMask, and render() redraws every view from those fields, so each change is followed
 * by a render call. Network calls run on the single-thread executor and post their results back
 * with runOnUiThread. Every successful path ends in finishLogin, which stores the session before
 * startHome opens the home screen and closes this one.
 */
package com.cyrotor.secretary.ui.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.cyrotor.secretary.BuildConfig;
import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SecretaryApp;
import com.cyrotor.secretary.auth.FusionAuthBridge;
import com.cyrotor.secretary.auth.PhoneSdkConfig;
import com.cyrotor.secretary.auth.PrivacyConsentStore;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.dto.AuthApiDtos;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.home.FirstUseGuide;
import com.cyrotor.secretary.ui.home.HomeActivity;
import com.cyrotor.secretary.ui.input.InputHistoryController;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LoginActivity extends AppCompatActivity {
    public static final String EXTRA_SESSION_EXPIRED = "sessionExpired";
    public static final String EXTRA_PASSWORD_CHANGED = "passwordChanged";
    /**
     * Expects ISO-8601 instant text, because onCreate passes it straight to Instant.parse.
     */
    public static final String EXTRA_ACCOUNT_DELETION_AT = "accountDeletionAt";
    /**
     * PHONE shows only a note and the submit button, PASSWORD adds the phone and password fields,
     * and PROFILE is entered only through showRegistration.
     */
    private enum Mode { PHONE, PASSWORD, PROFILE }

    /**
     * With a single thread, login, proof and registration requests run one at a time in submission
     * order; onDestroy shuts it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private SessionStore session;
    private FusionAuthBridge fusion;
    private InputHistoryController inputHistory;
    private Mode mode = Mode.PHONE;
    /**
     * Set by working() and cleared by failed() or showRegistration(); while set, inputs are
     * disabled and submit, the mode toggle and back presses are ignored.
     */
    private boolean busy;
    private boolean inviteExpanded;
    /** Proof token from number verification; held in memory only and used to complete registration. */
    private String proof = "";
    /**
     * Shown in the registration label and later passed to finishLogin as the stored login subject.
     */
    private String verifiedPhoneMask = "";

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        session = new SessionStore(this);
        // Preview exists only in debug builds; it skips the already-logged-in redirect and the SDK
        // pre-initialisation.
        boolean preview = BuildConfig.DEBUG && getIntent().getBooleanExtra("preview", false);
        // Returns before any layout is inflated, so none of the view setup below runs for a
        // signed-in user.
        if (!preview && session.hasAccount() && session.isLoggedIn()) { startHome(); return; }
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_login);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.loginRoot), (view, insets) -> {
            Insets bars = ActionUi.safeInsets(insets);
            Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
            // Bottom padding takes the larger of the navigation bar and the keyboard, e.g. 48 px
            // bar and 800 px keyboard gives 800, so the form stays above the keyboard.
            view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom));
            return WindowInsetsCompat.CONSUMED;
        });
        for (int id : new int[]{R.id.phoneInput, R.id.passwordInput, R.id.inviteCodeInput}) {
            EditText input = findViewById(id);
            InputHistoryController.markSensitive(input);
            // Disabling state saving keeps typed phone numbers, passwords and invite codes from
            // being restored after recreation.
            input.setSaveEnabled(false);
        }
        inputHistory = InputHistoryController.attach(this);
        ActionUi.primary(findViewById(R.id.submitButton));
        ActionUi.text(findViewById(R.id.phoneAuthMethodToggle));
        findViewById(R.id.submitButton).setOnClickListener(view -> submit());
        findViewById(R.id.phoneAuthMethodToggle).setOnClickListener(view -> {
            if (busy) return;
            // In PROFILE mode the toggle reads "change phone" and also lands in PHONE, which
            // discards the proof.
            changeMode(mode == Mode.PHONE ? Mode.PASSWORD : Mode.PHONE);
        });
        findViewById(R.id.inviteCodeToggle).setOnClickListener(view -> {
            inviteExpanded = !inviteExpanded; render();
            // Focus is requested after render() because the invite field stays GONE until render
            // shows it.
            if (inviteExpanded) findViewById(R.id.inviteCodeInput).requestFocus();
        });
        findViewById(R.id.forgotPhonePassword).setOnClickListener(view -> {
            // Release the SDK before handing off to password recovery.
            if (fusion != null) { fusion.destroy(); fusion = null; }
            PasswordActivity.recover(this, text(R.id.phoneInput));
        });
        ((EditText) findViewById(R.id.passwordInput)).setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_DONE) return false;
            submit(); return true;
        });
        // Only the password-mode flag is restored; a recreated activity that was in PROFILE starts
        // again in PHONE because the proof is not saved.
        if (saved != null && saved.getBoolean("passwordMode")) mode = Mode.PASSWORD;
        render();
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                if (busy) {
                    // While busy, back only cancels the SDK scene.
                    if (fusion != null) fusion.cancelScene();
                    return;
                }
                // Back from PASSWORD or PROFILE returns to phone login and clears entered state
                // instead of closing the screen.
                if (mode != Mode.PHONE) changeMode(Mode.PHONE);
                else finish();
            }
        });
        if (getIntent().getBooleanExtra(EXTRA_PASSWORD_CHANGED, false)) {
            // Removing the extra keeps a recreated activity, which sees the same intent, from
            // showing the notice a second time.
            getIntent().removeExtra(EXTRA_PASSWORD_CHANGED);
            findViewById(R.id.loginRoot).post(() -> AppNotice.show(this,
                    getString(R.string.reset_phone_password_success), false));
        }
        if (getIntent().getBooleanExtra(EXTRA_SESSION_EXPIRED, false)) status(R.string.session_expired);
        // Show the scheduled deletion time in the local timezone.
        if (getIntent().hasExtra(EXTRA_ACCOUNT_DELETION_AT)) {
            // The pattern gives month and day without padding plus 24-hour time, in the device's
            // zone.
            String at = Instant.parse(getIntent().getStringExtra(EXTRA_ACCOUNT_DELETION_AT))
                    .atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("M月d日 HH:mm"));
            TextView notice = findViewById(R.id.loginStatus);
            notice.setText(getString(R.string.account_deletion_requested, at));
            notice.setVisibility(View.VISIBLE);
        }
        // Preview mode stops here so no SDK work starts.
        if (preview && BuildConfig.DEBUG) return;
        // Pre-initialize the SDK when privacy consent was already given.
        PhoneSdkConfig.refresh(this, session.api()).whenComplete((config, error) -> runOnUiThread(() -> {
            // Skipped if the screen is closing, config failed, the user has already started
            // verification (busy), consent is missing or number auth is off; verifyPhone then does
            // its own init.
            if (isFinishing() || isDestroyed() || error != null || busy
                    || !PrivacyConsentStore.accepted(this) || !config.numberAuthEnabled()) return;
            // Both callbacks are empty: pre-initialisation only warms up the bridge and reports
            // nothing to the user.
            bridge().init(this, config.schemeCode(), config.fusionTemplateId(), () -> {},
                    message -> {});
        }));
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("passwordMode", mode == Mode.PASSWORD);
        super.onSaveInstanceState(outState);
    }

    private void changeMode(Mode next) {
        // Clearing proof here means a later registration attempt cannot reuse a token from an
        // earlier verification.
        mode = next; proof = ""; verifiedPhoneMask = ""; inviteExpanded = false;
        ((EditText) findViewById(R.id.passwordInput)).setText("");
        status(0);
        render();
    }

    private void render() {
        boolean registration = mode == Mode.PROFILE;
        visible(R.id.phoneInput, mode == Mode.PASSWORD);
        visible(R.id.passwordInput, mode != Mode.PHONE);
        visible(R.id.displayNameInput, registration);
        visible(R.id.registrationHeading, registration);
        visible(R.id.verifiedPhoneLabel, registration);
        visible(R.id.phoneLoginNote, mode == Mode.PHONE);
        visible(R.id.forgotPhonePassword, mode == Mode.PASSWORD);
        visible(R.id.inviteCodeToggle, registration);
        visible(R.id.inviteCodeInput, registration && inviteExpanded);
        ((TextView) findViewById(R.id.verifiedPhoneLabel)).setText(verifiedPhoneMask);
        ((EditText) findViewById(R.id.passwordInput)).setHint(registration
                ? R.string.auth_set_password_hint : R.string.password);
        ((TextView) findViewById(R.id.submitButton)).setText(registration
                ? R.string.auth_complete_registration
                : (mode == Mode.PHONE ? R.string.auth_phone_login : R.string.auth_password_login));
        ((TextView) findViewById(R.id.phoneAuthMethodToggle)).setText(registration
                ? R.string.auth_change_phone
                : (mode == Mode.PHONE ? R.string.auth_password_login : R.string.auth_phone_login));
        ((TextView) findViewById(R.id.inviteCodeToggle)).setText(
                inviteExpanded ? R.string.invite_code_hide : R.string.invite_code_fill);
        // Every interactive control follows busy, so nothing can start a second request while one
        // is in flight.
        for (int id : new int[]{R.id.submitButton, R.id.phoneAuthMethodToggle, R.id.phoneInput,
                R.id.passwordInput, R.id.displayNameInput, R.id.inviteCodeInput, R.id.inviteCodeToggle,
                R.id.forgotPhonePassword}) findViewById(id).setEnabled(!busy);
        visible(R.id.authProgress, busy);
    }

    private void visible(int id, boolean value) { findViewById(id).setVisibility(value ? View.VISIBLE : View.GONE); }
    /**
     * Trims surrounding spaces; password fields are read directly so their spaces count.
     */
    private String text(int id) { return ((EditText) findViewById(id)).getText().toString().trim(); }
    private void status(int message) {
        TextView status = findViewById(R.id.loginStatus);
        // A message of 0 clears and hides the status line.
        status.setText(message == 0 ? "" : getString(message));
        status.setVisibility(message == 0 ? View.GONE : View.VISIBLE);
    }
    private void working(int message) { busy = true; status(message); render(); }
    private void failed(String message) {
        // Results arriving after the screen closed are dropped without touching views.
        if (isFinishing() || isDestroyed()) return;
        busy = false; status(0); render();
        AppNotice.show(this, message, true);
    }

    /**
     * Created lazily; the forgot-password handler nulls it so the next use builds a fresh bridge.
     */
    private FusionAuthBridge bridge() { if (fusion == null) fusion = new FusionAuthBridge(session.api()); return fusion; }

    private void submit() {
        if (busy) return;
        if (mode == Mode.PHONE) { verifyPhone(); return; }
        if (mode == Mode.PROFILE) { register(); return; }
        // Normalisation example: "+86 138-0000-0000" loses spaces and hyphens to "+8613800000000",
        // then the prefix to "13800000000", which matches 1, a digit 3–9 and nine more digits.
        String phone = text(R.id.phoneInput).replace(" ", "").replace("-", "");
        if (phone.startsWith("+86")) phone = phone.substring(3);
        if (!phone.matches("1[3-9]\\d{9}")) {
            ((EditText) findViewById(R.id.phoneInput)).setError(getString(R.string.invalid_phone));
            return;
        }
        String password = ((EditText) findViewById(R.id.passwordInput)).getText().toString();
        // Whitespace-only passwords count as blank, but the value sent keeps any spaces.
        if (password.isBlank()) { ((EditText) findViewById(R.id.passwordInput)).setError(getString(R.string.password)); return; }
        // Copied into an effectively final local so the lambda can capture it.
        String accountPhone = phone;
        working(R.string.logging_in);
        io.execute(() -> {
            // finishLogin runs on the executor thread; any exception from the request or from
            // storing the session lands in the catch.
            try { finishLogin(session.api().loginPhoneSession(accountPhone, password, session.deviceId()), accountPhone, false); }
            catch (Exception error) { runOnUiThread(() -> failed(SecretaryApp.failureCopy(error))); }
        });
    }

    private void verifyPhone() {
        // Phone verification requires privacy consent first.
        PrivacyConsentStore.ensure(this, () -> {
            working(R.string.phone_verification_preparing);
            // Config is fetched again on each attempt so a disabled number-auth switch takes
            // effect immediately.
            PhoneSdkConfig.refresh(this, session.api()).whenComplete((config, error) -> runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                if (error != null) { failed(SecretaryApp.failureCopy(error)); return; }
                if (!config.numberAuthEnabled()) { failed(getString(R.string.auth_verification_unavailable)); return; }
                // Only a successful init starts the login scene; init failure goes straight to
                // failed().
                bridge().init(this, config.schemeCode(), config.fusionTemplateId(), () -> {
                    status(0);
                    bridge().startScene(this, FusionAuthBridge.Scene.LOGIN, "", new FusionAuthBridge.Callback() {
                        // The token is exchanged for a proof on the executor, not used directly.
                        @Override public void success(String token) { useVerifiedPhone(token); }
                        @Override public void failure(String message) { LoginActivity.this.failed(message); }
                    });
                }, LoginActivity.this::failed);
            }));
        });
    }

    private void useVerifiedPhone(String token) {
        working(R.string.phone_verification_checking);
        io.execute(() -> {
            try {
                AuthApiDtos.NumberProof result = session.api().numberProof(token, null);
                // A registered number logs in with the proof at once; otherwise the proof token
                // and masked phone open the registration form.
                if (result.registered()) finishLogin(session.api().loginPhoneByProof(result.proofToken(), session.deviceId()), result.phoneMasked(), false);
                else runOnUiThread(() -> showRegistration(result.proofToken(), result.phoneMasked()));
            } catch (Exception error) { runOnUiThread(() -> failed(SecretaryApp.failureCopy(error))); }
        });
    }

    private void showRegistration(String value, String maskedPhone) {
        if (isFinishing() || isDestroyed()) return;
        // Clears busy directly rather than through failed(), so no error notice appears.
        proof = value; verifiedPhoneMask = maskedPhone; mode = Mode.PROFILE; busy = false;
        status(0); render(); findViewById(R.id.displayNameInput).requestFocus();
    }

    private void register() {
        // An empty proof means verification state was lost, so the user is sent back to verify
        // again.
        if (proof.isBlank()) { changeMode(Mode.PHONE); return; }
        String name = text(R.id.displayNameInput);
        String password = ((EditText) findViewById(R.id.passwordInput)).getText().toString();
        String invite = text(R.id.inviteCodeInput);
        if (name.isBlank()) { ((EditText) findViewById(R.id.displayNameInput)).setError(getString(R.string.register_need_name)); return; }
        // At least eight characters: a seven-character password is rejected before any request.
        if (password.length() < 8) { ((EditText) findViewById(R.id.passwordInput)).setError(getString(R.string.auth_set_password_hint)); return; }
        // Snapshot taken before the request so a later changeMode clearing the fields cannot alter
        // what is sent.
        String completionProof = proof, phoneMask = verifiedPhoneMask;
        working(R.string.registering);
        io.execute(() -> {
            try {
                finishLogin(session.api().registerPhoneSession(
                        completionProof, password, name, session.deviceId(), invite), phoneMask, true);
            } catch (Exception error) {
                runOnUiThread(() -> {
                    // Proof errors or an already-registered number make the proof unusable, so the
                    // form resets to PHONE before failed() re-enables controls and shows the
                    // message.
                    if (error instanceof ApiClient.ApiErrorException value && (value.code().startsWith("PHONE_PROOF_")
                            || value.code().equals("PHONE_EXISTS"))) changeMode(Mode.PHONE);
                    failed(SecretaryApp.failureCopy(error));
                });
            }
        });
    }

    /**
     * Called on the executor thread; the session is stored before the home screen is opened, and
     * storage errors propagate to the caller's catch.
     */
    private void finishLogin(AuthApiDtos.Session result, String loginSubject, boolean registered) throws Exception {
        session.login(loginSubject, result.userId(), result.accessToken(), result.refreshToken(),
                result.timezone(), result.expiresAt().toEpochMilli());
        // New accounts start the first-use guide.
        if (registered) FirstUseGuide.begin(session);
        // The request may finish after the user left, so navigation checks the activity is still
        // alive.
        runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) startHome(); });
    }

    private void startHome() {
        // Quick-note and quick-ledger launches are forwarded so the home screen opens on the
        // requested action.
        String action = getIntent() == null ? null : getIntent().getAction();
        Intent home = "com.cyrotor.secretary.action.QUICK_LEDGER".equals(action)
                ? HomeActivity.quickLedgerIntent(this)
                : "com.cyrotor.secretary.action.QUICK_NOTE".equals(action)
                ? HomeActivity.quickNoteIntent(this) : new Intent(this, HomeActivity.class);
        startActivity(home); finish();
    }

    @Override protected void onDestroy() {
        if (fusion != null) fusion.destroy();
        if (inputHistory != null) inputHistory.destroy();
        // Shutdown stops new work but lets a running request finish; its callbacks are guarded by
        // the isFinishing/isDestroyed checks.
        io.shutdown(); super.onDestroy();
    }
}
