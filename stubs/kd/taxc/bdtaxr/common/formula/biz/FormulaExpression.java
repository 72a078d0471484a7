// Support class of the shared tax library's formula service stand-in (kd.taxc.bdtaxr): evaluates one cell formula.
package kd.taxc.bdtaxr.common.formula.biz;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

/**
 * Evaluates a formula over report cells: numbers, cell keys ("table#row#field"), + - * /, parentheses
 * and one optional comparison (&gt;= &lt;= == != &gt; &lt;). A missing or non-numeric cell counts as 0.
 * Arithmetic gives a number; a comparison gives 1 (true) or 0 (false).
 */
public final class FormulaExpression {
    private final String text;
    private final Map<String, String> cells;
    private int pos;

    private FormulaExpression(String text, Map<String, String> cells) {
        this.text = text;
        this.cells = cells;
    }

    public static BigDecimal evaluate(String formula, Map<String, String> cells) {
        FormulaExpression e = new FormulaExpression(formula == null ? "" : formula.trim(), cells);
        BigDecimal value = e.comparison();
        e.skipSpaces();
        if (e.pos < e.text.length()) {
            throw new IllegalArgumentException("Bad formula at " + e.pos + ": " + formula);
        }
        return value;
    }

    public static boolean isTrue(String formula, Map<String, String> cells) {
        return evaluate(formula, cells).signum() != 0;
    }

    private BigDecimal comparison() {
        BigDecimal left = sum();
        skipSpaces();
        for (String op : new String[]{">=", "<=", "==", "!=", ">", "<", "="}) {
            if (text.startsWith(op, pos)) {
                pos += op.length();
                int c = left.compareTo(sum());
                boolean r;
                switch (op) {
                    case ">=": r = c >= 0; break;
                    case "<=": r = c <= 0; break;
                    case "!=": r = c != 0; break;
                    case ">": r = c > 0; break;
                    case "<": r = c < 0; break;
                    default: r = c == 0;
                }
                return r ? BigDecimal.ONE : BigDecimal.ZERO;
            }
        }
        return left;
    }

    private BigDecimal sum() {
        BigDecimal value = product();
        while (true) {
            skipSpaces();
            if (peek('+')) {
                pos++;
                value = value.add(product());
            } else if (peek('-')) {
                pos++;
                value = value.subtract(product());
            } else {
                return value;
            }
        }
    }

    private BigDecimal product() {
        BigDecimal value = factor();
        while (true) {
            skipSpaces();
            if (peek('*')) {
                pos++;
                value = value.multiply(factor());
            } else if (peek('/')) {
                pos++;
                BigDecimal d = factor();
                value = d.signum() == 0 ? BigDecimal.ZERO : value.divide(d, 10, RoundingMode.HALF_UP).stripTrailingZeros();
            } else {
                return value;
            }
        }
    }

    private BigDecimal factor() {
        skipSpaces();
        if (peek('-')) {
            pos++;
            return factor().negate();
        }
        if (peek('(')) {
            pos++;
            BigDecimal value = comparison();
            skipSpaces();
            if (!peek(')')) {
                throw new IllegalArgumentException("Missing ) in formula: " + text);
            }
            pos++;
            return value;
        }
        int start = pos;
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "_#.".indexOf(text.charAt(pos)) >= 0)) {
            pos++;
        }
        String token = text.substring(start, pos);
        if (token.isEmpty()) {
            throw new IllegalArgumentException("Bad formula at " + start + ": " + text);
        }
        if (token.indexOf('#') < 0) {
            return new BigDecimal(token);
        }
        return toNumber(cells.get(token));
    }

    public static BigDecimal toNumber(String value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        String v = value.trim();
        if (v.endsWith("%")) {
            v = v.substring(0, v.length() - 1);
        }
        try {
            return v.isEmpty() ? BigDecimal.ZERO : new BigDecimal(v);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    private boolean peek(char c) {
        return pos < text.length() && text.charAt(pos) == c;
    }

    private void skipSpaces() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }
}
