/*
 * Normalizes target types and ids and routes them to the detail activity for that kind. targetKind
 * and extraId clean the inputs, canOpen validates them, and intent builds the Intent that open
 * starts. An unknown kind, a blank id or an unparseable conflict id yields no navigation.
 * focusedFirst reorders lists so the focused object comes first.
 */
package com.cyrotor.secretary.ui.today;

import android.content.Context;
import android.content.Intent;

import com.cyrotor.secretary.shared.ScheduleConflictId;
import com.cyrotor.secretary.ui.life.DecideDetailActivity;
import com.cyrotor.secretary.ui.life.ExpiryDetailActivity;
import com.cyrotor.secretary.ui.life.LedgerSharingActivity;
import com.cyrotor.secretary.ui.life.LifeHubActivity;
import com.cyrotor.secretary.ui.life.LifeItemDetailActivity;
import com.cyrotor.secretary.ui.life.ScreenshotLedgerResultActivity;
import com.cyrotor.secretary.ui.life.WaitDetailActivity;
import com.cyrotor.secretary.ui.material.MaterialActivity;
import com.cyrotor.secretary.ui.material.MaterialDetailActivity;
import com.cyrotor.secretary.ui.matter.InboxReviewActivity;
import com.cyrotor.secretary.ui.matter.MatterDetailActivity;
import com.cyrotor.secretary.ui.matter.RuleListActivity;
import com.cyrotor.secretary.ui.notice.NoticeDetailActivity;
import com.cyrotor.secretary.ui.people.MemoryDetailActivity;
import com.cyrotor.secretary.ui.people.PersonProfileActivity;
import com.cyrotor.secretary.ui.privatecycle.PrivateCycleDetailActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

public final class DetailRoutes {
    private DetailRoutes() {}

    /**
     * Trims and upper-cases with Locale.ROOT so lookup does not depend on the device language; "
     * event_result " becomes "EVENT", and anything outside the supported list becomes an empty
     * string, which canOpen rejects.
     */
    public static String targetKind(String targetType) {
        if (targetType == null || targetType.isBlank()) return "";
        String type = targetType.trim().toUpperCase(Locale.ROOT);
        if ("EVENT_RESULT".equals(type)) type = "EVENT";
        return switch (type) {
            case "SCHEDULE", "CONFLICT", "RECURRING", "MATTER", "LEDGER", "SELF", "EVENT", "WAIT",
                    "EXPIRY", "PERSON", "NOTE", "LIST", "DECISION", "OCCASION", "PERSON_MEMORY",
                    "LEDGER_BOOK", "RULE", "INBOX", "MATERIAL", "MATERIAL_TASK",
                    "PRIVATE_CYCLE", "NOTICE", "LEDGER_INVITATION", "CHECKLIST_DRAFT",
                    "SCREENSHOT_LEDGER_RESULT" -> type;
            default -> "";
        };
    }

    public static String extraId(String targetId) {
        return targetId == null ? "" : targetId.trim();
    }

    /**
     * A blank focus id never matches, so with no focus nothing is treated as focused; the row id
     * is compared as given, without trimming.
     */
    public static boolean sameObject(String id, String focusId) {
        String focus = extraId(focusId);
        return !focus.isBlank() && focus.equals(id);
    }

    /**
     * Stable partition: matching rows keep their order at the front and the rest follow in order,
     * e.g. ids [a, b, a] with focus "a" give [a, a, b]. Returns an immutable copy, which rejects
     * null elements.
     */
    public static <T> List<T> focusedFirst(List<T> rows, String focusId,
                                           Function<T, String> idOf) {
        ArrayList<T> ordered = new ArrayList<>();
        for (T row : rows) {
            if (sameObject(idOf.apply(row), focusId)) ordered.add(row);
        }
        for (T row : rows) {
            if (!sameObject(idOf.apply(row), focusId)) ordered.add(row);
        }
        return List.copyOf(ordered);
    }

