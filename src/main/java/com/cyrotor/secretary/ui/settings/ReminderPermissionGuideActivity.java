/*
 * Explains one reminder setting before the system settings page opens. ReminderPermissionActivity
 * starts it for a result with the row's view id ("permission"), the row label ("title") and the
 * guide text ("guide"), all as resource ids. The screen shows the guide text and the example
 * screenshot for that row; the open-settings button returns RESULT_OK with the same view id, and
 * the caller then runs that row's settings action. Back returns RESULT_CANCELED.
 */
package com.cyrotor.secretary.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.ui.ActionUi;

/** One-step guide for a reminder permission row. */
public class ReminderPermissionGuideActivity extends LockedActivity {
	@Override
	protected void onCreate(Bundle saved) {
		super.onCreate(saved);
		var permission = getIntent().getIntExtra("permission", 0);
		var title = getIntent().getIntExtra("title", 0);
		var guide = getIntent().getIntExtra("guide", 0);
		// Without a row id there is nothing to return to the caller.
		if (permission == 0) {
			finish();
			return;
		}
		setResult(RESULT_CANCELED);
		var root = ReminderPermissionActivity.page(this,
				getString(title == 0 ? R.string.reminder_access_title : title));

		var scroll = new ScrollView(this);
		var content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(dp(16), dp(8), dp(16), dp(24));
		if (guide != 0) {
			var body = text(getString(guide), 16, R.color.ink);
			content.addView(body, new LinearLayout.LayoutParams(-1, -2));
		}
		// Every row ReminderPermissionActivity lists has an example screenshot.
		SystemSettingsExample.append(content, permission);
		scroll.addView(content);
		root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

		var open = text(getString(R.string.permission_open_settings), 16, R.color.ink);
		open.setGravity(Gravity.CENTER);
		ActionUi.primary(open);
		open.setOnClickListener(view -> {
			setResult(RESULT_OK, new Intent().putExtra("permission", permission));
			finish();
		});
		var openLayout = new LinearLayout.LayoutParams(-1, dp(48));
		openLayout.setMargins(dp(16), dp(8), dp(16), dp(16));
		root.addView(open, openLayout);
		ReminderPermissionActivity.show(this, root);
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
