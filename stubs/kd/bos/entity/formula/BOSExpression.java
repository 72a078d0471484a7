// Stand-in for the host platform's expression (kd.bos): the text of a formula and the variables it reads.
package kd.bos.entity.formula;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class BOSExpression {
    private static final Set<String> WORDS = new HashSet<>(Arrays.asList("true", "false", "and", "or", "not", "null"));
    private final String expr;

    public BOSExpression(String expr) {
        this.expr = expr;
    }

    public String getExpr() {
        return expr;
    }

    /** The names (dotted paths allowed) the text reads: words outside quotes that are not function calls or keywords. */
    public Set<String> getVars() {
        Set<String> vars = new LinkedHashSet<>();
        if (expr == null) {
            return vars;
        }
        int i = 0;
        int n = expr.length();
        while (i < n) {
            char c = expr.charAt(i);
            if (c == '\'' || c == '"') {
                int end = expr.indexOf(c, i + 1);
                i = end < 0 ? n : end + 1;
            } else if (Character.isLetter(c) || c == '_') {
                int start = i;
                while (i < n && (Character.isLetterOrDigit(expr.charAt(i)) || expr.charAt(i) == '_' || expr.charAt(i) == '.')) {
                    i++;
                }
                String word = expr.substring(start, i);
                int j = i;
                while (j < n && Character.isWhitespace(expr.charAt(j))) {
                    j++;
                }
                boolean call = j < n && expr.charAt(j) == '(';
                if (!call && !WORDS.contains(word.toLowerCase())) {
                    vars.add(word);
                }
            } else if (Character.isDigit(c)) {
                while (i < n && (Character.isLetterOrDigit(expr.charAt(i)) || expr.charAt(i) == '.')) {
                    i++;
                }
            } else {
                i++;
            }
        }
        return vars;
    }

    @Override
    public String toString() {
        return expr;
    }
}
