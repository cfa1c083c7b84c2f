/*
 * Builds a static mock of the home-screen widget for a setup screen. It inflates a desktop frame,
 * applies the styled widget card into it with a sample date, and hides the card's item list and
 * empty message. It then adds two hand-built sample rows straight into the card body as ordinary
 * views.
 */
package com.cyrotor.secretary.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.ui.settings.ThemeMode;

/** Builds a desktop-style preview of the widget with sample rows. */
final class WidgetDesktopPreview {
    private WidgetDesktopPreview() {
    }

    static View create(ViewGroup parent) {
        // Strings and styling come from the parent's context, while the RemoteViews are applied
        // with the application context.
        Context appearanceContext = parent.getContext();
        Context inflationContext = appearanceContext.getApplicationContext();
        View desktop = LayoutInflater.from(appearanceContext).inflate(R.layout.widget_desktop_preview, parent, false);
        FrameLayout host = desktop.findViewById(R.id.widgetPreviewHost);
        RemoteViews card = SecretaryWidgetProvider.styledCard(appearanceContext, ThemeMode.dark(appearanceContext));
        card.setTextViewText(R.id.widgetDate, appearanceContext.getString(R.string.widget_setup_preview_date));
        // Both are hidden so only the sample rows added below appear in the body.
        card.setViewVisibility(R.id.widgetItems, View.GONE);
        card.setViewVisibility(R.id.widgetEmpty, View.GONE);
        View preview = card.apply(inflationContext, host);
        host.addView(preview, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        FrameLayout body = preview.findViewById(R.id.widgetBody);
        // The sample rows stack in a plain vertical layout that fills the body's width and wraps
        // its height.
        LinearLayout rows = new LinearLayout(appearanceContext);
        rows.setOrientation(LinearLayout.VERTICAL);
        // The first sample is a due row and the second a reply row, and they pass different final
        // flags.
        rows.addView(SecretaryWidgetProvider.renderRow(appearanceContext,
                appearanceContext.getString(R.string.widget_setup_preview_schedule), WidgetRowState.DUE, 0, true)
                .apply(inflationContext, rows));
        rows.addView(SecretaryWidgetProvider.renderRow(appearanceContext,
                appearanceContext.getString(R.string.widget_setup_preview_reply), WidgetRowState.REPLY, 0, false)
                .apply(inflationContext, rows));
        body.addView(rows, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        return desktop;
    }

}
