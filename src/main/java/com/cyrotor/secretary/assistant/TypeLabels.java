/*
 * Maps the assistant's object-type and entry-type codes to display text. of and entryType return
 * fixed Chinese strings, while resource and entryTypeResource return Android string resource ids.
 * The two pairs cover the same codes. Unknown codes give an empty string or 0, which callers can
 * treat as having no label. cardCaption chooses the text shown on a card.
 */
package com.cyrotor.secretary.assistant;

import com.cyrotor.secretary.R;

/** User-facing labels for assistant object and entry types. */
public final class TypeLabels {
    private TypeLabels() {}

    /**
     * Several codes share one label: MATTER with FOLLOW_UP, EVENT with EVENT_RESULT, and SEARCH
     * with TALK. Any other code, including a blank one, gives an empty string.
     */
    public static String of(String type) {
        if (type == null || type.isBlank()) {
            return "";
        }
        return switch (type) {
            case "SCHEDULE" -> "日程";
            case "MATTER", "FOLLOW_UP" -> "跟进";
            case "LEDGER" -> "账目";
            case "LEDGER_BOOK" -> "账本";
            case "NOTE" -> "笔记";
            case "WAIT" -> "等待";
            case "EXPIRY" -> "到期项";
            case "LIST" -> "清单";
            case "DECISION" -> "决定";
            case "RULE" -> "规则";
            case "SELF" -> "记忆";
            case "PERSON" -> "联系人";
            case "PERSON_MEMORY" -> "人物记忆";
            case "EVENT", "EVENT_RESULT" -> "事件";
            case "RECURRING" -> "重复日程";
            case "INBOX" -> "待整理信息";
            case "MATERIAL" -> "资料";
            case "NOTICE" -> "通知展示";
            case "LEDGER_SHARE" -> "共同记账邀请";
            case "OCCASION" -> "特殊日期";
            case "SEARCH", "TALK" -> "检索";
            default -> "";
        };
    }

    /**
     * Blank and unknown codes give 0, which Android never assigns as a resource id, so 0 reads as
     * no label. LEDGER_SHARE, MATERIAL and NOTICE reuse resources that are not type_label entries.
     */
    public static int resource(String type) {
        if (type == null) return 0;
        return switch (type) {
            case "NOTE" -> R.string.type_label_note;
            case "SCHEDULE" -> R.string.type_label_schedule;
            case "MATTER", "FOLLOW_UP" -> R.string.type_label_matter;
            case "PERSON" -> R.string.type_label_person;
            case "WAIT" -> R.string.type_label_wait;
            case "EXPIRY" -> R.string.type_label_expiry;
            case "RULE" -> R.string.type_label_rule;
            case "DECISION" -> R.string.type_label_decision;
            case "RECURRING" -> R.string.type_label_recurring;
            case "LIST" -> R.string.type_label_list;
            case "OCCASION" -> R.string.type_label_occasion;
            case "LEDGER" -> R.string.type_label_ledger;
            case "LEDGER_BOOK" -> R.string.type_label_ledger_book;
            case "LEDGER_SHARE" -> R.string.ledger_sharing;
            case "INBOX" -> R.string.type_label_inbox;
            case "MATERIAL" -> R.string.materials_title;
            case "NOTICE" -> R.string.tool_notice;
            case "EVENT", "EVENT_RESULT" -> R.string.type_label_event;
            case "PERSON_MEMORY" -> R.string.type_label_person_memory;
            case "SELF" -> R.string.type_label_self;
            case "SEARCH", "TALK" -> R.string.type_label_search;
            default -> 0;
        };
    }

    /**
     * Only INCOME, REFUND and EXPENSE have resources. Null and any other value give 0.
     */
    public static int entryTypeResource(String raw) {
        if (raw == null) return 0;
        return switch (raw) {
            case "INCOME" -> R.string.income;
            case "REFUND" -> R.string.refund;
            case "EXPENSE" -> R.string.expense;
            default -> 0;
        };
    }

    public static String entryType(String raw) {
        if (raw == null || raw.isBlank()) return "";
        return switch (raw) {
            case "EXPENSE" -> "支出";
            case "INCOME" -> "收入";
            case "REFUND" -> "退款";
            default -> "";
        };
    }

    /**
     * Prefers the understanding, then the title, each trimmed. When both are null or blank, it
     * falls back to the type label, which can itself be empty.
     */
    public static String cardCaption(String understanding, String title, String type) {
        if (understanding != null && !understanding.isBlank()) return understanding.trim();
        if (title != null && !title.isBlank()) return title.trim();
        return of(type);
    }
}
