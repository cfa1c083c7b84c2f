/*
 * Shows ledger categories in a RecyclerView whose GridLayoutManager has the given column count.
 * More than one column gives centred mark cells with chip backgrounds; one column gives rows with
 * a check and a more button. submit replaces the backing list and records its id order as a
 * baseline. Drags move items in that same list, and when a drag ends the id order is compared with
 * the baseline. onReorder is called only when they differ, and the baseline then moves to the new
 * order. Selection is matched by category name. Taps do nothing until submit supplies a choose
 * callback.
 */
package com.cyrotor.secretary.ui.life;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.ui.ActionUi;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Ledger categories as a grid of marks (several columns) or a list of rows (one column). A tap
 * chooses a category by name; a long press drags it to a new place, and the new id order is
 * reported when the drag ends. With a menu callback, list rows also get a more button.
 */
final class LedgerCategoryList extends RecyclerView {
    /**
     * Clamped to at least 1. It is fixed for the list's life and decides the cell layout, the chip
     * background and whether drags may move sideways.
     */
    private final int columns;
    private final Consumer<List<String>> onReorder;
    /**
     * Backing list of the adapter. Drags reorder it in place, so it always holds the order on
     * screen.
     */
    private final List<ApiClient.LedgerCategory> items = new ArrayList<>();
    /**
     * The last order that was either submitted or reported. A drag that ends where it began, for
     * example A moved from 0 to 2 and back to 0, leaves the order equal to this, so nothing is
     * reported.
     */
    private List<String> submittedOrder = List.of();
    /**
     * Compared with category names, not ids. It is never null, so the equals check in
     * onBindViewHolder cannot throw.
     */
    private String selected = "";
    private Consumer<String> onChoose;
    private BiConsumer<View, ApiClient.LedgerCategory> onMenu;

