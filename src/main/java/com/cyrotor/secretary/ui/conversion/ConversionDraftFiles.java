/*
 * Keeps each account's conversion drafts in a cache folder named by a hash of the account. It
 * removes them either all at once for one account (clear) or, once past the retention period,
 * across all accounts (purgeExpired). scheduleCleanup enqueues a delayed one-off worker that calls
 * purgeExpired. clear and purgeExpired share clean, which only touches regular files with the
 * conversion- prefix.
 */
package com.cyrotor.secretary.ui.conversion;

import android.content.Context;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.cyrotor.secretary.shared.ProductDefaults;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** Account-scoped conversion draft files kept in the cache directory. */
public final class ConversionDraftFiles {
    private ConversionDraftFiles() {
    }

    /**
     * Creates the folder if needed; hashing gives a fixed 64-character name whatever the account
     * string, which is what purgeExpired matches to recognise account folders.
     */
    public static File directory(Context context, String account) {
        try {
            // Folder name is the hex SHA-256 of the account.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(account.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte value : digest) {
                name.append(String.format(
                        Locale.ROOT, "%02x", value & 0xff));
            }
            File directory = new File(context.getCacheDir(),
                    "conversions/" + name);
            directory.mkdirs();
            return directory;
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Each call enqueues a separate one-time request, delayed by the retention period so that
     * drafts made now are old enough to purge when it runs.
     */
    public static void scheduleCleanup(Context context) {
        WorkManager.getInstance(context).enqueue(
                new OneTimeWorkRequest.Builder(
                        ConversionDraftCleanupWorker.class)
                        .setInitialDelay(
                                ProductDefaults.CONVERSION_RETENTION
                                        .toMillis(),
                                TimeUnit.MILLISECONDS)
                        .build());
    }

    public static void purgeExpired(Context context) {
        File root = new File(context.getCacheDir(), "conversions");
        File[] accounts = root.listFiles();
        if (accounts == null) return;
        for (File account : accounts) {
            // Only folders named like the hex digest from directory are cleaned, and symbolic
            // links are skipped so cleanup stays inside the cache tree.
            if (account.getName().matches("[0-9a-f]{64}")
                    && !Files.isSymbolicLink(account.toPath())) {
                clean(account, false);
            }
        }
    }

    public static void clear(Context context, String account) {
        clean(directory(context, account), true);
    }

    /**
     * Example: if the retention were one day, a file modified 25 hours ago would be deleted and
     * one from an hour ago kept, unless all is true. The final delete removes the folder only if
     * it ended up empty, since File.delete fails on a non-empty directory.
     */
    private static void clean(File directory, boolean all) {
        File[] files = directory.listFiles();
        if (files == null) return;
        long cutoff = System.currentTimeMillis()
                - ProductDefaults.CONVERSION_RETENTION.toMillis();
        for (File file : files) {
            if (!file.isFile()
                    || !file.getName().startsWith("conversion-")) {
                continue;
            }
            if (all || file.lastModified() <= cutoff) {
                file.delete();
            }
        }
        directory.delete();
    }
}
