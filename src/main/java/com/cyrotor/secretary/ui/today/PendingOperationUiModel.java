/*
 * Turns an assistant turn response into an immutable view model of the pending operation for one
 * context type and id on the Today screen. The none, loading and loadFailed factories cover the
 * cases without a usable response. fromTurn checks the operation id, version, status and chosen
 * card. Any RuntimeException raised while doing so becomes a loadFailed model that carries the
 * exception message. Every string is trimmed and null becomes empty, and lists are copied
 * read-only. blocksAction, matches and the two label methods then derive UI decisions from the
 * state and the loading and loadFailed flags.
 */
package com.cyrotor.secretary.ui.today;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.assistant.AssistantActionCardDto;
import com.cyrotor.secretary.assistant.AssistantTurnDto;
import com.cyrotor.secretary.assistant.OperationStatusDto;
import com.cyrotor.secretary.assistant.OperationUi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/** Pure Today-side view of a pending assistant operation. */
public final class PendingOperationUiModel {
    /**
     * fromTurn rejects any non-blank card operation missing from this set, which turns the whole
     * response into a loadFailed model. Only some of these values get a dedicated label in
     * primaryLabelRes; the rest fall to pending_confirm_action.
     */
    private static final Set<String> KNOWN_ACTIONS = Set.of(
        "ACCEPT", "ACT", "ARCHIVE", "ATTACH", "CANCEL", "CLOSE", "COMPLETE", "CONFIRM",
        "CONFIRM_PENDING", "CREATE", "DELETE", "DETACH", "DISABLE", "DISMISS", "DRAFT",
        "EDIT", "ENABLE", "GENERATE", "IMPORT", "JOINT_CONFIRM", "MUTE", "PAUSE", "PLAN",
        "POSTPONE", "PURGE", "RECORD", "RENEW", "REPLY", "RESCHEDULE", "RESOLVE",
        "RESTORE", "RETRACT", "SET_REMINDER", "SNOOZE", "TODO", "UNDO", "UPDATE", "LINK",
        "REUSE", "REUSE_TEMPLATE", "REMIND"
    );

    /**
     * FAILED covers both a failed operation reported by the server and a local load failure; the
     * loadFailed flag tells them apart. NONE covers both "nothing pending" and "still loading".
     */
    public enum State { CLARIFY, CONFIRM, PROCESSING, FAILED, NONE }

    private final State state; private final String operationId; private final int version; private final String contextType;
    private final String contextId; private final String actionType; private final String action; private final String message;
    private final String actionId; private final List<String> missingFields; private final List<String> options;
    /**
     * response is the raw turn kept so the view can resume it; it is null for every factory except
     * fromTurn.
     */
    private final AssistantTurnDto response; private final boolean loading; private final boolean loadFailed;

    private PendingOperationUiModel(
        State state, String operationId, int version, String contextType, String contextId, String actionType, String action,
        String message, String actionId, List<String> missingFields, List<String> options, AssistantTurnDto response,
        boolean loading, boolean loadFailed
    ) {
        // Normalising here means no string getter ever returns null, and state is never null.
        this.state = state == null ? State.NONE : state;
        this.operationId = clean(operationId); this.version = version; this.contextType = clean(contextType);
        this.contextId = clean(contextId); this.actionType = clean(actionType); this.action = clean(action);
        this.message = clean(message); this.actionId = clean(actionId);
        // The lists are copied, so later changes to the caller's lists do not reach the model.
        this.missingFields = immutable(missingFields); this.options = immutable(options); this.response = response;
        this.loading = loading; this.loadFailed = loadFailed;
    }

    /**
     * Version 1 and empty ids are placeholders; with an empty operationId, blocksAction is always
     * false.
     */
    public static PendingOperationUiModel none(String contextType, String contextId) {
        return new PendingOperationUiModel(
            State.NONE, "", 1, contextType, contextId, "", "", "", "",
            Collections.emptyList(), Collections.emptyList(), null, false, false
        );
    }

    /**
     * This is identical to none except for the loading flag, which makes statusLabelRes return
     * pending_checking.
     */
    public static PendingOperationUiModel loading(String contextType, String contextId) {
        return new PendingOperationUiModel(
            State.NONE, "", 1, contextType, contextId, "", "", "", "",
            Collections.emptyList(), Collections.emptyList(), null, true, false
        );
    }

