/*
 * Describes a detail screen's headline as four layers (title, status, impact, next) and writes
 * them into whichever matching text views the current activity has. The helper methods build the
 * next and meta strings from optional parts, trimming them and treating null as empty.
 */
package com.cyrotor.secretary.ui.today;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.assistant.OperationUi;
import com.cyrotor.secretary.ui.DisplayText;

/** 상세 화면의 헤드라인 계층 모델. */
public final class DetailHierarchy {
    public record Layer(String title, String status, String impact, String next) {
        /**
         * Null title or impact become empty; status and next go through DisplayText.cleanTechnical
         * instead.
         */
        public Layer {
            title = title == null ? "" : title;
            status = DisplayText.cleanTechnical(status);
            impact = impact == null ? "" : impact;
            next = DisplayText.cleanTechnical(next);
        }
    }

    private DetailHierarchy() {}

    /**
     * Both parts are trimmed and null-safe before OperationUi combines them.
     */
    public static String nextLine(String nextStep, String followUpLabel) {
        return OperationUi.withNextStep(
                nextStep == null ? "" : nextStep.trim(),
                followUpLabel == null ? "" : followUpLabel.trim()
        );
    }

    /**
     * Picks by priority: impact combined with the next line when both exist, else impact alone,
     * else the next line, else the trimmed understanding, else an empty string.
     */
    public static String resultMeta(String understanding, String impact, String nextStep, String followUpLabel) {
        String normalizedNext = nextLine(nextStep, followUpLabel);
        String normalizedImpact = impact == null ? "" : impact.trim();
        if (!normalizedImpact.isBlank() && !normalizedNext.isBlank()) {
            return OperationUi.withNextStep(normalizedImpact, normalizedNext);
        }
        if (!normalizedImpact.isBlank()) {
            return normalizedImpact;
        }
        if (!normalizedNext.isBlank()) {
            return normalizedNext;
        }
        return understanding == null ? "" : understanding.trim();
    }

    /** 화면에 있는 뷰 id를 감지해 채우고, 없는 id는 건너뛴다. */
    public static void bind(Activity activity, Layer layer) {
        if (activity == null || layer == null) return;
        // Title goes to the first present view of titleText, nameText and contentText, falling
        // back to reviewTitle; if that is absent too, set does nothing.
        if (activity.findViewById(R.id.titleText) instanceof TextView) {
            set(activity, R.id.titleText, layer.title(), false);
        } else if (activity.findViewById(R.id.nameText) instanceof TextView) {
            set(activity, R.id.nameText, layer.title(), false);
        } else if (activity.findViewById(R.id.contentText) instanceof TextView) {
            set(activity, R.id.contentText, layer.title(), false);
        } else {
            set(activity, R.id.reviewTitle, layer.title(), false);
        }
        // Status goes to timeText or metaText, hidden when blank; the reviewStatus fallback stays
        // visible even with empty text.
        if (activity.findViewById(R.id.timeText) instanceof TextView) {
            set(activity, R.id.timeText, layer.status(), true);
        } else if (activity.findViewById(R.id.metaText) instanceof TextView) {
            set(activity, R.id.metaText, layer.status(), true);
        } else {
            set(activity, R.id.reviewStatus, layer.status(), false);
        }
        set(activity, R.id.detailText, layer.impact(), true);
        set(activity, R.id.nextText, layer.next(), true);
    }

    private static void set(Activity activity, int id, String value, boolean emptyGone) {
        View view = activity.findViewById(id);
        if (!(view instanceof TextView)) {
            return;
        }
        TextView textView = (TextView) view;
        // Text is cleared as well as hidden, so a view reused by a later bind shows no stale
        // value.
        if (emptyGone && (value == null || value.isBlank())) {
            textView.setVisibility(View.GONE);
            textView.setText("");
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(value == null ? "" : value);
        }
    }
}
