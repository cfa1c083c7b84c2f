/*
 * Turns raw backend kind, status and date strings into display text, returning an empty string
 * whenever no label applies. Most status methods go through localizedStatus: with a Context,
 * statusResource looks up a string resource keyed by a "KIND:STATUS" pair, and without one,
 * localize returns fixed built-in text. Note, wait, expiry and matter statuses also have a
 * Context-free path that parses the value through an enum's require method and treats
 * IllegalStateException as no label. deskMeta decides whether a meta string is free text to show
 * trimmed or a token to translate, and join merges pieces into one line without blanks or
 * duplicates.
 */
package com.cyrotor.secretary.ui.life;

import android.content.Context;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.assistant.OperationUi;
import com.cyrotor.secretary.assistant.TypeLabels;
import com.cyrotor.secretary.network.dto.ExpiryDto;
import com.cyrotor.secretary.network.dto.LedgerEntryDto;
import com.cyrotor.secretary.network.dto.SelfMemoryDto;
import com.cyrotor.secretary.network.dto.StickyNoteStatusDto;
import com.cyrotor.secretary.reminder.WaitItemStatus;
import com.cyrotor.secretary.ui.matter.InboxLabels;
import com.cyrotor.secretary.ui.matter.MatterStatusDto;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.LinkedHashSet;
import java.util.Set;

/** User-facing labels for backend kinds and statuses. */
public final class LifeLabels {
    /**
     * Every member is static, so the class is never instantiated.
     */
    private LifeLabels() {
    }

    /**
     * Maps an entity kind to its title: null gives an empty string, the listed kinds use fixed
     * resources, and any other kind is handed to TypeLabels.
     */
    static String kind(Context context, String raw) {
        if (raw == null) return "";
        return switch (raw) {
            case "LEDGER" -> context.getString(R.string.ledger_title);
            case "EVENT" -> context.getString(R.string.event_title);
            case "SELF" -> context.getString(R.string.self_person);
            case "NOTE" -> context.getString(R.string.notes);
            case "WAIT" -> context.getString(R.string.wait_title);
            case "EXPIRY" -> context.getString(R.string.expiry_title);
            case "SEARCH" -> context.getString(R.string.find_title);
            case "MATTER" -> context.getString(R.string.matter_title);
            case "SCHEDULE" -> context.getString(R.string.schedule_title);
            case "LIST" -> context.getString(R.string.list_title);
            case "DECISION" -> context.getString(R.string.decision_item);
            case "INBOX" -> context.getString(R.string.type_label_inbox);
            case "PERSON" -> context.getString(R.string.person_item);
            default -> {
                // A resource id of 0 means TypeLabels has no label for this kind, so an empty
                // string is yielded instead of calling getString.
                int resource = TypeLabels.resource(raw);
                if (resource != 0) yield context.getString(resource);
                yield "";
            }
        };
    }

    /**
     * Unlike kind, a null or unrecognised expiry kind never gives an empty string; it falls back
     * to the generic expiry title.
     */
    static String expiryKind(Context context, String raw) {
        if (raw == null) return context.getString(R.string.expiry_title);
        return switch (raw) {
            case "PASSPORT" -> context.getString(R.string.passport);
            case "ID" -> context.getString(R.string.id_doc);
            case "SUBSCRIPTION" -> context.getString(R.string.subscription);
            case "CONSUMABLE" -> context.getString(R.string.consumable);
            default -> context.getString(R.string.expiry_title);
        };
    }

    /**
     * Every kind except DELETED shares one label, and DELETED or null gives an empty string; a
     * switch expression without a default must cover every enum constant for Java to compile it.
     */
    public static String memoryKind(Context context, SelfMemoryDto.Kind kind) {
        if (kind == null) return "";
        return switch (kind) {
            case PREFERENCE, CONSTRAINT, HABIT, RULE, FACT -> context.getString(R.string.my_memory);
            case DELETED -> "";
        };
    }

    /**
     * Applies the same mapping as the SelfMemoryDto overload, to the SelfMemoryKindDto enum.
     */
    public static String memoryKind(Context context, SelfMemoryKindDto.Kind kind) {
        if (kind == null) return "";
        return switch (kind) {
            case PREFERENCE, CONSTRAINT, HABIT, RULE, FACT -> context.getString(R.string.my_memory);
            case DELETED -> "";
        };
    }