    /**
     * Uses state FAILED with loadFailed true, so primaryLabelRes picks pending_status_load_failed
     * rather than pending_retry.
     */
    public static PendingOperationUiModel loadFailed(String contextType, String contextId, String message) {
        return new PendingOperationUiModel(
            State.FAILED, "", 1, contextType, contextId, "", "", message, "",
            Collections.emptyList(), Collections.emptyList(), null, false, true
        );
    }

    /**
     * A null response is not an error and yields none. A malformed response yields loadFailed,
     * never an exception.
     */
    public static PendingOperationUiModel fromTurn(String contextType, String contextId, AssistantTurnDto response) {
        if (response == null) return none(contextType, contextId);
        // Null pieces inside the response, such as a null status reaching stateOf, raise
        // NullPointerException. This is also caught below and becomes loadFailed.
        try {
            String operationId = clean(response.operationId());
            if (operationId.isBlank()) throw new IllegalStateException("pending response is missing operationId");
            Integer version = response.version();
            // Version must be at least 1, so 0, a negative value or null all fail.
            if (version == null || version < 1) {
                throw new IllegalStateException("pending response version is invalid");
            }
            State state = stateOf(response.status());
            // CLARIFY takes the first CLARIFY or REFINE card and CONFIRM takes the first CONFIRM
            // card. Any other state takes the very first card. No match leaves card null.
            AssistantActionCardDto card = response.cards().stream().filter(it -> switch (state) {
                case CLARIFY -> it.kind() == AssistantActionCardDto.Kind.CLARIFY
                    || it.kind() == AssistantActionCardDto.Kind.REFINE;
                case CONFIRM -> it.kind() == AssistantActionCardDto.Kind.CONFIRM;
                default -> true;
            }).findFirst().orElse(null);
            String type = card == null ? "" : clean(card.type());
            String action = card == null ? "" : clean(card.operation());
            // Only CONFIRM insists on a card with both a type and an operation. CLARIFY or
            // PROCESSING may have no card at all.
            if (state == State.CONFIRM && (card == null || type.isBlank() || action.isBlank())) {
                throw new IllegalStateException("pending response is missing action");
            }
            // A blank action skips this check, so a card with no operation passes in non-CONFIRM
            // states.
            if (!action.isBlank() && !KNOWN_ACTIONS.contains(action)) {
                throw new IllegalStateException("pending response has unknown action: " + action);
            }
            List<String> missing = card == null ? Collections.emptyList() : card.missingFields();
            // Options are deduplicated in order: card option labels first, then each field's
            // options. For example, labels [Tomorrow, Later] and field options [Later, Next week]
            // give [Tomorrow, Later, Next week].
            List<String> options = new ArrayList<>();
            if (card != null) {
                for (AssistantActionCardDto.Option option : card.options()) {
                    if (!option.label().isBlank() && !options.contains(option.label())) options.add(option.label());
                }
                for (AssistantActionCardDto.Field entry : card.fields()) {
                    for (String option : entry.options()) {
                        if (!option.isBlank() && !options.contains(option)) options.add(option);
                    }
                }
            }
            // The message falls back from the card question to the card understanding, then to the
            // response message, and is trimmed. CLARIFY must end with a non-blank question.
            String question = firstNonBlank(card == null ? "" : card.question(), card == null ? "" : card.understanding(), response.message());
            if (state == State.CLARIFY && question.isBlank()) {
                throw new IllegalStateException("pending clarification is missing its question");
            }
            return new PendingOperationUiModel(state, operationId, version, contextType, contextId, type, action, question,
                card == null ? "" : card.actionId(), missing, options, response, false, false);
        } catch (RuntimeException e) {
            // A message that is null or blank gets a generic text, so the failed model always has
            // something to show.
            String message = e.getMessage() == null || e.getMessage().isBlank()
                ? "invalid pending operation response" : e.getMessage();
            return loadFailed(contextType, contextId, message);
        }
    }

