/*
 * Shows previous/next buttons and a position label for stepping through the non-draft essays of a
 * batch. showBatch filters the records and finds the active essay, bind installs click handlers
 * that pass the neighbouring essay to the caller, and setEnabled combines the view's enabled state
 * with that position to decide each button's state.
 */
package com.cyrotor.secretary.ui.essay;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.network.EssayReviewDto;
import com.cyrotor.secretary.ui.ActionUi;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/** Previous/next navigation among the non-draft essays of one batch. */
public final class EssayBatchNavigation extends LinearLayout {
    private final Button previous;
    private final Button next;
    private final TextView position;
    /**
     * Filtered list and active index, both replaced by showBatch; index -1 means the active essay
     * is not in the list.
     */
    private List<EssayReviewDto.Summary> essays = Collections.emptyList();
    private int index = -1;

    public EssayBatchNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.view_essay_batch_navigation, this);
        previous = findViewById(R.id.essayBatchPrevious);
        next = findViewById(R.id.essayBatchNext);
        position = findViewById(R.id.essayBatchPosition);
        ActionUi.text(previous);
        ActionUi.text(next);
    }

    void bind(Consumer<EssayReviewDto.Summary> select) {
        // The isEnabled check guards the index arithmetic, since a button is only enabled when
        // that neighbour exists.
        previous.setOnClickListener(view -> { if (previous.isEnabled()) select.accept(essays.get(index - 1)); });
        next.setOnClickListener(view -> { if (next.isEnabled()) select.accept(essays.get(index + 1)); });
    }

    void showBatch(EssayReviewDto.Batch batch, String activeId) {
        essays = batch.records().stream().filter(essay -> essay.status() != EssayReviewDto.Status.DRAFT).toList();
        index = -1;
        // activeId must not be null. Example: records [A, draft, B, C] with activeId C give essays
        // [A, B, C] and index 2, so the label is built from 3 and 3.
        for (int i = 0; i < essays.size(); i++) if (activeId.equals(essays.get(i).id())) { index = i; break; }
        // Hidden when the active essay is missing or is the only one, leaving nowhere to go.
        setVisibility(index < 0 || essays.size() <= 1 ? GONE : VISIBLE);
        position.setText(getContext().getString(R.string.essay_batch_result_position, index + 1, essays.size()));
        // Reapplies the current enabled state so the buttons follow the new index.
        setEnabled(isEnabled());
    }

    @Override public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The buttons are still null if setEnabled runs before the constructor assigns them.
        if (previous == null) return;
        setAvailable(previous, enabled && index > 0);
        setAvailable(next, enabled && index >= 0 && index + 1 < essays.size());
    }

    private static void setAvailable(Button button, boolean available) {
        button.setEnabled(available);
        // Unavailable buttons are dimmed to 38% opacity.
        button.setAlpha(available ? 1f : .38f);
    }
}
