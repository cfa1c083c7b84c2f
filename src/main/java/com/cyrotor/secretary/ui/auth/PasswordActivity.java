/*
 * Runs a two-step password reset by phone. The first submit verifies the number through
 * FusionAuthBridge and trades its token for a server proof. The second submit sends that proof
 * together with the new password. The screen runs either for a given number (recover) or for the
 * signed-in account (change), whose number is fetched and locked. The busy flag, the proof string
 * and the loaded-phone flag drive paint, which picks the visible fields and whether submit is
 * enabled. Network calls run in order on one background thread and post results back to the UI
 * thread, which checks that the activity is still alive.
 */
package com.cyrotor.secretary.ui.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SecretaryApp;
import com.cyrotor.secretary.auth.FusionAuthBridge;
import com.cyrotor.secretary.auth.PhoneSdkConfig;
import com.cyrotor.secretary.auth.PrivacyConsentStore;
import com.cyrotor.secretary.network.dto.AuthApiDtos;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.FailureRow;
import com.cyrotor.secretary.ui.input.InputHistoryController;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PasswordActivity extends LockedActivity {
    private static final String PHONE = "phone";
    private static final String CURRENT_ACCOUNT = "currentAccount";
    /**
     * With a single thread, the account lookup, config refresh, proof exchange and reset run one
     * at a time in the order they were submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private SessionStore session;
    private FusionAuthBridge fusion;
    private EditText phone;
    private EditText password;
    private EditText repeated;
    private TextView submit;
    private TextView status;
    /**
     * True while a background step is in flight; it makes verifyPhone and changePassword return
     * early and, through paint, disables the inputs.
     */
    private boolean busy;
    private boolean currentAccount;
    /**
     * Only matters in change mode, where submit stays disabled until the account's phone has been
     * fetched.
     */
    private boolean accountPhoneLoaded;
    /**
     * Proof token returned by the server after phone verification; blank means step one is still
     * pending, and it is cleared again when the server rejects it with a PHONE_PROOF_ error code.
     */
    private String proof = "";

    /**
     * Opens recovery mode with the number prefilled and still editable.
     */
    public static void recover(Context context, String phone) {
        context.startActivity(new Intent(context, PasswordActivity.class)
                .putExtra(PHONE, phone));
    }

    /**
     * Opens change mode for the signed-in account; onCreate closes at once if nobody is logged in.
     */
    public static void change(Context context) {
        context.startActivity(new Intent(context, PasswordActivity.class)
                .putExtra(CURRENT_ACCOUNT, true));
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        session = new SessionStore(this);
        currentAccount = getIntent().getBooleanExtra(CURRENT_ACCOUNT, false);
        // Change mode needs a session to look up the phone, so without one the screen closes
        // before any layout is set.
        if (currentAccount && !session.isLoggedIn()) {
            finish();
            return;
        }
        androidx.core.view.WindowCompat
                .setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_password);
        // Pads the root by the larger of the system-bar and keyboard bottom insets so the fields
        // and submit stay above the keyboard; returning CONSUMED stops child views from applying
        // the insets a second time.
        ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(R.id.passwordRoot),
                (view, inset) -> {
                    Insets bars = com.cyrotor.secretary.ui.ActionUi
                            .safeInsets(inset);
                    Insets keyboard = inset.getInsets(
                            WindowInsetsCompat.Type.ime());
                    view.setPadding(
                            bars.left,
                            bars.top,
                            bars.right,
                            Math.max(bars.bottom, keyboard.bottom));
                    return WindowInsetsCompat.CONSUMED;
                });
        TextView title = findViewById(R.id.headerTitle);
        title.setText(currentAccount
                ? R.string.change_password
                : R.string.reset_phone_password_title);
        findViewById(R.id.backButton).setOnClickListener(v -> finish());
        phone = findViewById(R.id.passwordPhone);
        password = findViewById(R.id.passwordNew);
        repeated = findViewById(R.id.passwordRepeat);
        submit = findViewById(R.id.passwordSubmit);
        status = findViewById(R.id.passwordStatus);
        InputHistoryController.markSensitive(phone);
        // Turning off saved state keeps the number and passwords out of the instance-state bundle,
        // so they are not restored after recreation.
        phone.setSaveEnabled(false);
        InputHistoryController.markSensitive(password);
        password.setSaveEnabled(false);
        InputHistoryController.markSensitive(repeated);
        repeated.setSaveEnabled(false);
        com.cyrotor.secretary.ui.ActionUi.primary(submit);
        fusion = new FusionAuthBridge(session.api());
        // One button serves both steps: while no proof is held it starts phone verification, and
        // afterwards it submits the new password.
        submit.setOnClickListener(v -> {
            if (proof.isBlank()) {
                verifyPhone();
                return;
            }
            changePassword();
        });
        paint();
        if (currentAccount) {
            // In change mode the number comes from the account; removing the key listener and
            // focus makes the field read-only.
            phone.setKeyListener(null);
            phone.setFocusable(false);
            loadAccountPhone();
        } else {
            phone.setText(getIntent().getStringExtra(PHONE));
        }
    }

    private void paint() {
        // Example: with a proof held and busy false, both password fields show, the phone field is
        // disabled, and the button reads change_password in change mode or
        // reset_phone_password_submit otherwise. In change mode before the phone has loaded,
        // submit stays disabled even when not busy.
        boolean changeReady = !proof.isBlank();
        password.setVisibility(changeReady ? android.view.View.VISIBLE
                : android.view.View.GONE);
        repeated.setVisibility(changeReady ? android.view.View.VISIBLE
                : android.view.View.GONE);
        phone.setEnabled(!busy && !changeReady);
        password.setEnabled(!busy);
        repeated.setEnabled(!busy);
        submit.setEnabled(
                !busy && (!currentAccount || accountPhoneLoaded));
        submit.setText(changeReady
                ? currentAccount ? R.string.change_password
                : R.string.reset_phone_password_submit
                : R.string.password_verify_phone);
    }

    /**
     * Fetches the signed-in account's phone in the background; on failure it adds a retry row that
     * calls this method again, so the error container is emptied first to keep retries from
     * stacking rows.
     */
    private void loadAccountPhone() {
        busy = true;
        accountPhoneLoaded = false;
        paint();
        FrameLayout error = findViewById(R.id.passwordLoadError);
        error.removeAllViews();
        error.setVisibility(android.view.View.GONE);
        status.setText(R.string.loading);
        status.setVisibility(android.view.View.VISIBLE);
        io.execute(() -> {
            try {
                String number = session.api().accountPhone();
                runOnUiThread(() -> {
                    // The activity may have closed while the request ran, in which case its views
                    // are left alone.
                    if (isFinishing() || isDestroyed()) return;
                    phone.setText(number);
                    accountPhoneLoaded = true;
                    busy = false;
                    paint();
                    status.setVisibility(android.view.View.GONE);
                    status.setOnClickListener(null);
                });
            } catch (Exception failure) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    busy = false;
                    paint();
                    status.setVisibility(android.view.View.GONE);
                    error.addView(FailureRow.make(this,
                            this::loadAccountPhone));
                    error.setVisibility(android.view.View.VISIBLE);
                    AppNotice.show(this,
                            getString(R.string.account_phone_load_failed),
                            true);
                });
            }
        });
    }

    private void verifyPhone() {
        if (busy) return;
        // Example: "+86 139-1234 5678" becomes "+8613912345678", then "13912345678" once the +86
        // prefix is dropped, which matches the 11-digit pattern of 1 followed by 3 to 9.
        String number = phone.getText().toString().trim()
                .replace(" ", "")
                .replace("-", "");
        if (number.startsWith("+86")) {
            number = number.substring(3);
        }
        if (!number.matches("1[3-9]\\d{9}")) {
            phone.setError(getString(R.string.invalid_phone));
            return;
        }
        // Effectively final copy, so the lambdas below can use it.
        String verifiedNumber = number;
        // The verification steps run inside the callback handed to PrivacyConsentStore.ensure, so
        // none start before it calls back.
        PrivacyConsentStore.ensure(this, () -> {
            busy = true;
            paint();
            status.setText(R.string.phone_verification_preparing);
            status.setVisibility(android.view.View.VISIBLE);
            io.execute(() -> {
                try {
                    // Blocks the background thread until the phone SDK settings are refreshed; if
                    // number auth is disabled, the thrown exception reaches failed like any other
                    // error.
                    PhoneSdkConfig config = PhoneSdkConfig
                            .refresh(this, session.api()).get();
                    if (!config.numberAuthEnabled()) {
                        throw new IllegalStateException(
                                getString(R.string.auth_verification_unavailable));
                    }
                    runOnUiThread(() -> {
                        if (isFinishing() || isDestroyed()) return;
                        // The bridge is initialised on the UI thread with the fetched scheme code
                        // and template, and only after init succeeds does the password-reset scene
                        // start for the already validated number.
                        fusion.init(this,
                                config.schemeCode(),
                                config.fusionTemplateId(),
                                () -> {
                                    status.setVisibility(
                                            android.view.View.GONE);
                                    fusion.startScene(this,
                                            FusionAuthBridge.Scene
                                                    .PASSWORD_RESET,
                                            verifiedNumber,
                                            new FusionAuthBridge.Callback() {
                                                @Override
                                                public void success(
                                                        String token) {
                                                    exchangeProof(token,
                                                            verifiedNumber);
                                                }

                                                @Override
                                                public void failure(
                                                        String message) {
                                                    failed(message);
                                                }
                                            });
                                },
                                this::failed);
                    });
                } catch (Exception failure) {
                    runOnUiThread(() -> failed(
                            SecretaryApp.failureCopy(failure)));
                }
            });
        });
    }

    /**
     * Trades the bridge's token for a server proof; busy stays true from verifyPhone until this
     * succeeds or failed runs. An unregistered number counts as a failure because there is no
     * account to reset.
     */
    private void exchangeProof(String token, String verifiedPhone) {
        status.setText(R.string.phone_verification_checking);
        status.setVisibility(android.view.View.VISIBLE);
        io.execute(() -> {
            try {
                AuthApiDtos.NumberProof result = session.api()
                        .numberProof(token, verifiedPhone);
                if (!result.registered()) {
                    throw new IllegalStateException(
                            getString(R.string.password_account_missing));
                }
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    // Storing the proof switches paint into step two: the password fields appear
                    // and the phone field locks.
                    proof = result.proofToken();
                    busy = false;
                    paint();
                    status.setText(R.string.password_phone_verified);
                    status.setVisibility(android.view.View.VISIBLE);
                    password.requestFocus();
                });
            } catch (Exception failure) {
                runOnUiThread(() -> failed(
                        SecretaryApp.failureCopy(failure)));
            }
        });
    }

    /**
     * Checks locally before any request that the password has at least 8 characters and that both
     * entries match; the typed value is captured here, so the background call uses it even if the
     * fields change.
     */
    private void changePassword() {
        if (busy) return;
        String next = password.getText().toString();
        if (next.length() < 8) {
            password.setError(getString(R.string.reset_password_hint));
            return;
        }
        if (!next.equals(repeated.getText().toString())) {
            repeated.setError(getString(R.string.password_mismatch));
            return;
        }
        busy = true;
        paint();
        io.execute(() -> {
            try {
                session.api().resetPhonePassword(proof, next);
                // After a successful reset the local session is logged out, and the login screen
                // opens in a fresh task with the passwordChanged extra, clearing the old task's
                // activities.
                session.logout();
                runOnUiThread(() -> {
                    // Only isDestroyed is checked here, so navigation still happens while this
                    // activity is finishing.
                    if (isDestroyed()) return;
                    startActivity(new Intent(this, LoginActivity.class)
                            .putExtra("passwordChanged", true)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    finish();
                });
            } catch (Exception failure) {
                runOnUiThread(() -> {
                    // A PHONE_PROOF_ error code means the proof can no longer be used; clearing it
                    // sends the next submit back to phone verification, and paint hides the
                    // password fields again.
                    if (failure instanceof com.cyrotor.secretary.network
                            .ApiClient.ApiErrorException api
                            && api.code().startsWith("PHONE_PROOF_")) {
                        proof = "";
                    }
                    failed(SecretaryApp.failureCopy(failure));
                });
            }
        });
    }

    /**
     * Shared error path for every step: it returns the screen to idle and shows the message as a
     * notice, and does nothing once the activity is closing.
     */
    private void failed(String message) {
        if (isFinishing() || isDestroyed()) return;
        busy = false;
        paint();
        status.setVisibility(android.view.View.GONE);
        AppNotice.show(this, message, true);
    }

    @Override
    protected void onDestroy() {
        // fusion is null when onCreate returned early in change mode without a session.
        if (fusion != null) {
            fusion.destroy();
        }
        // shutdown accepts no new tasks but lets a task that is already running finish.
        io.shutdown();
        super.onDestroy();
    }
}
