/*
 * Turns an assistant job or turn, plus the card being rendered, into one immutable flat model that
 * the thread view reads. Each parse overload narrows to the next: a job yields its result turn, a
 * turn yields its first card, and the three-argument parse fills each field from the first
 * non-blank value among the card, the turn's result and its first search hit. Inputs that fail
 * validation throw IllegalStateException instead of producing a partial model. Static helpers
 * classify the outcome, decide whether a card is shown, and collect the pending confirmation ids.
 */
package com.cyrotor.secretary.assistant;

import java.util.List;

/** Outcome of one assistant turn, as the thread presents it:
 *      TALK            — an answer / a clarifying question; nothing happened, nothing to undo.
 *      CONFIRM         — nothing has happened yet; the user must act.
 *      DONE            — execution succeeded.
 *      REMINDER_DONE   — executed, and the result is a schedule.                         */
public final class SecretaryResultModel {
    public enum Kind { TALK, CONFIRM, REMINDER_DONE, DONE }

    public final Kind kind;
    public final String type;
    public final String operation;
    public final String actionId;
    public final String title;
    public final String timeText;
    public final String category;
    public final String entryType;
    public final String amountText;
    public final String content;
    /** Empty unless the outcome is finished. */
    public final String answer;
    public final String understanding;
    public final String object;
    public final String impact;
    /**
     * Set to empty for DONE and REMINDER_DONE. Otherwise it comes from the card, or from the turn
     * itself when there is no card.
     */
    public final String nextStep;
    public final String followUpLabel;
    public final String followUpAt;
    /**
     * Together with resultId, this names the object the user can open. It is blanked when the
     * status is CANCELLED, and a SEARCH type never lands here.
     */
    public final String resultType;
    public final String resultId;
    /**
     * True only when there is a card that allows undo, the turn's rollback is not locked, and the
     * status is not CANCELLED.
     */
    public final boolean canUndo;
    public final boolean needConfirm;
    public final boolean clarifying;

    private SecretaryResultModel(Kind kind, String type, String operation, String actionId, String title,
                                 String timeText, String category, String entryType, String amountText,
                                 String content, String answer, String understanding, String object,
                                 String impact, String nextStep, String followUpLabel, String followUpAt,
                                 String resultType,
                                 String resultId, boolean canUndo, boolean needConfirm, boolean clarifying) {
        this.kind = kind;
        this.type = type;
        this.operation = operation;
        this.actionId = actionId;
        this.title = title;
        this.timeText = timeText;
        this.category = category;
        this.entryType = entryType;
        this.amountText = amountText;
        this.content = content;
        this.answer = answer;
        this.understanding = understanding;
        this.object = object;
        this.impact = impact;
        this.nextStep = nextStep;
        this.followUpLabel = followUpLabel;
        this.followUpAt = followUpAt;
        this.resultType = resultType;
        this.resultId = resultId;
        this.canUndo = canUndo;
        this.needConfirm = needConfirm;
        this.clarifying = clarifying;
    }

    public static SecretaryResultModel parse(AssistantJobDto job) {
        if (job == null) {
            throw new IllegalStateException("assistant job is missing");
        }
        AssistantTurnDto result = job.resultTurn();
        if (result == null) {
            throw new IllegalStateException("assistant job result is missing its canonical turn");
        }
        return parse(result);
    }

    public static SecretaryResultModel parse(AssistantTurnDto result) {
        if (result == null) throw new IllegalStateException("assistant response is missing");
        // Only the first card is used. With no cards, card stays null and every field falls back
        // to the turn's result and hits.
        AssistantActionCardDto card = result.cards().isEmpty() ? null : result.cards().get(0);
        return parse(result, card);
    }

