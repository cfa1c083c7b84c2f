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
        // WorkManager and FileProvider's roots would stay with the first test's application.
        try {
            for (String[] held : new String[][]{{"androidx.startup.AppInitializer", "sInstance"},
                    {"androidx.work.impl.WorkManagerImpl", "sDefaultInstance"},
                    {"androidx.work.impl.WorkManagerImpl", "sDelegatedInstance"}}) {
                java.lang.reflect.Field field = Class.forName(held[0]).getDeclaredField(held[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
        ProviderInfo startup = new ProviderInfo();
        startup.authority = getPackageName() + ".androidx-startup";
        new InitializationProvider().attachInfo(this, startup);
        super.onCreate();
    }
}
