/*
 * Builds the category spending card: a title, then either a ring plus compact legend or an
 * empty-state message, a toggle that switches between a five-row preview and a full detail list,
 * and a separate list of refund credits. The ring and the rows share one selection field. select()
 * updates row highlighting and redraws the ring, while renderRows() rebuilds every row from the
 * current expanded and selected state. Colors are fixed once in the constructor from the caller's
 * stable category order, so a category's hue does not change when totals reorder the list.
 */
package com.cyrotor.secretary.ui.life;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.ui.settings.ThemeMode;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Native renderer for the already-derived ledger allocation. Rendering never recalculates account
 * money; selection is display state only.
 */
final class LedgerCategoryChart extends LinearLayout {
    /**
     * Preview size for collapsed mode; the toggle appears only when there are more positive items
     * than this.
     */
    private static final int PREVIEW_COUNT = 5;

    private final LedgerCategoryBreakdown data;
    /**
     * Keyed by Item record equality and refilled on every renderRows() call, so it only ever holds
     * the rows currently on screen; select() looks up the old and new selection here.
     */
    private final Map<LedgerCategoryBreakdown.Item, CategoryRow> rows = new HashMap<>();
    /**
     * Keyed by category name rather than Item, so a color survives changes in a category's amount.
     */
    private final Map<String, Integer> colors = new HashMap<>();
    private final LinearLayout overview;
    private final LinearLayout legend;
    private final LinearLayout details;
    private final TextView toggle;
    /**
     * Stays null when the positive total is zero, so every use of it is null-checked.
     */
    private Ring ring;
    /**
     * Null means nothing is selected, in which case the ring centre shows the net expense instead
     * of one category.
     */
    private LedgerCategoryBreakdown.Item selected;
    private boolean expanded;

