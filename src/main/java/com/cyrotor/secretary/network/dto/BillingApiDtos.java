/*
 * Turns billing, subscription, refund, invitation and model JSON objects from the server into
 * immutable Java values, and writes some of them back to JSON. Each decode first hands the object
 * and its allowed keys to StrictJsonDto.shape under a context label. It then reads each field
 * through a typed StrictJsonDto reader, range-checks the numbers and builds the value. A range
 * failure is raised as an IllegalStateException built by invalid. The static list helpers at the
 * end run one type's decode over every array element and return an unmodifiable list. Encode
 * methods write the same key names their decode reads, with enums written by constant name and
 * absent instants as JSONObject.NULL.
 */
package com.cyrotor.secretary.network.dto;

import com.cyrotor.secretary.network.dto.AccountProtocolDto.EntitlementKind;
import com.cyrotor.secretary.network.dto.AccountProtocolDto.InvitationStatus;
import com.cyrotor.secretary.network.dto.AccountProtocolDto.ServiceTier;
import com.cyrotor.secretary.network.dto.AccountProtocolDto.SubscriptionStatus;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Billing, subscription, refund, invitation, and model objects. */
public final class BillingApiDtos {
    /**
     * Not instantiable; the class only groups the nested value types and the static list decoders.
     */
    private BillingApiDtos() {}

    public record Plan(
            String id, String code, String displayName, int billingPeriodMonths,
            long priceCents, ServiceTier serviceTier, long monthlyQuotaUnits) {
        /**
         * The keys given to shape for a plan. They must stay in step with the names read in decode
         * and written in encode, so a new field needs changing in all three places.
         */
        private static final String[] FIELDS = {
                "id", "code", "displayName", "billingPeriodMonths", "priceCents",
                "serviceTier", "monthlyQuotaUnits",
        };

        /**
         * The three numbers are read and range-checked before any string or enum field is read. A
         * bad number therefore fails with the plan-level message even if other fields are also
         * wrong.
         */
        public static Plan decode(JSONObject value) {
            StrictJsonDto.shape(value, "subscription plan", FIELDS);
            var months = StrictJsonDto.intValue(value, "billingPeriodMonths", "subscription plan");
            var price = StrictJsonDto.integer(value, "priceCents", "subscription plan");
            var quota = StrictJsonDto.integer(value, "monthlyQuotaUnits", "subscription plan");
            // Price and quota may be zero, but the billing period must be at least one month. For
            // example, billingPeriodMonths 0 with priceCents 999 throws here before id or code are
            // read.
            if (months <= 0 || price < 0 || quota < 0) {
                throw invalid("subscription plan values are invalid");
            }
            return new Plan(
                    StrictJsonDto.nonBlank(value, "id", "subscription plan"),
                    StrictJsonDto.nonBlank(value, "code", "subscription plan"),
                    StrictJsonDto.nonBlank(value, "displayName", "subscription plan"),
                    months, price,
                    StrictJsonDto.enumeration(
                            value, "serviceTier", ServiceTier.class, "subscription plan"),
                    quota);
        }

        /**
         * serviceTier is written by its enum constant name, the same form the "serviceTier" field
         * holds when decoded.
         */
        public JSONObject encode() throws JSONException {
            return new JSONObject()
                    .put("id", id)
                    .put("code", code)
                    .put("displayName", displayName)
                    .put("billingPeriodMonths", billingPeriodMonths)
                    .put("priceCents", priceCents)
                    .put("serviceTier", serviceTier.name())
                    .put("monthlyQuotaUnits", monthlyQuotaUnits);
        }
    }

