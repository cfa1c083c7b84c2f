/*
 * Shows one subscription order from the billing API and lets the signed-in account continue its
 * payment, buy the same plan again, query a merchant-backed settlement, copy identifiers, and
 * cancel or delete the order. Network calls run on one background executor and post their results
 * back through runOnUiThread, where the busy flags drop repeated taps. Each callback checks
 * owns(), so results are dropped when the screen is closing or the account has changed since
 * onCreate. load() fills order, pickup and planName, and paint() renders them. Most other actions
 * read those fields, so they do nothing until the first load succeeds.
 */
package com.cyrotor.secretary.ui.settings;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.ApiErrorMessages;
import com.cyrotor.secretary.network.dto.BillingApiDtos;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.session.PurchaseSessionStore;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Detail, settlement recovery and user-owned lifecycle for one order. */
public final class SubscriptionOrderDetailActivity extends LockedActivity {
    /**
     * A single thread runs the background calls one at a time; onDestroy shuts it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private SessionStore session;
    /**
     * The account id captured at creation, which owns() compares against the current session.
     */
    private String owner;
    private String orderId;
    private String planName;
    private BillingApiDtos.Order order;
    /**
     * Retained pickup details, or null when the server reports PICKUP_DETAILS_UNAVAILABLE or the
     * order is neither unpaid nor expired.
     */
    private BillingApiDtos.Pickup pickup;
    private TextView error;
    /**
     * Busy flags are set and cleared on the main thread, so a second request of the same kind is
     * ignored while one is in flight.
     */
    private boolean loading;
    private boolean updating;
    private boolean resuming;
    private boolean querying;

