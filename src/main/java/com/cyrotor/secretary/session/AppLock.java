/*
 * Gates the app behind the platform's device credential and remembers success in one process-wide
 * static flag. start launches the confirm-credential activity under REQUEST, so the caller's
 * result handling must call unlock, and lock clears the flag again. startSetting serves requests
 * such as enabling or disabling the lock: on API 28 and later it shows a biometric prompt and runs
 * the given callback on success, while below 28 it falls back to the credential activity. Both
 * paths return false when the device has no secure lock screen.
 */
package com.cyrotor.secretary.session;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import com.cyrotor.secretary.R;

import java.util.concurrent.Executor;

/** Uses the platform device-credential flow so the app never stores or handles a PIN. */
public final class AppLock {
    public static final int REQUEST = 7101;
    public static final int REQUEST_ENABLE = 7102;
    public static final int REQUEST_DISABLE = 7103;
    /**
     * Static and not persisted, so a new process starts locked.
     */
    private static boolean authenticated;

    private AppLock() {}

    public static boolean authenticated() {
        return authenticated;
    }

    public static void lock() {
        authenticated = false;
    }

    public static void unlock() {
        authenticated = true;
    }

    /**
     * True only when the device has a secure lock screen, such as a PIN, pattern or password.
     */
    public static boolean available(Activity activity) {
        KeyguardManager keyguard = activity.getSystemService(KeyguardManager.class);
        return keyguard != null && keyguard.isDeviceSecure();
    }

    public static boolean start(Activity activity) {
        return startCredential(activity, REQUEST);
    }

    public static boolean startSetting(Activity activity, int request, Runnable success) {
        if (!available(activity)) return false;
        // On this path the outcome arrives as an activity result under the given request code and
        // the success callback is not run.
        if (Build.VERSION.SDK_INT < 28) return startCredential(activity, request);
        Executor executor = activity.getMainExecutor();
        BiometricPrompt.Builder prompt = new BiometricPrompt.Builder(activity)
                .setTitle(activity.getString(R.string.app_lock_title))
                .setSubtitle(activity.getString(R.string.app_lock_message));
        // API 29 lets the prompt accept the device credential itself; on API 28 a negative button
        // hands off to the credential activity instead.
        if (Build.VERSION.SDK_INT >= 29) {
            prompt.setDeviceCredentialAllowed(true);
        } else {
            prompt.setNegativeButton(activity.getString(R.string.use_device_password), executor,
                    (dialog, which) -> startCredential(activity, request));
        }
        // Only success is handled; errors and cancellation leave state unchanged, and the method
        // returns true once the prompt starts, not when it succeeds.
        prompt.build().authenticate(new CancellationSignal(), executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                success.run();
            }
        });
        return true;
    }

    private static boolean startCredential(Activity activity, int request) {
        KeyguardManager keyguard = activity.getSystemService(KeyguardManager.class);
        if (keyguard == null || !keyguard.isDeviceSecure()) return false;
        Intent intent = keyguard.createConfirmDeviceCredentialIntent(
                activity.getString(R.string.app_lock_title),
                activity.getString(R.string.app_lock_message));
        // No intent can be built without a secure lock screen, in which case nothing is launched.
        if (intent == null) return false;
        activity.startActivityForResult(intent, request);
        return true;
    }
}
