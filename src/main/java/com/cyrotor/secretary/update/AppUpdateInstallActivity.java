/*
 * Hands off to AppUpdate.installReady on resume and closes itself once install is permitted or
 * after one unsuccessful attempt.
 */
package com.cyrotor.secretary.update;

import androidx.appcompat.app.AppCompatActivity;

public class AppUpdateInstallActivity extends AppCompatActivity {
    private boolean askedPermission;

    @Override
    protected void onResume() {
        super.onResume();
        if (AppUpdate.canInstall(this)) {
            AppUpdate.installReady(this);
            finish();
            return;
        }
        // The first resume without permission calls installReady once; a later resume still
        // lacking it finishes instead of looping.
        if (askedPermission) { finish(); return; }
        askedPermission = true;
        AppUpdate.installReady(this);
    }
}
