/*
 * Builds a horizontal row of numbered thumbnail tiles for essay photos, one per index from 0 to
 * count minus one. Content is not loaded here: callbacks supply each tile's accessibility label,
 * whether it shows a red attention dot, and the image itself, and a tap on a tile is passed back
 * through select. Each call clears the row and rebuilds it from scratch.
 */
package com.cyrotor.secretary.ui.essay;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.ui.ActionUi;

import java.util.function.BiConsumer;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;

final class EssayPhotoStrip {
  private EssayPhotoStrip() {}

  /**
   * bind gets each tile's ImageView right after the tile joins the row, so it can start loading
   * that thumbnail; select, label and attention are all keyed by the same zero-based index.
   */
  static void render(final HorizontalScrollView strip, final int count,
      final BiConsumer<Integer, ImageView> bind, final IntConsumer select,
      final IntFunction<String> label, final IntPredicate attention) {
    final Context context = strip.getContext();
    final LinearLayout row = strip.findViewById(R.id.essayCapturePhotos);
    // Old tiles are removed first, so calling render again with a new count never leaves stale
    // tiles; with count 0 the whole strip is hidden.
    row.removeAllViews();
    strip.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
    for (int index = 0; index < count; ++index) {
      final int target = index;
      final boolean attentionTile = attention.test(target);
      final FrameLayout tile = new FrameLayout(context);
      final LinearLayout.LayoutParams params =
          new LinearLayout.LayoutParams(dp(context, 48), dp(context, 56));
      params.setMarginEnd(dp(context, 8));
      tile.setBackgroundResource(R.drawable.bg_essay_review_card);
      // Clipping to the card outline keeps the center-cropped image inside the card's rounded
      // corners.
      tile.setClipToOutline(true);
      tile.setContentDescription(label.apply(target));
      ActionUi.card(tile);
      tile.setOnClickListener(view -> select.accept(target));
      final ImageView image = new ImageView(context);
      image.setScaleType(ImageView.ScaleType.CENTER_CROP);
      image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      final FrameLayout.LayoutParams imageParams =
          new FrameLayout.LayoutParams(-1, -1);
      // A 1dp inset on every side leaves the card border visible around the photo.
      final int inset = dp(context, 1);
      imageParams.setMargins(inset, inset, inset, inset);
      tile.addView(image, imageParams);
      final TextView number = new TextView(context);
      // The badge shows a one-based number, so index 0 reads "1". The image and badge are hidden
      // from accessibility because the tile's own description covers them.
      number.setText(String.valueOf(target + 1));
      number.setTextSize(12f);
      number.setGravity(Gravity.CENTER);
      number.setTextColor(context.getColor(R.color.ink));
      number.setBackgroundResource(R.drawable.bg_tag_mist);
      number.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      tile.addView(number, new FrameLayout.LayoutParams(dp(context, 20), dp(context, 20),
          Gravity.START | Gravity.BOTTOM));
      if (attentionTile) {
        final View marker = new View(context);
        final GradientDrawable markerBackground = new GradientDrawable();
        markerBackground.setShape(GradientDrawable.OVAL);
        markerBackground.setColor(context.getColor(R.color.danger));
        // The paper-colored stroke separates the danger dot from the photo underneath.
        markerBackground.setStroke(dp(context, 1), context.getColor(R.color.paper));
        marker.setBackground(markerBackground);
        final FrameLayout.LayoutParams markerParams = new FrameLayout.LayoutParams(
            dp(context, 12), dp(context, 12), Gravity.END | Gravity.TOP);
        markerParams.topMargin = dp(context, 4);
        markerParams.setMarginEnd(dp(context, 4));
        tile.addView(marker, markerParams);
      }
      row.addView(tile, params);
      bind.accept(target, image);
    }
  }

  private static int dp(final Context context, final int value) {
    // Converts dp to pixels at the display density; at a density of 2.75, a 48dp tile width
    // becomes Math.round(132.0) = 132 px.
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }
}