    public record Usage(
            int remainingPercentage, boolean belowOnePercent, Instant cycleEnd,
            SubscriptionStatus status, boolean available, long availableUnits,
            long totalUnits, long usedUnits, long reservedUnits) {
        /**
         * Keys passed to shape for a usage object; the order matches the record components but not
         * the order of reads in decode.
         */
        private static final String[] FIELDS = {
                "remainingPercentage", "belowOnePercent", "cycleEnd", "status",
                "available", "availableUnits", "totalUnits", "usedUnits",
                "reservedUnits",
        };

        /**
         * All four unit counts and the percentage are read first so they can be range-checked
         * together.
         */
        public static Usage decode(JSONObject value) {
            StrictJsonDto.shape(value, "usage", FIELDS);
            var percentage = StrictJsonDto.intValue(value, "remainingPercentage", "usage");
            var available = StrictJsonDto.integer(value, "availableUnits", "usage");
            var total = StrictJsonDto.integer(value, "totalUnits", "usage");
            var used = StrictJsonDto.integer(value, "usedUnits", "usage");
            var reserved = StrictJsonDto.integer(value, "reservedUnits", "usage");
            // The percentage must lie in 0 to 100 inclusive, so 101 or -1 throws, and each count
            // must be non-negative. The counts are not checked against one another: used plus
            // reserved need not equal total minus available.
            if (percentage < 0 || percentage > 100 || available < 0 || total < 0
                    || used < 0 || reserved < 0) {
                throw invalid("usage values are invalid");
            }
            // cycleEnd is read with optionalInstant and can be null here; encode writes that null
            // back as JSONObject.NULL rather than leaving the key out.
            return new Usage(
                    percentage,
                    StrictJsonDto.bool(value, "belowOnePercent", "usage"),
                    StrictJsonDto.optionalInstant(value, "cycleEnd", "usage"),
                    StrictJsonDto.enumeration(
                            value, "status", SubscriptionStatus.class, "usage"),
                    StrictJsonDto.bool(value, "available", "usage"), available, total,
                    used, reserved);
        }

        public JSONObject encode() throws JSONException {
            return new JSONObject()
                    .put("remainingPercentage", remainingPercentage)
                    .put("belowOnePercent", belowOnePercent)
                    .put("cycleEnd", cycleEnd == null ? JSONObject.NULL : cycleEnd.toString())
                    .put("status", status.name())
                    .put("available", available)
                    .put("availableUnits", availableUnits)
                    .put("totalUnits", totalUnits)
                    .put("usedUnits", usedUnits)
                    .put("reservedUnits", reservedUnits);
        }
    }

    /**
     * The constant names are the status strings an order or pickup object may carry, looked up by
     * StrictJsonDto.enumeration.
     */
    public enum OrderStatus { CREATED, PAYMENT_PENDING, PAID, EXPIRED, CANCELLED, REFUNDED }

    /**
     * Order has a decode but no encode, so it is only ever read from JSON.
     */
    public record Order(
            String id, String orderNo, String planId, String provider,
            String providerOrderId, long amountCents, long monthlyQuotaUnits,
            int billingPeriodMonths, OrderStatus status, Instant expiresAt,
            Instant paidAt, Instant refundedAt, Instant createdAt, Instant updatedAt,
            String checkoutUrl) {
        private static final String[] FIELDS = {
                "id", "orderNo", "planId", "provider", "providerOrderId",
                "amountCents", "monthlyQuotaUnits", "billingPeriodMonths", "status",
                "expiresAt", "paidAt", "refundedAt", "createdAt", "updatedAt",
                "checkoutUrl",
        };

        /**
         * The amount and quota may be zero; billingPeriodMonths must be at least 1, matching the
         * rule applied to Plan.
         */
        public static Order decode(JSONObject value) {
            StrictJsonDto.shape(value, "subscription order", FIELDS);
            var amount = StrictJsonDto.integer(value, "amountCents", "subscription order");
            var quota = StrictJsonDto.integer(
                    value, "monthlyQuotaUnits", "subscription order");
            var months = StrictJsonDto.intValue(value, "billingPeriodMonths", "subscription order");
            if (amount < 0 || quota < 0 || months <= 0) {
                throw invalid("subscription order values are invalid");
            }
            // provider is read with string rather than nonBlank, so it is not held to the
            // non-blank rule used for id, orderNo and planId. providerOrderId and checkoutUrl are
            // optional strings, and paidAt and refundedAt are optional instants that can be null.
            // expiresAt, createdAt and updatedAt are required.
            return new Order(
                    StrictJsonDto.nonBlank(value, "id", "subscription order"),
                    StrictJsonDto.nonBlank(value, "orderNo", "subscription order"),
                    StrictJsonDto.nonBlank(value, "planId", "subscription order"),
                    StrictJsonDto.string(value, "provider", "subscription order"),
                    StrictJsonDto.optionalString(
                            value, "providerOrderId", "subscription order"),
                    amount, quota, months,
                    StrictJsonDto.enumeration(
                            value, "status", OrderStatus.class, "subscription order"),
                    StrictJsonDto.instant(value, "expiresAt", "subscription order"),
                    StrictJsonDto.optionalInstant(value, "paidAt", "subscription order"),
                    StrictJsonDto.optionalInstant(
                            value, "refundedAt", "subscription order"),
                    StrictJsonDto.instant(value, "createdAt", "subscription order"),
                    StrictJsonDto.instant(value, "updatedAt", "subscription order"),
                    StrictJsonDto.optionalString(
                            value, "checkoutUrl", "subscription order"));
        }
    }

