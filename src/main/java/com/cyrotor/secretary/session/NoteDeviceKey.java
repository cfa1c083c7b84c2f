/*
 * Keeps one P-256 signing key per account in AndroidKeyStore and signs a challenge only after the
 * user passes biometric or lock-screen verification. prepare creates or reuses the key and must
 * run on the same instance before authenticate, because only prepare loads the private key handle.
 * On API 30 and up, authenticate signs through a BiometricPrompt CryptoObject. Below that it
 * launches the system credential screen, and the host activity must pass the result to
 * activityResult, which signs inside the key's 15-second validity window. Each attempt calls back
 * at most once, with verified or failed, and cancel drops it silently.
 */
package com.cyrotor.secretary.session;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.UUID;

/** 重要资料的设备密钥: 在 AndroidKeyStore 中生成 P-256 签名密钥,
 *  每次签名前都需要用户验证(生物识别或设备锁屏)。 */
public final class NoteDeviceKey {

    /**
     * Built from the mail through a name-based UUID, so a given mail maps to the same key entry
     * each time without putting the mail itself in the alias.
     */
    private final String alias;
    private PrivateKey key;      // Keystore 中私钥的句柄
    private String payload;      // 待签名的挑战
    /**
     * Non-null only while an attempt is pending; finish, fail and cancel clear it, so any later
     * result is ignored.
     */
    private Callback callback;
    /**
     * Set only on the API 30+ path, so cancel can abort the biometric prompt there.
     */
    private CancellationSignal cancellation;

    /** API 30 以下系统锁屏确认界面的请求码 */
    public static final int REQUEST_CREDENTIAL = 7120;

    public interface Callback {
        void verified(String proof);   // Base64 签名
        void failed(String reason);    // 空串=用户取消,静默
    }

    public NoteDeviceKey(String userMail) {
        this.alias = alias(userMail);
    }

    private static String alias(String userMail) {
        return "note-device-" + UUID.nameUUIDFromBytes(
                userMail.getBytes(StandardCharsets.UTF_8));
    }

    /** 删除该账号的设备密钥 */
    public static void clear(String userMail) {
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore has to be loaded with a null parameter before its entries can be
            // used.
            store.load(null);
            store.deleteEntry(alias(userMail));
        } catch (Exception e) {
            // 删除失败时忽略
        }
    }

    /** 幂等开户: 已有则复用,返回公钥 X.509 Base64 */
    public String prepare() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // An existing key is reused, so calling prepare again returns the same public key until
        // the entry is deleted.
        if (!store.containsAlias(alias)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setUserAuthenticationRequired(true);
            if (Build.VERSION.SDK_INT >= 30) {
                // 超时为 0: 每次签名都需验证, 强生物识别或设备锁屏均可
                spec.setUserAuthenticationParameters(0,
                        KeyProperties.AUTH_BIOMETRIC_STRONG | KeyProperties.AUTH_DEVICE_CREDENTIAL);
            } else {
                // Below API 30, the key may be used for 15 seconds after the user confirms the
                // device credential; the credential-screen path depends on this.
                spec.setUserAuthenticationValidityDurationSeconds(15);
            }
            generator.initialize(spec.build());
            generator.generateKeyPair();
        }
        key = (PrivateKey) store.getKey(alias, null);
        return Base64.encodeToString(store.getCertificate(alias).getPublicKey().getEncoded(),
                Base64.NO_WRAP);
    }

    public void authenticate(Activity activity, String payload, Callback callback) {
        this.payload = payload;
        this.callback = callback;
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                // The signature is initialized before the prompt, so an invalidated key throws
                // here and reaches failure() through the catch.
                Signature signature = signer();
                cancellation = new CancellationSignal();
                new BiometricPrompt.Builder(activity)
                        .setTitle("打开重要资料")
                        .setSubtitle("使用指纹、人脸或锁屏密码验证")
                        .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG
                                | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                        .build()
                        .authenticate(new BiometricPrompt.CryptoObject(signature), cancellation,
                                activity.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                                    @Override
                                    public void onAuthenticationSucceeded(
                                            BiometricPrompt.AuthenticationResult result) {
                                        try {
                                            finish(result.getCryptoObject().getSignature());
                                        } catch (Exception e) {
                                            failure(e);
                                        }
                                    }

                                    @Override
                                    public void onAuthenticationError(int code, CharSequence message) {
                                        // User or system cancellation maps to an empty reason,
                                        // which the callback contract treats as a silent cancel.
                                        fail(code == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
                                                || code == BiometricPrompt.BIOMETRIC_ERROR_CANCELED
                                                ? "" : message.toString());
                                    }
                                });
            } else {
                // API 30 以下回退到系统锁屏确认界面, 结果经 activityResult 回来
                KeyguardManager keyguard = (KeyguardManager) activity.getSystemService(
                        Context.KEYGUARD_SERVICE);
                Intent intent = keyguard.createConfirmDeviceCredentialIntent("打开重要资料",
                        "验证设备锁屏密码");
                // A null intent means there is no secure lock screen to confirm.
                if (intent == null) {
                    fail("请先在系统设置中设置锁屏密码");
                    return;
                }
                activity.startActivityForResult(intent, REQUEST_CREDENTIAL);
            }
        } catch (Exception error) {
            failure(error);
        }
    }

    /** activity 转回的系统确认结果(仅 API <30 回退路径);返回是否属于本件事 */
    public boolean activityResult(int requestCode, int resultCode) {
        if (requestCode != REQUEST_CREDENTIAL) {
            return false;
        }
        // The request is ours but nothing is pending, as after cancel, so the result is consumed
        // without a callback.
        if (callback == null) {
            return true;
        }
        if (resultCode != Activity.RESULT_OK) {
            fail("");
        } else {
            try {
                finish(signer());
            } catch (Exception error) {
                failure(error);
            }
        }
        return true;
    }

    private Signature signer() throws Exception {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(key);
        return signature;
    }

    private void finish(Signature signature) throws Exception {
        if (callback == null) {
            return;
        }
        signature.update(payload.getBytes(StandardCharsets.UTF_8));
        String proof = Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        // State is cleared before calling back, so a callback that starts a new attempt isn't
        // overwritten afterwards.
        Callback done = callback;
        callback = null;
        payload = null;
        done.verified(proof);
    }

    private void failure(Exception error) {
        if (error instanceof KeyPermanentlyInvalidatedException) {
            // 密钥已永久失效(如锁屏凭据变更): 删除后需重新生成
            try {
                KeyStore store = KeyStore.getInstance("AndroidKeyStore");
                store.load(null);
                store.deleteEntry(alias);
            } catch (Exception ignored) {
                // 删除失败时忽略
            }
            fail("设备验证已失效，请重新登录后再试");
        } else {
            fail("设备验证未完成，请重试");
        }
    }

    private void fail(String reason) {
        Callback done = callback;
        callback = null;
        payload = null;
        if (done != null) {
            done.failed(reason);
        }
    }

    public void cancel() {
        // 静默取消: 不回调 failed
        callback = null;
        payload = null;
        if (cancellation != null) {
            cancellation.cancel();
            cancellation = null;
        }
    }
}
