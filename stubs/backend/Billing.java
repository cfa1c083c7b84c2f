/*
 * Part of the app's server stand-in (see SecretaryBackend): plans, subscription, usage, orders
 * and invitations. A plain stand-in that takes no payment: orders it makes stay unpaid, activation
 * codes are always refused, and nothing here pays an order (only test code may, through
 * SecretaryBackend.markOrderPaid). An account has the trial it was given at sign-up until that
 * ends; usage counts the assistant operations of the current cycle.
 */
package backend;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Billing {
    static final Duration TRIAL = Duration.ofDays(7);
    static final long TRIAL_UNITS = 200;
    /** The stand-in's plan catalogue: id, code, name, months, price in cents, tier, monthly units. */
    private static final List<Object[]> PLANS = List.of(
            new Object[]{"plan-plus-1m", "PLUS_MONTH", "Plus 月度", 1, 1800L, "PLUS", 2000L},
            new Object[]{"plan-plus-12m", "PLUS_YEAR", "Plus 年度", 12, 16800L, "PLUS", 2000L},
            new Object[]{"plan-pro-1m", "PRO_MONTH", "Pro 月度", 1, 4800L, "PRO", 8000L});
    private static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private final Store store;
    private final Api api;

    Billing(Store store, Api api) {
        this.store = store;
        this.api = api;
    }

    void routes() {
        api.on("GET", "/api/v1/billing/quota", r -> {
            requireQuota(r.user);
            return null;
        });
        api.on("GET", "/api/v1/billing/plans", r -> plans());
        api.on("GET", "/api/v1/billing/subscription", r -> subscription(r.user));
        api.on("GET", "/api/v1/billing/usage", r -> usage(r.user));
        // Checkout can start (an order is made), but nothing here ever takes the payment.
        api.on("GET", "/api/v1/billing/payment-status", r ->
                Http.obj("available", true, "reason", "本机服务替身不收款，订单保持未支付"));
        api.on("GET", "/api/v1/billing/orders", r -> {
            JSONArray rows = new JSONArray();
            for (JSONObject order : store.all(r.user, "ORDER")) rows.put(order(order));
            return rows;
        });
        api.on("GET", "/api/v1/billing/orders/{id}", r -> order(store.get(r.user, "ORDER", r.p("id"))));
        api.on("POST", "/api/v1/billing/orders", r -> {
            String code = r.required("planCode");
            for (JSONObject plan : Http.objects(plans())) {
                if (code.equals(Http.str(plan, "code")) || code.equals(Http.str(plan, "id"))) {
                    return order(createOrder(r.user, Http.str(plan, "id")));
                }
            }
            throw new Http.Fail(404, "PLAN_NOT_FOUND", "没有这个套餐");
        });
        api.on("POST", "/api/v1/billing/orders/{id}/checkout", r -> checkout(r, r.p("id")));
        api.on("POST", "/api/v1/billing/orders/{id}/cancel", r -> {
            JSONObject order = store.get(r.user, "ORDER", r.p("id"));
            if ("PAID".equals(Http.str(order, "status"))) throw new Http.Fail(409, "ORDER_PAID", "已支付的订单不能取消");
            return order(store.update(r.user, "ORDER", r.p("id"), Http.obj("status", "CANCELLED")));
        });
        api.on("DELETE", "/api/v1/billing/orders/{id}", r -> {
            JSONObject order = store.get(r.user, "ORDER", r.p("id"));
            if ("PAID".equals(Http.str(order, "status"))) throw new Http.Fail(409, "ORDER_PAID", "已支付的订单不能删除");
            store.remove(r.user, "ORDER", r.p("id"));
            return null;
        });
        api.on("GET", "/api/v1/billing/orders/{id}/pickup", r -> pickup(r.user, r.p("id")));
        api.on("PUT", "/api/v1/billing/orders/{id}/pickup", r -> {
            store.get(r.user, "ORDER", r.p("id"));
            store.update(r.user, "ORDER", r.p("id"), Http.obj("pickup", Http.obj("contact", r.required("contact"),
                    "password", r.required("password"), "merchantOrderNo", r.text("merchantOrderNo"),
                    "paymentUrl", r.text("paymentUrl"))));
            return null;
        });
        api.on("POST", "/api/v1/billing/activations", r -> {
            throw new Http.Fail(400, "ACTIVATION_CODE_INVALID", "激活码无效");
        });
        api.on("GET", "/api/v1/billing/invitations", r -> invitations(r.user));
        // An invitation earns the trial's days and credits; the app reads this quota in ten-thousandths of a credit.
        api.on("GET", "/api/v1/billing/invitations/benefits", r -> Http.obj("days", TRIAL.toDays(), "quotaUnits", TRIAL_UNITS * 10_000));
        api.on("GET", "/api/v1/billing/invitations/code", r -> invitationCode(r.user));
        api.on("POST", "/api/v1/billing/invitations/code", r -> rotate(api.account(r.user)));
        api.on("POST", "/api/v1/billing/invitations/redeem", r -> redeem(r.user, r.required("code")));
    }

    JSONArray plans() {
        JSONArray result = new JSONArray();
        for (Object[] plan : PLANS) {
            result.put(Http.obj("id", plan[0], "code", plan[1], "displayName", plan[2], "billingPeriodMonths", plan[3],
                    "priceCents", plan[4], "serviceTier", plan[5], "monthlyQuotaUnits", plan[6]));
        }
        return result;
    }

    private JSONObject plan(String id) {
        for (JSONObject plan : Http.objects(plans())) if (plan.optString("id").equals(id)) return plan;
        throw new Http.Fail(404, "PLAN_NOT_FOUND", "没有这个套餐");
    }

    /** The entitlement in force: the latest paid order's plan while it runs, else the sign-up trial. */
    JSONObject subscription(String user) {
        Instant now = Instant.now();
        for (JSONObject order : store.all(user, "ORDER")) {
            if (!"PAID".equals(Http.str(order, "status"))) continue;
            Instant paid = Instant.parse(Http.str(order, "paidAt"));
            Instant end = paid.atZone(api.zone(user)).plusMonths(order.optInt("billingPeriodMonths", 1)).toInstant();
            if (end.isAfter(now)) {
                return Http.obj("planId", Http.str(order, "planId"), "kind", "PURCHASED", "status", "ACTIVE",
                        "cycleStart", paid.toString(), "cycleEnd", end.toString(),
                        "serviceTier", Http.str(plan(Http.str(order, "planId")), "serviceTier"));
            }
        }
        Instant start = Instant.parse(Http.str(api.account(user), "createdAt"));
        Instant end = start.plus(TRIAL);
        return Http.obj("planId", null, "kind", "TRIAL", "status", end.isAfter(now) ? "ACTIVE" : "EXPIRED",
                "cycleStart", start.toString(), "cycleEnd", end.toString(), "serviceTier", "TRIAL");
    }

    JSONObject usage(String user) {
        JSONObject subscription = subscription(user);
        boolean active = "ACTIVE".equals(Http.str(subscription, "status"));
        long total = "TRIAL".equals(Http.str(subscription, "kind")) ? TRIAL_UNITS
                : plan(Http.str(subscription, "planId")).optLong("monthlyQuotaUnits");
        Instant start = Instant.parse(Http.str(subscription, "cycleStart"));
        long used = 0;
        for (JSONObject operation : store.all(user, "OPERATION")) {
            if (!Instant.parse(Http.str(operation, "createdAt")).isBefore(start)) used++;
        }
        long available = active ? Math.max(0, total - used) : 0;
        int percent = total == 0 ? 0 : (int) (available * 100 / total);
        return Http.obj("remainingPercentage", percent, "belowOnePercent", total > 0 && available * 100 < total,
                "cycleEnd", Http.str(subscription, "cycleEnd"), "status", Http.str(subscription, "status"),
                "available", available > 0, "availableUnits", available, "totalUnits", total, "usedUnits", used,
                "reservedUnits", 0);
    }

    /** Refuses a model call when the account has no units left. */
    void requireQuota(String user) {
        JSONObject usage = usage(user);
        if (!"ACTIVE".equals(Http.str(usage, "status"))) throw new Http.Fail(402, "SUBSCRIPTION_REQUIRED", "试用已结束，需要订阅");
        if (!usage.optBoolean("available")) throw new Http.Fail(402, "QUOTA_EXCEEDED", "本期额度已用完");
    }

    JSONObject createOrder(String user, String planId) {
        JSONObject plan = plan(planId);
        String now = Http.now();
        return store.create(user, "ORDER", Http.obj("orderNo", "SO" + System.currentTimeMillis(), "planId", planId,
                "provider", "NONE", "providerOrderId", null, "amountCents", plan.optLong("priceCents"),
                "monthlyQuotaUnits", plan.optLong("monthlyQuotaUnits"), "billingPeriodMonths", plan.optInt("billingPeriodMonths"),
                "status", "CREATED", "expiresAt", Instant.now().plus(30, ChronoUnit.MINUTES).toString(), "paidAt", null,
                "refundedAt", null, "createdAt", now, "checkoutUrl", null));
    }

    JSONObject order(JSONObject record) {
        JSONObject result = new JSONObject();
        for (String key : new String[]{"id", "orderNo", "planId", "provider", "providerOrderId", "amountCents",
                "monthlyQuotaUnits", "billingPeriodMonths", "status", "expiresAt", "paidAt", "refundedAt", "createdAt",
                "updatedAt", "checkoutUrl"}) {
            Http.put(result, key, record.opt(key));
        }
        if (List.of("CREATED", "PAYMENT_PENDING").contains(Http.str(record, "status"))
                && Instant.parse(Http.str(record, "expiresAt")).isBefore(Instant.now())) {
            Http.put(result, "status", "EXPIRED");
        }
        return result;
    }

    /**
     * Checkout points at the merchant's https page for the order, the form the app opens; nothing
     * here takes the payment, so the order stays unpaid.
     */
    JSONObject checkout(Http.Req r, String orderId) {
        JSONObject order = store.get(r.user, "ORDER", orderId);
        if (!"CREATED".equals(Http.str(order, "status")) && !"PAYMENT_PENDING".equals(Http.str(order, "status"))) {
            throw new Http.Fail(409, "ORDER_NOT_PAYABLE", "订单当前不能支付");
        }
        Http.put(order, "status", "PAYMENT_PENDING");
        Http.put(order, "checkoutUrl", "https://www.qianxun1688.com/links/" + Http.str(order, "orderNo"));
        Http.put(order, "updatedAt", Http.now());
        return order(order);
    }

    JSONObject pickup(String user, String orderId) {
        JSONObject order = store.get(user, "ORDER", orderId);
        JSONObject retained = order.optJSONObject("pickup");
        if (retained == null) throw new Http.Fail(404, "PICKUP_DETAILS_UNAVAILABLE", "没有保存的取货信息");
        return Http.obj("orderId", orderId, "planId", Http.str(order, "planId"), "status", Http.str(order(order), "status"),
                "merchantOrderNo", Http.str(retained, "merchantOrderNo", ""), "contact", Http.str(retained, "contact"),
                "password", Http.str(retained, "password"), "paymentUrl", Http.str(retained, "paymentUrl", ""));
    }

    JSONObject invitationCode(String user) {
        JSONObject account = api.account(user);
        if (Http.str(account, "invitationCode") == null) rotate(account);
        return Http.obj("code", Http.str(account, "invitationCode"), "updatedAt", Http.str(account, "invitationCodeAt"));
    }

    JSONObject rotate(JSONObject account) {
        StringBuilder code = new StringBuilder();
        String seed = api.token(6);
        for (int i = 0; i < 6; i++) code.append(CODE_LETTERS.charAt(Integer.parseInt(seed.substring(i * 2, i * 2 + 2), 16) % CODE_LETTERS.length()));
        Http.put(account, "invitationCode", code.toString());
        Http.put(account, "invitationCodeAt", Http.now());
        return Http.obj("code", code.toString(), "updatedAt", Http.str(account, "invitationCodeAt"));
    }

    /** Redeeming another account's code records an invitation on the inviter's side. */
    JSONObject redeem(String user, String code) {
        for (JSONObject inviter : store.accountsById.values()) {
            if (!code.trim().equalsIgnoreCase(Http.str(inviter, "invitationCode", ""))) continue;
            if (Http.str(inviter, "id").equals(user)) throw new Http.Fail(400, "INVITATION_SELF_USE", "不能使用自己的邀请码");
            for (JSONObject invitation : store.all(Http.str(inviter, "id"), "INVITATION")) {
                if (user.equals(Http.str(invitation, "invitee"))) throw new Http.Fail(409, "INVITATION_ALREADY_USED", "已经使用过邀请码");
            }
            JSONObject invitation = store.create(Http.str(inviter, "id"), "INVITATION",
                    Http.obj("invitee", user, "status", "PENDING_REWARD", "redeemed", true, "rewardedAt", null));
            return Http.obj("invitationId", Http.str(invitation, "id"), "accepted", true);
        }
        throw new Http.Fail(404, "INVITATION_INVALID", "邀请码无效");
    }

    JSONArray invitations(String user) {
        JSONArray result = new JSONArray();
        for (JSONObject invitation : store.all(user, "INVITATION")) {
            result.put(Http.obj("id", Http.str(invitation, "id"), "status", Http.str(invitation, "status"),
                    "redeemed", invitation.optBoolean("redeemed"), "rewardedAt", invitation.opt("rewardedAt"),
                    "createdAt", Http.str(invitation, "createdAt")));
        }
        return result;
    }
}
