/*
 * Tests the ledger keypad. The static press takes the current text and a key and returns the new
 * text, and the tests build up each result by folding press over a run of keys. The last test
 * drives a real keypad and its views.
 */
package com.cyrotor.secretary.ui.life;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The amount rules of the ledger keypad. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LedgerKeypadTest {
    @Test
    public void termsKeepTwoDecimalsEightWholeDigitsAndNoLeadingZero() {
        assertEquals("5", keys("0", "5"));
        assertEquals("0.", keys("."));
        // A third decimal is ignored.
        assertEquals("1.25", keys("1", ".", "2", "5", "9"));
        // A second point in the same term is ignored.
        assertEquals("1.2", keys("1", ".", ".", "2"));
        // A term keeps at most eight whole digits, so the ninth is ignored.
        assertEquals("12345678", keys("1", "2", "3", "4", "5", "6", "7", "8", "9"));
        // A point that starts a term is written as "0.", even after an operator.
        assertEquals("3+0.", keys("3", "+", "."));
        assertEquals("3+5", keys("3", "+", "0", "5"));
    }

    @Test
    public void operatorsFoldThePendingValueReplaceEachOtherAndNeverLead() {
        assertEquals("", keys("+"));
        // A second operator folds the pending 1.5 + 2 into 3.5 and then appends the new operator.
        assertEquals("3.5−", keys("1", ".", "5", "+", "2", "−"));
        // An operator right after another one replaces it instead of adding a second.
        assertEquals("4+", keys("4", "−", "+"));
        assertEquals("4", keys("4", "+", LedgerKeypad.BACKSPACE));
        assertEquals("", keys(LedgerKeypad.BACKSPACE));
    }

    @Test
    public void keysWriteTheAmountFieldAndHoldingBackspaceClearsIt() {
        var context = RuntimeEnvironment.getApplication();
        EditText amount = new EditText(context);
        TextView save = new TextView(context);
        save.setText("保存");
        String[] saved = {""};
        save.setOnClickListener(view -> saved[0] = amount.getText().toString());
        // Digits go into the amount field. The keypad shows a key with the save view's text, and
        // tapping it reaches the save listener.
        LedgerKeypad keypad = new LedgerKeypad(context, amount, save, null);
        for (String key : new String[]{"1", "2", ".", "5", "+", "3"}) find(keypad, key).performClick();
        find(keypad, "保存").performClick();
        // Saving reads the field as typed, so the expression is not folded into a total.
        assertEquals("12.5+3", saved[0]);
        find(keypad, "删除").performLongClick();
        assertEquals("", amount.getText().toString());
    }

    private static String keys(String... keys) {
        String value = "";
        for (String key : keys) value = LedgerKeypad.press(value, key);
        return value;
    }

    /**
     * Depth-first search for a view whose text or content description equals the label, returning
     * null when none matches.
     */
    private static View find(View view, String label) {
        if (view instanceof TextView text && label.contentEquals(text.getText())) return view;
        if (label.equals(view.getContentDescription())) return view;
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                View found = find(group.getChildAt(index), label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
