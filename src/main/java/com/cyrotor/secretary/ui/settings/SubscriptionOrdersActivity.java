/*
 * Shows the signed-in account's subscription orders as tappable rows that open the order detail
 * screen. onCreate records the account id and wires the back and refresh buttons. onResume and
 * refresh both call load, which fetches orders and plans on a background thread, maps plan ids to
 * display names, then rebuilds the list on the UI thread. The loading flag is only touched on the
 * main thread and keeps loads from overlapping. owns() is checked again before any UI update, so
 * results are dropped if the account changed or the screen is closing.
 */
package com.cyrotor.secretary.ui.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.dto.BillingApiDtos;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.ActionUi;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SubscriptionOrdersActivity extends com.cyrotor.secretary.session.LockedActivity {
    /**
     * A single worker thread, so fetches run one at a time; onDestroy stops it with shutdownNow.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private SessionStore session;
    /**
     * Account id captured at creation; owns() compares it with the account in a fresh
     * SessionStore.
     */
    private String owner;
    private LinearLayout list;
    private boolean loading;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_subscription_orders);
        session = new SessionStore(this);
        owner = session.accountId();
        list = findViewById(R.id.ordersList);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.ordersRoot), (v, insets) -> {
            Insets bars = ActionUi.safeInsets(insets);
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        findViewById(R.id.ordersBack).setOnClickListener(v -> finish());
        findViewById(R.id.ordersRefresh).setOnClickListener(v -> load());
    }

    /**
     * Reloads each time the screen comes back to the foreground, such as after returning from an
     * order's detail screen.
     */
    @Override protected void onResume() { super.onResume(); if (session != null) load(); }

    // True while the same account is signed in and the screen is still alive.
    private boolean owns() { return owner.equals(new SessionStore(this).accountId()) && !isFinishing() && !isDestroyed(); }

    private void load() {
        // Drops the request while a fetch is in flight or after the account has changed.
        if (loading || !owns()) return;
        loading = true;
        // The loading text appears only on an empty list, so a refresh keeps the old rows visible
        // until they are replaced.
        if (list.getChildCount() == 0) message(R.string.loading);
        io.execute(() -> {
            try {
                ApiClient api = session.api();
                List<BillingApiDtos.Order> orders = api.subscriptionOrders();
                List<BillingApiDtos.Plan> plans = api.subscriptionPlans();
                HashMap<String, String> names = new HashMap<>();
                // If two plans share an id, the later one's name wins.
                for (BillingApiDtos.Plan plan : plans) names.put(plan.id(), plan.displayName());
                runOnUiThread(() -> {
                    loading = false;
                    // The flag is cleared before the ownership check so it never stays set when
                    // the result is thrown away.
                    if (!owns()) return;
                    list.removeAllViews();
                    // Times are shown in the session's time zone, for example "3月5日 14:07".
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("M月d日 HH:mm", Locale.CHINA).withZone(ZoneId.of(session.timezone()));
                    for (BillingApiDtos.Order order : orders) {
                        View row = getLayoutInflater().inflate(R.layout.item_cell, list, false);
                        ((TextView) row.findViewById(R.id.titleText)).setText(names.getOrDefault(order.planId(), getString(R.string.purchase_title)));
                        TextView meta = row.findViewById(R.id.metaText);
                        meta.setVisibility(View.VISIBLE);
                        // Cents become yuan with two decimals, for example 1990 gives "¥19.90".
                        meta.setText(formatter.format(order.createdAt()) + " · " + String.format(Locale.CHINA, "¥%.2f", order.amountCents() / 100.0) + " · " + stateLabel(order));
                        row.setOnClickListener(v -> startActivity(SubscriptionOrderDetailActivity.intent(this, order.id())));
                        list.addView(row);
                    }
                    if (list.getChildCount() == 0) message(R.string.purchase_orders_empty);
                });
            } catch (Exception ignored) {
                // A failure in either request replaces any existing rows with the failure message.
                runOnUiThread(() -> { loading = false; if (owns()) message(R.string.purchase_orders_failed); });
            }
        });
    }

    private String stateLabel(BillingApiDtos.Order order) {
        // The label is computed against the current time, so it can differ between refreshes.
        return getString(SubscriptionOrderStatusUi.label(order, Instant.now()));
    }

    private void message(int resource) {
        list.removeAllViews();
        TextView text = new TextView(this);
        text.setText(resource);
        text.setTextSize(14);
        text.setTextColor(getColor(R.color.muted));
        // Converts 20dp to pixels, for example 55 at density 2.75.
        int padding = Math.round(20 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        list.addView(text);
    }

    @Override protected void onDestroy() { io.shutdownNow(); super.onDestroy(); }
}