    /**
     * Constant names match the refund "status" strings read by Refund.decode.
     */
    public enum RefundStatus { REQUESTED, SUBMITTED, FAILED, COMPLETED }

    public record Refund(
            String id, String orderId, String refundNo, String provider,
            String providerRefundId, long amountCents, RefundStatus status,
            String reason, Instant requestedAt, Instant completedAt) {
        private static final String[] FIELDS = {
                "id", "orderId", "refundNo", "provider", "providerRefundId",
                "amountCents", "status", "reason", "requestedAt", "completedAt",
        };

        /**
         * Only the amount gets a range check (non-negative, so a zero refund passes). Provider
         * ids, reason and completedAt are optional and may come back null.
         */
        public static Refund decode(JSONObject value) {
            StrictJsonDto.shape(value, "subscription refund", FIELDS);
            var amount = StrictJsonDto.integer(value, "amountCents", "subscription refund");
            if (amount < 0) throw invalid("subscription refund amount is invalid");
            return new Refund(
                    StrictJsonDto.nonBlank(value, "id", "subscription refund"),
                    StrictJsonDto.nonBlank(value, "orderId", "subscription refund"),
                    StrictJsonDto.nonBlank(value, "refundNo", "subscription refund"),
                    StrictJsonDto.string(value, "provider", "subscription refund"),
                    StrictJsonDto.optionalString(
                            value, "providerRefundId", "subscription refund"), amount,
                    StrictJsonDto.enumeration(
                            value, "status", RefundStatus.class, "subscription refund"),
                    StrictJsonDto.optionalString(value, "reason", "subscription refund"),
                    StrictJsonDto.instant(
                            value, "requestedAt", "subscription refund"),
                    StrictJsonDto.optionalInstant(
                            value, "completedAt", "subscription refund"));
        }
    }

    /**
     * Subscription has no numeric fields to range-check. planId, cycleStart and cycleEnd may be
     * null, while kind, status and serviceTier must all decode to enum constants.
     */
    public record Subscription(
            String planId, EntitlementKind kind, SubscriptionStatus status,
            Instant cycleStart, Instant cycleEnd, ServiceTier serviceTier) {
        private static final String[] FIELDS = {
                "planId", "kind", "status", "cycleStart", "cycleEnd", "serviceTier"
        };

        public static Subscription decode(JSONObject value) {
            StrictJsonDto.shape(value, "subscription", FIELDS);
            var planId = StrictJsonDto.optionalString(value, "planId", "subscription");
            return new Subscription(
                    planId,
                    StrictJsonDto.enumeration(
                            value, "kind", EntitlementKind.class, "subscription"),
                    StrictJsonDto.enumeration(
                            value, "status", SubscriptionStatus.class, "subscription"),
                    StrictJsonDto.optionalInstant(value, "cycleStart", "subscription"),
                    StrictJsonDto.optionalInstant(value, "cycleEnd", "subscription"),
                    StrictJsonDto.enumeration(
                            value, "serviceTier", ServiceTier.class, "subscription"));
        }

        /**
         * Each nullable component is written as JSONObject.NULL when absent, so the encoded object
         * always carries all six keys that shape expects.
         */
        public JSONObject encode() throws JSONException {
            return new JSONObject()
                    .put("planId", planId == null ? JSONObject.NULL : planId)
                    .put("kind", kind.name())
                    .put("status", status.name())
                    .put("cycleStart", cycleStart == null ? JSONObject.NULL : cycleStart.toString())
                    .put("cycleEnd", cycleEnd == null ? JSONObject.NULL : cycleEnd.toString())
                    .put("serviceTier", serviceTier.name());
        }
    }

    /**
     * A plain final class rather than a record, with equals, hashCode and toString written by hand
     * to compare and print the two fields.
     */
    public static final class PaymentStatus {
        private final boolean available;
        private final String reason;

        public PaymentStatus(boolean available, String reason) {
            this.available = available;
            this.reason = reason;
        }

        public boolean available() { return available; }
        public String reason() { return reason; }

        /**
         * The allowed keys are passed to shape directly as varargs instead of through a FIELDS
         * array. reason is read with string, so it is required but not held to the non-blank rule.
         */
        public static PaymentStatus decode(JSONObject value) {
            StrictJsonDto.shape(value, "payment status", "available", "reason");
            return new PaymentStatus(
                    StrictJsonDto.bool(value, "available", "payment status"),
                    StrictJsonDto.string(value, "reason", "payment status"));
        }

