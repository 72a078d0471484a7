// Host stand-in only: evaluates the small select expressions the project's queries use.
package kd.bos.devhost;

// Expressions: field paths, numbers, 'text', + - * /, parentheses, and sum/count/max/min/avg over a group of rows.

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public final class Expr {
    private final String text;
    private int pos;
    private final List<Function<String, Object>> group;

    private Expr(String text, List<Function<String, Object>> group) {
        this.text = text;
        this.group = group;
    }

    /** True when the text is more than a plain field path. */
    public static boolean isExpression(String text) {
        return !text.trim().matches("[A-Za-z_][A-Za-z0-9_.]*");
    }

    public static boolean isAggregate(String text) {
        return text.toLowerCase().matches(".*\\b(sum|count|max|min|avg)\\s*\\(.*");
    }

    /** Evaluates the expression on one row, whose field values the resolver gives. */
    public static Object eval(String text, Function<String, Object> row) {
        return new Expr(text, Collections.singletonList(row)).parse();
    }

    /** Evaluates the expression on a group of rows: aggregates run over all, plain fields take the first row. */
    public static Object evalGroup(String text, List<Function<String, Object>> rows) {
        return new Expr(text, rows).parse();
    }

    private Object parse() {
        Object v = sum();
        skip();
        if (pos < text.length()) {
            throw new IllegalArgumentException("cannot read expression: " + text);
        }
        return v;
    }

    private Object sum() {
        Object left = product();
        while (true) {
            skip();
            if (peek('+') || peek('-')) {
                char op = text.charAt(pos++);
                Object right = product();
                left = arith(left, right, op);
            } else {
                return left;
            }
        }
    }

    private Object product() {
        Object left = unary();
        while (true) {
            skip();
            if (peek('*') || peek('/')) {
                char op = text.charAt(pos++);
                Object right = unary();
                left = arith(left, right, op);
            } else {
                return left;
            }
        }
    }

    private Object unary() {
        skip();
        if (peek('-')) {
            pos++;
            return arith(BigDecimal.ZERO, unary(), '-');
        }
        return atom();
    }

    private Object atom() {
        skip();
        if (peek('(')) {
            pos++;
            Object v = sum();
            expect(')');
            return v;
        }
        if (peek('\'')) {
            int end = text.indexOf('\'', pos + 1);
            String s = text.substring(pos + 1, end);
            pos = end + 1;
            return s;
        }
        int start = pos;
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_' || text.charAt(pos) == '.')) {
            pos++;
        }
        String word = text.substring(start, pos);
        if (word.isEmpty()) {
            throw new IllegalArgumentException("cannot read expression: " + text);
        }
        if (word.matches("\\d+(\\.\\d+)?")) {
            return new BigDecimal(word);
        }
        skip();
        if (peek('(')) {
            pos++;
            int argStart = pos;
            int depth = 1;
            while (depth > 0) {
                char c = text.charAt(pos++);
                depth += c == '(' ? 1 : (c == ')' ? -1 : 0);
            }
            return aggregate(word.toLowerCase(), text.substring(argStart, pos - 1));
        }
        return group.isEmpty() ? null : group.get(0).apply(word);
    }

    private Object aggregate(String function, String argument) {
        BigDecimal total = null;
        int count = 0;
        for (Function<String, Object> row : group) {
            Object v = new Expr(argument, Collections.singletonList(row)).parse();
            if (v == null) {
                continue;
            }
            count++;
            BigDecimal n = number(v);
            if (total == null) {
                total = n;
            } else if ("max".equals(function)) {
                total = total.max(n);
            } else if ("min".equals(function)) {
                total = total.min(n);
            } else {
                total = total.add(n);
            }
        }
        switch (function) {
            case "count":
                return count;
            case "avg":
                return count == 0 ? null : total.divide(BigDecimal.valueOf(count), 10, RoundingMode.HALF_UP);
            default:
                return "sum".equals(function) && total == null ? BigDecimal.ZERO : total;
        }
    }

    private static Object arith(Object a, Object b, char op) {
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        switch (op) {
            case '+':
                return x.add(y);
            case '-':
                return x.subtract(y);
            case '*':
                return x.multiply(y);
            default:
                return y.signum() == 0 ? null : x.divide(y, 10, RoundingMode.HALF_UP);
        }
    }

    private static BigDecimal number(Object v) {
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    private void skip() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private boolean peek(char c) {
        return pos < text.length() && text.charAt(pos) == c;
    }

    private void expect(char c) {
        skip();
        if (!peek(c)) {
            throw new IllegalArgumentException("expected " + c + " in " + text);
        }
        pos++;
    }
}
