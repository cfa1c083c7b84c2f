package com.cyrotor.secretary.ui.life;

import android.content.Context;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.ui.ActionUi;

/**
 * The in-app amount keypad of the ledger entry page. Keys append to the amount field under the
 * amount rules of {@link #press}; the save and add-another buttons of the page sit in its last
 * row.
 */
final class LedgerKeypad extends LinearLayout {
    static final String BACKSPACE = "⌫";
    /** Whole yuan digits per term; 8 keeps every total far inside a long of cents. */
    static final int MAX_WHOLE_DIGITS = 8;
    private final EditText amount;

    LedgerKeypad(Context context, EditText amount, TextView save, TextView addAnother) {
        super(context);
        this.amount = amount;
        setOrientation(VERTICAL);
        String[][] rows = {{"1", "2", "3", BACKSPACE}, {"4", "5", "6", "+"}, {"7", "8", "9", "−"}};
        for (String[] keys : rows) {
            LinearLayout row = row();
            for (String key : keys) row.addView(BACKSPACE.equals(key) ? backspace() : key(key), cell(1));
        }
        LinearLayout last = row();
        last.addView(key("."), cell(1));
        last.addView(key("0"), cell(1));
        if (addAnother != null) {
            ActionUi.quickPress(addAnother, R.drawable.bg_action_surface);
            style(addAnother, 15);
            last.addView(addAnother, cell(1));
        }
        ActionUi.primary(save);
        save.setPadding(0, 0, 0, 0);
        last.addView(save, cell(addAnother == null ? 2 : 1));
    }

    /**
     * The expression after one key. Digits and the point go to the last term, which keeps at most
     * two decimals and eight whole digits and never starts with a redundant 0 ("0" then "5" gives
     * "5"); a point on an empty term gives "0.". An operator first folds the expression into its
     * value ("1.5+2" then "−" gives "3.5−"), replaces a trailing operator, and is ignored on empty
     * input. Backspace drops the last character.
     */
    static String press(String expression, String key) {
        String value = expression == null ? "" : expression;
        if (BACKSPACE.equals(key)) return value.isEmpty() ? value : value.substring(0, value.length() - 1);
        if ("+".equals(key) || "−".equals(key)) {
            if (value.isEmpty()) return value;
            try {
                return LedgerAmount.appendOperator(value, key);
            } catch (IllegalArgumentException | ArithmeticException invalid) {
                return value;
            }
        }
        int start = Math.max(value.lastIndexOf('+'), Math.max(value.lastIndexOf('-'), value.lastIndexOf('−'))) + 1;
        String term = value.substring(start);
        int point = term.indexOf('.');
        if (".".equals(key)) {
            if (point >= 0) return value;
            return value + (term.isEmpty() ? "0." : ".");
        }
        if (point >= 0) return term.length() - point > 2 ? value : value + key;
        if (term.equals("0")) return value.substring(0, start) + key;
        return term.length() >= MAX_WHOLE_DIGITS ? value : value + key;
    }

    private void type(String key) {
        String next = press(amount.getText().toString(), key);
        amount.setError(null);
        amount.setText(next);
        amount.setSelection(amount.length());
    }

    private LinearLayout row() {
        LinearLayout row = new LinearLayout(getContext());
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, dp(52)));
        return row;
    }

    private LayoutParams cell(int span) {
        LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, span);
        params.setMargins(dp(3), dp(3), dp(3), dp(3));
        return params;
    }

    private TextView key(String key) {
        TextView view = new TextView(getContext());
        view.setText(key);
        ActionUi.quickPress(view, R.drawable.bg_action_surface);
        style(view, 22);
        view.setOnClickListener(pressed -> {
            pressed.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            type(key);
        });
        return view;
    }

    private View backspace() {
        ImageView view = new ImageView(getContext());
        view.setImageResource(R.drawable.ic_ledger_backspace);
        view.setScaleType(ImageView.ScaleType.CENTER);
        view.setContentDescription("删除");
        ActionUi.quickPress(view, R.drawable.bg_action_surface);
        view.setOnClickListener(pressed -> {
            pressed.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            type(BACKSPACE);
        });
        // Holding backspace clears the whole amount.
        view.setOnLongClickListener(pressed -> {
            amount.setText("");
            return true;
        });
        return view;
    }

    private void style(TextView view, int sp) {
        view.setTextSize(sp);
        view.setTextColor(getContext().getColor(R.color.ink));
        view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(false);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
