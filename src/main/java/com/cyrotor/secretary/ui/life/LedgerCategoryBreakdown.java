package com.cyrotor.secretary.ui.life;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Category allocation derived from net category totals.
 *
 * <p>Positive net balances form the pie and are sorted by two-decimal yuan cents. Negative balances
 * represent refund/correction credits and are intentionally excluded from the pie denominator: a
 * pie cannot safely subtract credits from debits to create visual wedges. Callers render them as an
 * explicit adjustment line instead.
 */
public record LedgerCategoryBreakdown(List<Item> items, List<Item> credits, long positiveTotal, long netExpense) {
    public record Item(String category, long cents) {}

    public LedgerCategoryBreakdown {
        // Defensive copies keep the record immutable; List.copyOf also rejects null elements, so
        // both lists are null-free.
        items = List.copyOf(items);
        credits = List.copyOf(credits);
    }

    public static LedgerCategoryBreakdown fromNet(Map<String, Long> byCategory, String uncategorized) {
        Map<String, Long> merged = new LinkedHashMap<>();
        if (byCategory != null) {
            for (var entry : byCategory.entrySet()) {
                // Null and zero amounts are dropped here, so neither the pie nor the credit list
                // ever holds a zero-cent item.
                if (entry.getValue() == null || entry.getValue() == 0) continue;
                String category = entry.getKey() == null || entry.getKey().isBlank() ? uncategorized : entry.getKey();
                // Null or blank names fold into the uncategorized bucket; addExact throws
                // ArithmeticException rather than wrapping on overflow.
                merged.merge(category, entry.getValue(), Math::addExact);
            }
        }
        // Largest first, then by name on ties, so the ring, legend and categoryAt all walk the
        // same deterministic order.
        List<Item> positive = merged.entrySet().stream()
                .filter(e -> e.getValue() > 0)
                .map(e -> new Item(e.getKey(), e.getValue()))
                .sorted(Comparator.comparingLong(Item::cents).reversed()
                        .thenComparing(Item::category))
                .toList();
        List<Item> negative = merged.entrySet().stream()
                .filter(e -> e.getValue() < 0)
                .map(e -> new Item(e.getKey(), e.getValue()))
                .sorted(Comparator.comparingLong((Item i) -> Math.abs(i.cents()))
                        .reversed().thenComparing(Item::category))
                .toList();
        long total = positive.stream().mapToLong(Item::cents).reduce(0L, Math::addExact);
        long credits = negative.stream().mapToLong(Item::cents).reduce(0L, Math::addExact);
        // Net expense adds the negative credits back, e.g. 12000 debits with -3000 credits gives
        // 9000.
        return new LedgerCategoryBreakdown(positive, negative, total, Math.addExact(total, credits));
    }

    /** Semantic category under a clockwise angle measured from twelve o'clock. */
    public Item categoryAt(double clockwiseDegrees) {
        if (positiveTotal == 0 || items.isEmpty() || !Double.isFinite(clockwiseDegrees)) return null;
        // Java's % keeps the dividend's sign, so -90 becomes -90 % 360 = -90, plus 360 is 270,
        // giving 0.75 of a turn.
        double normalized = (((clockwiseDegrees % 360) + 360) % 360) / 360;
        double targetCents = normalized * positiveTotal;
        long cumulative = 0;
        for (Item item : items) {
            cumulative += item.cents();
            // With 6000, 3000 and 1000 cents (total 10000), 0.75 targets 7500, which falls inside
            // the second item's 6000–9000 span.
            if (targetCents < cumulative) return item;
        }
        // Reached only if floating-point rounding pushes the target to the very end of the total.
        return items.get(items.size() - 1);
    }

    public double share(Item item) {
        return positiveTotal == 0 || item == null || item.cents() <= 0
                ? 0
                : item.cents() / (double) positiveTotal;
    }
}