    /**
     * Looks the status up under the EVENT kind; deskMeta also routes EVENT_RESULT and SELF meta
     * here, so SELF meta PAUSED, for example, is resolved through the key EVENT:PAUSED.
     */
    public static String eventStatus(Context context, String raw) {
        return localizedStatus(context, "EVENT", raw);
    }

    /**
     * Only EXPENSE, INCOME and REFUND have labels; null or any other value gives an empty string.
     */
    static String entryType(Context context, String raw) {
        if (raw == null) return "";
        return switch (raw) {
            case "EXPENSE" -> context.getString(R.string.expense);
            case "INCOME" -> context.getString(R.string.income);
            case "REFUND" -> context.getString(R.string.refund);
            default -> "";
        };
    }

    static String ledgerStatus(Context context, String raw) {
        return localizedStatus(context, "LEDGER", raw);
    }

    /**
     * Prefers the review decision's label; when the decision is null or has no label, the entry's
     * status name is looked up under the LEDGER kind instead.
     */
    static String reviewLabel(Context context,
                              LedgerEntryDto.ReviewDecision decision,
                              LedgerEntryDto.Status fallbackStatus) {
        if (decision != null) {
            String label = switch (decision) {
                case POST -> context.getString(R.string.auto_posted);
                case REVIEW -> context.getString(R.string.pending_review);
                case REJECT -> context.getString(R.string.rejected);
                case USER_POST -> context.getString(R.string.posted);
                case USER_REJECT -> context.getString(R.string.voided);
                // Decisions without a label produce a blank string, so the fallback status below
                // is used.
                default -> "";
            };
            if (!label.isBlank()) return label;
        }
        // The enum name becomes the raw status, e.g. a status named POSTED builds the key
        // LEDGER:POSTED and gets the posted label; a null status gives an empty string.
        return fallbackStatus == null ? "" : ledgerStatus(context, fallbackStatus.name());
    }

    /**
     * With a Context the resource table is used; with null, the value must parse as a
     * StickyNoteStatusDto and gets fixed built-in text, which is the path localize takes for NOTE.
     */
    static String noteStatus(Context context, String raw) {
        if (context != null) return localizedStatus(context, "NOTE", raw);
        try {
            return switch (StickyNoteStatusDto.require(raw)) {
                case OPEN -> "未归档";
                case ARCHIVED -> "已归档";
            };
        } catch (IllegalStateException unavailable) {
            return "";
        }
    }

    /**
     * Context-free expiry text: only ACTIVE and CANCELLED are recognised, and anything require
     * rejects gives an empty string.
     */
    static String expiryStatus(String raw) {
        try {
            return switch (ExpiryDto.Status.require(raw)) {
                case ACTIVE -> "进行中";
                case CANCELLED -> "已取消";
            };
        } catch (IllegalStateException unavailable) {
            return "";
        }
    }

    /**
     * Uses the resource lookup when a Context exists and the built-in text otherwise;
     * statusResource has an EXPIRY: key for both statuses the built-in path handles.
     */
    static String expiryStatus(Context context, String raw) {
        return context == null ? expiryStatus(raw) : localizedStatus(context, "EXPIRY", raw);
    }

    /**
     * Same two-path pattern as noteStatus, parsing through WaitItemStatus.require when no Context
     * is given; each of the six statuses also has a WAIT: key in statusResource.
     */
    static String waitStatus(Context context, String raw) {
        if (context != null) return localizedStatus(context, "WAIT", raw);
        try {
            return switch (WaitItemStatus.require(raw, "wait status")) {
                case WAITING -> "等待中";
                case DUE_SOON -> "将到期";
                case OVERDUE -> "已过期";
                case RESOLVED -> "已结束";
                case REPLIED -> "已回复";
                case CANCELLED -> "已取消";
            };
        } catch (IllegalStateException unavailable) {
            return "";
        }
    }