        /**
         * Two statuses are equal when both the flag and the reason match, with null reasons
         * comparing equal to each other.
         */
        @Override public boolean equals(Object o) { return o instanceof PaymentStatus s && available == s.available && Objects.equals(reason, s.reason); }
        /**
         * Combines the two fields as 31 times the flag's hash plus the reason's hash, so values
         * that are equal always hash alike.
         */
        @Override public int hashCode() { return Boolean.hashCode(available) * 31 + Objects.hashCode(reason); }
        @Override public String toString() { return "PaymentStatus[available=" + available + ", reason=" + reason + "]"; }
    }

    public record Pickup(
            String orderId, String planId, OrderStatus status,
            String merchantOrderNo, String contact, String password, String paymentUrl) {
        /**
         * contact and password must be non-blank, while merchantOrderNo and paymentUrl are read
         * with string and only need to be present.
         */
        public static Pickup decode(JSONObject value) {
            StrictJsonDto.shape(value, "order pickup", "orderId", "planId", "status",
                    "merchantOrderNo", "contact", "password", "paymentUrl");
            return new Pickup(
                    StrictJsonDto.nonBlank(value, "orderId", "order pickup"),
                    StrictJsonDto.nonBlank(value, "planId", "order pickup"),
                    StrictJsonDto.enumeration(value, "status", OrderStatus.class, "order pickup"),
                    StrictJsonDto.string(value, "merchantOrderNo", "order pickup"),
                    StrictJsonDto.nonBlank(value, "contact", "order pickup"),
                    StrictJsonDto.nonBlank(value, "password", "order pickup"),
                    StrictJsonDto.string(value, "paymentUrl", "order pickup"));
        }
        /**
         * Replaces the record's generated toString so that printing or logging a Pickup shows only
         * the order id, not the contact, password, merchant order number or payment URL.
         */
        @Override public String toString() { return "Pickup[orderId=" + orderId + ", credentials=redacted]"; }
    }

    public record Model(
            String id, String displayName, String providerModelId,
            String capabilities, boolean selectable) {
        /**
         * capabilities is kept as one unparsed string; selectable must be a JSON boolean.
         */
        public static Model decode(JSONObject value) {
            StrictJsonDto.shape(value, "model", "id", "displayName",
                    "providerModelId", "capabilities", "selectable");
            return new Model(
                    StrictJsonDto.nonBlank(value, "id", "model"),
                    StrictJsonDto.nonBlank(value, "displayName", "model"),
                    StrictJsonDto.nonBlank(value, "providerModelId", "model"),
                    StrictJsonDto.string(value, "capabilities", "model"),
                    StrictJsonDto.bool(value, "selectable", "model"));
        }
    }

    public record ModelPreference(String modelId) {
        /**
         * A preference object must hold exactly the modelId key with a non-blank value.
         */
        public static ModelPreference decode(JSONObject value) {
            StrictJsonDto.shape(value, "model preference", "modelId");
            return new ModelPreference(
                    StrictJsonDto.nonBlank(value, "modelId", "model preference"));
        }
    }

    public record PersonalInvitationCode(String code, Instant updatedAt) {
        /**
         * The code is first required to be non-blank, then checked against the pattern below.
         */
        public static PersonalInvitationCode decode(JSONObject value) {
            StrictJsonDto.shape(value, "personal invitation code", "code", "updatedAt");
            var code = StrictJsonDto.nonBlank(value, "code", "personal invitation code");
            if (!code.matches("[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{6}")) {
                throw invalid("personal invitation code");
            }
            return new PersonalInvitationCode(
                    code, StrictJsonDto.instant(value, "updatedAt", "personal invitation code"));
        }

        public JSONObject encode() throws JSONException {
            // updatedAt is written with Instant.toString and must be non-null here, since decode
            // requires it.
            return new JSONObject().put("code", code).put("updatedAt", updatedAt.toString());
        }
    }

    public record InvitationBenefits(int days, long quotaUnits) {
        /**
         * Unlike plan and order quotas, both values must be strictly positive. So days 0 or
         * quotaUnits 0 throws, as does any negative value.
         */
        public static InvitationBenefits decode(JSONObject value) {
            StrictJsonDto.shape(value, "invitation benefits", "days", "quotaUnits");
            var days = StrictJsonDto.intValue(value, "days", "invitation benefits");
            var quota = StrictJsonDto.integer(value, "quotaUnits", "invitation benefits");
            if (days <= 0 || quota <= 0) throw invalid("invitation benefits");
            return new InvitationBenefits(days, quota);
        }

        public JSONObject encode() throws JSONException {
            return new JSONObject().put("days", days).put("quotaUnits", quotaUnits);
        }
    }