    /**
     * The order id travels in the "orderId" extra that onCreate reads.
     */
    public static Intent intent(Context context, String orderId) {
        return new Intent(context, SubscriptionOrderDetailActivity.class)
                .putExtra("orderId", orderId);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_subscription_order_detail);
        session = new SessionStore(this);
        owner = session.accountId();
        orderId = getIntent().getStringExtra("orderId");
        // Without an order id there is nothing to show, so the screen closes before any view is
        // wired.
        if (orderId == null || orderId.isBlank()) {
            finish();
            return;
        }
        // Draws edge to edge; the insets listener pads the root so content stays clear of the
        // system bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(R.id.orderDetailRoot), (view, insets) -> {
                    var safe = ActionUi.safeInsets(insets);
                    view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
                    return insets;
                });
        findViewById(R.id.orderDetailBack).setOnClickListener(view -> finish());
        ActionUi.primary(findViewById(R.id.orderDetailRetry));
        findViewById(R.id.orderDetailRetry).setOnClickListener(view -> load());
        findViewById(R.id.orderDetailCopy).setOnClickListener(view -> {
            // Ignored until the first load has set order.
            if (order != null) copy(order.orderNo(), false);
        });
        findViewById(R.id.orderDetailMerchantCopy)
                .setOnClickListener(view -> copy(merchantNumber(), false));
        findViewById(R.id.orderDetailQuery)
                .setOnClickListener(view -> query(false));
        findViewById(R.id.orderDetailPassword)
                .setOnClickListener(view -> query(true));
        findViewById(R.id.orderDetailPayment)
                .setOnClickListener(view -> resumePayment());
        findViewById(R.id.orderDetailMore)
                .setOnClickListener(view -> showActions());
        error = findViewById(R.id.orderDetailError);
        load();
    }

    private boolean owns() {
        // Reads the account from a fresh SessionStore on every call, so a sign-out or account
        // switch during a request makes its result stale and dropped.
        return !isFinishing() && !isDestroyed() && owner.equals(new SessionStore(this).accountId());
    }

    private String merchantNumber() {
        return merchantNumber(order, pickup);
    }

    /**
     * Prefers the retained pickup's merchant number, then the order's providerOrderId, and counts
     * only values starting with "XJL". For example, a null pickup with providerOrderId "XJL123"
     * gives "XJL123", while "ABC" gives "".
     */
    private static String merchantNumber(BillingApiDtos.Order value,
                                         BillingApiDtos.Pickup credentials) {
        if (credentials != null && credentials.merchantOrderNo() != null
                && credentials.merchantOrderNo().startsWith("XJL")) {
            return credentials.merchantOrderNo();
        }
        return value != null && value.providerOrderId() != null
                && value.providerOrderId().startsWith("XJL") ? value.providerOrderId() : "";
    }

    private void load() {
        if (loading || !owns()) return;
        loading = true;
        error.setVisibility(View.GONE);
        io.execute(() -> {
            try {
                var current = session.api().subscriptionOrder(orderId);
                var plans = session.api().subscriptionPlans();
                BillingApiDtos.Pickup retained = null;
                // Pickup details are fetched only for unpaid or expired orders; for every other
                // status pickup stays null.
                if (unpaid(current)
                        || current.status() == BillingApiDtos.OrderStatus.EXPIRED) {
                    try {
                        retained = session.api().subscriptionPickup(orderId);
                    } catch (ApiClient.ApiErrorException failure) {
                        // A missing pickup means no saved payment, but any other API error is
                        // rethrown to the error branch.
                        if (!"PICKUP_DETAILS_UNAVAILABLE".equals(failure.code())) throw failure;
                    }
                }
                var credentials = retained;
                // Falls back to the generic purchase title when the order's plan id is not in the
                // plan list.
                var name = plans.stream()
                        .filter(value -> value.id().equals(current.planId()))
                        .map(BillingApiDtos.Plan::displayName)
                        .findFirst()
                        .orElse(getString(R.string.purchase_title));
                // Fields are assigned only on the main thread and only after owns() passes, so
                // paint never sees a half-updated state.
                runOnUiThread(() -> {
                    loading = false;
                    if (!owns()) return;
                    order = current;
                    pickup = credentials;
                    planName = name;
                    paint(name);
                });
            } catch (Exception failure) {
                runOnUiThread(() -> {
                    loading = false;
                    if (!owns()) return;
                    error.setText(ApiErrorMessages.resolve(this, failure));
                    error.setVisibility(View.VISIBLE);
                    findViewById(R.id.orderDetailRetry).setVisibility(View.VISIBLE);
                    findViewById(R.id.orderDetailProgress).setVisibility(View.GONE);
                });
            }
        });
    }

    private void paint(String name) {
        findViewById(R.id.orderDetailProgress).setVisibility(View.GONE);
        findViewById(R.id.orderDetailRetry).setVisibility(View.GONE);
        findViewById(R.id.orderDetailContent).setVisibility(View.VISIBLE);
        text(R.id.orderDetailPlan, name);
        // Converts cents to yuan with two decimals, e.g. 1990 becomes ¥19.90.
        text(R.id.orderDetailAmount, String.format(Locale.CHINA, "¥%.2f", order.amountCents() / 100d));
        text(R.id.orderDetailState, getString(SubscriptionOrderStatusUi.label(order, Instant.now())));
        text(R.id.orderDetailNumber, order.orderNo());
        // The creation time is shown in the session's timezone.
        text(R.id.orderDetailDate, DateTimeFormatter
                .ofPattern("yyyy年M月d日 HH:mm", Locale.CHINA)
                .withZone(ZoneId.of(session.timezone()))
                .format(order.createdAt()));
        // A non-blank merchant number switches the channel label and shows the merchant row and
        // the password button.
        var frozenMerchant = !merchantNumber().isBlank();
        text(R.id.orderDetailChannel, getString(frozenMerchant
                ? R.string.purchase_order_merchant_channel
                : R.string.purchase_order_card_channel));
        findViewById(R.id.orderDetailMerchantRow).setVisibility(frozenMerchant ? View.VISIBLE : View.GONE);
        findViewById(R.id.orderDetailPassword).setVisibility(frozenMerchant ? View.VISIBLE : View.GONE);
        text(R.id.orderDetailMerchantNumber, merchantNumber());
        var payment = (TextView) findViewById(R.id.orderDetailPayment);
        // The payment button appears for unpaid, expired and cancelled orders. Its text depends on
        // canContinuePayment, so an expired or cancelled order without a saved link reads "buy
        // again".
        payment.setVisibility(unpaid(order)
                || order.status() == BillingApiDtos.OrderStatus.EXPIRED
                || order.status() == BillingApiDtos.OrderStatus.CANCELLED
                ? View.VISIBLE : View.GONE);
        payment.setText(canContinuePayment(order, pickup, Instant.now())
                ? R.string.purchase_continue_payment : R.string.purchase_buy_again);
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        findViewById(R.id.orderDetailMore)
                .setVisibility(canCancel() || canDelete() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Cancelling is offered for unpaid orders before expiry, or after expiry when a saved payment
     * link still exists.
     */
    private boolean canCancel() {
        return unpaid(order) && (order.expiresAt().isAfter(Instant.now()) || savedPayment());
    }

    /**
     * Deleting is offered for any order that is not unpaid, or an unpaid one past expiry. An
     * expired unpaid order with a saved link therefore gets both actions.
     */
    private boolean canDelete() {
        return !unpaid(order) || !order.expiresAt().isAfter(Instant.now());
    }

    private void showActions() {
        // The menu is blocked while a change or a payment resume is running.
        if (order == null || updating || resuming) return;
        ArrayList<Integer> actions = new ArrayList<>();
        if (canCancel()) actions.add(R.string.purchase_cancel_order);
        if (canDelete()) actions.add(R.string.purchase_delete_order);
        if (actions.isEmpty()) return;
        var labels = actions.stream().map(this::getString)
                .toArray(String[]::new);
        new MaterialAlertDialogBuilder(this)
                .setItems(labels, (dialog, which) -> {
                    // which indexes actions, so the chosen label's resource id tells a delete
                    // apart from a cancel.
                    var delete = actions.get(which)
                            == R.string.purchase_delete_order;
                    new MaterialAlertDialogBuilder(this)
                            .setTitle(actions.get(which))
                            .setMessage(delete
                                    ? R.string.purchase_delete_order_confirm
                                    : R.string.purchase_cancel_order_confirm)
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.confirm,
                                    (ignored, button) -> changeOrder(delete))
                            .show();
                }).show();
    }

    private void changeOrder(boolean delete) {
        if (updating || !owns()) return;
        updating = true;
        error.setVisibility(View.GONE);
        io.execute(() -> {
            BillingApiDtos.Order updated = null;
            var current = session;
            try {
                // A delete returns nothing, while a cancel returns the updated order that is
                // repainted below.
                if (delete) current.api().deleteSubscriptionOrder(orderId);
                else updated = current.api().cancelSubscriptionOrder(orderId);
                var value = updated;
                // The locally stored purchase session for this owner and order is cleared after
                // either action succeeds.
                new PurchaseSessionStore(this).clear(owner, orderId);
                runOnUiThread(() -> {
                    updating = false;
                    if (!owns()) return;
                    // A deleted order has nothing left to show, so the screen closes.
                    if (delete) finish();
                    else {
                        order = value;
                        paint(planName);
                    }
                });
            } catch (Exception failure) {
                runOnUiThread(() -> {
                    updating = false;
                    if (!owns()) return;
                    error.setText(ApiErrorMessages.resolve(this, failure));
                    error.setVisibility(View.VISIBLE);
                });
            }
        });
    }

    /**
     * CREATED and PAYMENT_PENDING both count as unpaid, whatever expiresAt says.
     */
    private static boolean unpaid(BillingApiDtos.Order value) {
        return value.status() == BillingApiDtos.OrderStatus.CREATED
                || value.status() == BillingApiDtos.OrderStatus.PAYMENT_PENDING;
    }

    private boolean savedPayment() {
        return savedPayment(order, pickup);
    }

    /**
     * A saved payment needs pickup details, a qualifying merchant number and a non-blank payment
     * URL.
     */
    private static boolean savedPayment(BillingApiDtos.Order value,
                                        BillingApiDtos.Pickup credentials) {
        return credentials != null && !merchantNumber(value, credentials).isBlank()
                && !credentials.paymentUrl().isBlank();
    }

    /**
     * There are two routes. An unpaid or expired order with a saved payment can resume even past
     * expiry, and an unpaid, unexpired order with no merchant number can start a fresh checkout.
     * For example, EXPIRED with an "XJL" pickup and URL gives true, while CREATED with an "XJL"
     * providerOrderId but no pickup gives false.
     */
    static boolean canContinuePayment(BillingApiDtos.Order value,
                                      BillingApiDtos.Pickup credentials,
                                      Instant now) {
        return ((unpaid(value) || value.status() == BillingApiDtos.OrderStatus.EXPIRED)
                && savedPayment(value, credentials))
                || (unpaid(value) && value.expiresAt().isAfter(now)
                && merchantNumber(value, credentials).isBlank());
    }

    private void resumePayment() {
        if (order == null || resuming || !owns()) return;
        // When payment cannot continue, the same button buys the plan again instead.
        if (!canContinuePayment(order, pickup, Instant.now())) {
            repurchase();
            return;
        }
        resuming = true;
        error.setVisibility(View.GONE);
        var payment = (TextView) findViewById(R.id.orderDetailPayment);
        // The original label is kept so it can be restored if preparation fails.
        var label = payment.getText();
        payment.setText(R.string.account_plan_order_preparing);
        io.execute(() -> {
            try {
                // Refetches the order and pickup so the decision rests on server state, not on
                // what was last painted.
                var current = session.api().subscriptionOrder(orderId);
                BillingApiDtos.Pickup pickup = null;
                try {
                    pickup = session.api().subscriptionPickup(orderId);
                } catch (ApiClient.ApiErrorException failure) {
                    if (!"PICKUP_DETAILS_UNAVAILABLE".equals(failure.code())) throw failure;
                }
                // Unlike savedPayment, this check needs only a non-blank merchant number and
                // payment URL.
                var savedLink = pickup != null && !pickup.merchantOrderNo().isBlank()
                        && !pickup.paymentUrl().isBlank();
                // Rejects an order that is neither unpaid nor expired with a saved link, or one
                // past expiry without a saved link. For example, PAID is rejected, EXPIRED with a
                // link passes, and CREATED past expiry without a link is rejected.
                if (!unpaid(current)
                        && (current.status() != BillingApiDtos.OrderStatus.EXPIRED || !savedLink)
                        || !current.expiresAt().isAfter(Instant.now()) && !savedLink) {
                    throw new IllegalStateException(getString(
                            R.string.purchase_payment_unavailable));
                }
                // An order already bound to a merchant number cannot be resumed through a new
                // checkout unless a saved link exists.
                var frozenMerchant = current.providerOrderId() != null
                        && current.providerOrderId().startsWith("XJL");
                if (frozenMerchant && !savedLink) {
                    throw new IllegalStateException(getString(
                            R.string.purchase_payment_unavailable));
                }
                var checkoutUrl = "";
                // A checkout URL is requested only when no saved link exists, and it must pass the
                // adapter's trusted check.
                if (!savedLink) {
                    checkoutUrl = session.api().checkoutSubscriptionOrder(orderId).checkoutUrl();
                    if (!QianxunPageAdapter.trusted(checkoutUrl)) {
                        throw new IllegalStateException(getString(
                                R.string.purchase_payment_unavailable));
                    }
                }
                var scoped = new PurchaseSessionStore(this);
                JSONObject snapshot;
                // Without pickup details, any stored local session is reused or a new one is begun
                // with the account phone. With pickup details, the snapshot is built from them.
                if (pickup == null) {
                    snapshot = scoped.load(owner, orderId);
                    if (snapshot == null) {
                        snapshot = scoped.begin(owner, current.planId(), orderId,
                                checkoutUrl, session.api().accountPhone());
                    }
                } else {
                    snapshot = scoped.query(owner, pickup);
                }
                // A freshly obtained checkout URL is written into the snapshot and persisted.
                if (!checkoutUrl.isBlank()) {
                    snapshot.put("checkoutUrl", checkoutUrl);
                    scoped.save(snapshot);
                }
                // contact and password must exist in the snapshot, since getString throws and
                // lands in the error branch. The merchant number and payment URL become empty when
                // absent.
                session.api().retainSubscriptionPickup(
                        orderId, snapshot.getString("contact"), snapshot.getString("password"),
                        snapshot.optString("merchantOrderNo"),
                        snapshot.optString("paymentUrl"));
                runOnUiThread(() -> {
                    resuming = false;
                    if (!owns()) return;
                    // Hands off to the purchase screen in resume mode for this order and closes
                    // this one.
                    startActivity(SubscriptionPurchaseActivity.resumeIntent(this, orderId));
                    finish();
                });
            } catch (Exception failure) {
                runOnUiThread(() -> {
                    resuming = false;
                    if (!owns()) return;
                    payment.setText(label);
                    error.setText(ApiErrorMessages.resolve(this, failure));
                    error.setVisibility(View.VISIBLE);
                });
            }
        });
    }

    /** Creates a new order for the same plan and opens its payment page. */
    private void repurchase() {
        // Shares the resuming flag with resumePayment, which blocks the menu and further payment
        // taps.
        resuming = true;
        error.setVisibility(View.GONE);
        var payment = (TextView) findViewById(R.id.orderDetailPayment);
        var label = payment.getText();
        payment.setText(R.string.account_plan_order_preparing);
        // The plan id is read on the main thread before the background work starts.
        var planId = order.planId();
        io.execute(() -> {
            try {
                var api = session.api();
                // If the plan is no longer offered, this fails with the plan-unavailable message.
                var plan = api.subscriptionPlans().stream()
                        .filter(value -> value.id().equals(planId))
                        .findFirst()
                        .orElseThrow(() -> new IllegalStateException(
                                getString(R.string.account_plan_plan_unavailable)));
                // prepare returns the id of the new order, which the purchase screen then resumes.
                var newOrderId = SubscriptionCheckoutFlow.prepare(
                        this, api, owner, plan.id(), plan.code(), true);
                runOnUiThread(() -> {
                    resuming = false;
                    if (!owns()) return;
                    startActivity(SubscriptionPurchaseActivity.resumeIntent(this, newOrderId));
                    finish();
                });
            } catch (Exception failure) {
                runOnUiThread(() -> {
                    resuming = false;
                    if (!owns()) return;
                    payment.setText(label);
                    error.setText(ApiErrorMessages.resolve(this, failure));
                    error.setVisibility(View.VISIBLE);
                });
            }
        });
    }

    /**
     * With passwordOnly it copies the pickup password. Otherwise it syncs pickup details into the
     * local purchase session and opens the query screen.
     */
    private void query(boolean passwordOnly) {
        if (order == null || querying) return;
        querying = true;
        error.setVisibility(View.GONE);
        io.execute(() -> {
            try {
                // Only merchant-backed orders fetch pickup details; others go straight to the
                // query screen.
                if (!merchantNumber().isBlank()) {
                    try {
                        var current = session.api().subscriptionPickup(orderId);
                        if (!owns()) return;
                        if (passwordOnly) {
                            runOnUiThread(() -> {
                                querying = false;
                                if (owns()) copy(current.password(), true);
                            });
                            return;
                        }
                        new PurchaseSessionStore(this).query(owner, current);
                    } catch (ApiClient.ApiErrorException failure) {
                        // Copying the password cannot work without pickup details, so every error
                        // surfaces. A full query tolerates PICKUP_DETAILS_UNAVAILABLE and opens
                        // anyway.
                        if (passwordOnly || !"PICKUP_DETAILS_UNAVAILABLE".equals(failure.code())) {
                            throw failure;
                        }
                    }
                }
                runOnUiThread(() -> {
                    querying = false;
                    // merchantNumber() is read on the main thread from the current fields.
                    if (owns()) startActivity(SubscriptionPurchaseActivity
                            .queryIntent(this, orderId, merchantNumber()));
                });
            } catch (Exception failure) {
                runOnUiThread(() -> {
                    querying = false;
                    if (!owns()) return;
                    AppNotice.show(this, ApiErrorMessages.resolve(this, failure), true);
                });
            }
        });
    }

    private void text(int id, String value) {
        ((TextView) findViewById(id)).setText(value);
    }

    private void copy(String value, boolean containsPassword) {
        // Null or blank values are not copied, so nothing is placed on the clipboard and no notice
        // is shown.
        if (value == null || value.isBlank()) return;
        var clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) return;
        var clip = ClipData.newPlainText(
                getString(containsPassword
                        ? R.string.purchase_copy_password : R.string.purchase_copy_order),
                value);
        // On API 33 and later, the sensitive-content extra makes the system clipboard preview hide
        // the password.
        if (containsPassword && Build.VERSION.SDK_INT >= 33) {
            var extra = new PersistableBundle();
            extra.putBoolean("android.content.extra.IS_SENSITIVE", true);
            clip.getDescription().setExtras(extra);
        }
        clipboard.setPrimaryClip(clip);
        AppNotice.show(this, getString(R.string.draft_copied), false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes when the user returns, but only after a first load; onCreate starts the first
        // one itself.
        if (order != null) load();
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts queued and running work, and callbacks that still arrive are
        // filtered by owns().
        io.shutdownNow();
        super.onDestroy();
    }
}
