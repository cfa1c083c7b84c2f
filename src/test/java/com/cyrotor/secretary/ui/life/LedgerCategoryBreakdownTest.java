/*
 * Tests a breakdown built from net cents per category for a pie chart. Positive totals become
 * wedges sorted by size, negative totals become credits, and zero or null totals are dropped.
 * Blank and null category names merge under the fallback label. categoryAt maps an angle to the
 * wedge found there, walking clockwise from twelve o'clock.
 */
package com.cyrotor.secretary.ui.life;

import static org.junit.Assert.*;

import com.cyrotor.secretary.ui.life.LedgerCategoryBreakdown.Item;

import java.util.*;

import org.junit.Test;

public class LedgerCategoryBreakdownTest {
    static LedgerCategoryBreakdown of() {
        Map<String, Long> net = new HashMap<>();
        net.put("食", 3000L); net.put("行", 6000L); net.put("", 500L); net.put(null, 500L);
        net.put("衣", 1000L); net.put("退", -3000L); net.put("零", 0L); net.put("空", null);
        return LedgerCategoryBreakdown.fromNet(net, "其他");
    }

    @Test
    public void netTotalsSplitIntoSortedWedgesAndCredits() {
        LedgerCategoryBreakdown b = of();
        // The blank and null keys merge into "其他" with 500 + 500 = 1000 cents. The zero and null
        // totals leave no wedge.
        assertEquals(List.of(new Item("行", 6000), new Item("食", 3000), new Item("其他", 1000),
                new Item("衣", 1000)), b.items());
        assertEquals(List.of(new Item("退", -3000)), b.credits());
        // 6000 + 3000 + 1000 + 1000 = 11000. Subtracting the 3000 credit gives a net expense of
        // 8000.
        assertEquals(11000, b.positiveTotal());
        assertEquals(8000, b.netExpense());
    }

    @Test
    public void categoryAtWalksClockwiseFromTwelve() {
        LedgerCategoryBreakdown b = of();
        // The first wedge spans 0 to 6000/11000 × 360 ≈ 196.4°, and the second spans up to ≈
        // 294.5°. -90 wraps to 270, which falls in the second wedge.
        assertEquals("食", b.categoryAt(-90).category());
        // The last wedge covers ≈ 327.3° up to 360.
        assertEquals("衣", b.categoryAt(359.99).category());
        assertNull(b.categoryAt(Double.NaN));
        assertNull(LedgerCategoryBreakdown.fromNet(null, "其他").categoryAt(10));
    }
}
