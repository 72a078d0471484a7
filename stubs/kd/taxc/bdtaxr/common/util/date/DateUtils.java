// Stand-in for the shared tax library's date helper (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DateUtils {

    private static final String DAY_PATTERN = "yyyy-MM-dd";

    /** Formats a date as yyyy-MM-dd; null gives null. */
    public static String format(Date date) {
        return date == null ? null : new SimpleDateFormat(DAY_PATTERN).format(date);
    }

    /** Parses yyyy-MM-dd text; blank text gives null, other text not a date a NumberFormatException (as its callers catch). */
    public static Date stringToDate2(String text) {
        Date date = stringToDate(text, DAY_PATTERN);
        if (date == null && text != null && !text.trim().isEmpty()) {
            throw new NumberFormatException("not a date: " + text);
        }
        return date;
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

    /** Month numbers (as text) that end a quarter. */
    public static final List<String> seasonEndMonth = Arrays.asList("3", "6", "9", "12");

    /** Month numbers (as text) that start a quarter. */
    public static final List<String> seasonStartMonth = Arrays.asList("1", "4", "7", "10");

    /** Formats a date with the given pattern; null gives null. */
    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** Formats a date as yyyy-MM; null gives null. */
    public static String formatMonth(Date date) {
        return format(date, "yyyy-MM");
    }

    /**
     * Parses yyyy-MM-dd text (a time of day after it is ignored); other usual layouts (yyyy-MM,
     * yyyy/MM/dd, ...) are read too. Blank or unparsable text gives null.
     */
    public static Date stringToDate(String text) {
        Date date = stringToDate(text, DAY_PATTERN);
        return date != null ? date : stringToDateInAnyFormat(text);
    }

    /** Parses text with the given pattern; blank or unparsable text gives null. */
    public static Date stringToDate2(String text, String pattern) {
        return stringToDate(text, pattern);
    }

    /** Parses text in whichever of the usual date layouts it has; blank or unknown text gives null. */
    public static Date stringToDateInAnyFormat(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String t = text.trim();
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd",
            "yyyy.MM.dd", "yyyyMMddHHmmss", "yyyyMMdd", "yyyy-MM", "yyyy/MM", "yyyyMM", "yyyy年MM月dd日", "yyyy年MM月"};
        for (String pattern : patterns) {
            if (t.length() != pattern.replace("'", "").length()) {
                continue;
            }
            Date d = stringToDate(t, pattern);
            if (d != null) {
                return d;
            }
        }
        return null;
    }

    /** The same day at 00:00:00.000; null gives null. */
    public static Date getDayFirst(Date date) {
        return trunc(date);
    }

    /** The same day at 23:59:59.999; null gives null. */
    public static Date getDayLast(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = calendar(trunc(date));
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MILLISECOND, -1);
        return c.getTime();
    }

    /** Month of the year, 1 to 12. */
    public static int getMonthOfDate(Date date) {
        return calendar(date).get(Calendar.MONTH) + 1;
    }

    /** The date moved by the given number of months (day clipped to the month's length). */
    public static Date addMonth(Date date, int months) {
        if (date == null) {
            return null;
        }
        Calendar c = calendar(date);
        c.add(Calendar.MONTH, months);
        return c.getTime();
    }

    /** The date moved by the given number of years. */
    public static Date addYear(Date date, int years) {
        if (date == null) {
            return null;
        }
        Calendar c = calendar(date);
        c.add(Calendar.YEAR, years);
        return c.getTime();
    }

    /** The last day of the month reached by moving the date the given number of months. */
    public static Date addMonthForLastDate(Date date, int months) {
        return getLastDateOfMonth(addMonth(date, months));
    }

    /** Last day of the date's month, at 23:59:59.999. */
    public static Date getLastDateOfMonth1(Date date) {
        return getDayLast(getLastDateOfMonth(date));
    }

    /** Last day of the date's month, at midnight; null gives null. */
    public static Date getLastDateOfMonth2(Date date) {
        return date == null ? null : getLastDateOfMonth(date);
    }

    /** First day of the date's month as text in the given pattern. */
    public static String getFirstDateOfMonthStr(Date date, String pattern) {
        return format(getFirstDateOfMonth(date), pattern);
    }

    /** Last day of the date's month as text in the given pattern. */
    public static String getLastDateOfMonthStr(Date date, String pattern) {
        return format(getLastDateOfMonth(date), pattern);
    }

    /** First day of the date's quarter, at midnight. */
    public static Date getFirstDateOfSeason(Date date) {
        Calendar c = calendar(trunc(date));
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.MONTH, c.get(Calendar.MONTH) / 3 * 3);
        return c.getTime();
    }

    /** Last day of the date's quarter, at midnight. */
    public static Date getLastDateOfSeason(Date date) {
        return getLastDateOfMonth(addMonth(getFirstDateOfSeason(date), 2));
    }

    /** First day of the date's year, at midnight. */
    public static Date getFirstDateOfYear(Date date) {
        Calendar c = calendar(trunc(date));
        c.set(Calendar.DAY_OF_YEAR, 1);
        return c.getTime();
    }

    /** Last day of the date's year, at midnight. */
    public static Date getLastDateOfYear(Date date) {
        Calendar c = calendar(getFirstDateOfYear(date));
        c.set(Calendar.MONTH, Calendar.DECEMBER);
        c.set(Calendar.DAY_OF_MONTH, 31);
        return c.getTime();
    }

    /** First day of last month (from today), at midnight. */
    public static Date getLastMinMonthDate() {
        return getFirstDateOfMonth(addMonth(new Date(), -1));
    }

    /** Last day of last month (from today), at midnight. */
    public static Date getLastMaxMonthDate() {
        return getLastDateOfMonth(addMonth(new Date(), -1));
    }

    /** First day of the month reached by moving the date the given number of months. */
    public static Date getMinDateBeforeSomeMonth(Date date, int months) {
        return getFirstDateOfMonth(addMonth(date, months));
    }

    /** Last day of the month reached by moving the date the given number of months. */
    public static Date getMaxDateBeforeSomeMonth(Date date, int months) {
        return getLastDateOfMonth(addMonth(date, months));
    }

    /**
     * Whole months from d1 to the day after d2: a period from its first to its last day gives its
     * number of months (1 for a month, 3 for a quarter); a month's end to its start gives 0.
     */
    public static int getMonthDiff(Date d1, Date d2) {
        Calendar a = calendar(trunc(d1));
        Calendar b = calendar(trunc(d2));
        b.add(Calendar.DAY_OF_MONTH, 1);
        int months = (b.get(Calendar.YEAR) - a.get(Calendar.YEAR)) * 12 + b.get(Calendar.MONTH) - a.get(Calendar.MONTH);
        int dayA = a.get(Calendar.DAY_OF_MONTH);
        int dayB = b.get(Calendar.DAY_OF_MONTH);
        if (months > 0 && dayB < dayA) {
            months--;
        } else if (months < 0 && dayB > dayA) {
            months++;
        }
        return months;
    }

    /** Calendar months from the start's month to the end's month (yyyy-MM-dd texts): 0 for a month, 2 for a quarter. */
    public static int getMonthDiff2(String start, String end) {
        return monthOfD1MinusD2(stringToDate(end), stringToDate(start));
    }

    /** Days from start to end (end minus start, whole days). */
    public static int getDayDiff(Date start, Date end) {
        long ms = trunc(end).getTime() - trunc(start).getTime();
        return (int) Math.round(ms / 86400000d);
    }

    /**
     * The filing period the range covers: "month", "season", "halfyear" or "year" when it runs
     * from the first day of such a period to its last day; otherwise null.
     */
    public static String getTaxLimit(Date start, Date end) {
        for (String limit : new String[]{"month", "season", "halfyear", "year"}) {
            if (validDateRange(limit, start, end)) {
                return limit;
            }
        }
        return null;
    }

    /** As getTaxLimit, but a range that is no whole period gives "times" (filing per occurrence). */
    public static String getTaxLimit2(Date start, Date end) {
        String limit = getTaxLimit(start, end);
        return limit == null ? "times" : limit;
    }

    /** The period as shown in messages: 2024年01月, 2024年第1季度, 2024年上半年, 2024年, or start~end. */
    public static String getTaxLimitTips(Date start, Date end) {
        String limit = getTaxLimit(start, end);
        if (limit == null) {
            return format(start) + "~" + format(end);
        }
        int year = calendar(start).get(Calendar.YEAR);
        int month = getMonthOfDate(start);
        switch (limit) {
            case "month":
                return String.format("%d年%02d月", year, month);
            case "season":
                return String.format("%d年第%d季度", year, (month - 1) / 3 + 1);
            case "halfyear":
                return year + (month <= 6 ? "年上半年" : "年下半年");
            default:
                return year + "年";
        }
    }

    /**
     * True when start..end is exactly one whole period of the kind: "month", "season",
     * "halfyear" or "year" (from its first day to its last day, time of day ignored).
     */
    public static boolean validDateRange(String taxLimit, Date start, Date end) {
        if (taxLimit == null || start == null || end == null) {
            return false;
        }
        Date s = trunc(start);
        Date e = trunc(end);
        Date first;
        Date last;
        switch (taxLimit) {
            case "month":
                first = getFirstDateOfMonth(s);
                last = getLastDateOfMonth(s);
                break;
            case "season":
                first = getFirstDateOfSeason(s);
                last = getLastDateOfSeason(s);
                break;
            case "halfyear":
                first = getFirstDateOfMonth(addMonth(getFirstDateOfYear(s), getMonthOfDate(s) <= 6 ? 0 : 6));
                last = getLastDateOfMonth(addMonth(first, 5));
                break;
            case "year":
                first = getFirstDateOfYear(s);
                last = getLastDateOfYear(s);
                break;
            default:
                return false;
        }
        return first.equals(s) && last.equals(e);
    }

    /** The whole period of the kind ("month", "season", "year") holding the date: keys startdate and enddate. */
    public static Map<String, Date> getDateRange(String taxLimit, Date date) {
        Map<String, Date> range = new HashMap<>();
        if ("season".equals(taxLimit)) {
            range.put("startdate", getFirstDateOfSeason(date));
            range.put("enddate", getLastDateOfSeason(date));
        } else if ("year".equals(taxLimit)) {
            range.put("startdate", getFirstDateOfYear(date));
            range.put("enddate", getLastDateOfYear(date));
        } else {
            range.put("startdate", getFirstDateOfMonth(date));
            range.put("enddate", getLastDateOfMonth(date));
        }
        return range;
    }

    /** "start~end", each date in the given pattern; a missing date shows as empty. */
    public static String getStartToEndDate(Date start, Date end, String pattern) {
        String p = pattern == null || pattern.isEmpty() ? DAY_PATTERN : pattern;
        String s = start == null ? "" : format(start, p);
        String e = end == null ? "" : format(end, p);
        return s + "~" + e;
    }

    /** True when the date lies within start..end (both ends included); null bounds are open. */
    public static boolean isEffectiveDate(Date date, Date start, Date end) {
        if (date == null) {
            return false;
        }
        return (start == null || !date.before(start)) && (end == null || !date.after(end));
    }

    /** True when the two ranges do NOT overlap (null ends are open). */
    public static boolean checkTimeRepeat(Date start1, Date end1, Date start2, Date end2) {
        return getIntersectionDate(start1, end1, start2, end2) == null;
    }

    /**
     * The overlap of two date ranges as {start, end}, or null when they do not overlap. A null
     * start or end is open on that side.
     */
    public static Date[] getIntersectionDate(Date start1, Date end1, Date start2, Date end2) {
        Date start = start1 == null ? start2 : (start2 == null ? start1 : (start1.after(start2) ? start1 : start2));
        Date end = end1 == null ? end2 : (end2 == null ? end1 : (end1.before(end2) ? end1 : end2));
        if (start != null && end != null && start.after(end)) {
            return null;
        }
        return new Date[]{start, end};
    }

    private static Calendar calendar(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }
}