    public static boolean canOpen(String targetType, String targetId) {
        String kind = targetKind(targetType);
        // Conflict ids must also parse as ScheduleConflictId; a parse failure makes the target
        // unopenable.
        if ("CONFLICT".equals(kind)) {
            try {
                ScheduleConflictId.parse(targetId);
            } catch (IllegalArgumentException exception) {
                return false;
            }
        }
        return !kind.isBlank() && !extraId(targetId).isBlank();
    }

    /**
     * Returns false without starting anything when no intent can be built, for example for a null
     * context.
     */
    public static boolean open(Context context, String targetType, String targetId, String label) {
        Intent intent = intent(context, targetType, targetId);
        if (intent == null) return false;
        context.startActivity(intent);
        return true;
    }

    public static Intent intent(Context context, String targetType, String targetId) {
        if (context == null) return null;
        String kind = targetKind(targetType);
        String id = extraId(targetId);
        // kind and id are already normalized here; passing them through canOpen again gives the
        // same result because both normalizations are idempotent.
        if (!canOpen(kind, id)) return null;
        return switch (kind) {
            // Conflicts use the conflictId extra key, while most other kinds use id.
            case "CONFLICT" -> new Intent(context, ScheduleConflictActivity.class)
                    .putExtra("conflictId", id);
            case "SCHEDULE" -> new Intent(context, ScheduleDetailActivity.class).putExtra("id", id);
            case "RECURRING" -> new Intent(context, RecurringScheduleActivity.class).putExtra("id", id);
            case "MATTER" -> new Intent(context, MatterDetailActivity.class).putExtra("id", id);
            // These kinds share one activity and pass the normalized kind alongside the id.
            case "LEDGER", "SELF", "EVENT" -> new Intent(context, DecideDetailActivity.class)
                    .putExtra("kind", kind).putExtra("id", id);
            case "WAIT" -> new Intent(context, WaitDetailActivity.class).putExtra("id", id);
            case "EXPIRY" -> new Intent(context, ExpiryDetailActivity.class).putExtra("id", id);
            case "PERSON" -> new Intent(context, PersonProfileActivity.class).putExtra("id", id);
            case "PERSON_MEMORY" -> new Intent(context, MemoryDetailActivity.class).putExtra("id", id);
            case "NOTE", "LIST", "DECISION" -> new Intent(context, LifeItemDetailActivity.class)
                    .putExtra("kind", kind).putExtra("id", id);
            // Checklist drafts and ledger books both open the life hub in a mode, each with its
            // own id extra key.
            case "CHECKLIST_DRAFT" -> new Intent(context, LifeHubActivity.class)
                    .putExtra("mode", "LIST").putExtra("checklistDraftId", id);
            // These two kinds delegate Intent construction to the destination activity; the
            // invitation route ignores the id.
            case "SCREENSHOT_LEDGER_RESULT" -> ScreenshotLedgerResultActivity.intent(context, id);
            case "LEDGER_INVITATION" -> LedgerSharingActivity.invitations(context);
            case "OCCASION" -> new Intent(context, OccasionDetailActivity.class).putExtra("id", id);
            case "LEDGER_BOOK" -> new Intent(context, LifeHubActivity.class)
                    .putExtra("mode", "LEDGER").putExtra("itemId", id);
            case "RULE" -> new Intent(context, RuleListActivity.class)
                    .putExtra("id", id);
            case "INBOX" -> new Intent(context, InboxReviewActivity.class)
                    .putExtra("itemId", id);
            case "NOTICE" -> new Intent(context, NoticeDetailActivity.class).putExtra("id", id);
            case "MATERIAL" -> MaterialDetailActivity.intent(context, id);
            case "MATERIAL_TASK" -> new Intent(context, MaterialActivity.class)
                    .putExtra("materialTaskId", id);
            case "PRIVATE_CYCLE" -> new Intent(context, PrivateCycleDetailActivity.class)
                    .putExtra("profileId", id);
            default -> null;
        };
    }
}
