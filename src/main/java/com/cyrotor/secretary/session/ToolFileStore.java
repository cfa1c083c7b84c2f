/*
 * Saves byte blobs as files under the app files directory, with one folder per account digest.
 * Each file holds an 8-byte expiry time, the GCM IV and the AES-GCM ciphertext made with
 * SecurePrefs.key(). The account, scope key and expiry are bound in as associated data, so a blob
 * decrypts only for the same account, the same key and an unchanged expiry. Every public method
 * holds one static lock and first checks through file() that the session's account still matches
 * the one captured at construction.
 */
package com.cyrotor.secretary.session;

import android.util.AtomicFile;

import com.cyrotor.secretary.ui.home.PageSnapshotKeys;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.GCMParameterSpec;

/** Encrypted, expiring app-private tool files scoped to one account. */
public final class ToolFileStore {
    /**
     * The lock is static, so separate instances working on the shared directory tree still exclude
     * one another.
     */
    private static final Object LOCK = new Object();
    private final SessionStore session;
    private final String account;
    private final File directory;
    public ToolFileStore(SessionStore session) {
        this.session = session;
        account = session.accountId();
        directory = new File(session.localStorageContext().getFilesDir(), "tool-files/" + PageSnapshotKeys.digest(account));
    }

    private File file(String scopeKey) {
        // A blank account, or a session now reporting another account, throws before any path is
        // built.
        if (account.isBlank() || !account.equals(session.accountId())) throw new IllegalStateException("tool file account changed");
        String[] parts = scopeKey.split("/");
        // Keys with at least five '/'-separated parts use parts 3 and 4 as the owner, so
        // "a/b/c/doc/42" gives "doc/42"; shorter keys are their own owner, and the file name
        // digest(owner)-digest(scopeKey).bin lets removeResource match by owner.
        String owner = parts.length > 4 ? parts[3] + "/" + parts[4] : scopeKey;
        return new File(directory, PageSnapshotKeys.digest(owner) + "-" + PageSnapshotKeys.digest(scopeKey) + ".bin");
    }

    private byte[] aad(String scopeKey, long expires) {
        return (account + "\n" + scopeKey + "\n" + expires).getBytes(StandardCharsets.UTF_8);
    }

    public void save(String scopeKey, Instant expires, byte[] content) throws Exception {
        synchronized (LOCK) {
        // A null or past expiry writes nothing and leaves any existing file untouched.
        if (expires == null || !expires.isAfter(Instant.now())) return;
        File out = file(scopeKey);
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create local tool file directory");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, SecurePrefs.key());
        // GCM needs the AAD supplied before any update call.
        long expiresMillis = expires.toEpochMilli(); cipher.updateAAD(aad(scopeKey, expiresMillis));
        // Encrypt in 64 KiB chunks to bound each cipher output buffer.
        AtomicFile destination = new AtomicFile(out); FileOutputStream stream = destination.startWrite();
        try {
            // The expiry is written big-endian in clear so removeExpired can check it without
            // decrypting, and the AAD makes any change to it fail authentication.
            stream.write(ByteBuffer.allocate(Long.BYTES).putLong(expiresMillis).array());
            stream.write(cipher.getIV());
            for (int cursor = 0; cursor < content.length; cursor += 64 * 1024) {
                byte[] part = cipher.update(content, cursor, Math.min(64 * 1024, content.length - cursor));
                // update may buffer input and return null, in which case there is nothing to write
                // yet.
                if (part != null) stream.write(part);
            }
            // doFinal emits the remaining bytes plus the tag, and finishWrite replaces the old
            // file only after the whole write succeeded.
            stream.write(cipher.doFinal()); destination.finishWrite(stream);
        } catch (Exception exception) { destination.failWrite(stream); throw exception; }
        }
    }

    public byte[] read(String scopeKey) throws Exception {
        synchronized (LOCK) {
        File source = file(scopeKey);
        // A missing file returns null rather than throwing.
        if (!source.exists()) return null;
        try (DataInputStream input = new DataInputStream(new AtomicFile(source).openRead())) {
            long expires = input.readLong();
            // An expired blob is deleted and reported as absent.
            if (expires <= System.currentTimeMillis()) { new AtomicFile(source).delete(); return null; }
            // The IV length is read as 12 bytes, so it must match the length save wrote.
            byte[] iv = new byte[12]; input.readFully(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, SecurePrefs.key(), new GCMParameterSpec(128, iv));
            cipher.updateAAD(aad(scopeKey, expires));
            try (CipherInputStream plain = new CipherInputStream(input, cipher);
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                // The GCM tag is checked only at the end of the stream, so the method returns
                // bytes only after authentication has passed.
                byte[] buffer = new byte[64 * 1024]; int read; while ((read = plain.read(buffer)) != -1) output.write(buffer, 0, read);
                return output.toByteArray();
            }
        } catch (InterruptedIOException exception) { throw exception; } catch (Exception exception) { new AtomicFile(source).delete(); throw exception; }
        }
    }

    public void remove(String scopeKey) {
        synchronized (LOCK) { new AtomicFile(file(scopeKey)).delete(); }
    }

    /** Removes every blob stored for one resource. */
    public void removeResource(String kind, String id) {
        synchronized (LOCK) {
            // The argument is unused and the call serves only for the account check.
            file("scope-check");
            // Only files whose owner part was kind/id match, so short keys match only when the
            // whole key equals kind/id.
            String prefix = PageSnapshotKeys.digest(kind + "/" + id) + "-";
            // listFiles returns null when the directory does not exist yet.
            File[] matches = directory.listFiles((folder, name) -> name.startsWith(prefix));
            if (matches != null) for (File match : matches) new AtomicFile(match).delete();
        }
    }

    public void removeExpired() {
        // Expired and unreadable blobs are deleted.
        synchronized (LOCK) {
            file("scope-check");
            File[] files = directory.listFiles((folder, name) -> name.endsWith(".bin"));
            if (files == null) return;
            for (File candidate : files) {
                try (DataInputStream input = new DataInputStream(new AtomicFile(candidate).openRead())) {
                    // Only the header is read, and a future expiry keeps the file.
                    if (input.readLong() > System.currentTimeMillis()) continue;
                } catch (IOException ignored) {}
                new AtomicFile(candidate).delete();
            }
        }
    }
}
