/*
 * Shows the given instruction string resource as a long toast built on the application context,
 * and returns that toast to the caller.
 */
package com.cyrotor.secretary.ui.settings;

import android.content.Context;
import android.widget.Toast;

public final class SystemPermissionHint {
    private SystemPermissionHint() {
    }

    public static Toast show(Context context, int instruction) {
        Toast toast = Toast.makeText(
                context.getApplicationContext(),
                instruction,
                Toast.LENGTH_LONG);
        toast.show();
        return toast;
    }
}
