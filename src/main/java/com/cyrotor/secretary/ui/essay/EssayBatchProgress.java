/*
 * Turns a batch's server counters into a one-line status text and drives a progress bar from the
 * same counters. summary splits the submitted essays into awaiting review, approved, still queued
 * and failed, and appends one resource string for each part that is nonzero. render shows the
 * container and applies both the text and the bar.
 */
package com.cyrotor.secretary.ui.essay;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.network.EssayReviewDto;

final class EssayBatchProgress {

    private EssayBatchProgress() {
    }

    static String summary(Context context, EssayReviewDto.Batch batch) {
        long completed = batch.completed();
        long failed = batch.failed();
        // Queued is whatever was submitted but has neither completed nor failed, e.g. submitted
        // 10, completed 6 and failed 1 gives 3.
        long queued = batch.submitted() - completed - failed;
        long saved = batch.records().stream()
                .filter(record -> record.status() == EssayReviewDto.Status.APPROVED).count();
        // Completed records that are not approved count as awaiting review, e.g. 6 completed with
        // 4 approved leaves 2.
        long awaiting = completed - saved;
        String text = context.getString(R.string.essay_batch_summary, batch.submitted());
        if (awaiting > 0) text += context.getString(R.string.essay_batch_pending_review, awaiting);
        if (saved > 0) text += context.getString(R.string.essay_batch_confirmed, saved);
        if (queued > 0) text += context.getString(R.string.essay_batch_in_progress, queued);
        if (failed > 0) text += context.getString(R.string.essay_batch_failed, failed);
        return text;
    }

    static void render(View view, TextView status, ProgressBar progress, EssayReviewDto.Batch batch) {
        view.setVisibility(View.VISIBLE);
        status.setText(summary(status.getContext(), batch));
        progress.setVisibility(batch.submitted() > 0 ? View.VISIBLE : View.GONE);
        // The maximum is clamped to at least 1, so a batch with nothing submitted still gets a
        // positive maximum while the bar is hidden.
        progress.setMax((int) Math.max(1, batch.submitted()));
        progress.setProgress((int) batch.completed());
        // The secondary band covers completed plus failed, so failed essays show as a band past
        // the completed ones.
        progress.setSecondaryProgress((int) (batch.completed() + batch.failed()));
    }
}
