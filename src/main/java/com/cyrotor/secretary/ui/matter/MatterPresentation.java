/*
 * Static helpers that turn a matter's fields into display strings: deadline text, a one-line
 * context summary, whether it is ongoing, its first pending action, and its next-action title.
 */
package com.cyrotor.secretary.ui.matter;

import android.content.Context;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.network.dto.MatterDto;
import com.cyrotor.secretary.network.dto.ScheduleDto;
import com.cyrotor.secretary.reminder.LocalScheduleStatus;
import com.cyrotor.secretary.ui.DisplayText;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Presents Matter fields without changing their meaning or storage. */
public final class MatterPresentation {
    private MatterPresentation() {
    }

    /**
     * A dueDate takes precedence over dueAt; dueAt is formatted in the given zone. The result is
     * empty when neither is set.
     */
    public static String deadline(Context context, MatterDto matter, ZoneId zoneId) {
        String text = "";
        if (matter.dueDate() != null) {
            text = DateTimeFormatter.ofPattern(
                    context.getString(R.string.date_md)).format(matter.dueDate());
        } else if (matter.dueAt() != null) {
            text = DateTimeFormatter.ofPattern(
                    context.getString(R.string.date_md_hm))
                    .withZone(zoneId)
                    .format(matter.dueAt());
        }
        return text.isBlank() ? "" : context.getString(R.string.matter_context_deadline, text);
    }

    /**
     * Cleans the goal, deadline and next action, drops the blank ones, and joins the rest with a
     * middle dot; for example, a goal alone yields just the goal.
     */
    public static String contextSummary(
            Context context, MatterDto matter, ZoneId zoneId) {
        return Stream.of(
                        matter.goal(),
                        deadline(context, matter, zoneId),
                        nextActionTitle(matter))
                .map(DisplayText::cleanTechnical)
                .filter(value -> !value.isBlank())
                .collect(Collectors.joining(" · "));
    }

    /**
     * False when the archived flag is set, or for completed, cancelled, archived or deleted
     * status.
     */
    public static boolean ongoing(MatterDto matter) {
        if (matter.archived()) return false;
        return switch (matter.status()) {
            case COMPLETED, CANCELLED, ARCHIVED, DELETED -> false;
            default -> true;
        };
    }

    /**
     * Returns the first PENDING action in list order, or null.
     */
    public static ScheduleDto pendingAction(MatterDto matter) {
        return matter.actions().stream()
                .filter(action -> action.status() == LocalScheduleStatus.PENDING)
                .findFirst()
                .orElse(null);
    }

    /**
     * Blank for matters that are not ongoing or that have no next action; otherwise the trimmed
     * text.
     */
    public static String nextActionTitle(MatterDto matter) {
        if (!ongoing(matter)) return "";
        return matter.nextAction() == null ? "" : matter.nextAction().trim();
    }
}