    public State state() { return state; }
    public String operationId() { return operationId; }
    public int version() { return version; }
    public String contextType() { return contextType; }
    public String contextId() { return contextId; }
    public String actionType() { return actionType; }
    public String action() { return action; }
    public String message() { return message; }
    public String actionId() { return actionId; }
    public List<String> missingFields() { return missingFields; }
    public List<String> options() { return options; }
    public AssistantTurnDto response() { return response; }
    public boolean loading() { return loading; }
    public boolean loadFailed() { return loadFailed; }
    /**
     * Only a loaded CLARIFY, CONFIRM or PROCESSING operation with a real id blocks. FAILED and
     * NONE never block, nor does a loading or loadFailed model.
     */
    public boolean blocksAction() {
        return !loading && !loadFailed && (state == State.CLARIFY || state == State.CONFIRM || state == State.PROCESSING)
            && !operationId.isBlank();
    }

    /** Match one structured governed entry point to the exact pending operation. */
    public boolean matches(String requestedType, String requestedAction) {
        // Both requested values are trimmed and must be non-blank. They are compared
        // case-sensitively against the card's type and operation.
        if (!blocksAction()) return false;
        String type = clean(requestedType);
        String action = clean(requestedAction);
        return !type.isBlank() && !action.isBlank()
            && type.equals(actionType)
            && action.equals(this.action);
    }

    /**
     * CLARIFY, PROCESSING and FAILED have fixed labels. CONFIRM, and NONE as well, fall into the
     * action switch. For example, POSTPONE gives pending_confirm_reschedule, while MUTE or a blank
     * action gives pending_confirm_action.
     */
    public int primaryLabelRes() {
        if (state == State.CLARIFY) return R.string.pending_add_info;
        if (state == State.PROCESSING) return R.string.pending_processing;
        if (state == State.FAILED) return loadFailed ? R.string.pending_status_load_failed : R.string.pending_retry;
        return switch (action) {
            case "CREATE" -> R.string.pending_confirm_schedule;
            case "COMPLETE", "RESOLVE" -> R.string.pending_confirm_complete;
            case "RESCHEDULE", "POSTPONE" -> R.string.pending_confirm_reschedule;
            case "CANCEL", "DELETE", "PURGE" -> R.string.pending_confirm_cancel;
            case "ARCHIVE" -> R.string.pending_confirm_archive;
            case "RESTORE" -> R.string.pending_confirm_restore;
            case "SNOOZE" -> R.string.pending_confirm_snooze;
            case "SET_REMINDER", "REMIND" -> R.string.pending_confirm_reminder;
            case "UPDATE", "EDIT" -> R.string.pending_confirm_edit;
            case "ATTACH", "LINK" -> R.string.pending_confirm_attach;
            case "GENERATE", "DRAFT" -> R.string.pending_confirm_generate;
            case "REPLY" -> R.string.pending_confirm_reply;
            case "RENEW" -> R.string.pending_confirm_renew;
            case "DISABLE" -> R.string.pending_confirm_disable;
            default -> R.string.pending_confirm_action;
        };
    }

    /**
     * The loading and loadFailed flags win over state. NONE returns 0, meaning there is no label
     * resource to show.
     */
    public int statusLabelRes() {
        if (loading) return R.string.pending_checking;
        if (loadFailed) return R.string.pending_status_load_failed;
        return switch (state) {
            case CLARIFY -> R.string.pending_add_info;
            case PROCESSING -> R.string.pending_processing;
            case FAILED -> R.string.pending_retry;
            case CONFIRM -> R.string.pending_confirm_action;
            case NONE -> 0;
        };
    }

    /**
     * A status with no operationUi is an error. Any OperationUi value not listed maps to NONE,
     * which gives a model that does not block.
     */
    private static State stateOf(OperationStatusDto status) {
        OperationUi ui = status.operationUi();
        if (ui == null) throw new IllegalStateException("pending response has unknown status: " + status);
        return switch (ui) {
            case CLARIFY -> State.CLARIFY;
            case CONFIRM -> State.CONFIRM;
            case UNDERSTANDING, EXECUTING -> State.PROCESSING;
            case FAILED -> State.FAILED;
            default -> State.NONE;
        };
    }

    private static List<String> immutable(List<String> values) {
        // A null or empty input shares the empty list; any other input is copied and then wrapped
        // read-only.
        return values == null || values.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(values));
    }

    private static String firstNonBlank(String... values) {
        if (values == null) return "";
        // Returns the first value that is non-null and non-blank, trimmed, or empty if there is
        // none.
        for (String value : values) if (value != null && !value.isBlank()) return value.trim();
        return "";
    }

    private static String clean(String value) { return value == null ? "" : value.trim(); }
}