        /** [card] is the card actually being rendered; its fields take precedence over the
         * turn's result and search hits. */
        public static SecretaryResultModel parse(AssistantTurnDto result, AssistantActionCardDto card) {
                if (result == null) {
                        throw new IllegalStateException("assistant response is missing");
                }
        // An unmapped status has no operationUi. It is rejected here because classification and
        // cancellation both depend on it.
        OperationUi status = result.status().operationUi();
        if (status == null) {
            throw new IllegalStateException("assistant response has unknown status");
        }
        boolean clarifying = status == OperationUi.CLARIFY;
        if (result.needConfirm() == null) {
            throw new IllegalStateException("assistant response is missing needConfirm");
        }
        boolean needConfirm = result.needConfirm();
        AssistantTurnResultDto outcome = result.result();
        AssistantSearchHitDto firstHit = outcome != null && !outcome.hits().isEmpty()
            ? outcome.hits().get(0)
            : null;
        // A confirmation needs a card to act on. A clarification is exempt because it is never
        // rendered as a card.
        if (needConfirm && card == null && !clarifying) {
            throw new IllegalStateException("assistant confirmation response has no action card");
        }
        // first returns the leftmost non-blank argument. For example, a blank card type and an
        // outcome kind of SCHEDULE give SCHEDULE, and all blanks give an empty string.
        String type = first(card == null ? "" : card.type(), outcome == null ? "" : outcome.kind(), firstHit == null ? "" : firstHit.type());
        String operation = card == null ? "" : card.operation();
        String actionId = card == null ? "" : card.actionId();
        String title = first(card == null ? "" : card.title(), card == null ? "" : card.object(), outcome == null ? "" : outcome.title(), firstHit == null ? "" : firstHit.title());
        // The card's afterTime wins. After that, two labelled card fields are tried in order.
        String time = first(card == null ? "" : card.afterTime(), field(card, "时间"), field(card, "新时间"));
        String category = first(field(card, "分类"), outcome == null ? "" : outcome.category());
        String entryType = first(field(card, "收支类型"), outcome == null ? "" : outcome.entryType());
        String amount = first(field(card, "金额"), amountFrom(outcome));
        // The last fallback is the title as chosen above, before it can be replaced by the
        // outcome's title.
        String content = first(field(card, "内容"), outcome == null ? "" : outcome.content(), outcome == null ? "" : outcome.title(), firstHit == null ? "" : firstHit.title(), title);
        String openType = openType(first(card == null ? "" : card.resultType(), outcome == null ? "" : outcome.kind()),
            firstHit == null ? "" : firstHit.type());
        String openId = openId(first(card == null ? "" : card.resultId(), outcome == null ? "" : outcome.id()),
            firstHit == null ? "" : firstHit.id());
        // When the outcome's own id is the object that will be opened, its title replaces the
        // card's title. This keeps the label consistent with the object that opens.
        if (outcome != null && !outcome.title().isBlank() && !outcome.id().isBlank() && outcome.id().equals(openId)) {
            title = outcome.title();
        }
        String understanding = card == null ? "" : card.understanding();
        // Reads title after the replacement above, so object may differ from the card's raw title.
        String object = first(card == null ? "" : card.object(), title);
        String impact = card == null ? "" : card.impact();
        String nextStep = card == null ? result.nextStep() : card.nextStep();
        String followUpLabel = card == null ? result.followUpLabel() : card.followUpLabel();
        String followUpAt = card == null ? result.followUpAt() : card.followUpAt();
        boolean canUndo = card != null && Boolean.TRUE.equals(card.canUndo()) && !result.arguments().rollbackLocked();
        // A cancelled operation is not a result; its descriptors are not surface state.
        if (status == OperationUi.CANCELLED) {
            openType = "";
            openId = "";
            canUndo = false;
            needConfirm = false;
        }
        String cardKind = card == null ? "" : card.kind().name();
        String action = result.action();
        if (action.isBlank()) {
            throw new IllegalStateException("assistant response is missing action");
        }
        // A cancelled turn is always TALK, whatever its action or confirmation flag says.
        Kind kind = status == OperationUi.CANCELLED
            ? Kind.TALK
            : classify(cardKind, type, action, needConfirm, clarifying);
        boolean executed = kind == Kind.DONE || kind == Kind.REMINDER_DONE;
        // answer carries the message only for executed kinds, and nextStep is dropped for them.
        // The two fields are therefore mutually exclusive.
        return new SecretaryResultModel(kind, type, operation, actionId, title, time, category, entryType,
            amount, content, executed ? result.message() : "", understanding, object, impact,
            executed ? "" : nextStep, followUpLabel, followUpAt, openType, openId, canUndo,
            needConfirm, clarifying);
        }

    public boolean isFinishedOutcome() {
        return kind == Kind.DONE || kind == Kind.REMINDER_DONE;
    }

    public boolean canOpenDetail() {
        return !resultType.isBlank() && !resultId.isBlank();
    }

    /**
     * Returns the follow-up label only when no field value on the given cards already equals it,
     * so the label is not shown twice. A blank label gives an empty string.
     */
    public String additionalFollowUpLabel(java.util.List<AssistantActionCardDto> cards) {
        if (followUpLabel.isBlank()) {
            return "";
        }
        for (AssistantActionCardDto card : cards) {
            for (AssistantActionCardDto.Field field : card.fields()) {
                if (followUpLabel.equals(field.value())) {
                    return "";
                }
            }
        }
        return followUpLabel;
    }