    /**
     * Builds a desk row's meta text: free text is returned trimmed, a bare token is translated as
     * a status of the row's kind, and anything that cannot be shown gives an empty string.
     */
    public static String deskMeta(Context context, String kind, String meta) {
        String raw = meta == null ? "" : meta;
        if (raw.isBlank()) return "";
        // Example: "Buy milk" contains a space, so it is not a token and comes back unchanged; "
        // OPEN " is not a token either, but once trimmed it is, so it is suppressed.
        if (!protocolToken(raw)) {
            String clean = raw.trim();
            // Already-trimmed text is returned as is; padded text is returned trimmed only if
            // trimming does not reveal a token.
            return raw.equals(clean) || !protocolToken(clean) ? clean : "";
        }
        // Tokens are only translated with a Context; without one they are hidden rather than shown
        // raw.
        if (context == null) return "";
        // A null kind becomes empty because switching on null throws NullPointerException; it then
        // reaches the default branch and gives an empty string.
        return switch (kind == null ? "" : kind) {
            case "MATTER" -> matterStatus(context, raw);
            case "ASSISTANT", "RESULT" ->
                    context.getString(OperationUi.statusLabelRes(raw));
            case "LEDGER" -> ledgerStatus(context, raw);
            case "EVENT", "EVENT_RESULT", "SELF" -> eventStatus(context, raw);
            case "NOTE" -> noteStatus(context, raw);
            case "WAIT" -> waitStatus(context, raw);
            case "EXPIRY" -> expiryStatus(context, raw);
            default -> "";
        };
    }

    /** Returns the trimmed text, or empty when it looks like a protocol token. */
    public static String userFacing(String raw) {
        // Because protocolToken accepts lowercase letters too, a single plain word such as "hello"
        // is dropped, while "hello world" or "A1" is kept.
        if (raw == null || raw.isBlank()) return "";
        String value = raw.trim();
        return protocolToken(value) ? "" : value;
    }

