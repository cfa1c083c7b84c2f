/*
 * Computes a display size that keeps a photo's aspect ratio inside a box, sizing to the full box
 * height first and narrowing to the box width when that is too wide.
 */
package com.cyrotor.secretary.ui.essay;

final class EssayImageLayout {
    record Size(int width, int height) {
    }

    private EssayImageLayout() {
    }

    static Size fit(int sourceWidth, int sourceHeight, int maxWidth, int maxHeight) {
        if (sourceWidth < 1 || sourceHeight < 1 || maxWidth < 1 || maxHeight < 1) {
            throw new IllegalArgumentException("essay photo dimensions must be positive");
        }
        // Example: a 400x300 photo in a 200x300 box gives a height-fit width of 400, capped to
        // 200, and then a height of 150.
        int width = Math.min(maxWidth, Math.max(
                1,
                Math.round((float) (maxHeight * sourceWidth) / sourceHeight)));
        int height = Math.max(1, Math.round((float) (width * sourceHeight) / sourceWidth));
        return new Size(width, height);
    }
}
