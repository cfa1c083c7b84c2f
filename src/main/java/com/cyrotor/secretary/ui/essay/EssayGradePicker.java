/*
 * Keeps the last chosen essay grade for each account in private SharedPreferences and shows a
 * dialog listing every EssayGrade, with the current one marked. A stored 0 means no grade, and
 * labels fall back to an unset text for null.
 */
package com.cyrotor.secretary.ui.essay;

import android.content.Context;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.shared.EssayGrade;
import com.cyrotor.secretary.ui.ConfirmAction;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

final class EssayGradePicker {

    private EssayGradePicker() {
    }

    static Integer remembered(Context context, String accountId) {
        int grade = context.getSharedPreferences("essayReview", Context.MODE_PRIVATE)
                .getInt("grade." + accountId, 0);
        // 0 is also the default for a missing key; any other stored value goes through
        // EssayGrade.require before it is returned.
        return grade == 0 ? null : EssayGrade.require(grade).value();
    }

    static void remember(Context context, String accountId, int grade) {
        context.getSharedPreferences("essayReview", Context.MODE_PRIVATE)
                .edit().putInt("grade." + accountId, grade).apply();
    }

    static String label(Context context, Integer grade) {
        return grade == null ? context.getString(R.string.essay_review_grade_unset)
                : EssayGrade.require(grade).label();
    }

    static void show(Context context, Integer current, IntConsumer selected) {
        List<ConfirmAction.Action> actions = new ArrayList<>();
        for (EssayGrade grade : EssayGrade.values()) {
            // current is an Integer, so it is null-checked before it is unboxed for the
            // comparison.
            String label = current != null && current == grade.value()
                    ? context.getString(R.string.essay_review_grade_current, grade.label()) : grade.label();
            // Each action only passes its grade's value to selected; show stores nothing itself,
            // so callers use remember to keep the choice.
            actions.add(ConfirmAction.Action.of(
                    label, ConfirmAction.Role.SECONDARY, () -> selected.accept(grade.value())));
        }
        ConfirmAction.choose(
                context, context.getString(R.string.essay_review_choose_grade), actions.toArray(new ConfirmAction.Action[0]));
    }
}
