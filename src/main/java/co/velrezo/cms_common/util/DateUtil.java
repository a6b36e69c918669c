package co.velrezo.cms_common.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date parsing, formatting and differences. Formatting uses Locale.US, so the text sent to the
 * server always has ASCII digits.
 */
public class DateUtil {

    private static final long SECOND = 1000L;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * SimpleDateFormat patterns tried in order by getDate.
     */
    private static String[] dateTimeFormatters = new String[0];

    public static void setDateTimeFormatters(String[] formatters) {
        dateTimeFormatters = formatters;
    }

    /**
     * Returns the date for the first pattern that reads the whole text, or null when the text is
     * null or no pattern fits.
     */
    public static Date getDate(String text) {
        if (text == null) {
            return null;
        }
        for (String pattern : dateTimeFormatters) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }

    public static String toStringFormattedDateTime(Date date, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /**
     * Whole seconds from b to a (a - b): positive when a is later, e.g. (now, lastSent).
     */
    public static int getDifferenceInSecs(Date a, Date b) {
        return (int) ((a.getTime() - b.getTime()) / SECOND);
    }

    /**
     * Whole minutes from b to a (a - b).
     */
    public static int getDifferenceInMins(Date a, Date b) {
        return (int) ((a.getTime() - b.getTime()) / MINUTE);
    }

    /**
     * Whole hours from b to a (a - b).
     */
    public static int getDifferenceInHours(Date a, Date b) {
        return (int) ((a.getTime() - b.getTime()) / HOUR);
    }

    /**
     * Whole days from start to end (end - start) on the local clock, so a daylight saving change
     * inside the range does not move the result. An end even one second before the start gives a
     * negative value.
     */
    public static long getDifferenceInDays(Date start, Date end) {
        TimeZone zone = TimeZone.getDefault();
        long startLocal = start.getTime() + zone.getOffset(start.getTime());
        long endLocal = end.getTime() + zone.getOffset(end.getTime());
        return Math.floorDiv(endLocal - startLocal, DAY);
    }
}
