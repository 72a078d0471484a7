/*
 * Formats BigDecimal amounts as grouped strings with a fixed 2, 4, 6, 8 or 10 decimal places,
 * rounding half up. Each method maps null to a zero string of matching scale. Otherwise it rounds
 * the value with setScale and formats it with a clone of a shared static formatter.
 */
package kd.taxc.tcvat.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class BigDecimalUtils {
    private static final DecimalFormat DECIMAL_FORMATTER_TWO_SCALE = new DecimalFormat("#,##0.00");
    private static final DecimalFormat DECIMAL_FORMATTER_FOUR_SCALE;
    private static final DecimalFormat DECIMAL_FORMATTER_SIX_SCALE;
    private static final DecimalFormat DECIMAL_FORMATTER_EIGHT_SCALE;
    private static final DecimalFormat DECIMAL_FORMATTER_TEN_SCALE;
    static{
        // DecimalFormat rounds HALF_EVEN by default. Each formatter is switched to HALF_UP here so
        // its output agrees with the setScale step in the methods below.
        DECIMAL_FORMATTER_TWO_SCALE.setRoundingMode(RoundingMode.HALF_UP);
        DECIMAL_FORMATTER_FOUR_SCALE = new DecimalFormat("#,##0.0000");
        DECIMAL_FORMATTER_FOUR_SCALE.setRoundingMode(RoundingMode.HALF_UP);
        DECIMAL_FORMATTER_SIX_SCALE = new DecimalFormat("#,##0.000000");
        DECIMAL_FORMATTER_SIX_SCALE.setRoundingMode(RoundingMode.HALF_UP);
        DECIMAL_FORMATTER_EIGHT_SCALE = new DecimalFormat("#,##0.00000000");
        DECIMAL_FORMATTER_EIGHT_SCALE.setRoundingMode(RoundingMode.HALF_UP);
        DECIMAL_FORMATTER_TEN_SCALE = new DecimalFormat("#,##0.0000000000");
        DECIMAL_FORMATTER_TEN_SCALE.setRoundingMode(RoundingMode.HALF_UP);
    }

    /**
     * The value is rounded before formatting, so the pattern only adds grouping and padding. For
     * example, 1234567.125 becomes 1234567.13 and prints as "1,234,567.13", and 5 prints as
     * "5.00".
     */
    public static String thousandPlaceWithTwoScaleFormat(BigDecimal value) {
        if (value == null) {
            return "0.00";
        }

        // DecimalFormat is not thread-safe, so each call formats with its own clone instead of the
        // shared static instance.
        return ((DecimalFormat) DECIMAL_FORMATTER_TWO_SCALE.clone()).format(value.setScale(2, RoundingMode.HALF_UP));
    }

    public static String thousandPlaceWithFourScaleFormat(BigDecimal value) {
        if (value == null) {
            return "0.0000";
        }

        return ((DecimalFormat) DECIMAL_FORMATTER_FOUR_SCALE.clone()).format(value.setScale(4, RoundingMode.HALF_UP));
    }

    public static String thousandPlaceWithSixScaleFormat(BigDecimal value) {
        if (value == null) {
            return "0.000000";
        }

        return ((DecimalFormat) DECIMAL_FORMATTER_SIX_SCALE.clone()).format(value.setScale(6, RoundingMode.HALF_UP));
    }

    public static String thousandPlaceWithEightScaleFormat(BigDecimal value) {
        if (value == null) {
            return "0.00000000";
        }

        return ((DecimalFormat) DECIMAL_FORMATTER_EIGHT_SCALE.clone()).format(value.setScale(8, RoundingMode.HALF_UP));
    }

    public static String thousandPlaceWithTenScaleFormat(BigDecimal value) {
        if (value == null) {
            return "0.0000000000";
        }

        // This is the same scheme at ten places. For example, 0.12345678905 rounds to
        // 0.1234567891.
        return ((DecimalFormat) DECIMAL_FORMATTER_TEN_SCALE.clone()).format(value.setScale(10, RoundingMode.HALF_UP));
    }
}