        /**
         * Keeps the distinct, non-blank action ids of CONFIRM cards in card order. It throws when
         * none remain, so a returned list always holds at least one id.
         */
        public static java.util.List<String> confirmationActionIds(AssistantTurnDto result) {
        java.util.List<String> ids = result.cards().stream()
            .filter(card -> card.kind() == AssistantActionCardDto.Kind.CONFIRM)
            .map(AssistantActionCardDto::actionId)
            .filter(id -> !id.isBlank())
            .distinct()
            .toList();
            if (ids.isEmpty()) {
                throw new IllegalStateException("confirmation has no pending actions");
            }
            return ids;
    }

    /** Whether a card should be rendered into the thread at all. */
    public boolean showCard() {
        return showsThreadCard(kind, needConfirm, clarifying);
    }

    /** Should a decision surface a thread card at all?
     *
     *  A clarification asks instead of acting, so it never gets a card. A pending confirmation
     *  always does; otherwise every kind but TALK does. */
    public static boolean showsThreadCard(Kind kind, boolean needConfirm, boolean clarifying) {
        if (clarifying) return false;
        if (needConfirm) return true;
        return kind != Kind.TALK;
    }

    /** Clarifications and plain TALK actions without confirmation are TALK; a pending confirmation
     *  is CONFIRM; otherwise the turn is done, as REMINDER_DONE for schedules. */
    public static Kind classify(String cardKind, String type, String action,
                                boolean needConfirm, boolean clarifying) {
        // The TALK action only counts as TALK without confirmation. For example, action TALK with
        // needConfirm true falls through to CONFIRM.
        if (clarifying || ("TALK".equals(action) && !needConfirm)) return Kind.TALK;
        if (needConfirm) return Kind.CONFIRM;
        return "SCHEDULE".equals(type) ? Kind.REMINDER_DONE : Kind.DONE;
    }

    /** True when any card of the turn is optional or a REFINE card. */
    public static boolean hasOptionalRefine(AssistantJobDto job) {
            return job != null && hasOptionalRefine(job.resultTurn());
    }

    public static boolean hasOptionalRefine(AssistantTurnDto result) {
            if (result == null) {
                    return false;
            }
        for (AssistantActionCardDto card : result.cards()) {
            if (Boolean.TRUE.equals(card.optional()) || card.kind() == AssistantActionCardDto.Kind.REFINE) {
                return true;
            }
        }
        return false;
    }

    /** Whether the turn needs a confirmation shown inline as a card. */
    public static boolean inlineConfirm(AssistantTurnDto result) {
            // Runs a full parse, so any turn that parse rejects throws here as well. showCard
            // already returns false for clarifications, so the clarifying test does not change the
            // result.
            SecretaryResultModel model = parse(result);
            return model.needConfirm && !model.clarifying && model.showCard();
    }

    /** A turn is live when it has cards, a confirmation flag or arguments, or when it carries a
     *  message tied to a known operation. */
    public static boolean isLiveTurn(boolean hasCards, boolean hasNeedConfirm,
                                     boolean hasArguments, boolean hasMessage, String operationId) {
        // Any structural sign of a turn is enough. A bare message counts only when OperationUi
        // recognises the operation id.
        if (hasCards || hasNeedConfirm || hasArguments) return true;
        return hasMessage && OperationUi.hasOperation(operationId);
    }

    /** First non-blank type that is not SEARCH; search results have no object to open. */
    static String openType(String resultType, String hitType) {
        if (resultType != null && !resultType.isBlank() && !"SEARCH".equals(resultType)) return resultType;
        if (hitType != null && !hitType.isBlank() && !"SEARCH".equals(hitType)) return hitType;
        return "";
    }

    /** The result id, falling back to the first hit's id. */
    static String openId(String resultId, String hitId) {
        // Unlike openType, this does not skip SEARCH, so an id can survive while the type is
        // blank. canOpenDetail then still returns false.
        return first(resultId, hitId);
    }

    private static String field(AssistantActionCardDto card, String label) {
        if (card == null) return "";
        for (AssistantActionCardDto.Field field : card.fields()) {
            // The first field whose label matches wins, and later duplicates are ignored.
            if (label.equals(field.label())) return field.value();
        }
        return "";
    }

    private static String amountFrom(AssistantTurnResultDto result) {
        if (result == null || result.amountCents() == null) return "";
        long cents = result.amountCents();
        // Whole amounts drop the decimals: 1200 gives "12". Other amounts go through double
        // division: 1250 gives "12.5" and 5 gives "0.05".
        return cents % 100 == 0 ? String.valueOf(cents / 100) : String.valueOf(cents / 100.0d);
    }

    private static String first(String... values) {
        if (values == null) return "";
        // Null entries are skipped like blank ones. A null or all-blank argument list gives an
        // empty string.
        for (String value : values) if (value != null && !value.isBlank()) return value;
        return "";
    }
}
