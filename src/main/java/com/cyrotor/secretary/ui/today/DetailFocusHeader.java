/*
 * Builds the focus card that detail screens append to a container: a title, an optional meta line
 * and an optional clickable next-step row. The layer overload flattens a DetailHierarchy.Layer
 * into those strings. The turn helpers derive the next-step click and label from
 * PendingOperationUiModel, so the row can resume a blocking operation.
 */
package com.cyrotor.secretary.ui.today;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.assistant.AssistantTurnDto;
import com.cyrotor.secretary.ui.ActionUi;

/** 상세 화면들이 공유하는 포커스 카드 부착. include_detail_focus 인플레이트. */
public final class DetailFocusHeader {
    private DetailFocusHeader() {}

    /** 포커스 id가 비어 있지 않을 때만 카드를 보인다. */
    public static boolean shouldShow(String focusId) {
        return focusId != null && !focusId.isBlank();
    }

    /** 계층 모델로 포커스 카드를 붙인다. meta는 상태와 영향을 " · "로 잇는다. */
    public static void attach(LinearLayout host, DetailHierarchy.Layer layer, View.OnClickListener nextClick) {
        if (layer == null) {
            attach(host, "", "", "", nextClick);
            return;
        }
        // Joins only the non-blank parts, e.g. status "Due" and impact "2 people" give "Due · 2
        // people"; if both are blank, meta is blank and the meta line is hidden.
        String meta;
        if (layer.impact().isBlank()) {
            meta = layer.status();
        } else if (layer.status().isBlank()) {
            meta = layer.impact();
        } else {
            meta = layer.status() + " \u00b7 " + layer.impact();
        }
        attach(host, layer.title(), meta, layer.next(), nextClick);
    }

    /**
     * 포커스 카드를 host에 덧붙인다.
     * next가 비거나 빈자리값(secretary_next_hint)과 같으면 NEXT 행을 생략한다.
     */
    public static void attach(LinearLayout host, String title, String meta, String next,
                              View.OnClickListener nextClick) {
        if (host == null) {
            return;
        }
        // Inflated with attachToRoot false so the view is added once, explicitly, at the end.
        View focusView = LayoutInflater.from(host.getContext())
                .inflate(R.layout.include_detail_focus, host, false);
        TextView focusTitle = focusView.findViewById(R.id.focusTitle);
        focusTitle.setText(title == null ? "" : title);

        TextView focusMeta = focusView.findViewById(R.id.focusMeta);
        if (meta == null || meta.isBlank()) {
            focusMeta.setVisibility(View.GONE);
        } else {
            focusMeta.setText(meta);
            focusMeta.setVisibility(View.VISIBLE);
        }

        TextView focusNext = focusView.findViewById(R.id.focusNext);
        focusNext.setText(next == null ? "" : next);
        // The next text is set even when hidden; the row and its heading stay gone when next
        // equals the placeholder hint string.
        boolean showNext = next != null && !next.isBlank()
                && !next.equals(host.getContext().getString(R.string.secretary_next_hint));
        focusView.findViewById(R.id.focusNextHead).setVisibility(showNext ? View.VISIBLE : View.GONE);
        focusNext.setVisibility(showNext ? View.VISIBLE : View.GONE);
        // The row is styled as an action and made clickable only when it is shown and a listener
        // exists.
        if (showNext && nextClick != null) {
            ActionUi.row(focusNext);
            focusNext.setOnClickListener(nextClick);
        }

        host.addView(focusView);
    }

    /**
     * Returns null, meaning no click handler, when there is no activity or the turn holds no
     * blocking operation.
     */
    public static View.OnClickListener nextClickTurn(Activity activity, AssistantTurnDto openTurn) {
        if (activity == null || !hasPendingTurn(openTurn)) {
            return null;
        }
        return view -> PendingOperationCoordinator.resumeTurn(activity, openTurn);
    }

    public static boolean hasPendingTurn(AssistantTurnDto openTurn) {
        return PendingOperationUiModel.fromTurn("", "", openTurn).blocksAction();
    }

    /**
     * Uses the model's primary label only when the turn blocks action and a context exists;
     * otherwise returns the caller's fallback.
     */
    public static String pendingLabelTurn(Context context, AssistantTurnDto openTurn, String fallback) {
        PendingOperationUiModel model = PendingOperationUiModel.fromTurn("", "", openTurn);
        return model.blocksAction() && context != null ? context.getString(model.primaryLabelRes()) : fallback;
    }
}
