// Stand-in for the host platform's data set expressions (kd.bos): the SQL-like conditions and values callers pass.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.devhost.MemoryStore;

/**
 * Parses "a = 'x' and (b > 0 or c is null)", "id not in idSet", "x like '%y%'", "amount * 2",
 * "to_date('2024-01-01','yyyy-MM-dd')". A name is a column of the row, else a parameter, else
 * taken as a bare text value (so a filter printed without quotes still compares).
 */
final class Expr {
    interface Node {
        Object eval(Row row);
    }

    private final List<String> tokens;
    private final RowMeta meta;
    private final Map<String, Object> params;
    private int pos;

    private Expr(String text, RowMeta meta, Map<String, Object> params) {
        this.tokens = tokenize(text);
        this.meta = meta;
        this.params = params == null ? Collections.<String, Object>emptyMap() : params;
    }

    static Node parse(String text, RowMeta meta, Map<String, Object> params) {
        Expr p = new Expr(text, meta, params);
        Node node = p.or();
        if (p.pos < p.tokens.size()) {
            throw new IllegalArgumentException("Cannot read expression at '" + p.tokens.get(p.pos) + "': " + text);
        }
        return node;
    }

    static boolean isTrue(Object v) {
        return v instanceof Boolean ? (Boolean) v : v != null && "true".equalsIgnoreCase(v.toString());
    }

