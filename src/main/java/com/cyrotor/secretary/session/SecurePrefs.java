/*
 * Stores string values in an app-private SharedPreferences file, each one encrypted with AES-GCM
 * under a single Android Keystore key that key() creates on first use and reuses after that.
 * Writes go through the private put, which deletes the entry for a null or blank value and
 * otherwise stores the random IV and ciphertext as two Base64 parts joined by a dot. get reverses
 * this and returns an empty string for anything missing, malformed or failing authentication.
 * ToolFileStore also encrypts with key().
 */
package com.cyrotor.secretary.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Device-local encrypted key-value storage. Plaintext values never hit disk. */
final class SecurePrefs {
    /**
     * Changing this alias makes key() generate a new key, so every value written before it can no
     * longer be decrypted and get returns "".
     */
    private static final String ALIAS = "astra.session.token";
    private final SharedPreferences prefs;

    SecurePrefs(Context context) {
        // The application context is used, so holding prefs does not keep a shorter-lived context
        // alive.
        prefs = context.getApplicationContext().getSharedPreferences("astra-secure", Context.MODE_PRIVATE);
    }

    /**
     * The write uses apply, so it reaches disk asynchronously and a failed disk write is not
     * reported to the caller.
     */
    void put(String key, String value) {
        put(key, value, false);
    }

    /** Persists synchronously and throws if the write could not be committed. */
    void putCommitted(String key, String value) {
        put(key, value, true);
    }

    private void put(String key, String value, boolean durable) {
        // A null or blank value means delete, so a later get for this key returns "" as if it had
        // never been set.
        if (value == null || value.isBlank()) {
            write(prefs.edit().remove(key), durable);
            return;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed because the key requires randomized encryption, so the cipher picks
            // a fresh IV on each call and getIV reads it back for storage.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            byte[] iv = cipher.getIV();
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // Base64 output never contains '.', so get can split on the first dot, and the GCM tag
            // is part of the doFinal output.
            write(prefs.edit().putString(key, Base64.encodeToString(iv, Base64.NO_WRAP) + "." +
                    Base64.encodeToString(encrypted, Base64.NO_WRAP)), durable);
        } catch (Exception error) {
            // Never fall back to storing the value in plaintext.
            throw new IllegalStateException("secure session storage unavailable", error);
        }
    }

    /**
     * With durable set, commit blocks and its false result becomes an exception; otherwise apply
     * gives no result.
     */
    private static void write(SharedPreferences.Editor editor, boolean durable) {
        if (durable) {
            if (!editor.commit()) throw new IllegalStateException("secure state could not be persisted");
        } else editor.apply();
    }

    String get(String key) {
        String value = prefs.getString(key, "");
        if (value == null || value.isBlank()) return "";
        int separator = value.indexOf('.');
        // Input with no dot (-1), an empty IV part (0) or an empty ciphertext part (last
        // character) is rejected before decoding.
        if (separator <= 0 || separator == value.length() - 1) return "";
        try {
            byte[] iv = Base64.decode(value.substring(0, separator), Base64.NO_WRAP);
            byte[] encrypted = Base64.decode(value.substring(separator + 1), Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length matches the GCM default used when encrypting, and doFinal
            // throws if the data, IV or key does not match.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
        } catch (Exception error) {
            // Any decode, key or authentication failure reads as absent instead of throwing,
            // unlike put.
            return "";
        }
    }

    void remove(String key) { prefs.edit().remove(key).apply(); }

    /** Returns stored keys beginning with the given prefix. */
    Set<String> keys(String prefix) {
        // Only key names are returned, and an empty prefix matches every key.
        return prefs.getAll().keySet().stream()
                .filter(key -> key.startsWith(prefix))
                .collect(Collectors.toSet());
    }

    /** Removes every stored key beneath the given prefix in one edit. */
    void removePrefix(String prefix) {
        // A blank prefix is rejected because startsWith("") would match, and wipe, every entry.
        if (prefix == null || prefix.isBlank()) {
            throw new IllegalArgumentException("secure preference prefix is required");
        }
        SharedPreferences.Editor editor = prefs.edit();
        boolean changed = false;
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String key = entry.getKey();
            if (key != null && key.startsWith(prefix)) {
                editor.remove(key);
                changed = true;
            }
        }
        // Every removal is applied in one apply, and no edit is applied when nothing matched.
        if (changed) editor.apply();
    }

    /**
     * load(null) initialises the Android keystore, which takes no input stream.
     */
    static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS)) {
            // The existing key is reused so that values stored earlier stay decryptable.
            return ((KeyStore.SecretKeyEntry) store.getEntry(ALIAS, null)).getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true).build());
        return generator.generateKey();
    }
}