    LedgerCategoryList(Context context, int columns, Consumer<List<String>> onReorder) {
        super(context);
        this.columns = Math.max(1, columns);
        this.onReorder = onReorder;
        setLayoutManager(new GridLayoutManager(context, this.columns));
        setAdapter(new Cells());
        // A single column only needs vertical moves; a grid also moves sideways. Swipe directions
        // are 0, so onSwiped is never reached.
        int directions = ItemTouchHelper.UP | ItemTouchHelper.DOWN
                | (this.columns > 1 ? ItemTouchHelper.START | ItemTouchHelper.END : 0);
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(directions, 0) {
            @Override public boolean onMove(@NonNull RecyclerView list, @NonNull ViewHolder from, @NonNull ViewHolder to) {
                int start = from.getBindingAdapterPosition();
                int end = to.getBindingAdapterPosition();
                // A holder being rebound or removed reports NO_POSITION (-1), and such a move is
                // refused.
                if (start < 0 || end < 0) return false;
                // Remove-then-insert shifts the one item. For example, [A,B,C] with start 0 and
                // end 2 gives [B,C] and then [B,C,A]. notifyItemMoved matches this single move.
                items.add(end, items.remove(start));
                getAdapter().notifyItemMoved(start, end);
                return true;
            }

            @Override public void onSwiped(@NonNull ViewHolder holder, int direction) {
            }

            // clearView runs when the dragged item is released, so the order is reported once per
            // drag rather than on every step.
            @Override public void clearView(@NonNull RecyclerView list, @NonNull ViewHolder holder) {
                super.clearView(list, holder);
                List<String> order = items.stream().map(ApiClient.LedgerCategory::id).toList();
                if (!order.equals(submittedOrder)) {
                    submittedOrder = order;
                    onReorder.accept(order);
                }
            }
        }).attachToRecyclerView(this);
    }

    /** Shows the categories in the given order; onMenu may be null. */
    void submit(List<ApiClient.LedgerCategory> categories, String selected,
                Consumer<String> onChoose, BiConsumer<View, ApiClient.LedgerCategory> onMenu) {
        items.clear();
        // The categories are copied into this list, so later drags do not reorder the caller's
        // list.
        items.addAll(categories);
        // The baseline is reset, so the first drag after a submit is compared with the submitted
        // order.
        submittedOrder = items.stream().map(ApiClient.LedgerCategory::id).toList();
        this.selected = selected == null ? "" : selected;
        this.onChoose = onChoose;
        this.onMenu = onMenu;
        // The size and contents may both change, so every row is rebound.
        getAdapter().notifyDataSetChanged();
    }

    void select(String name) {
        selected = name == null ? "" : name;
        // Only the chosen state changes and the count stays the same, so every row is rebound in
        // place.
        getAdapter().notifyItemRangeChanged(0, items.size());
    }

    /** How many categories are shown. */
    int rowCount() {
        return items.size();
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private final class Cells extends Adapter<Cell> {
        @NonNull @Override public Cell onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Cell(parent.getContext());
        }

        @Override public void onBindViewHolder(@NonNull Cell cell, int position) {
            ApiClient.LedgerCategory category = items.get(position);
            // Matching is by name, so two categories with the same name would both show as chosen.
            boolean chosen = category.name().equals(selected);
            cell.mark.bind(category.name());
            cell.name.setText(category.name());
            cell.itemView.setSelected(chosen);
            // Only grid cells swap chip backgrounds; list rows keep the look ActionUi.row gave
            // them.
            if (columns > 1) cell.itemView.setBackgroundResource(chosen ? R.drawable.bg_chip_on : R.drawable.bg_chip);
            cell.name.setTextColor(getContext().getColor(chosen ? R.color.accent : R.color.ink));
            // Passing null clears the description, so a recycled view does not keep announcing an
            // earlier selection.
            ViewCompat.setStateDescription(cell.itemView,
                    chosen ? getContext().getString(R.string.action_selected) : null);
            cell.itemView.setOnClickListener(view -> {
                // onChoose is read at click time, so a callback replaced by a later submit is the
                // one that runs.
                if (onChoose != null) onChoose.accept(category.name());
            });
            // check and more exist only in single-column rows and are null in the grid.
            if (cell.check != null) cell.check.setVisibility(chosen ? VISIBLE : GONE);
            if (cell.more != null) {
                // onMenu is read again on click because a later submit may set it to null.
                cell.more.setVisibility(onMenu == null ? GONE : VISIBLE);
                cell.more.setOnClickListener(view -> {
                    if (onMenu != null) onMenu.accept(view, category);
                });
            }
        }

        @Override public int getItemCount() {
            return items.size();
        }
    }

    private final class Cell extends ViewHolder {
        final LedgerCategoryMark mark;
        final TextView name;
        final ImageView check;
        final ImageButton more;

        Cell(Context context) {
            super(new LinearLayout(context));
            LinearLayout box = (LinearLayout) itemView;
            mark = new LedgerCategoryMark(context);
            name = new TextView(context);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            ActionUi.row(box);
            if (columns > 1) {
                box.setOrientation(LinearLayout.VERTICAL);
                box.setGravity(Gravity.CENTER);
                // Grid cells are 78dp tall, with a 32dp mark above 12sp centred text. List rows
                // are 56dp, with a 28dp mark.
                box.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, dp(78)));
                box.addView(mark, new LinearLayout.LayoutParams(dp(32), dp(32)));
                name.setTextSize(12);
                name.setGravity(Gravity.CENTER);
                box.addView(name, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                check = null;
                more = null;
            } else {
                box.setGravity(Gravity.CENTER_VERTICAL);
                box.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, dp(56)));
                box.addView(mark, new LinearLayout.LayoutParams(dp(28), dp(28)));
                name.setTextSize(15);
                // Zero width with weight 1 gives the name all the space left beside the mark,
                // check and more button, and it ellipsizes there.
                LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
                nameParams.setMarginStart(dp(12));
                box.addView(name, nameParams);
                check = new ImageView(context);
                check.setImageResource(R.drawable.ic_check);
                box.addView(check, new LinearLayout.LayoutParams(dp(24), dp(24)));
                more = new ImageButton(context);
                more.setImageResource(R.drawable.ic_more_vert);
                more.setContentDescription(context.getString(R.string.more));
                ActionUi.icon(more);
                box.addView(more, new LinearLayout.LayoutParams(dp(48), dp(48)));
            }
        }
    }
}
