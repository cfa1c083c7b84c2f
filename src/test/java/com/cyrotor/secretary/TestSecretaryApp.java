package com.cyrotor.secretary;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ProviderInfo;

import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.util.concurrent.ExecutionException;

import keystore.AndroidKeyStoreStandIn;

/**
 * The host's part that Android does before SecretaryApp.onCreate and Robolectric does not: the device's
 * keystore is there, and the manifest's content providers (androidx.startup, which starts WorkManager)
 * are created. Robolectric takes this class, by its name, in place of SecretaryApp.
 */
public class TestSecretaryApp extends SecretaryApp {
    @Override
    public void onCreate() {
        AndroidKeyStoreStandIn.install();
        // Robolectric keeps library statics from test to test: without this, androidx.startup,
        // WorkManager, FileProvider's roots and the activities AppCompat applies a night mode to would
        // stay with earlier tests. An earlier test's app ended with its test, and its WorkManager gives
        // up the work it holds: it would otherwise run it in this test (seen: an update check of an
        // earlier test's app, let run once this test's network came up, took this test's downloaded
        // update away).
        try {
            java.lang.reflect.Field earlier = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
            earlier.setAccessible(true);
            if (earlier.get(null) instanceof WorkManager work) work.cancelAllWork().getResult().get();
            for (String[] held : new String[][]{{"androidx.startup.AppInitializer", "sInstance"},
                    {"androidx.work.impl.WorkManagerImpl", "sDefaultInstance"},
                    {"androidx.work.impl.WorkManagerImpl", "sDelegatedInstance"}}) {
                java.lang.reflect.Field field = Class.forName(held[0]).getDeclaredField(held[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
            for (String[] held : new String[][]{{"androidx.core.content.FileProvider", "sCache"},
                    {"androidx.appcompat.app.AppCompatDelegate", "sActivityDelegates"}}) {
                java.lang.reflect.Field field = Class.forName(held[0]).getDeclaredField(held[1]);
                field.setAccessible(true);
                Object kept = field.get(null);
                if (kept instanceof java.util.Map<?, ?> map) map.clear();
                else ((java.util.Collection<?>) kept).clear();
            }
        } catch (ReflectiveOperationException | InterruptedException | ExecutionException error) {
            throw new IllegalStateException(error);
        }
        ProviderInfo startup = new ProviderInfo();
        startup.authority = getPackageName() + ".androidx-startup";
        new InitializationProvider().attachInfo(this, startup);
        super.onCreate();
    }

    /**
     * Robolectric's reset after a test drops the SharedPreferences writes still queued, so app work
     * that a test left running would wait in apply() for good, holding the lock it took (such as
     * PageSnapshotStore's, which later tests' syncs then wait for), and drops what that work posted to
     * the main thread. The test ends once that work has ended and what it posted has run, as the app's
     * process would let them.
     */
    @Override
    public void onTerminate() {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            shadowOf(getMainLooper()).idle();
            if (!appWorkRunning() && shadowOf(getMainLooper()).isIdle()) break;
            try {
                Thread.sleep(10);
            } catch (InterruptedException stop) {
                break;
            }
        }
        super.onTerminate();
    }

    private static boolean appWorkRunning() {
        for (var thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith("com.cyrotor.secretary.")) return true;
            }
        }
        return false;
    }
}