    /**
     * True only for a non-blank string made entirely of ASCII letters and underscores; a digit,
     * space, hyphen or any other character makes it false, and null or blank is false.
     */
    static boolean protocolToken(String value) {
        if (value == null || value.isBlank()) return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c != '_' && (c < 'A' || c > 'Z') && (c < 'a' || c > 'z')) return false;
        }
        return true;
    }

    /**
     * Negative counts are overdue and shown as a positive number, e.g. -3 passes 3 to
     * days_overdue; 0 and 1 have their own strings, and larger values use days_later.
     */
    public static String relativeDays(Context context, long days) {
        if (days < 0) return context.getString(R.string.days_overdue, Math.abs(days));
        if (days == 0) return context.getString(R.string.due_today);
        if (days == 1) return context.getString(R.string.days_tomorrow);
        return context.getString(R.string.days_later, days);
    }

    public static String dueOn(Context context,
                               ZoneId zone,
                               LocalDate today,
                               String raw) {
        // Needs both a day count and a formatted date from DueWhen; if either is unavailable, or
        // any argument except raw is null, the result is empty.
        if (context == null || zone == null || today == null) return "";
        Long days = DueWhen.daysUntil(raw, zone, today);
        String date = DueWhen.date(raw, zone, today,
                context.getString(R.string.date_md),
                context.getString(R.string.date_ymd));
        if (days == null || date.isBlank()) return "";
        if (days < 0) {
            // Example: a due date two days past passes the date and 2, not -2.
            return context.getString(R.string.due_overdue_on, date, Math.abs(days));
        }
        if (days == 0) return context.getString(R.string.due_today_on, date);
        if (days == 1) return context.getString(R.string.due_tomorrow_on, date);
        return context.getString(R.string.due_in_days_on, date, days);
    }

    /** Formats a persisted instant as date and time. */
    public static String recordedAt(Context context,
                                    ZoneId zone,
                                    LocalDate today,
                                    String raw) {
        // The guards come first because the format patterns are read from the Context and DueWhen
        // is given the zone and today.
        if (context == null || zone == null || today == null) return "";
        return DueWhen.dateTime(raw, zone, today,
                context.getString(R.string.date_md),
                context.getString(R.string.date_ymd),
                context.getString(R.string.time_hm));
    }

    /** Formats a date relative to today's year. */
    public static String onDate(Context context,
                                ZoneId zone,
                                LocalDate today,
                                String raw) {
        if (context == null || zone == null || today == null) return "";
        // Passes only the two date patterns, without time_hm.
        return DueWhen.date(raw, zone, today,
                context.getString(R.string.date_md),
                context.getString(R.string.date_ymd));
    }

    /**
     * Matter statuses are resolved through MatterStatusDto, so values it does not recognise give
     * an empty string.
     */
    public static String matterStatus(Context context, String raw) {
        return localizedStatus(context, "MATTER", raw);
    }

    public static String matterStatus(Context context, MatterStatusDto status) {
        // An already-parsed status skips string parsing and uses the enum's own label resource; a
        // null context or status gives an empty string.
        return context == null || status == null ? "" : context.getString(status.labelResource());
    }

    /**
     * Without a Context, falls back to built-in text via localize; with one, a resource id of 0
     * from statusResource means no label and yields an empty string.
     */
    private static String localizedStatus(Context context, String rawKind, String rawStatus) {
        if (context == null) return localize(rawKind, rawStatus);
        int resource = statusResource(rawKind, rawStatus);
        return resource == 0 ? "" : context.getString(resource);
    }

    private static int statusResource(String rawKind, String rawStatus) {
        // 0 is the no-label result that localizedStatus checks for.
        if (rawStatus == null || rawStatus.isBlank()) return 0;
        String kind = rawKind == null ? "" : rawKind;
        String status = rawStatus;
        // Matter statuses are parsed through MatterStatusDto, which supplies their label resource;
        // values require rejects map to 0.
        if ("MATTER".equals(kind)) {
            try {
                return MatterStatusDto.require(status).labelResource();
            } catch (IllegalStateException unavailable) {
                return 0;
            }
        }
        if ("INBOX".equals(kind)) return InboxLabels.statusResource(status);
        // Other kinds are matched on a case-sensitive "KIND:STATUS" key; e.g. WAIT with RESOLVED
        // builds "WAIT:RESOLVED" and gets the ended label, while a null kind builds ":RESOLVED"
        // and falls to 0.
        return switch (kind + ":" + status) {
            case "LEDGER:PENDING" -> R.string.life_status_ledger_pending;
            case "NOTE:OPEN" -> R.string.life_status_open;
            case "NOTE:ARCHIVED" -> R.string.life_status_archived;
            case "WAIT:WAITING" -> R.string.life_status_waiting;
            case "WAIT:DUE_SOON" -> R.string.life_status_due_soon;
            case "WAIT:OVERDUE" -> R.string.life_status_overdue;
            case "WAIT:RESOLVED" -> R.string.life_status_ended;
            case "WAIT:REPLIED" -> R.string.life_status_replied;
            case "WAIT:CANCELLED" -> R.string.life_status_cancelled;
            case "EXPIRY:ACTIVE" -> R.string.life_status_active;
            case "EXPIRY:CANCELLED" -> R.string.life_status_cancelled;
            case "PERSON:ARCHIVED" -> R.string.life_status_archived;
            case "PERSON:ACTIVE" -> R.string.life_status_active;
            case "PERSON:CONFIRMED" -> R.string.life_status_confirmed;
            case "PERSON:PENDING", "PERSON:CANDIDATE" -> R.string.life_status_pending;
            case "SELF:ACTIVE", "SELF:OPEN", "LEDGER:ACTIVE", "EVENT:OPEN",
                    "EVENT_RESULT:OPEN", "EVENT:ACTIVE", "EVENT_RESULT:ACTIVE",
                    "NOTE:ACTIVE", "WAIT:ACTIVE" ->
                    R.string.life_status_active;
            case "SELF:ARCHIVED", "EVENT:ARCHIVED", "EVENT_RESULT:ARCHIVED" ->
                    R.string.life_status_archived;
            case "SELF:PAUSED", "EVENT:PAUSED", "EVENT_RESULT:PAUSED" ->
                    R.string.life_status_paused;
            // An OPEN list is labelled with the list type name instead of a status word.
            case "LIST:OPEN" -> R.string.type_label_list;
            case "SELF:REUSABLE", "EVENT:REUSABLE", "EVENT_RESULT:REUSABLE",
                    "LIST:REUSABLE" -> R.string.life_status_reusable;
            case "SELF:ITEM", "EVENT:ITEM", "EVENT_RESULT:ITEM", "LIST:ITEM" ->
                    R.string.life_status_item;
            case "SELF:ITEM_DONE", "EVENT:ITEM_DONE", "EVENT_RESULT:ITEM_DONE",
                    "LIST:ITEM_DONE" -> R.string.life_status_item_done;
            case "SELF:WAITING", "EVENT:WAITING", "EVENT_RESULT:WAITING" ->
                    R.string.life_status_waiting;
            case "SELF:DUE_SOON", "EVENT:DUE_SOON", "EVENT_RESULT:DUE_SOON" ->
                    R.string.life_status_due_soon;
            case "SELF:OVERDUE", "EVENT:OVERDUE", "EVENT_RESULT:OVERDUE" ->
                    R.string.life_status_overdue;
            case "SELF:REPLIED", "EVENT:REPLIED", "EVENT_RESULT:REPLIED" ->
                    R.string.life_status_replied;
            case "SELF:DISABLED", "SELF:DELETED" -> R.string.life_status_disabled;
            case "SELF:PENDING", "EVENT:PENDING", "EVENT_RESULT:PENDING" ->
                    R.string.life_status_pending;
            case "SELF:CONFIRMED", "EVENT:CONFIRMED", "EVENT_RESULT:CONFIRMED" ->
                    R.string.life_status_confirmed;
            case "SELF:CANDIDATE", "EVENT:CANDIDATE", "EVENT_RESULT:CANDIDATE" ->
                    R.string.life_status_pending;
            case "SELF:NEVER", "EVENT:NEVER", "EVENT_RESULT:NEVER" ->
                    R.string.life_status_never;
            case "SELF:SKIP", "EVENT:SKIP", "EVENT_RESULT:SKIP",
                    "EVENT:DELETED", "EVENT_RESULT:DELETED",
                    "EVENT:VOID", "EVENT_RESULT:VOID" ->
                    R.string.life_status_deleted;
            case "SELF:LATER", "EVENT:LATER", "EVENT_RESULT:LATER" ->
                    R.string.life_status_later;
            case "SELF:CANCELLED", "EVENT:CANCELLED", "EVENT_RESULT:CANCELLED" ->
                    R.string.life_status_cancelled;
            case "SELF:COMPLETED", "EVENT:COMPLETED", "EVENT_RESULT:COMPLETED" ->
                    R.string.life_status_completed;
            case "SELF:RESOLVED", "EVENT:RESOLVED", "EVENT_RESULT:RESOLVED" ->
                    R.string.life_status_completed;
            case "LEDGER:COMPLETED", "LEDGER:RESOLVED" ->
                    R.string.life_status_completed;
            case "SELF:POSTED", "EVENT:POSTED", "EVENT_RESULT:POSTED" ->
                    R.string.life_status_posted;
            // For the ledger, an AMENDED entry reads as posted, whereas SELF and EVENT amendments
            // get their own amended label.
            case "LEDGER:POSTED", "LEDGER:AMENDED" -> R.string.life_status_posted;
            case "LIST:COMPLETED" -> R.string.life_status_completed;
            case "SELF:AMENDED", "EVENT:AMENDED", "EVENT_RESULT:AMENDED" ->
                    R.string.life_status_amended;
            case "SELF:VOID",
                    "LEDGER:VOID", "LEDGER:DELETED" -> R.string.life_status_deleted;
            case "SELF:DRAFT", "EVENT:DRAFT", "EVENT_RESULT:DRAFT",
                    "LEDGER:DRAFT" ->
                    R.string.life_status_draft;
            // Any pair not listed, such as EXPIRY:WAITING, gives 0 even when the status is known
            // for another kind.
            default -> 0;
        };
    }

    /**
     * Built-in text for when no Context is available: note, expiry, wait and matter statuses go
     * through their enums, person, disabled-self and inbox statuses have their own tables, and the
     * remaining listed kinds share one table.
     */
    public static String localize(String type, String raw) {
        if (raw == null || raw.isBlank()) return "";
        String status = raw;
        String kind = type == null ? "" : type;
        if ("NOTE".equals(kind)) return noteStatus(null, status);
        if ("EXPIRY".equals(kind)) return expiryStatus(status);
        if ("WAIT".equals(kind)) return waitStatus(null, status);
        if ("MATTER".equals(kind)) {
            try {
                return MatterStatusDto.require(status).label();
            } catch (IllegalStateException unavailable) {
                return "";
            }
        }
        if ("PERSON".equals(kind)) {
            return switch (status) {
                case "PENDING", "CANDIDATE" -> "待确认";
                case "CONFIRMED" -> "已确认";
                case "ACTIVE" -> "进行中";
                case "ARCHIVED" -> "已归档";
                default -> "";
            };
        }
        // Only these two SELF statuses are handled here; other SELF statuses continue to the
        // shared table below.
        if ("SELF".equals(kind) && ("DISABLED".equals(status) || "DELETED".equals(status))) {
            return "已停用";
        }
        if ("INBOX".equals(kind)) {
            return switch (status) {
                case "NEW" -> "新材料";
                case "EXTRACT_FAILED" -> "提取失败";
                case "EXTRACTED" -> "已提取";
                case "ACCEPTED" -> "已接受";
                case "DUPLICATE" -> "可能重复";
                case "DELETED" -> "已删除";
                default -> "";
            };
        }
        // Kinds outside this set get no text, so an unknown kind never reaches the shared table.
        if (!Set.of("LEDGER", "EVENT", "EVENT_RESULT", "SELF", "PERSON", "LIST")
                .contains(kind)) return "";
        return switch (status) {
            // PENDING wording depends on kind: one text for SELF, EVENT and EVENT_RESULT, another
            // for LEDGER, and a third for the remaining kind, LIST.
            case "PENDING" -> "SELF".equals(kind) || "EVENT".equals(kind)
                    || "EVENT_RESULT".equals(kind) ? "待确认"
                    : "LEDGER".equals(kind) ? "待入账" : "待办";
            case "CONFIRMED" -> "已确认";
            case "ACTIVE" -> "进行中";
            case "OPEN" -> "LIST".equals(kind) ? "清单"
                    : "NOTE".equals(kind) ? "未归档" : "进行中";
            case "COMPLETED" -> "已完成";
            case "CANCELLED" -> "已取消";
            case "DELETED" -> "已删除";
            case "VOID" -> "已删除";
            // LEDGER amendments read the same as POSTED, matching the LEDGER:AMENDED resource
            // mapping, while other kinds get a separate amended text.
            case "AMENDED" -> "LEDGER".equals(kind) ? "已入账" : "已修改";
            case "DRAFT" -> "草稿";
            case "POSTED" -> "已入账";
            case "RESOLVED" -> "WAIT".equals(kind) ? "已结束" : "已完成";
            case "ARCHIVED" -> "已归档";
            case "WAITING" -> "等待中";
            case "OVERDUE" -> "已过期";
            case "REPLIED" -> "已回复";
            case "DUE_SOON" -> "将到期";
            case "PAUSED" -> "已暂停";
            case "ITEM" -> "未勾选";
            case "ITEM_DONE" -> "已勾选";
            case "NEVER" -> "不再追问";
            case "SKIP" -> "已删除";
            case "LATER" -> "稍后";
            case "CANDIDATE" -> "待确认";
            case "REUSABLE" -> "可复用";
            default -> "";
        };
    }

    /**
     * Joins non-blank parts, trimmed, with the localized separator; e.g. " A", null, "A", "B"
     * gives "A", separator, "B". A non-null Context is required, and a null parts array makes the
     * loop throw NullPointerException.
     */
    public static String join(Context context, String... parts) {
        String sep = context.getString(R.string.label_sep);
        StringBuilder out = new StringBuilder();
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        for (String p : parts) {
            if (p == null || p.isBlank()) continue;
            String value = p.trim();
            // add returns false for a value already kept, so a repeat is skipped and the first
            // occurrence keeps its place.
            if (!seen.add(value)) {
                continue;
            }
            // The separator goes before every kept part except the first, so skipped parts never
            // leave doubled separators.
            if (out.length() > 0) {
                out.append(sep);
            }
            out.append(value);
        }
        return out.toString();
    }
}