    private static List<String> tokenize(String s) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder("'");
                i++;
                while (i < s.length()) {
                    if (s.charAt(i) == '\'') {
                        if (i + 1 < s.length() && s.charAt(i + 1) == '\'') {
                            sb.append('\'');
                            i += 2;
                            continue;
                        }
                        i++;
                        break;
                    }
                    sb.append(s.charAt(i++));
                }
                out.add(sb.toString());
            } else if (Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '$') {
                int start = i;
                while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || "_.$".indexOf(s.charAt(i)) >= 0)) {
                    i++;
                }
                out.add(s.substring(start, i));
            } else if ("<>!=".indexOf(c) >= 0) {
                int start = i;
                i++;
                if (i < s.length() && (s.charAt(i) == '=' || (c == '<' && s.charAt(i) == '>'))) {
                    i++;
                }
                out.add(s.substring(start, i));
            } else {
                out.add(String.valueOf(c));
                i++;
            }
        }
        return out;
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private boolean accept(String word) {
        if (peek().equalsIgnoreCase(word) && !peek().startsWith("'")) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String word) {
        if (!accept(word)) {
            throw new IllegalArgumentException("Expected '" + word + "' at '" + peek() + "' in " + tokens);
        }
    }

    private Node or() {
        Node left = and();
        while (accept("or")) {
            Node a = left;
            Node b = and();
            left = r -> isTrue(a.eval(r)) || isTrue(b.eval(r));
        }
        return left;
    }

    private Node and() {
        Node left = not();
        while (accept("and")) {
            Node a = left;
            Node b = not();
            left = r -> isTrue(a.eval(r)) && isTrue(b.eval(r));
        }
        return left;
    }

    private Node not() {
        if (accept("not")) {
            Node inner = not();
            return r -> !isTrue(inner.eval(r));
        }
        return comparison();
    }

    private Node comparison() {
        Node left = additive();
        String op = peek().toLowerCase();
        if (Arrays.asList("=", "==", "!=", "<>", ">", ">=", "<", "<=").contains(op)) {
            pos++;
            Node right = additive();
            return r -> compare(op, left.eval(r), right.eval(r));
        }
        if (accept("is")) {
            boolean negate = accept("not");
            expect("null");
            return r -> {
                Object v = left.eval(r);
                return negate == (v != null);
            };
        }
        boolean negate = accept("not");
        if (accept("in")) {
            Node list = inList();
            return r -> {
                Object v = left.eval(r);
                return v != null && negate != contains(list.eval(r), v);
            };
        }
        if (accept("like")) {
            Node pattern = additive();
            return r -> {
                Object v = left.eval(r);
                Object p = pattern.eval(r);
                return v != null && p != null && negate != MemoryStore.like(v.toString(), p.toString());
            };
        }
        if (accept("between")) {
            Node low = additive();
            expect("and");
            Node high = additive();
            return r -> {
                Object v = left.eval(r);
                boolean in = v != null && compare(">=", v, low.eval(r)) && compare("<=", v, high.eval(r));
                return v != null && negate != in;
            };
        }
        if (negate) {
            throw new IllegalArgumentException("Expected in/like/between after not in " + tokens);
        }
        return left;
    }

    private Node inList() {
        if (accept("(") || accept("[")) {
            List<Node> items = new ArrayList<>();
            if (!accept(")") && !accept("]")) {
                do {
                    items.add(additive());
                } while (accept(","));
                if (!accept(")")) {
                    expect("]");
                }
            }
            return r -> {
                List<Object> values = new ArrayList<>();
                for (Node n : items) {
                    values.add(n.eval(r));
                }
                return values;
            };
        }
        return primary();
    }

    private Node additive() {
        Node left = multiplicative();
        while (peek().equals("+") || peek().equals("-")) {
            String op = tokens.get(pos++);
            Node a = left;
            Node b = multiplicative();
            left = r -> {
                BigDecimal x = number(a.eval(r));
                BigDecimal y = number(b.eval(r));
                if (x == null || y == null) {
                    return null;
                }
                return "+".equals(op) ? x.add(y) : x.subtract(y);
            };
        }
        return left;
    }

    private Node multiplicative() {
        Node left = unary();
        while (peek().equals("*") || peek().equals("/")) {
            String op = tokens.get(pos++);
            Node a = left;
            Node b = unary();
            left = r -> {
                BigDecimal x = number(a.eval(r));
                BigDecimal y = number(b.eval(r));
                if (x == null || y == null || ("/".equals(op) && y.signum() == 0)) {
                    return null;
                }
                return "*".equals(op) ? x.multiply(y) : x.divide(y, MathContext.DECIMAL64);
            };
        }
        return left;
    }

    private Node unary() {
        if (accept("-")) {
            Node inner = unary();
            return r -> {
                BigDecimal x = number(inner.eval(r));
                return x == null ? null : x.negate();
            };
        }
        return primary();
    }

    private Node primary() {
        String t = peek();
        if (t.isEmpty()) {
            throw new IllegalArgumentException("Expression ends early: " + tokens);
        }
        pos++;
        if (t.startsWith("'")) {
            String text = t.substring(1);
            return r -> text;
        }
        if ("(".equals(t)) {
            Node inner = or();
            expect(")");
            return inner;
        }
        if (t.matches("\\d+")) {
            Long value = t.length() < 19 ? Long.valueOf(t) : null;
            BigDecimal big = new BigDecimal(t);
            return r -> value != null ? value : big;
        }
        if (t.matches("\\d*\\.\\d+")) {
            BigDecimal value = new BigDecimal(t);
            return r -> value;
        }
        if ("null".equalsIgnoreCase(t)) {
            return r -> null;
        }
        if ("true".equalsIgnoreCase(t) || "false".equalsIgnoreCase(t)) {
            Boolean value = Boolean.valueOf(t);
            return r -> value;
        }
        if ("(".equals(peek())) {
            return function(t);
        }
        int index = meta.getFieldIndex(t);
        if (index >= 0) {
            return r -> r.values()[index];
        }
        if (params.containsKey(t)) {
            Object value = params.get(t);
            return r -> value;
        }
        // A name that is neither a column nor a parameter evaluates to its own text in this stub,
        // whereas the platform's expression engine rejects an unknown field.
        return r -> t;
    }

    private Node function(String name) {
        expect("(");
        List<Node> args = new ArrayList<>();
        if (!accept(")")) {
            do {
                args.add(or());
            } while (accept(","));
            expect(")");
        }
        switch (name.toLowerCase()) {
            case "to_date":
                return r -> toDate(args.get(0).eval(r), args.size() > 1 ? args.get(1).eval(r) : null);
            case "isnull":
            case "ifnull":
            case "coalesce":
            case "nvl":
                return r -> {
                    for (Node n : args) {
                        Object v = n.eval(r);
                        if (v != null) {
                            return v;
                        }
                    }
                    return null;
                };
            case "abs":
                return r -> {
                    BigDecimal x = number(args.get(0).eval(r));
                    return x == null ? null : x.abs();
                };
            default:
                throw new IllegalArgumentException("Unknown function " + name + " in " + tokens);
        }
    }

    private static Object toDate(Object value, Object format) {
        if (value == null) {
            return null;
        }
        if (format != null) {
            String f = format.toString().replace("YYYY", "yyyy").replace("DD", "dd").replace("mm", "MM")
                    .replace("hh24", "HH").replace("HH24", "HH").replace("mi", "mm").replace("MI", "mm");
            try {
                return new SimpleDateFormat(f).parse(value.toString());
            } catch (ParseException e) {
                throw new IllegalArgumentException("Bad date " + value + " for " + format, e);
            }
        }
        return MemoryStore.toDate(value);
    }

    private static BigDecimal number(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    /** SQL comparison: anything compared with null is false. */
    static boolean compare(String op, Object a, Object b) {
        if (a == null || b == null) {
            return false;
        }
        int c = MemoryStore.compare(a, b);
        switch (op) {
            case "!=":
            case "<>":
                return c != 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            default:
                return c == 0;
        }
    }

    private static boolean contains(Object list, Object v) {
        Collection<?> items;
        if (list instanceof Collection) {
            items = (Collection<?>) list;
        } else if (list instanceof Object[]) {
            items = Arrays.asList((Object[]) list);
        } else if (list instanceof long[]) {
            List<Object> l = new ArrayList<>();
            for (long x : (long[]) list) {
                l.add(x);
            }
            items = l;
        } else if (list instanceof Map) {
            items = ((Map<?, ?>) list).keySet();
        } else {
            items = Collections.singletonList(list);
        }
        for (Object item : items) {
            if (item != null && MemoryStore.compare(v, item) == 0) {
                return true;
            }
        }
        return false;
    }
}
