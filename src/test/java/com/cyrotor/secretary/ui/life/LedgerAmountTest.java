/*
 * Tests ledger amount parsing: yuan terms joined by plus and minus signs are evaluated into cents,
 * and totals are formatted back into text. Both '-' and '−' act as minus.
 */
package com.cyrotor.secretary.ui.life;

import static com.cyrotor.secretary.ui.life.LedgerAmount.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class LedgerAmountTest {
    @Test
    public void formatDropsTrailingZeroDecimals() {
        // 1250 cents is 12.50 yuan and shown as 12.5, and 100 cents is shown as 1.
        assertEquals("12.5", format(1250));
        assertEquals("1", format(100));
    }

    @Test
    public void aLeadingSignIsNoOperation() {
        // A minus sign at the start only makes the number negative, so no operation is found.
        assertFalse(hasOperation("-5"));
        assertTrue(hasOperation("5−3"));
    }

    @Test
    public void evaluateCollapsesOperatorRunsAndDropsATrailingOne() {
        // In a run of operators the last one counts: 5+-3 is read as 5-3 = 2 yuan, which is 200
        // cents.
        assertEquals(200, evaluate("5+-3"));
        // -1.25 - 0.25 = -1.50 yuan, which is -150 cents. The bare ".25" is accepted and the
        // trailing + is dropped.
        assertEquals(-150, evaluate("-1.25−.25+"));
        assertEquals(850, evaluate("5.+3.5"));
    }

    @Test
    public void evaluateRefusesMalformedTermsAndOverflow() {
        // Each is refused: an empty string, a leading plus, a third decimal place, a doubled
        // point, and a letter.
        for (String bad : new String[]{"", "+5", "1.255", "1..2", "a"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> evaluate(bad));
        }
        // 92233720368547758 yuan is 9223372036854775800 cents, which fits in a long. Adding 100
        // cents passes Long.MAX_VALUE and overflows.
        assertThrows(ArithmeticException.class, () -> evaluate("92233720368547758+1"));
    }

    @Test
    public void centsRefusesZeroAndNegativeTotals() {
        assertEquals(1, cents(".01"));
        // 3-3 totals 0, and cents accepts only positive totals.
        assertThrows(IllegalArgumentException.class, () -> cents("3-3"));
    }
}
