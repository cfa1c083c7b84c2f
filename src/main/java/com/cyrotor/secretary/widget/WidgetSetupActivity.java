/*
 * Helps the user place the desk widget. It shows a preview of the widget on a sample desktop,
 * whether a widget is already placed, and an add button that asks the launcher to pin one where
 * the launcher supports pinning. The manual path for the device family stays visible below, with
 * the launcher screenshot; MIUI Home also needs its shortcut permission, shown with its own
 * example. The placed state is re-read on every resume, since pinning finishes in the launcher.
 */
package com.cyrotor.secretary.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.settings.ReminderPermissionActivity;
import com.cyrotor.secretary.ui.settings.SystemSettingsExample;

/** Widget preview, placed state and placement guide. */
public class WidgetSetupActivity extends LockedActivity {
    private TextView status;
    private TextView add;
    private TextView pinHint;

    public static void open(Context context) {
        context.startActivity(new Intent(context, WidgetSetupActivity.class));
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        var root = ReminderPermissionActivity.page(this, getString(R.string.widget_setup_title));

        var scroll = new ScrollView(this);
        var content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(8), dp(16), dp(24));
        content.addView(WidgetDesktopPreview.create(content));

        status = text("", 16, R.color.ink);
        status.setId(R.id.widgetSetupStatus);
        status.setGravity(Gravity.CENTER);
        content.addView(status, margins(16));

        add = text(getString(R.string.widget_setup_add), 16, R.color.ink);
        add.setId(R.id.widgetSetupAdd);
        add.setGravity(Gravity.CENTER);
        ActionUi.primary(add);
        add.setOnClickListener(view -> requestPin());
        var addLayout = new LinearLayout.LayoutParams(-1, dp(48));
        addLayout.topMargin = dp(12);
        content.addView(add, addLayout);

        pinHint = text(getString(R.string.widget_setup_pin_hint), 14, R.color.muted);
        pinHint.setId(R.id.widgetSetupPinHint);
        pinHint.setVisibility(View.GONE);
        content.addView(pinHint, margins(8));

        var guide = WidgetSetup.guide(this);
        var manual = text(getString(R.string.widget_setup_manual, guide.name(), guide.path()),
                15, R.color.ink);
        manual.setId(R.id.widgetSetupManual);
        content.addView(manual, margins(24));
        SystemSettingsExample.append(content, R.id.permissionWidget);
        // MIUI Home refuses widgets from apps without its desktop-shortcut permission.
        if (WidgetSetup.usesXiaomiLauncher(this)) {
            SystemSettingsExample.append(content, R.id.widgetShortcutPermission,
                    R.string.widget_setup_xiaomi_shortcut);
            SystemSettingsExample.append(content, R.id.widgetOtherPermissions,
                    R.string.widget_setup_xiaomi_other);
        }
        var home = text(getString(R.string.widget_setup_go_home), 16, R.color.ink);
        home.setGravity(Gravity.CENTER);
        ActionUi.text(home);
        home.setOnClickListener(view -> {
            try {
                startActivity(WidgetSetup.homeIntent());
            } catch (RuntimeException error) {
                AppNotice.show(this, getString(R.string.permission_settings_unavailable), true);
            }
        });
        var homeLayout = new LinearLayout.LayoutParams(-1, dp(48));
        homeLayout.topMargin = dp(16);
        content.addView(home, homeLayout);

        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        ReminderPermissionActivity.show(this, root);
        paintStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (status != null) paintStatus();
    }

    private void paintStatus() {
        boolean added = WidgetSetup.isAdded(this);
        status.setText(added ? R.string.widget_setup_added : R.string.widget_setup_not_added);
        status.setTextColor(getColor(added ? R.color.muted : R.color.ink));
        // Once placed, the add button and its hint step aside; the manual guide stays.
        add.setVisibility(added ? View.GONE : View.VISIBLE);
        if (added) pinHint.setVisibility(View.GONE);
    }

    /** Launchers without pin support get the manual-path hint instead. */
    private void requestPin() {
        var manager = AppWidgetManager.getInstance(this);
        boolean requested = manager.isRequestPinAppWidgetSupported()
                && manager.requestPinAppWidget(
                        new ComponentName(this, SecretaryWidgetProvider.class), null, null);
        pinHint.setText(requested ? R.string.widget_setup_pin_hint
                : R.string.widget_setup_pin_unsupported);
        pinHint.setVisibility(View.VISIBLE);
    }

    private LinearLayout.LayoutParams margins(int top) {
        var params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(top);
        return params;
    }

    private TextView text(String value, int sp, int color) {
        var view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(getColor(color));
        return view;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
