// Stand-in for the shared tax library's date helper (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    private static final String DAY_PATTERN = "yyyy-MM-dd";

    /** Formats a date as yyyy-MM-dd; null gives null. */
    public static String format(Date date) {
        return date == null ? null : new SimpleDateFormat(DAY_PATTERN).format(date);
    }

    /** Parses yyyy-MM-dd text; blank or unparsable text gives null. */
    public static Date stringToDate2(String text) {
        return stringToDate(text, DAY_PATTERN);
    }

    /** Parses text with the given pattern (strictly); blank or unparsable text gives null. */
    public static Date stringToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setLenient(false);
        try {
            return f.parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /** Whole months from d2 to d1 (d1 minus d2), counting calendar months only. */
    public static int monthOfD1MinusD2(Date d1, Date d2) {
        Calendar c1 = calendar(d1);
        Calendar c2 = calendar(d2);
        return (c1.get(Calendar.YEAR) - c2.get(Calendar.YEAR)) * 12 + c1.get(Calendar.MONTH) - c2.get(Calendar.MONTH);
    }

    /** First day of the date's month, at midnight. */
    public static Date getFirstDateOfMonth(Date date) {
        Calendar c = calendar(trunc(date));
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    /** Last day of the date's month, at midnight. */
    public static Date getLastDateOfMonth(Date date) {
        Calendar c = calendar(trunc(date));
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return c.getTime();
    }

    /** The same day at midnight (time of day removed); null gives null. */
    public static Date trunc(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = calendar(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    private static Calendar calendar(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }
}
