/*
 * Checks that the quick voice tile is declared for quick settings and that tapping it opens the
 * quick voice card. The SystemUi shadow plays the part of system UI. On API 34 and above the tile
 * hands a PendingIntent to startActivityAndCollapse, and the shadow sends it so the started
 * activity is recorded on the application.
 */
package com.cyrotor.secretary.ui.secretary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.service.quicksettings.TileService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTileService;

/** Quick settings finds the tile, and tapping it opens the quick voice card. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QuickVoiceTileServiceTest.SystemUi.class)
public class QuickVoiceTileServiceTest {
    /** Robolectric's tile has no system UI behind it; this one starts what the tile hands over, as system UI does. */
    @Implements(TileService.class)
    public static class SystemUi extends ShadowTileService {
        @Implementation(minSdk = 34)
        protected void startActivityAndCollapse(PendingIntent activity) throws PendingIntent.CanceledException {
            activity.send();
        }
    }

    @Test
    public void tileTapOpensTheQuickVoiceCard() {
        Application app = RuntimeEnvironment.getApplication();
        var tiles = app.getPackageManager().queryIntentServices(new Intent(TileService.ACTION_QS_TILE).setPackage(app.getPackageName()), 0);
        // Only the first match is checked, so the tile service must be the first of the app's
        // services answering the tile action.
        assertEquals(QuickVoiceTileService.class.getName(), tiles.get(0).serviceInfo.name);

        // setupService creates the service, and onClick runs the tap as quick settings would.
        Robolectric.setupService(QuickVoiceTileService.class).onClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(QuickVoiceActivity.class.getName(), started.getComponent().getClassName());
    }
}
