// Stand-in for the host platform's formula engine (kd.bos): evaluates a small spreadsheet-style formula over named values.
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Understands numbers, 'text' and "text", TRUE/FALSE, names (dotted paths) read from the context,
 * + - * / and &amp; (join), = == &lt;&gt; != &gt; &lt; &gt;= &lt;=, and/or/not (also &amp;&amp; || !), parentheses,
 * and the functions AND, OR, NOT, IF.
 */
public class FormulaEngine {
    private final String text;
    private final Map<String, Object> ctx;
    private int pos;

    private FormulaEngine(String text, Map<String, Object> ctx) {
        this.text = text.trim().startsWith("=") ? text.trim().substring(1) : text;
        this.ctx = ctx;
    }

    public static Object execExcelFormula(String formula, Map<String, Object> context, Object functions) {
        FormulaEngine engine = new FormulaEngine(formula, context);
        Object v = engine.or();
        engine.skip();
        if (engine.pos < engine.text.length()) {
            throw new IllegalArgumentException("cannot read formula: " + formula);
        }
        return v;
    }

    private Object or() {
        Object left = and();
        while (word("or") || symbol("||")) {
            Object right = and();
            left = truth(left) || truth(right);
        }
        return left;
    }

    private Object and() {
        Object left = not();
        while (word("and") || symbol("&&")) {
            Object right = not();
            left = truth(left) && truth(right);
        }
        return left;
    }

    private Object not() {
        if (word("not") || (!lookAhead("!=") && symbol("!"))) {
            return !truth(not());
        }
        return compare();
    }

    private Object compare() {
        Object left = add();
        for (String op : new String[] {">=", "<=", "<>", "!=", "==", "=", ">", "<"}) {
            if (symbol(op)) {
                Object right = add();
                int c = compareValues(left, right);
                switch (op) {
                    case ">=": return c != Integer.MIN_VALUE && c >= 0;
                    case "<=": return c != Integer.MIN_VALUE && c <= 0;
                    case ">": return c != Integer.MIN_VALUE && c > 0;
                    case "<": return c != Integer.MIN_VALUE && c < 0;
                    case "<>":
                    case "!=": return c != 0;
                    default: return c == 0;
                }
            }
        }
        return left;
    }

    private Object add() {
        Object left = multiply();
        while (true) {
            if (symbol("+")) {
                left = number(left).add(number(multiply()));
            } else if (symbol("-")) {
                left = number(left).subtract(number(multiply()));
            } else if (!lookAhead("&&") && symbol("&")) {
                Object right = multiply();
                left = (left == null ? "" : left.toString()) + (right == null ? "" : right.toString());
            } else {
                return left;
            }
        }
    }

    private Object multiply() {
        Object left = unary();
        while (true) {
            if (symbol("*")) {
                left = number(left).multiply(number(unary()));
            } else if (symbol("/")) {
                left = number(left).divide(number(unary()), 10, RoundingMode.HALF_UP);
            } else {
                return left;
            }
        }
    }

    private Object unary() {
        if (symbol("-")) {
            return number(unary()).negate();
        }
        return primary();
    }

    private Object primary() {
        skip();
        if (pos >= text.length()) {
            throw new IllegalArgumentException("formula ends early: " + text);
        }
        char c = text.charAt(pos);
        if (c == '(') {
            pos++;
            Object v = or();
            expect(')');
            return v;
        }
        if (c == '\'' || c == '"') {
            int end = text.indexOf(c, pos + 1);
            if (end < 0) {
                throw new IllegalArgumentException("unclosed text in formula: " + text);
            }
            String s = text.substring(pos + 1, end);
            pos = end + 1;
            return s;
        }
        if (Character.isDigit(c) || c == '.') {
            int start = pos;
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            return new BigDecimal(text.substring(start, pos));
        }
        if (Character.isLetter(c) || c == '_') {
            int start = pos;
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_' || text.charAt(pos) == '.')) {
                pos++;
            }
            String name = text.substring(start, pos);
            skip();
            if (pos < text.length() && text.charAt(pos) == '(') {
                pos++;
                return call(name.toUpperCase(), arguments());
            }
            if ("true".equalsIgnoreCase(name)) {
                return Boolean.TRUE;
            }
            if ("false".equalsIgnoreCase(name)) {
                return Boolean.FALSE;
            }
            if ("null".equalsIgnoreCase(name)) {
                return null;
            }
            return ctx == null ? null : ctx.get(name);
        }
        throw new IllegalArgumentException("cannot read formula at " + pos + ": " + text);
    }

    private List<Object> arguments() {
        List<Object> args = new ArrayList<>();
        skip();
        if (pos < text.length() && text.charAt(pos) == ')') {
            pos++;
            return args;
        }
        while (true) {
            args.add(or());
            skip();
            if (pos < text.length() && text.charAt(pos) == ',') {
                pos++;
            } else {
                expect(')');
                return args;
            }
        }
    }

    private static Object call(String name, List<Object> args) {
        switch (name) {
            case "AND":
                return args.stream().allMatch(FormulaEngine::truth);
            case "OR":
                return args.stream().anyMatch(FormulaEngine::truth);
            case "NOT":
                return !truth(args.get(0));
            case "IF":
                return truth(args.get(0)) ? args.get(1) : (args.size() > 2 ? args.get(2) : Boolean.FALSE);
            default:
                throw new IllegalArgumentException("unknown formula function: " + name);
        }
    }

    private static boolean truth(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).signum() != 0;
        }
        return v != null && "true".equalsIgnoreCase(v.toString());
    }

    private static BigDecimal number(Object v) {
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    /** Numbers compare by value, other values by text; MIN_VALUE when one side is null and the other not. */
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : Integer.MIN_VALUE;
        }
        try {
            return number(a).compareTo(number(b));
        } catch (NumberFormatException e) {
            return a.toString().compareTo(b.toString());
        }
    }

    private void skip() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private boolean lookAhead(String s) {
        skip();
        return text.startsWith(s, pos);
    }

    private boolean symbol(String s) {
        if (lookAhead(s)) {
            pos += s.length();
            return true;
        }
        return false;
    }

    private boolean word(String w) {
        skip();
        int end = pos + w.length();
        if (text.regionMatches(true, pos, w, 0, w.length())
                && (end >= text.length() || !Character.isLetterOrDigit(text.charAt(end)))) {
            pos = end;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        skip();
        if (pos >= text.length() || text.charAt(pos) != c) {
            throw new IllegalArgumentException("expected '" + c + "' in formula: " + text);
        }
        pos++;
    }
}
