// Stand-in for the shared tax library's decimal arithmetic helper (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.util.number;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

/** Arithmetic on values of any numeric kind (numbers, numeric text); null or blank counts as 0. */
public class BigDecimalUtil {

    /** The value as a BigDecimal: numbers and numeric text (commas ignored); null, blank or non-numeric text gives 0. */
    public static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String text = value.toString().trim().replace(",", "");
        if (text.isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    public static BigDecimal addObject(Object a, Object b) {
        return toBigDecimal(a).add(toBigDecimal(b));
    }

    public static BigDecimal subtractObject(Object a, Object b) {
        return toBigDecimal(a).subtract(toBigDecimal(b));
    }

    /** a - b rounded half-up to the scale. */
    public static BigDecimal subtractObject(Object a, Object b, int scale) {
        return subtractObject(a, b).setScale(scale, RoundingMode.HALF_UP);
    }

    public static BigDecimal multiplyObject(Object a, Object b) {
        return toBigDecimal(a).multiply(toBigDecimal(b));
    }

    /** a * b rounded half-up to the scale. */
    public static BigDecimal multiplyObject(Object a, Object b, int scale) {
        return multiplyObject(a, b).setScale(scale, RoundingMode.HALF_UP);
    }

    /** a * b rounded to the scale with the rounding mode given by its number (4 = half-up). */
    public static BigDecimal multiplyObject(Object a, Object b, int scale, int roundingMode) {
        return multiplyObject(a, b).setScale(scale, RoundingMode.valueOf(roundingMode));
    }

    /** a / b rounded half-up to the scale; a zero divisor gives 0. */
    public static BigDecimal divideObject(Object a, Object b, int scale) {
        return divideObject(a, b, scale, BigDecimal.ROUND_HALF_UP);
    }

    /** a / b at the scale with the rounding mode given by its number (4 = half-up); a zero divisor gives 0. */
    public static BigDecimal divideObject(Object a, Object b, int scale, int roundingMode) {
        BigDecimal divisor = toBigDecimal(b);
        if (divisor.signum() == 0) {
            return BigDecimal.ZERO.setScale(scale);
        }
        return toBigDecimal(a).divide(divisor, scale, RoundingMode.valueOf(roundingMode));
    }

    /** The sum of the values, rounded half-up to 2 decimals. */
    public static BigDecimal addWithHalfUp(BigDecimal... values) {
        BigDecimal sum = BigDecimal.ZERO;
        if (values != null) {
            for (BigDecimal v : values) {
                sum = sum.add(toBigDecimal(v));
            }
        }
        return sum.setScale(2, RoundingMode.HALF_UP);
    }

    /** The value rounded half-up to 2 decimals (null counts as 0). */
    public static BigDecimal setScale(BigDecimal value) {
        return toBigDecimal(value).setScale(2, RoundingMode.HALF_UP);
    }

    /** The smaller value (null counts as 0). */
    public static BigDecimal min(BigDecimal a, BigDecimal b) {
        BigDecimal x = toBigDecimal(a);
        BigDecimal y = toBigDecimal(b);
        return x.compareTo(y) <= 0 ? x : y;
    }

    /** The larger value (null counts as 0). */
    public static BigDecimal max(BigDecimal a, BigDecimal b) {
        BigDecimal x = toBigDecimal(a);
        BigDecimal y = toBigDecimal(b);
        return x.compareTo(y) >= 0 ? x : y;
    }

    /** The value formatted with a decimal pattern, e.g. ",##0.00#". */
    public static String format(Object value, String pattern) {
        DecimalFormat f = new DecimalFormat(pattern);
        f.setRoundingMode(RoundingMode.HALF_UP);
        return f.format(toBigDecimal(value));
    }
}
