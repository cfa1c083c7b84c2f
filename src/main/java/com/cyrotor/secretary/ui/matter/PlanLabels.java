/*
 * Maps each schedule item type to its display string resource for plan views.
 */
package com.cyrotor.secretary.ui.matter;

import com.cyrotor.secretary.R;

public final class PlanLabels {
    private PlanLabels() {
    }

    /**
     * The switch covers all five types, and a null type throws NullPointerException.
     */
    public static int typeResource(ScheduleItemTypeDto.Type type) {
        return switch (type) {
            case TODO -> R.string.type_todo;
            case EVENT -> R.string.type_event;
            case WAITING -> R.string.type_waiting;
            case PREPARATION -> R.string.type_prep;
            case PROMISE -> R.string.type_promise;
        };
    }
}
