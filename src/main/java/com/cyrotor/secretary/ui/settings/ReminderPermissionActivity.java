/*
 * Shows a screen listing what reminder delivery depends on: notification permission and switch, a
 * badge guide the user has viewed, the high-importance reminder channel, exact alarms on Android
 * 12 and later, and an optional battery-optimization exemption. refresh rebuilds the rows into
 * missing, ready and optional groups when the screen is created, resumed, refocused or a
 * permission answer arrives. Tapping a row opens a guide screen; when the guide returns OK, the
 * row's settings action is looked up by its view id and run. needsAttention applies the same
 * required checks statically so other screens can flag setup without opening this one.
 */
package com.cyrotor.secretary.ui.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.today.DetailResumeGate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Compact setup for alert delivery and exact wake-up. */
public class ReminderPermissionActivity extends LockedActivity {
	private static final int REQUEST_NOTIFICATION = 90;
	private static final int REQUEST_GUIDE = 91;
	/**
	 * The badge step has no system state to query, so having opened its guide is recorded in this
	 * preferences file and counted as done.
	 */
	private static final String SETUP_PREFS = "reminder-setup";
	private static final String BADGE_GUIDE_OPENED = "badgeGuideOpened";
	/**
	 * Told of each pause and asked on each resume whether that resume's refresh should be skipped.
	 */
	private final DetailResumeGate resumeGate = new DetailResumeGate();
	/**
	 * Maps a row's view id to its settings action; rebuilt on every refresh so a guide result can
	 * only run an action belonging to the current rows.
	 */
	private final Map<Integer, Runnable> permissionActions = new HashMap<>();
	private LinearLayout statusList;

	public static void open(Context context) {
		var intent = new Intent(context, ReminderPermissionActivity.class);
		// A context that is not an activity needs NEW_TASK to start one; a failed start shows a
		// notice only when the context is a live activity and is otherwise dropped.
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (RuntimeException error) {
			if (context instanceof Activity activity && !activity.isFinishing()
					&& !activity.isDestroyed()) {
				com.cyrotor.secretary.ui.AppNotice.show(activity,
						activity.getString(R.string.permission_settings_unavailable),
						true);
			}
		}
	}