    LedgerCategoryChart(Context context, LedgerCategoryBreakdown data, List<String> stableCategoryOrder) {
        super(context);
        // The visual ranking is descending, but hue identity is assigned from a stable category
        // order. Reordering larger/smaller buckets must not reassign a category's color.
        this.data = data;
        setOrientation(VERTICAL);
        boolean dark = ThemeMode.dark(context);
        for (int i = 0; i < stableCategoryOrder.size(); i++) {
            // Each index advances the hue by 137.508 degrees from a start of 25, so neighbouring
            // categories get distant hues: index 0 gives 25, index 1 gives 162.508, index 2 gives
            // 300.016, index 3 wraps to 77.524.
            float hue = (25f + i * 137.508f) % 360f;
            colors.put(stableCategoryOrder.get(i), Color.HSVToColor(new float[] {
                    hue, .30f, dark ? .86f : .64f}));
        }

        TextView title = text(context.getString(R.string.ledger_category_spending), 14, R.color.ink);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setMinHeight(dp(36));
        addView(title, new LayoutParams(-1, -2));

        overview = new LinearLayout(context);
        overview.setGravity(Gravity.CENTER_VERTICAL);
        addView(overview, new LayoutParams(-1, -2));
        legend = new LinearLayout(context);
        legend.setOrientation(VERTICAL);
        details = new LinearLayout(context);
        details.setOrientation(VERTICAL);
        details.setVisibility(GONE);

        // A ring needs a positive denominator; with none, the message depends on whether any
        // credits exist.
        if (data.positiveTotal() > 0) {
            ring = new Ring(context);
            overview.addView(ring, ringLayout());
            // The legend takes weight 1 beside the ring's weight 1.3 from ringLayout() in
            // collapsed mode.
            LayoutParams rowsParams = new LayoutParams(0, -2, 1);
            rowsParams.setMarginStart(dp(12));
            overview.addView(legend, rowsParams);
        } else {
            TextView empty = text(context.getString(data.credits().isEmpty()
                    ? R.string.ledger_no_expenses_or_refunds : R.string.ledger_no_net_expense), 14, R.color.muted);
            empty.setPadding(0, dp(8), 0, dp(12));
            overview.addView(empty);
        }

        toggle = text("", 14, R.color.ink);
        toggle.setGravity(Gravity.CENTER_VERTICAL);
        com.cyrotor.secretary.ui.ActionUi.row(toggle);
        addView(toggle, new LayoutParams(-1, -2));
        toggle.setVisibility(data.items().size() > PREVIEW_COUNT ? VISIBLE : GONE);
        toggle.setOnClickListener(v -> setExpanded(!expanded));
        addView(details, new LayoutParams(-1, -2));
        // Both calls read toggle, legend and details, so they must run after those fields are
        // created.
        updateToggle();
        renderRows();

        // Credits are drawn once here, outside the rows map, so they are never selectable or
        // rebuilt; their negative cents are shown with the minus prefix from money().
        if (!data.credits().isEmpty()) {
            View divider = new View(context);
            divider.setBackgroundResource(R.drawable.row_divider);
            LayoutParams dividerParams = new LayoutParams(-1, dp(1));
            dividerParams.topMargin = dp(8);
            dividerParams.bottomMargin = dp(8);
            addView(divider, dividerParams);
            TextView creditTitle = text(context.getString(R.string.ledger_chart_refund_credits), 12, R.color.muted);
            creditTitle.setPadding(0, 0, 0, dp(4));
            addView(creditTitle, new LayoutParams(-1, -2));
            for (LedgerCategoryBreakdown.Item credit : data.credits()) {
                LinearLayout row = new LinearLayout(context);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(4), dp(4), dp(4), dp(4));
                row.setTag("ledger-category-credit:" + credit.category());
                TextView name = text(credit.category(), 13, R.color.ink);
                row.addView(name, new LayoutParams(0, -2, 1));
                TextView amount = text(money(credit.cents()), 13, R.color.muted);
                row.addView(amount, new LayoutParams(-2, -2));
                addView(row, new LayoutParams(-1, -2));
            }
        }
    }

    private LayoutParams ringLayout() {
        // When expanded the legend is hidden, so the ring takes the full row width; collapsed, it
        // shares the row by weight with the legend.
        return expanded ? new LayoutParams(-1, dp(190)) : new LayoutParams(0, dp(184), 1.3f);
    }

    /**
     * Row layout and text sizes depend on expanded at build time, so the rows must be rebuilt, not
     * just moved between containers.
     */
    private void setExpanded(boolean expanded) {
        this.expanded = expanded;
        legend.setVisibility(expanded ? GONE : VISIBLE);
        details.setVisibility(expanded ? VISIBLE : GONE);
        if (ring != null) ring.setLayoutParams(ringLayout());
        updateToggle();
        renderRows();
        // Collapsing shortens the card. Posting waits for the next layout pass so the toggle's
        // real size is known before it is scrolled back into view.
        if (!expanded) toggle.post(() -> toggle.requestRectangleOnScreen(
                new Rect(0, 0, toggle.getWidth(), toggle.getHeight()), false));
    }

    private void updateToggle() {
        toggle.setText(expanded
                ? getContext().getString(R.string.ledger_categories_collapse)
                : getContext().getString(R.string.ledger_all_categories, data.items().size()));
        toggle.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0, 0, expanded ? R.drawable.ic_chevron_up : R.drawable.ic_chevron_down, 0);
    }

    private void select(LedgerCategoryBreakdown.Item item) {
        LedgerCategoryBreakdown.Item previous = selected;
        // Selecting the currently selected slice is the deliberate "clear detail" affordance. This
        // avoids carrying a second, partially accurate piece of state through the chart.
        selected = java.util.Objects.equals(previous, item) ? null : item;
        // When every item already has a row, only the two affected rows need restyling;
        // rows.get(null) simply returns null, so a cleared selection is harmless.
        if (expanded || data.items().size() <= PREVIEW_COUNT) {
            var old = rows.get(previous);
            if (old != null) old.updateSelection(false);
            var current = rows.get(selected);
            if (current != null) current.updateSelection(true);
        } else {
            // Collapsed mode may temporarily promote a selected category outside the preview into
            // the fifth row, so the preview rows are rebuilt.
            renderRows();
        }
        // The ring reads selected in onDraw, so it must redraw after every change.
        if (ring != null) ring.invalidate();
    }

    private void renderRows() {
        legend.removeAllViews();
        details.removeAllViews();
        rows.clear();
        List<LedgerCategoryBreakdown.Item> visible = data.items();
        // With eight items collapsed and the seventh selected, the preview shows items one to four
        // and then the seventh in place of the fifth.
        if (!expanded && data.items().size() > PREVIEW_COUNT) {
            // Copied into an ArrayList because the list from data.items() is an unmodifiable copy,
            // so its subList cannot be changed with set().
            visible = new java.util.ArrayList<>(data.items().subList(0, PREVIEW_COUNT));
            if (selected != null && !visible.contains(selected)) visible.set(visible.size() - 1, selected);
        }
        // CategoryRow reads expanded when it is built, which is why rows go into details or legend
        // only through this rebuild.
        LinearLayout target = expanded ? details : legend;
        for (LedgerCategoryBreakdown.Item item : visible) {
            CategoryRow row = new CategoryRow(item);
            rows.put(item, row);
            target.addView(row, new LayoutParams(-1, -2));
        }
    }

    private TextView text(String value, int sp, int color) {
        TextView textView = new TextView(getContext());
        textView.setText(value);
        textView.setTextSize(sp);
        textView.setTextColor(getContext().getColor(color));
        return textView;
    }

    private String money(long cents) {
        // valueOf(cents, 2) treats the long as yuan with two decimals: -12350 becomes "−¥123.5",
        // and 10000 becomes "¥100", because toPlainString avoids the exponent form that
        // stripTrailingZeros would otherwise produce.
        return (cents < 0 ? "−¥" : "¥")
                + java.math.BigDecimal.valueOf(cents, 2).abs().stripTrailingZeros().toPlainString();
    }

    private String percent(double share) {
        // Shares below one tenth of a percent would round to 0.0%, so they are shown as "<0.1%"; a
        // share of 0.0234 becomes "2.3%" in the default locale.
        return share < 0.001 ? "<0.1%" : String.format(Locale.getDefault(), "%.1f%%", share * 100);
    }

    /**
     * A legend or detail row whose size, wrapping and metric layout are fixed from expanded at
     * construction time.
     */
    private final class CategoryRow extends LinearLayout {
        private final TextView label;

        CategoryRow(LedgerCategoryBreakdown.Item item) {
            super(LedgerCategoryChart.this.getContext());
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(dp(6), dp(6), dp(6), dp(6));
            setTag("ledger-category:" + item.category());
            View dot = new View(getContext());
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(color(item));
            dot.setBackground(drawable);
            addView(dot, new LayoutParams(dp(6), dp(6)));
            LinearLayout copy = new LinearLayout(getContext());
            copy.setOrientation(VERTICAL);
            LayoutParams copyParams = new LayoutParams(0, -2, 1);
            copyParams.setMarginStart(dp(expanded ? 10 : 7));
            addView(copy, copyParams);
            label = text(item.category(), expanded ? 14 : 13, R.color.ink);
            if (!expanded) {
                // A single truncated line keeps each dot and value aligned instead of allowing one
                // long category to make its row taller than its neighbors.
                label.setSingleLine(true);
                label.setEllipsize(TextUtils.TruncateAt.END);
            }
            copy.addView(label);
            String amountText = money(item.cents());
            // share() divides by the positive total only, so all visible shares add up to about
            // 100% whatever credits exist.
            String shareText = percent(data.share(item));
            TextView amount = text(amountText, expanded ? 14 : 12,
                    expanded ? R.color.ink : R.color.muted);
            TextView share = text(shareText, expanded ? 12 : 11, R.color.muted);
            LinearLayout metric = new LinearLayout(getContext());
            metric.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            if (expanded) {
                // Expanded rows stack amount and share in a trailing column.
                metric.setOrientation(VERTICAL);
                metric.addView(amount, new LayoutParams(-2, -2));
                metric.addView(share, new LayoutParams(-2, -2));
                LayoutParams metricParams = new LayoutParams(-2, -2);
                metricParams.setMarginStart(dp(12));
                addView(metric, metricParams);
            } else {
                amount.setSingleLine(true);
                amount.setEllipsize(TextUtils.TruncateAt.END);
                metric.addView(amount, new LayoutParams(0, -2, 1));
                share.setPaddingRelative(dp(3), 0, 0, 0);
                metric.addView(share);
                copy.addView(metric);
            }
            com.cyrotor.secretary.ui.ActionUi.card(this);
            // The spoken description repeats the same formatted amount and share that are shown on
            // screen.
            setContentDescription(item.category() + "，" + amountText + "，" + shareText);
            setOnClickListener(view -> select(item));
            // A rebuilt row must show the current selection, since renderRows() runs after
            // select() in collapsed mode.
            updateSelection(item.equals(selected));
        }

        void updateSelection(boolean selectedRow) {
            setSelected(selectedRow);
            // Passing 0 removes the background resource when the row is not selected.
            setBackgroundResource(selectedRow ? R.drawable.bg_tag_mist : 0);
            label.setTypeface(Typeface.create(
                    selectedRow ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
            // A null state description removes the announced "selected" state instead of leaving a
            // stale one.
            ViewCompat.setStateDescription(this,
                    selectedRow ? getContext().getString(R.string.action_selected) : null);
        }
    }

    private int color(LedgerCategoryBreakdown.Item item) {
        Integer color = colors.get(item.category());
        // Categories missing from stableCategoryOrder all share this one neutral gray.
        return color != null ? color : Color.rgb(101, 116, 137);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private final class Ring extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float downX;
        private float downY;
        private boolean tracking;

        Ring(Context context) {
            super(context);
            setTag("ledger-category-ring");
            // The accessible controls are the category rows and show-all action. This decorative
            // dataset surface would otherwise read as an undocumented icon-like control.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            // Clickable so performClick() and click accessibility events are available; taps are
            // still decided by hit().
            setClickable(true);
        }

        /**
         * Converts a touch point to a wedge: points are taken relative to the view centre and must
         * lie within 20dp of the drawn radius, which uses the same 16dp inset as onDraw.
         */
        private LedgerCategoryBreakdown.Item hit(float x, float y) {
            float cx = x - getWidth() / 2f;
            float cy = y - getHeight() / 2f;
            float stroke = dp(16);
            float radius = Math.min(getWidth(), getHeight()) / 2f - stroke;
            double distance = Math.hypot(cx, cy);
            if (Math.abs(distance - radius) > dp(20)) return null;
            // On screen, y grows downward, so atan2 gives a clockwise angle from three o'clock;
            // adding 90 measures it from twelve o'clock instead. A touch straight above the centre
            // gives atan2 of -90, which becomes 0, the first item.
            double clockwise = Math.toDegrees(Math.atan2(cy, cx)) + 90;
            return data.categoryAt(clockwise);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN -> {
                    // Returning false when the down misses the ring lets the parent, such as a
                    // scroll container, handle the gesture.
                    tracking = hit(event.getX(), event.getY()) != null;
                    downX = event.getX();
                    downY = event.getY();
                    return tracking;
                }
                case MotionEvent.ACTION_MOVE -> {
                    float touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    // Movement beyond touch slop turns the gesture into a drag, so releasing it
                    // will not select anything.
                    if (Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                        tracking = false;
                    }
                    return true;
                }
                case MotionEvent.ACTION_CANCEL -> {
                    tracking = false;
                    return true;
                }
                case MotionEvent.ACTION_UP -> {
                    // The release point is hit-tested again, so a finger that drifts within slop
                    // onto a neighbouring wedge selects that wedge.
                    var item = tracking ? hit(event.getX(), event.getY()) : null;
                    tracking = false;
                    if (item != null) {
                        select(item);
                        // Called after select() so accessibility click handling still runs for
                        // ring taps.
                        performClick();
                    }
                    return true;
                }
                default -> { return super.onTouchEvent(event); }
            }
        }

        @Override
        public boolean performClick() {
            super.performClick();
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float stroke = dp(16);
            float size = Math.min(getWidth(), getHeight());
            RectF oval = new RectF(
                    (getWidth() - size) / 2f + stroke,
                    (getHeight() - size) / 2f + stroke,
                    (getWidth() + size) / 2f - stroke,
                    (getHeight() + size) / 2f - stroke);
            paint.setStyle(Paint.Style.STROKE);
            // Drawing starts at -90 degrees, twelve o'clock in Canvas angles, and advances by each
            // item's share of 360, matching the cumulative walk in categoryAt().
            float start = -90;
            for (var item : data.items()) {
                float sweep = (float) (data.share(item) * 360);
                boolean active = item.equals(selected);
                // Emphasis changes stroke/alpha without changing the semantic sweep angle.
                paint.setStrokeWidth(dp(active ? 24 : 18));
                paint.setColor(color(item));
                // While something is selected, every other wedge is dimmed to about half opacity.
                paint.setAlpha(selected == null || active ? 255 : 120);
                canvas.drawArc(oval, start, sweep, false, paint);
                start += sweep;
            }
            paint.setAlpha(255);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.DEFAULT);
            var item = selected;
            // Leaves 80dp of the ring for the stroke and margins; the max guards very small views
            // against a negative width.
            float maxTextWidth = Math.max(0, size - dp(80));
            float center = oval.centerY();
            float lineGap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22,
                    getResources().getDisplayMetrics());
            // Without a selection there are two lines, label and net expense, placed half a gap
            // above and below the centre; with a selection there are three: name, amount and
            // share.
            if (item == null) lineGap /= 2f;
            centerText(canvas, item == null
                    ? getContext().getString(R.string.ledger_chart_net_expense)
                    : item.category(), 12, R.color.muted, center - lineGap, maxTextWidth);
            // Net expense includes credits, so it can be below the sum of the wedges or negative,
            // which shows as "−¥".
            centerText(canvas, money(item == null ? data.netExpense() : item.cents()), 18, R.color.ink,
                    item == null ? center + lineGap : center, maxTextWidth);
            if (item != null) centerText(canvas, percent(data.share(item)), 12, R.color.muted,
                    center + lineGap, maxTextWidth);
        }

        private void centerText(Canvas canvas, String value, int sp, int colorResId, float y,
                                float maxWidth) {
            paint.setColor(getContext().getColor(colorResId));
            paint.setTextSize(sp * getResources().getDisplayMetrics().scaledDensity);
            int currentSp = sp;
            // Shrinks the text 1sp at a time but never below 11sp, and ellipsizes only whatever
            // still does not fit.
            while (currentSp > 11 && paint.measureText(value) > maxWidth) {
                currentSp--;
                paint.setTextSize(currentSp * getResources().getDisplayMetrics().scaledDensity);
            }
            CharSequence fitted = TextUtils.ellipsize(value, new android.text.TextPaint(paint),
                    maxWidth, TextUtils.TruncateAt.END);
            float center = getWidth() / 2f;
            // Offsetting by half of ascent plus descent puts the text's vertical middle on y
            // rather than its baseline.
            canvas.drawText(fitted.toString(), center, y - (paint.ascent() + paint.descent()) / 2f, paint);
        }
    }
}
