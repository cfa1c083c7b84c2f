/*
 * A Quick Settings tile that always shows as inactive and, when tapped, collapses the panel and
 * opens the quick voice card. It keeps no state, and each tap builds the same launch intent.
 */
package com.cyrotor.secretary.ui.secretary;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

public final class QuickVoiceTileService extends TileService {

    @Override
    public void onStartListening() {
        super.onStartListening();
        Tile tile = getQsTile();
        if (tile == null) {
            return;
        }
        tile.setState(Tile.STATE_INACTIVE);
        tile.updateTile();
    }

    @Override
    public void onClick() {
        super.onClick();
        Intent intent = QuickVoiceActivity.intent(this);
        // From API 34 the Intent overload is deprecated, so the launch is wrapped in an immutable
        // PendingIntent; the fixed request code with UPDATE_CURRENT reuses one PendingIntent
        // across taps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this,
                    0x4F,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            startActivityAndCollapse(pendingIntent);
        } else {
            //noinspection deprecation
            startActivityAndCollapse(intent);
        }
    }
}
