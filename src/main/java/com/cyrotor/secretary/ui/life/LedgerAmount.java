/*
 * Parses and formats money amounts in cents for a ledger input that accepts addition and
 * subtraction. evaluate cleans an expression and sums its terms as cents with exact arithmetic.
 * cents requires that total to be positive. appendOperator folds the current expression into one
 * formatted number before adding a new operator. format renders cents as a plain decimal.
 */
package com.cyrotor.secretary.ui.life;

import java.math.BigDecimal;

final class LedgerAmount {
    private LedgerAmount() { }

    static String format(long cents) {
        // Uses scale 2 and drops trailing zeros: 1250 becomes "12.5" and 100 becomes "1".
        return BigDecimal.valueOf(cents, 2).stripTrailingZeros().toPlainString();
    }

    static boolean hasOperation(String expression) {
        // Searches from index 1 so a leading sign does not count: "-5" gives false and "5-2" gives
        // true.
        return expression.indexOf('+', 1) >= 0 || expression.indexOf('-', 1) >= 0 || expression.indexOf('−', 1) >= 0;
    }

    static String appendOperator(String expression, String operator) {
        String value = expression.trim();
        // An empty string or a lone sign has nothing to evaluate, so it comes back unchanged.
        if (value.isEmpty() || value.equals("-") || value.equals("−")) {
            return value;
        }
        char last = value.charAt(value.length() - 1);
        if (last == '+' || last == '-' || last == '−') {
            return value.substring(0, value.length() - 1) + operator;
        }
        // Collapses the expression to its value first: "3+4.5" with "+" becomes "7.5+".
        return format(evaluate(value)) + operator;
    }

    static long cents(String expression) {
        long total = evaluate(expression);
        if (total <= 0) {
            throw new IllegalArgumentException("amount must be positive");
        }
        return total;
    }

    static long evaluate(String expression) {
        // Trace: "1.5+-2" becomes "1.5-2", because each run of operators keeps its last one. A
        // trailing operator is dropped, so the sum is 150 - 200 = -50.
        String raw = expression.trim().replace('−', '-');
        StringBuilder normalized = new StringBuilder();
        for (char character : raw.toCharArray()) {
            if ((character == '+' || character == '-') && normalized.length() > 0
                    && (normalized.charAt(normalized.length() - 1) == '+'
                    || normalized.charAt(normalized.length() - 1) == '-')) {
                normalized.setCharAt(normalized.length() - 1, character);
            } else {
                normalized.append(character);
            }
        }
        if (normalized.length() > 0) {
            char last = normalized.charAt(normalized.length() - 1);
            if (last == '+' || last == '-') {
                normalized.setLength(normalized.length() - 1);
            }
        }
        String value = normalized.toString();
        long total = 0;
        int sign = value.startsWith("-") ? -1 : 1;
        int start = value.startsWith("-") ? 1 : 0;
        // Running up to length inclusive treats the end as a final separator, so the last term is
        // summed.
        for (int index = start; index <= value.length(); index++) {
            if (index < value.length() && value.charAt(index) != '+' && value.charAt(index) != '-') {
                continue;
            }
            String term = value.substring(start, index).trim();
            // Each term needs digits with at most two decimals, or a leading dot with one or two
            // digits. "1." and ".5" pass, while an empty term, as in "" or "-", throws.
            if (!term.matches("(?:[0-9]+(?:\\.[0-9]{0,2})?|\\.[0-9]{1,2})")) {
                throw new IllegalArgumentException("incomplete or invalid amount");
            }
            BigDecimal cents = new BigDecimal(term).movePointRight(2);
            // addExact and longValueExact throw ArithmeticException instead of wrapping when the
            // total overflows a long.
            total = Math.addExact(total, (sign == 1 ? cents : cents.negate()).longValueExact());
            if (index < value.length()) {
                sign = value.charAt(index) == '+' ? 1 : -1;
                start = index + 1;
            }
        }
        return total;
    }
}
