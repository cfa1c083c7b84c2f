package com.cyrotor.secretary;

import android.content.pm.ProviderInfo;

import androidx.startup.InitializationProvider;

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
        // stay with earlier tests.
        try {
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
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
        ProviderInfo startup = new ProviderInfo();
        startup.authority = getPackageName() + ".androidx-startup";
        new InitializationProvider().attachInfo(this, startup);
        super.onCreate();
    }
}
