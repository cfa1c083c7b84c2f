/*
 * Keeps purchase orders as JSON records in SecurePrefs, one key per account and order in the form
 * of accountPrefix plus order id. begin and query build records that expire at the current clock
 * time plus the recovery retention, and both hand them to save. load returns a record only when it
 * is valid, matches its key and has not expired, and deletes it otherwise. pending scans every key
 * under the account prefix through load, so scanning also removes stale records.
 */
package com.cyrotor.secretary.session;

import android.content.Context;

import com.cyrotor.secretary.network.dto.BillingApiDtos;
import com.cyrotor.secretary.shared.ProductDefaults;

import java.security.SecureRandom;
import java.time.Clock;

import org.json.JSONObject;

/** Encrypted per-account storage for pending purchase orders. */
public final class PurchaseSessionStore {
    private final SecurePrefs secrets;
    /**
     * Supplies the current time, both for stamping expiresAt and for checking it in load.
     */
    private final Clock clock;

    public PurchaseSessionStore(Context context) {
        this(context, Clock.systemUTC());
    }

    public PurchaseSessionStore(Context context, Clock clock) {
        secrets = new SecurePrefs(context);
        this.clock = clock;
    }

    static String accountPrefix(String accountId) {
        return "purchase:" + accountId + ":";
    }

    private static String key(String accountId, String orderId) {
        return accountPrefix(accountId) + orderId;
    }

    /** Reads a saved order, clearing it when it is invalid, mismatched or expired. */
    public JSONObject load(String accountId, String orderId) {
        if (accountId == null || accountId.isBlank() || orderId == null || orderId.isBlank()) return null;
        // A blank stored value means there is no order, and nothing is deleted.
        String raw = secrets.get(key(accountId, orderId)); if (raw.isBlank()) return null;
        try {
            JSONObject value = new JSONObject(raw);
            // Missing fields throw here and fall through to clear. Expiry is strict, so a record
            // whose expiresAt equals clock.millis() counts as expired.
            if (accountId.equals(value.getString("accountId")) && orderId.equals(value.getString("orderId")) &&
                value.getLong("expiresAt") > clock.millis()) return value;
        } catch (Exception ignored) {}
        // Deletes the record after any parse error, mismatch or expiry, so later calls never see
        // it.
        clear(accountId, orderId);
        return null;
    }

    /** Finds the latest-expiring order for the account and plan that is not query-only. */
    public JSONObject pending(String accountId, String planId) {
        JSONObject newest = null;
        for (String saved : secrets.keys(accountPrefix(accountId))) {
            // Each listed key carries the account prefix, which is cut off to recover the order id
            // before reloading the record through load.
            JSONObject value = load(accountId, saved.substring(accountPrefix(accountId).length()));
            // Query-only records are skipped. The comparison is strictly greater, so when two
            // records share an expiresAt, the one found first is kept.
            if (value != null && planId.equals(value.optString("planId")) && !value.optBoolean("queryOnly") &&
                (newest == null || value.optLong("expiresAt") > newest.optLong("expiresAt"))) newest = value;
        }
        return newest;
    }

    /** Saves a recovery record for an order reported by the billing service; paid or refunded orders are query-only. */
    public JSONObject query(String accountId, BillingApiDtos.Pickup pickup) throws Exception {
        // Records come from the billing service's pickup data and use a fixed order-query checkout
        // page. queryOnly is set for PAID or REFUNDED orders, so pending never returns them.
        // Math.addExact throws ArithmeticException instead of wrapping on overflow.
        JSONObject value = new JSONObject().put("accountId", accountId).put("planId", pickup.planId())
            .put("orderId", pickup.orderId()).put("checkoutUrl", "https://www.qianxun1688.com/orderquery")
            .put("contact", pickup.contact()).put("password", pickup.password())
            .put("merchantOrderNo", pickup.merchantOrderNo()).put("paymentUrl", pickup.paymentUrl())
            .put("pickupUrl", "").put("code", "").put("automaticFailed", false)
            .put("queryOnly", pickup.status() == BillingApiDtos.OrderStatus.PAID ||
                pickup.status() == BillingApiDtos.OrderStatus.REFUNDED)
            .put("expiresAt", Math.addExact(clock.millis(), ProductDefaults.PURCHASE_RECOVERY_RETENTION.toMillis()));
        save(value); return value;
    }

    /** Starts a new order using the account phone as contact and a random password. */
    public JSONObject begin(String accountId, String planId, String orderId, String checkoutUrl, String phone) throws Exception {
        // Requires 11 digits that start with 1 followed by a digit from 3 to 9. Otherwise it
        // throws before anything is saved.
        if (!phone.matches("1[3-9]\\d{9}")) throw new IllegalStateException("verified account phone missing");
        SecureRandom random = new SecureRandom();
        StringBuilder password = new StringBuilder();
        // Builds an 8-character password from an alphabet that leaves out I, O, l, 0 and 1.
        for (int i = 0; i < 8; i++) password.append("ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789"
            .charAt(random.nextInt("ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789".length())));
        JSONObject value = new JSONObject().put("accountId", accountId).put("planId", planId)
            .put("orderId", orderId).put("checkoutUrl", checkoutUrl).put("contact", phone)
            .put("password", password.toString()).put("merchantOrderNo", "").put("paymentUrl", "")
            .put("pickupUrl", "").put("code", "").put("automaticFailed", false)
            .put("expiresAt", Math.addExact(clock.millis(), ProductDefaults.PURCHASE_RECOVERY_RETENTION.toMillis()));
        save(value); return value;
    }

    public void save(JSONObject value) {
        String accountId = value.optString("accountId"); String planId = value.optString("planId");
        // The owner fields are checked before the key is built, and an existing record with the
        // same key is overwritten.
        if (accountId.isBlank() || planId.isBlank()) throw new IllegalArgumentException("purchase owner missing");
        String orderId = value.optString("orderId");
        if (orderId.isBlank()) throw new IllegalArgumentException("purchase order missing");
        secrets.put(key(accountId, orderId), value.toString());
    }

    public void clear(String accountId, String orderId) { secrets.remove(key(accountId, orderId)); }
}
