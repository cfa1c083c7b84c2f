/*
 * Converts ledger-sharing JSON into immutable records and turns some of those records back into
 * JSON. The static decoders read org.json values through small helpers (text, cents, array,
 * object), which throw an IllegalStateException naming the key when a value is missing or has the
 * wrong type. split() checks members and transfers and decodes any embedded settlements with
 * settlement(). settlement() and pendingSettlement() each decode their own split with split(). On
 * encoding, a Split writes its settlement fields, but the split nested inside a settlement is
 * written as a snapshot without them, so nesting stops at one level.
 */
package com.cyrotor.secretary.network.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** JSON DTOs for ledger sharing: invitations, splits, settlements and books. */
public final class LedgerSharingDto {
    /**
     * Only static decoders and nested records live here, so the class is never instantiated.
     */
    private LedgerSharingDto() {}

    /**
     * Built only by summary(), which limits status to PENDING, ACCEPTED, EXPIRED, DECLINED or
     * CANCELLED.
     */
    public record Summary(String id, String bookId, String bookName, String partnerName, String status, boolean incoming) {}

    /**
     * Both amounts are whole cents read through cents(), so a row with paidCents 12.5 is rejected
     * rather than rounded.
     */
    public record Member(String userId, String name, long paidCents, long shareCents) {}
    /**
     * split() checks payerId and payeeId against the decoded members; the payer and payee display
     * strings are not matched against member names.
     */
    public record Transfer(String payerId, String payeeId, String payer, String payee, long amountCents) {}
    public record SettlementApproval(String userId, String name, Instant approvedAt) {}
    public record Split(List<Member> members, long totalCents, List<Transfer> transfers,
                        Settlement pendingSettlement, int settlementCount, Settlement viewingSettlement) {
        /**
         * The shorter constructors fill in no pending or viewing settlement and a count of zero.
         */
        public Split(List<Member> members, long totalCents, List<Transfer> transfers) {
            this(members, totalCents, transfers, null, 0, null);
        }
        public Split(List<Member> members, long totalCents, List<Transfer> transfers,
                     Settlement pendingSettlement, int settlementCount) {
            this(members, totalCents, transfers, pendingSettlement, settlementCount, null);
        }
        /**
         * Copying makes the record's lists unmodifiable and independent of the caller's lists;
         * List.copyOf also throws NullPointerException on a null list or element.
         */
        public Split {
            members = List.copyOf(members);
            transfers = List.copyOf(transfers);
        }
        public JSONObject encode() {
            try {
                // settlementCount is always written, while the two settlement keys are written
                // only when present, and split() reads an absent key back as null.
                JSONObject value = encodeSnapshot().put("settlementCount", settlementCount);
                if (pendingSettlement != null) value.put("pendingSettlement", pendingSettlement.encode());
                if (viewingSettlement != null) value.put("viewingSettlement", viewingSettlement.encode());
                return value;
            } catch (JSONException error) {
                throw new IllegalStateException("could not encode ledger split", error);
            }
        }
        /**
         * Package-private and limited to members, total and transfers, so that Settlement and
         * PendingSettlement can embed a split without repeating its settlement fields.
         */
        JSONObject encodeSnapshot() {
            try {
                JSONArray memberRows = new JSONArray();
                JSONArray transferRows = new JSONArray();
                for (Member member : members) {
                    memberRows.put(new JSONObject().put("userId", member.userId())
                            .put("name", member.name()).put("paidCents", member.paidCents())
                            .put("shareCents", member.shareCents()));
                }
                for (Transfer transfer : transfers) {
                    transferRows.put(new JSONObject().put("payerId", transfer.payerId())
                            .put("payeeId", transfer.payeeId()).put("payer", transfer.payer())
                            .put("payee", transfer.payee()).put("amountCents", transfer.amountCents()));
                }
                return new JSONObject().put("members", memberRows)
                        .put("totalCents", totalCents).put("transfers", transferRows);
            } catch (JSONException error) {
                throw new IllegalStateException("could not encode ledger split", error);
            }
        }
    }