    /**
     * Hand-written value class holding the id of an invitation and whether redeeming it was
     * accepted.
     */
    public static final class InvitationAccepted {
        private final String invitationId;
        private final boolean accepted;

        public InvitationAccepted(String invitationId, boolean accepted) {
            this.invitationId = invitationId;
            this.accepted = accepted;
        }

        public String invitationId() { return invitationId; }
        public boolean accepted() { return accepted; }

        /**
         * invitationId is read with string, so it must be present but is not held to the non-blank
         * rule used for Invitation.id.
         */
        public static InvitationAccepted decode(JSONObject value) {
            StrictJsonDto.shape(value, "invitation redemption", "invitationId", "accepted");
            return new InvitationAccepted(
                    StrictJsonDto.string(value, "invitationId", "invitation redemption"),
                    StrictJsonDto.bool(value, "accepted", "invitation redemption"));
        }

        /**
         * Equal when both the accepted flag and the invitation id match.
         */
        @Override public boolean equals(Object o) { return o instanceof InvitationAccepted a && accepted == a.accepted && Objects.equals(invitationId, a.invitationId); }
        @Override public int hashCode() { return Boolean.hashCode(accepted) * 31 + Objects.hashCode(invitationId); }
        @Override public String toString() { return "InvitationAccepted[invitationId=" + invitationId + ", accepted=" + accepted + "]"; }
    }

    public record Invitation(
            String id, InvitationStatus status, boolean redeemed, Instant rewardedAt, Instant createdAt) {
        private static final String[] FIELDS = {
                "id", "status", "redeemed", "rewardedAt", "createdAt"
        };

        /**
         * rewardedAt is optional and may be null; createdAt is required.
         */
        public static Invitation decode(JSONObject value) {
            StrictJsonDto.shape(value, "invitation", FIELDS);
            return new Invitation(
                    StrictJsonDto.nonBlank(value, "id", "invitation"),
                    StrictJsonDto.enumeration(value, "status", InvitationStatus.class, "invitation"),
                    StrictJsonDto.bool(value, "redeemed", "invitation"),
                    StrictJsonDto.optionalInstant(value, "rewardedAt", "invitation"),
                    StrictJsonDto.instant(value, "createdAt", "invitation"));
        }

        /**
         * rewardedAt is written as JSONObject.NULL when absent, and createdAt is always written as
         * text.
         */
        public JSONObject encode() throws JSONException {
            return new JSONObject()
                    .put("id", id)
                    .put("status", status.name())
                    .put("redeemed", redeemed)
                    .put("rewardedAt", rewardedAt == null ? JSONObject.NULL : rewardedAt.toString())
                    .put("createdAt", createdAt.toString());
        }
    }

    /**
     * A missing array throws, while an empty array yields an empty list.
     */
    public static List<Plan> plans(JSONArray values) {
        if (values == null) throw invalid("subscription plans response is invalid");
        var result = new ArrayList<Plan>();
        // optJSONObject yields null for an element that is not a JSON object, and that null is
        // passed straight to Plan.decode. The first element that fails to decode aborts the whole
        // list.
        for (int index = 0; index < values.length(); index++) result.add(Plan.decode(values.optJSONObject(index)));
        // List.copyOf returns an unmodifiable list, so callers cannot change the decoded plans.
        return List.copyOf(result);
    }

    /**
     * Same pattern as plans, applied to invitation objects.
     */
    public static List<Invitation> invitations(JSONArray values) {
        if (values == null) throw invalid("invitations response is invalid");
        var result = new ArrayList<Invitation>();
        for (int index = 0; index < values.length(); index++) result.add(Invitation.decode(values.optJSONObject(index)));
        return List.copyOf(result);
    }

    /**
     * Same pattern as plans: one bad refund element fails the whole response.
     */
    public static List<Refund> refunds(JSONArray values) {
        if (values == null) throw invalid("subscription refunds response is invalid");
        var result = new ArrayList<Refund>();
        for (int index = 0; index < values.length(); index++) {
            result.add(Refund.decode(values.optJSONObject(index)));
        }
        return List.copyOf(result);
    }
    /**
     * Same pattern as plans, applied to model objects.
     */
    public static List<Model> models(JSONArray values) {
        if (values == null) throw invalid("models response is invalid");
        var result = new ArrayList<Model>();
        for (int index = 0; index < values.length(); index++) result.add(Model.decode(values.optJSONObject(index)));
        return List.copyOf(result);
    }

    /**
     * Returns the exception instead of throwing it. Call sites write "throw invalid(...)", so the
     * compiler sees each branch end in a throw.
     */
    private static IllegalStateException invalid(String message) {
        return new IllegalStateException(message);
    }
}
