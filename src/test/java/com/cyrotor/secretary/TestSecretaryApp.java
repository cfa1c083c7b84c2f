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
        ProviderInfo startup = new ProviderInfo();
        startup.authority = getPackageName() + ".androidx-startup";
        new InitializationProvider().attachInfo(this, startup);
        super.onCreate();
    }
}