    /**
     * Like Settlement but carries bookName and no status, settledAt or period fields; the compact
     * constructor copies both lists for the same reason Split does.
     */
    public record PendingSettlement(String id, String bookId, String bookName, String proposedBy,
                                    String proposedByName, String note, long totalCents, int entryCount,
                                    Split split, List<SettlementApproval> approvals,
                                    List<String> pendingUserIds, Instant createdAt) {
        public PendingSettlement { approvals = List.copyOf(approvals); pendingUserIds = List.copyOf(pendingUserIds); }
        public JSONObject encode() {
            try {
                JSONArray approvalRows = new JSONArray();
                JSONArray pendingRows = new JSONArray();
                for (SettlementApproval approval : approvals) {
                    approvalRows.put(new JSONObject().put("userId", approval.userId()).put("name", approval.name())
                            .put("approvedAt", approval.approvedAt().toString()));
                }
                for (String userId : pendingUserIds) pendingRows.put(userId);
                return new JSONObject().put("id", id).put("bookId", bookId).put("bookName", bookName)
                        .put("proposedBy", proposedBy).put("proposedByName", proposedByName)
                        .put("note", note).put("totalCents", totalCents).put("entryCount", entryCount)
                        .put("split", split.encodeSnapshot()).put("approvals", approvalRows)
                        .put("pendingUserIds", pendingRows).put("createdAt", createdAt.toString());
            } catch (JSONException error) {
                throw new IllegalStateException("could not encode pending ledger settlement", error);
            }
        }
    }

    public record Settlement(String id, String bookId, String status, String proposedBy,
                             String proposedByName, String note, long totalCents, int entryCount,
                             Split split, List<SettlementApproval> approvals, List<String> pendingUserIds,
                             Instant createdAt, Instant settledAt, String periodFrom, String periodTo) {
        public Settlement(String id, String bookId, String status, String proposedBy, String proposedByName,
                          String note, long totalCents, int entryCount, Split split,
                          List<SettlementApproval> approvals, List<String> pendingUserIds,
                          Instant createdAt, Instant settledAt) {
            this(id, bookId, status, proposedBy, proposedByName, note, totalCents, entryCount,
                    split, approvals, pendingUserIds, createdAt, settledAt, null, null);
        }
        /**
         * Copies both lists so the record cannot be changed through the caller's lists.
         */
        public Settlement { approvals = List.copyOf(approvals); pendingUserIds = List.copyOf(pendingUserIds); }
        public JSONObject encode() {
            try {
                JSONArray approvalRows = new JSONArray();
                JSONArray pendingRows = new JSONArray();
                for (SettlementApproval approval : approvals) {
                    approvalRows.put(new JSONObject().put("userId", approval.userId()).put("name", approval.name())
                            .put("approvedAt", approval.approvedAt().toString()));
                }
                for (String userId : pendingUserIds) pendingRows.put(userId);
                JSONObject value = new JSONObject().put("id", id).put("bookId", bookId).put("status", status)
                        .put("proposedBy", proposedBy).put("proposedByName", proposedByName)
                        .put("note", note).put("totalCents", totalCents).put("entryCount", entryCount)
                        .put("split", split.encodeSnapshot()).put("approvals", approvalRows)
                        .put("pendingUserIds", pendingRows).put("createdAt", createdAt.toString())
                        .put("settledAt", settledAt == null ? JSONObject.NULL : settledAt.toString());
                // The period bounds are left out when null instead of being written as JSON null;
                // settlement() accepts either form.
                if (periodFrom != null) value.put("periodFrom", periodFrom);
                if (periodTo != null) value.put("periodTo", periodTo);
                return value;
            } catch (JSONException error) {
                throw new IllegalStateException("could not encode ledger settlement", error);
            }
        }
    }

    /**
     * book() builds this only when ownerId matches one of the split's members.
     */
    public record Book(String id, String name, String ownerId, Instant endedAt, Split split) {}
    public record BlockedSender(String userId, String name) {}
    public record InvitationPreferences(boolean accepting, List<BlockedSender> blocked) {}

    /** Decodes the invitation acceptance flag and the list of blocked senders. */
    public static InvitationPreferences invitationPreferences(JSONObject source) {
        // Only a real JSON boolean passes, so the string "true" or the number 1 gives "invalid
        // ledger sharing accepting".
        if (!(source.opt("accepting") instanceof Boolean accepting)) throw invalid("accepting");
        List<BlockedSender> blocked = new ArrayList<>();
        JSONArray rows = array(source, "blocked");
        for (int index = 0; index < rows.length(); index++) {
            JSONObject value = object(rows, index);
            blocked.add(new BlockedSender(text(value, "userId"), text(value, "name")));
        }
        // The unmodifiable copy keeps the decoded list from being changed later.
        return new InvitationPreferences(accepting, List.copyOf(blocked));
    }

    public static List<Summary> summaries(JSONArray source) {
        List<Summary> result = new ArrayList<>();
        // A single bad row fails the whole list; a row that is not an object gives "invalid ledger
        // sharing row".
        for (int index = 0; index < source.length(); index++) result.add(summary(object(source, index)));
        return List.copyOf(result);
    }