	/**
	 * Returns true when any required row would be in the missing group; the optional battery
	 * exemption is never considered, and exact alarms only count on Android 12 and later.
	 */
	public static boolean needsAttention(Context context) {
		if (!badgeGuideOpened(context)) return true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				&& ActivityCompat.checkSelfPermission(context,
						Manifest.permission.POST_NOTIFICATIONS)
						!= PackageManager.PERMISSION_GRANTED) return true;
		if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return true;
		if (!channelGranted(context)) return true;
		var alarm = context.getSystemService(AlarmManager.class);
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
				&& alarm != null && !alarm.canScheduleExactAlarms();
	}

	@Override
	protected void onCreate(Bundle saved) {
		super.onCreate(saved);
		setTitle(R.string.reminder_access_title);
		var root = page(this, getString(R.string.reminder_access_title));

		var scroll = new ScrollView(this);
		var content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(dp(16), dp(16), dp(16), dp(24));
		statusList = new LinearLayout(this);
		statusList.setOrientation(LinearLayout.VERTICAL);
		content.addView(statusList, new LinearLayout.LayoutParams(-1, -2));
		scroll.addView(content);
		root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
		show(this, root);
		refresh();
	}

	/**
	 * The page the reminder and widget setup screens share: a paper root with an app bar that holds
	 * a back button and a centred heading; the caller adds its content below. It draws edge to edge,
	 * and show() pads it by the safe insets so the app bar and content stay clear of the system bars.
	 */
	public static LinearLayout page(Activity activity, String title) {
		WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
		var root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(activity.getColor(R.color.paper));

		int bar = dp(activity, 48);
		var appBar = new LinearLayout(activity);
		appBar.setGravity(Gravity.CENTER_VERTICAL);
		appBar.setPadding(dp(activity, 8), 0, dp(activity, 8), 0);
		var back = new TextView(activity);
		ActionUi.text(back);
		back.setGravity(Gravity.CENTER_VERTICAL);
		back.setClickable(true);
		back.setFocusable(true);
		back.setContentDescription(activity.getString(R.string.back));
		back.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arrow_back, 0, 0, 0);
		ActionUi.icon(back);
		back.setOnClickListener(view -> activity.finish());
		appBar.addView(back, new LinearLayout.LayoutParams(bar, bar));
		var heading = new TextView(activity);
		heading.setText(title);
		heading.setTextSize(17);
		heading.setTextColor(activity.getColor(R.color.ink));
		heading.setGravity(Gravity.CENTER);
		heading.setTypeface(null, Typeface.BOLD);
		appBar.addView(heading, new LinearLayout.LayoutParams(0, dp(activity, 56), 1));
		// An empty 48dp spacer balances the back button so the weighted heading stays centred.
		appBar.addView(new View(activity), new LinearLayout.LayoutParams(bar, 1));
		root.addView(appBar);
		return root;
	}

	/** Sets a page() root as the content, padded by the safe insets. */
	public static void show(Activity activity, View root) {
		activity.setContentView(root);
		ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
			var bars = ActionUi.safeInsets(insets);
			view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
			return WindowInsetsCompat.CONSUMED;
		});
	}

	private static int dp(Activity activity, int value) {
		return Math.round(value * activity.getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A resume the gate marks to skip keeps the rows as they are.
		if (resumeGate.shouldSkip() || statusList == null) return;
		refresh();
	}

	@Override
	protected void onPause() {
		resumeGate.onPause();
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] results) {
		super.onRequestPermissionsResult(requestCode, permissions, results);
		// Refreshes whether the permission was granted or denied, since the rows reread the live
		// state.
		if (requestCode == REQUEST_NOTIFICATION) {
			com.cyrotor.secretary.session.WorkbenchTips.markPermissionUsed(this);
			refresh();
		}
	}

	/** A confirmed guide runs the settings action of the row it was opened for. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A missing extra reads as 0, and nothing runs when no current row has that id.
		if (requestCode == REQUEST_GUIDE && resultCode == RESULT_OK && data != null) {
			com.cyrotor.secretary.session.WorkbenchTips.markPermissionUsed(this);
			var action = permissionActions.get(data.getIntExtra("permission", 0));
			if (action != null) action.run();
		}
	}

	private static boolean badgeGuideOpened(Context context) {
		var preferences = context.getSharedPreferences(SETUP_PREFS, MODE_PRIVATE);
		return preferences.getBoolean(BADGE_GUIDE_OPENED, false);
	}

	private void refresh() {
		// Views and actions are cleared together so the map's keys always match the rows on
		// screen.
		statusList.removeAllViews();
		permissionActions.clear();
		var permissions = new ArrayList<Check>();
		permissions.add(new Check(R.id.permissionNotifications,
				R.string.reminder_permission_notification,
				R.string.reminder_guide_notifications,
				notificationsGranted(), this::openNotifications));
		permissions.add(new Check(R.id.permissionBadge, R.string.reminder_permission_badge,
				R.string.reminder_guide_badge,
				badgeGuideOpened(this),
				() -> openAppNotificationSettings(R.string.permission_hint_badge)));
		permissions.add(new Check(R.id.permissionBanner, R.string.reminder_permission_banner,
				R.string.reminder_guide_banner,
				channelGranted(this), this::openChannelSettings));
		// The exact-alarm row and its settings intent exist only on Android 12 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			permissions.add(new Check(R.id.permissionExact,
					R.string.reminder_permission_exact,
					R.string.reminder_guide_exact,
					exactGranted(), () -> open(appSetting(
							Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM),
							R.string.permission_hint_exact)));
		}
		// Required checks are split by state; e.g. with notifications off and the rest on, the
		// missing group holds one row and the ready group three (two before Android 12). The
		// background check always goes under optional, whatever its state.
		addGroup(R.string.permission_group_missing,
				permissions.stream().filter(check -> !check.enabled()).toList(), true);
		addGroup(R.string.permission_group_ready,
				permissions.stream().filter(Check::enabled).toList(), false);
		addGroup(R.string.permission_group_optional,
				java.util.List.of(new Check(R.id.permissionBackground,
						R.string.reminder_permission_background,
						R.string.reminder_guide_background,
						backgroundGranted(), this::openBackgroundSettings)), false);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Refreshes whenever the window regains focus, without consulting the resume gate, so
		// changes made in system dialogs or settings show up promptly.
		if (hasFocus && statusList != null) refresh();
	}

	private void addGroup(
			int titleRes, java.util.List<Check> checks, boolean missing) {
		// Empty groups add no heading; the heading string takes the row count as a format
		// argument, and only the first heading gets the small 4dp top margin.
		if (checks.isEmpty()) return;
		var heading = text(getString(titleRes, checks.size()), 16,
				missing ? R.color.danger : R.color.muted);
		heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		var headingLayout = new LinearLayout.LayoutParams(-1, -2);
		headingLayout.topMargin = dp(statusList.getChildCount() == 0 ? 4 : 24);
		headingLayout.bottomMargin = dp(8);
		statusList.addView(heading, headingLayout);
		for (var check : checks) addStatus(check);
	}

	private void addStatus(Check check) {
		var row = new LinearLayout(this);
		row.setId(check.id());
		row.setGravity(Gravity.CENTER_VERTICAL);
		ActionUi.row(row);
		// The row id doubles as the map key and the guide's permission extra, which links the
		// guide's result back to this action.
		permissionActions.put(check.id(), check.action());
		row.setOnClickListener(view -> {
			startActivityForResult(new Intent(this, ReminderPermissionGuideActivity.class)
					.putExtra("permission", check.id())
					.putExtra("title", check.label())
					.putExtra("guide", check.guide()), REQUEST_GUIDE);
			// The badge step is marked done as soon as its guide is opened, before any result
			// comes back.
			if (check.id() == R.id.permissionBadge) {
				getSharedPreferences(SETUP_PREFS, MODE_PRIVATE)
						.edit().putBoolean(BADGE_GUIDE_OPENED, true).apply();
			}
		});
		row.setPadding(0, dp(14), 0, dp(14));
		var label = text(getString(check.label()), 16, R.color.ink);
		var labelLayout = new LinearLayout.LayoutParams(0, -2, 1);
		labelLayout.setMarginEnd(dp(12));
		row.addView(label, labelLayout);
		var optional = check.id() == R.id.permissionBackground;
		var attention = !check.enabled() && !optional;
		// Picks the state text: an off optional row says optional and is not red; the badge row
		// says viewed or not viewed; others say enabled or not enabled. Red text and a tinted pill
		// mark only required rows that are off, while enabled rows get a muted check icon.
		var status = optional && !check.enabled()
				? R.string.permission_optional
				: check.id() == R.id.permissionBadge
						? (attention ? R.string.permission_not_viewed : R.string.permission_viewed)
				: attention ? R.string.permission_not_enabled : R.string.permission_enabled;
		var stateLabel = text(getString(status), 13,
				attention ? R.color.danger : R.color.muted);
		stateLabel.setPadding(dp(8), dp(5), dp(8), dp(5));
		if (attention) {
			var badge = new GradientDrawable();
			badge.setCornerRadius(dp(8));
			// Alpha 20 of 255 gives a faint danger-coloured fill.
			badge.setColor(ColorUtils.setAlphaComponent(getColor(R.color.danger), 20));
			stateLabel.setBackground(badge);
		} else if (check.enabled()) {
			// mutate keeps the tint from changing the shared check drawable used elsewhere.
			var icon = ContextCompat.getDrawable(this, R.drawable.ic_check).mutate();
			icon.setBounds(0, 0, dp(15), dp(15));
			DrawableCompat.setTint(icon, getColor(R.color.muted));
			stateLabel.setCompoundDrawablesRelative(icon, null, null, null);
			stateLabel.setCompoundDrawablePadding(dp(4));
		}
		row.addView(stateLabel, new LinearLayout.LayoutParams(-2, -2));
		var chevron = new android.widget.ImageView(this);
		chevron.setImageResource(R.drawable.ic_chevron_right);
		chevron.setColorFilter(getColor(R.color.muted));
		chevron.setImportantForAccessibility(
				android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		var chevronLayout = new LinearLayout.LayoutParams(dp(20), dp(20));
		chevronLayout.leftMargin = dp(6);
		row.addView(chevron, chevronLayout);
		statusList.addView(row, new LinearLayout.LayoutParams(-1, -2));
		var divider = new View(this);
		divider.setBackgroundResource(R.drawable.row_divider);
		statusList.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
	}

	private void openNotifications() {
		// The runtime prompt is tried only once, tracked in this activity's own preferences; after
		// that, below Android 13, or once granted, the app notification settings page opens
		// instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				&& ActivityCompat.checkSelfPermission(this,
						Manifest.permission.POST_NOTIFICATIONS)
						!= PackageManager.PERMISSION_GRANTED
				&& !getPreferences(MODE_PRIVATE).getBoolean("notificationRequested", false)) {
			getPreferences(MODE_PRIVATE).edit().putBoolean("notificationRequested", true).apply();
			ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.POST_NOTIFICATIONS},
					REQUEST_NOTIFICATION);
		} else openAppNotificationSettings(R.string.permission_hint_notifications);
	}

	private void openAppNotificationSettings(int hintRes) {
		open(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
				.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()), hintRes);
	}

	private void openChannelSettings() {
		// Targets the same schedule_reminders channel that channelGranted inspects.
		open(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
				.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
				.putExtra(Settings.EXTRA_CHANNEL_ID, "schedule_reminders"),
				R.string.permission_hint_banner);
	}

	private void openBackgroundSettings() {
		// Users already exempt get the app details page; others get the system request to ignore
		// battery optimizations for this package.
		if (backgroundGranted()) {
			open(appSetting(Settings.ACTION_APPLICATION_DETAILS_SETTINGS),
					R.string.permission_hint_battery_settings);
			return;
		}
		open(appSetting(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS),
				R.string.permission_hint_background);
	}

	private Intent appSetting(String action) {
		return new Intent(action, Uri.fromParts("package", getPackageName(), null));
	}

	private boolean notificationsGranted() {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
						|| ActivityCompat.checkSelfPermission(this,
								Manifest.permission.POST_NOTIFICATIONS)
								== PackageManager.PERMISSION_GRANTED)
				&& NotificationManagerCompat.from(this).areNotificationsEnabled();
	}

	private boolean exactGranted() {
		var alarm = getSystemService(AlarmManager.class);
		// Below Android 12, or with no AlarmManager, this reports granted.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
				|| alarm == null || alarm.canScheduleExactAlarms();
	}

	private boolean backgroundGranted() {
		var power = getSystemService(PowerManager.class);
		// A missing PowerManager is treated as exempt, so the row then shows as enabled.
		return power == null || power.isIgnoringBatteryOptimizations(getPackageName());
	}

	/**
	 * Shows the settings hint only after the intent started; a failed start shows an error notice
	 * instead and no hint.
	 */
	private void open(Intent intent, int hintRes) {
		try {
			startActivity(intent);
		} catch (RuntimeException error) {
			com.cyrotor.secretary.ui.AppNotice.show(this,
					getString(R.string.permission_settings_unavailable), true);
			return;
		}
		SystemPermissionHint.show(this, hintRes);
	}

	private TextView text(String value, int sp, int color) {
		var view = new TextView(this);
		view.setText(value);
		view.setTextSize(sp);
		view.setTextColor(getColor(color));
		return view;
	}

	private int dp(int value) {
		// Scales by display density and rounds, e.g. 16dp at density 2.75 gives 44 pixels.
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	private static boolean channelGranted(Context context) {
		var manager = context.getSystemService(NotificationManager.class);
		var channel = manager == null ? null : manager.getNotificationChannel("schedule_reminders");
		// A missing manager or channel counts as not granted, as does any importance below HIGH.
		return channel != null && channel.getImportance() >= NotificationManager.IMPORTANCE_HIGH;
	}

	/**
	 * One settings row: id is the view id and action key, label and guide are string resources,
	 * and enabled is the state read at refresh time.
	 */
	private record Check(int id, int label, int guide, boolean enabled, Runnable action) {}
}
