/*
 * Turns a failed network call into text for the user. The Throwable form checks each link of the
 * cause chain, outermost first, for a session, API or assistant-task exception. The first one
 * found decides the message. If none is found, it picks a transport or response message depending
 * on whether an IOException is in the chain. API and task errors go through the five-argument
 * resolve, which uses messageResource to map the server's stable code to a string resource,
 * falling back on the HTTP status. Without a Context, no resources are loaded and plain fallback
 * text is returned.
 */
package com.cyrotor.secretary.network;

import android.content.Context;

import com.cyrotor.secretary.R;

import java.io.IOException;

/** Applies the server stable error code before optional diagnostic text. */
public final class ApiErrorMessages {
    private ApiErrorMessages() {}

    /**
     * Each cause is tested against all three types before the loop moves one level deeper, so the
     * outermost match wins. For example, an ApiErrorException whose cause is a
     * SessionExpiredException gives the API error's message, not the session message.
     */
    public static String resolve(Context context, Throwable error) {
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof ApiClient.SessionExpiredException) {
                return copy(context, R.string.api_error_session);
            }
            if (cause instanceof ApiClient.ApiErrorException apiError) {
                return resolve(
                        context,
                        apiError.httpStatus(),
                        apiError.code(),
                        apiError.requestId(),
                        apiError.getMessage());
            }
            if (cause instanceof ApiClient.AssistantTaskFailureException taskError) {
                // Task failures carry no HTTP status or request id. Passing 500 makes an unknown
                // task code resolve to the server-error message, and the empty request id keeps
                // the request-id line off.
                return resolve(context, 500, taskError.errorCode(), "", taskError.getMessage());
            }
        }
        // A null error skips both loops, so it gets the generic response message.
        return copy(context, failureResource(error));
    }

    /**
     * An IOException anywhere in the chain counts as a transport failure, even when it is wrapped.
     * All other errors, including null, get the response-error resource.
     */
    static int failureResource(Throwable error) {
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof IOException) {
                return R.string.api_error_transport;
            }
        }
        return R.string.api_error_response;
    }

    private static String copy(Context context, int resource) {
        // Without a Context no string resource can be loaded, so fixed English text is returned
        // instead.
        return context == null ? "Request failed" : context.getString(resource);
    }

    /**
     * The server code takes priority, and the status is only consulted when the code is unknown.
     * The fallback text is used only when there is no Context.
     */
    public static String resolve(
            Context context,
            int status,
            String code,
            String requestId,
            String fallback) {
        if (context == null) {
            // Example: a null context, status 404 and blank fallback give "HTTP 404".
            return fallback == null || fallback.isBlank() ? "HTTP " + status : fallback;
        }
        // A null code becomes empty after trimming, which matches no case, so the status alone
        // decides.
        int message = messageResource(status, code == null ? "" : code.trim());
        String result = context.getString(message);
        // The request id is added only for server errors with a non-blank id. For example, status
        // 503 with id " r1 " appends a newline and the formatted request-id line containing "r1";
        // status 400 never gets one.
        if (status >= 500 && requestId != null && !requestId.isBlank()) {
            result += "\n" + context.getString(R.string.error_request_id, requestId.trim());
        }
        return result;
    }

    /**
     * Matching is exact and case-sensitive on the trimmed code. For example, status 404 with code
     * "LEDGER_DATE" gives ledger_date_invalid, not the not-found message.
     */
    static int messageResource(int status, String code) {
        return switch (code) {
            case "ACCOUNT_PASSWORD_MISMATCH" -> R.string.account_password_incorrect;
            case "LEDGER_SHARE_SELF" -> R.string.ledger_share_self_error;
            case "LEDGER_SHARE_PHONE_NOT_REGISTERED" -> R.string.ledger_share_phone_error;
            case "LEDGER_SHARE_EXPIRED", "LEDGER_SHARE_CLOSED" -> R.string.ledger_share_closed_error;
            case "LEDGER_SHARE_OWNER_ONLY" -> R.string.ledger_group_owner_only;
            case "LEDGER_SHARE_ALREADY_MEMBER" -> R.string.ledger_group_already_member;
            case "LEDGER_SHARING_ENDED" -> R.string.ledger_shared_ended_error;
            case "LEDGER_SETTLEMENT_MEMBERS" -> R.string.ledger_settlement_members_error;
            case "LEDGER_SETTLEMENT_EMPTY" -> R.string.ledger_settlement_empty_error;
            case "LEDGER_SETTLEMENT_PENDING" -> R.string.ledger_settlement_pending_error;
            case "LEDGER_SETTLEMENT_CLOSED" -> R.string.ledger_settlement_closed_error;
            case "LEDGER_SETTLEMENT_STALE" -> R.string.ledger_settlement_stale_error;
            case "LEDGER_ENTRY_SETTLED" -> R.string.ledger_entry_settled_error;
            case "SHARED_LEDGER_EXPLICIT_SELECTION" -> R.string.ledger_shared_default_error;
            case "ACCOUNT_DELETION_EXPIRED" -> R.string.account_deletion_expired;
            case "ACCOUNT_DELETION_PENDING" -> R.string.account_deletion_pending;
            case "LEDGER_AMOUNT" -> R.string.ledger_invalid_amount;
            case "LEDGER_DATE" -> R.string.ledger_date_invalid;
            case "LEDGER_REFUND_AMOUNT" -> R.string.ledger_refund_amount_error;
            case "LEDGER_REFUND_CONFLICT" -> R.string.ledger_refund_conflict_error;
            case "LEDGER_RELATED" -> R.string.ledger_related_error;
            case "EXPIRY_EMPTY" -> R.string.expiry_name_required;
            case "EXPIRY_DATE" -> R.string.expiry_choose_time;
            case "EXPIRY_LEAD" -> R.string.expiry_lead_invalid;
            case "EXPIRY_RENEW_DATE" -> R.string.expiry_renew_invalid;
            case "WAIT_DUE_REQUIRED", "WAIT_DUE_INVALID" -> R.string.wait_date_invalid;
            case "WAIT_REMINDER_REQUIRED", "WAIT_REMINDER_INVALID" ->
                    R.string.wait_reminder_invalid;
            case "WAIT_ALREADY_CLOSED" -> R.string.wait_closed_error;
            case "INVALID_CREDENTIALS" -> R.string.api_error_credentials;
            case "PHONE_EXISTS" -> R.string.api_error_phone_exists;
            case "PHONE_PROOF_INVALID" -> R.string.api_error_phone_proof;
            case "INVITATION_INVALID" -> R.string.invitation_invalid;
            case "INVITATION_SELF_USE" -> R.string.invitation_self_use;
            case "INVITATION_DEVICE_REUSE" -> R.string.invitation_device_reuse;
            case "INVITATION_ALREADY_USED" -> R.string.invitation_already_used;
            case "INVITATION_REDEMPTION_EXPIRED" -> R.string.invitation_redemption_expired;
            case "INVITATION_CYCLE" -> R.string.invitation_cycle;
            case "ACTIVATION_CODE_INVALID" -> R.string.activation_invalid;
            case "ACTIVATION_CODE_USED" -> R.string.activation_used;
            case "ACTIVATION_CODE_REVOKED" -> R.string.activation_revoked;
            case "ACTIVATION_PLAN_MISMATCH" -> R.string.activation_plan_mismatch;
            case "PICKUP_DETAILS_UNAVAILABLE" -> R.string.purchase_password_missing;
            // These codes share the same message as HTTP 401 and as a SessionExpiredException.
            case "INVALID_SESSION", "INVALID_REFRESH_TOKEN", "AUTH_REQUIRED" ->
                    R.string.api_error_session;
            case "SUBSCRIPTION_REQUIRED" -> R.string.api_error_subscription;
            case "QUOTA_EXCEEDED" -> R.string.api_error_quota;
            case "ESSAY_REVISION_CONFLICT" -> R.string.api_error_revision_conflict;
            case "SENSITIVE_FORBIDDEN" -> R.string.api_error_sensitive_value;
            case "TOTP_REQUIRED" -> R.string.api_error_step_up;
            case "INVALID_ARGUMENT", "INVALID_CLIENT_OP" -> R.string.api_error_invalid_request;
            case "OPERATION_STALE" -> R.string.clarify_stale;
            case "TARGET_CHANGED" -> R.string.clarify_target_changed;
            case "CONFLICT_PLAN_CHANGED" -> R.string.conflict_plan_changed;
            case "OPERATION_EXPIRED" -> R.string.clarify_expired;
            // Unknown codes fall back to the status: 401 gives session, 403 forbidden, 404 not
            // found, and 408 or 429 try later. Any status of 500 or above gives the server
            // message; everything else, such as 400 or 409, gives the generic request message.
            default -> switch (status) {
                case 401 -> R.string.api_error_session;
                case 403 -> R.string.api_error_forbidden;
                case 404 -> R.string.api_error_not_found;
                case 408, 429 -> R.string.api_error_try_later;
                default -> status >= 500 ? R.string.api_error_server : R.string.api_error_request;
            };
        };
    }
}