    public static Summary summary(JSONObject source) {
        String status = text(source, "status");
        // Any status outside these five, including a lowercase "pending", is rejected.
        if (!List.of("PENDING", "ACCEPTED", "EXPIRED", "DECLINED", "CANCELLED").contains(status)) {
            throw invalid("status");
        }
        if (!(source.opt("incoming") instanceof Boolean incoming)) throw invalid("incoming");
        return new Summary(text(source, "id"), text(source, "bookId"), text(source, "bookName"),
                text(source, "partnerName"), status, incoming);
    }

    public static Split split(JSONObject source) {
        // A null here comes from a caller's optJSONObject when "split" is missing or is not an
        // object.
        if (source == null) throw invalid("split");
        List<Member> members = new ArrayList<>();
        Set<String> identities = new HashSet<>();
        JSONArray rows = array(source, "members");
        // A split needs at least one member, so an empty members array is rejected.
        if (rows.length() == 0) throw invalid("members");
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = object(rows, index);
            String userId = text(row, "userId");
            // Set.add returns false for a repeated id, so two rows with userId "u1" fail as
            // "member identity"; the set is filled before transfers are read because their checks
            // use it.
            if (!identities.add(userId)) throw invalid("member identity");
            members.add(new Member(userId, text(row, "name"), cents(row, "paidCents"), cents(row, "shareCents")));
        }
        List<Transfer> transfers = new ArrayList<>();
        JSONArray rawTransfers = array(source, "transfers");
        for (int index = 0; index < rawTransfers.length(); index++) {
            JSONObject row = object(rawTransfers, index);
            String payerId = text(row, "payerId");
            String payeeId = text(row, "payeeId");
            long amount = cents(row, "amountCents");
            // Transfers must be positive and between two distinct known members.
            if (amount <= 0 || payerId.equals(payeeId)
                    || !identities.contains(payerId) || !identities.contains(payeeId)) {
                throw invalid("transfer");
            }
            transfers.add(new Transfer(payerId, payeeId, text(row, "payer"), text(row, "payee"), amount));
        }
        // The embedded settlement goes through settlement(), so it needs a valid status and split
        // of its own; a non-object value becomes null and fails there.
        Settlement pending = source.has("pendingSettlement") && !source.isNull("pendingSettlement")
                ? settlement(source.optJSONObject("pendingSettlement")) : null;
        // The count is read as an exact whole number and then cast to int, so 3 or 3.0 both give
        // 3; an absent or null key means zero.
        int settlementCount = source.has("settlementCount") && !source.isNull("settlementCount")
                ? (int) cents(source, "settlementCount") : 0;
        if (settlementCount < 0) throw invalid("settlementCount");
        Settlement viewing = source.has("viewingSettlement") && !source.isNull("viewingSettlement")
                ? settlement(source.optJSONObject("viewingSettlement")) : null;
        // totalCents is read last, after members, transfers and settlements have passed their
        // checks.
        return new Split(members, cents(source, "totalCents"), transfers, pending, settlementCount, viewing);
    }

    public static List<PendingSettlement> pendingSettlements(JSONArray source) {
        List<PendingSettlement> result = new ArrayList<>();
        for (int index = 0; index < source.length(); index++) result.add(pendingSettlement(object(source, index)));
        return List.copyOf(result);
    }

    public static PendingSettlement pendingSettlement(JSONObject source) {
        // A null here comes from optJSONObject on a missing or non-object element.
        if (source == null) throw invalid("pendingSettlement");
        // The nested split is decoded first, so a bad split is reported before any top-level
        // field.
        Split split = split(source.optJSONObject("split"));
        List<SettlementApproval> approvals = new ArrayList<>();
        JSONArray approvalRows = array(source, "approvals");
        for (int index = 0; index < approvalRows.length(); index++) {
            JSONObject approval = object(approvalRows, index);
            approvals.add(new SettlementApproval(text(approval, "userId"), text(approval, "name"),
                    Instant.parse(text(approval, "approvedAt"))));
        }
        List<String> pending = new ArrayList<>();
        JSONArray pendingRows = array(source, "pendingUserIds");
        for (int index = 0; index < pendingRows.length(); index++) {
            Object value = pendingRows.opt(index);
            // Each pending id must be a JSON string; a numeric id such as 7 is rejected.
            if (!(value instanceof String userId))
                throw invalid("pendingUserIds");
            pending.add(userId);
        }
        return new PendingSettlement(
                text(source, "id"), text(source, "bookId"), text(source, "bookName"),
                text(source, "proposedBy"), text(source, "proposedByName"), text(source, "note"),
                cents(source, "totalCents"), (int) cents(source, "entryCount"), split,
                approvals, pending, Instant.parse(text(source, "createdAt")));
    }

    public static List<Settlement> settlements(JSONArray source) {
        List<Settlement> result = new ArrayList<>();
        for (int index = 0; index < source.length(); index++) result.add(settlement(object(source, index)));
        return List.copyOf(result);
    }

    public static Settlement settlement(JSONObject source) {
        if (source == null) throw invalid("settlement");
        String status = text(source, "status");
        // Settlements have their own status set, smaller than the invitation statuses that
        // summary() accepts.
        if (!List.of("PENDING", "SETTLED", "CANCELLED").contains(status)) throw invalid("settlement status");
        Split split = split(source.optJSONObject("split"));
        List<SettlementApproval> approvals = new ArrayList<>();
        JSONArray approvalRows = array(source, "approvals");
        for (int index = 0; index < approvalRows.length(); index++) {
            JSONObject approval = object(approvalRows, index);
            approvals.add(new SettlementApproval(text(approval, "userId"), text(approval, "name"),
                    Instant.parse(text(approval, "approvedAt"))));
        }
        List<String> pending = new ArrayList<>();
        JSONArray pendingRows = array(source, "pendingUserIds");
        for (int index = 0; index < pendingRows.length(); index++) {
            Object value = pendingRows.opt(index);
            if (!(value instanceof String userId)) throw invalid("pendingUserIds");
            pending.add(userId);
        }
        // settledAt, periodFrom and periodTo are optional: absent or JSON null gives null, and any
        // other value must be a string.
        Instant settledAt = source.has("settledAt") && !source.isNull("settledAt")
                ? Instant.parse(text(source, "settledAt")) : null;
        String periodFrom = source.has("periodFrom") && !source.isNull("periodFrom")
                ? text(source, "periodFrom") : null;
        String periodTo = source.has("periodTo") && !source.isNull("periodTo")
                ? text(source, "periodTo") : null;
        return new Settlement(text(source, "id"), text(source, "bookId"), status,
                text(source, "proposedBy"), text(source, "proposedByName"), text(source, "note"),
                cents(source, "totalCents"), (int) cents(source, "entryCount"), split, approvals,
                pending, Instant.parse(text(source, "createdAt")), settledAt, periodFrom, periodTo);
    }

    public static Book book(JSONObject source) {
        // source is used without a null check, so callers must pass an object; "split" itself is
        // required.
        Split split = split(source.optJSONObject("split"));
        String ownerId = text(source, "ownerId");
        // With ownerId "u1" and members u2 and u3, this throws "invalid ledger sharing owner".
        if (split.members().stream().noneMatch(member -> member.userId().equals(ownerId))) throw invalid("owner");
        return new Book(text(source, "id"), text(source, "name"), ownerId,
                source.has("endedAt") && !source.isNull("endedAt") ? Instant.parse(text(source, "endedAt")) : null,
                split);
    }

    private static String text(JSONObject source, String key) {
        // Values are not converted, so a number under a text key is rejected.
        if (!(source.opt(key) instanceof String value)) throw invalid(key);
        return value;
    }

    /** Reads a number that must have an exact long value. */
    private static long cents(JSONObject source, String key) {
        // Only JSON numbers pass; the string "100" is rejected instead of parsed.
        if (!(source.opt(key) instanceof Number value)) throw invalid(key);
        // Going through the number's text with BigDecimal makes 100.0 give 100, while 100.5 or
        // 1.0E20 (beyond the long range) throw ArithmeticException and are reported as invalid.
        try { return new BigDecimal(value.toString()).longValueExact(); }
        catch (ArithmeticException ignored) { throw invalid(key); }
    }

    private static JSONArray array(JSONObject source, String key) {
        // optJSONArray returns null both when the key is absent and when its value is not an
        // array, so both cases fail the same way.
        JSONArray result = source.optJSONArray(key);
        if (result == null) throw invalid(key);
        return result;
    }

    private static JSONObject object(JSONArray source, int index) {
        JSONObject result = source.optJSONObject(index);
        // No key exists for an array element, so the error names a generic "row".
        if (result == null) throw invalid("row");
        return result;
    }

    /**
     * Returns instead of throwing so that callers can write throw invalid(...), which lets the
     * compiler see that the branch ends.
     */
    private static IllegalStateException invalid(String field) {
        return new IllegalStateException("invalid ledger sharing " + field);
    }
}
