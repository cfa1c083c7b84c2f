/*
 * Hosts the essay review page for one batch: open starts it with the batch id as an intent extra,
 * and createPage hands that intent to EssayReviewPage.
 */
package com.cyrotor.secretary.ui.essay;

import android.content.Context;
import android.content.Intent;

import com.cyrotor.secretary.ui.tools.ToolPageActivity;

public final class EssayBatchActivity extends ToolPageActivity {
  static final String EXTRA_BATCH = "essayBatchId";

  /** Opens the review page for the given batch. */
  static void open(Context context, String batchId) {
    context.startActivity(new Intent(context, EssayBatchActivity.class)
        .putExtra(EXTRA_BATCH, batchId));
  }

  @Override protected EssayReviewPage createPage() {
    return new EssayReviewPage(this, null, getIntent());
  }
}
