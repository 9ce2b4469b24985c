/*
 * Holds date constants, fixed millisecond durations, and parsing and formatting helpers. Parsing
 * tries each DatePattern in declaration order with a non-lenient SimpleDateFormat and accepts the
 * first pattern that consumes the whole trimmed text. Formatting uses the 24-hour pattern from a
 * string resource, in the default time zone.
 */
package com.caltetro.navigation;

import android.content.Context;
import android.text.format.Time;

import com.caltetro.myheart.R;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Util for date time
 *
 */
public class DateUtil {

    public final static Date EPOCH = new Date(0);
    public final static Date MAX_DATE = new Date(Long.MAX_VALUE);
    /**
     * Built by parseDate while the class initialises, in the default time zone.
     */
    public final static Date YEAR_2100 = DateUtil.parseDate("2100-01-01 00:00:00");

    /**
     * Every duration is a fixed millisecond count with no calendar or time-zone awareness, e.g.
     * FOUR_YEARS is 3×365+366 = 1461 days, TWO_YEARS_59_DAYS is 730+31+28 = 789 days and
     * TWO_YEARS_60_DAYS is 790 days.
     */
    public final static long SECOND = TimeUnit.SECONDS.toMillis(1L);
    public final static long MINUTE = TimeUnit.MINUTES.toMillis(1L);
    public final static long HOUR = TimeUnit.HOURS.toMillis(1L);
    public final static long EIGHT_HOURS = TimeUnit.HOURS.toMillis(8L);
    public final static long SIXTEEN_HOURS = TimeUnit.HOURS.toMillis(16L);
    public final static long DAY = TimeUnit.DAYS.toMillis(1L);
    public final static long ONE_DAY = TimeUnit.DAYS.toMillis(1L);
    public final static long WEEK = TimeUnit.DAYS.toMillis(7L);
    public final static long ONE_WEEK = TimeUnit.DAYS.toMillis(7L);
    public final static long FOUR_WEEKS = TimeUnit.DAYS.toMillis(28L);
    public final static long TWENTY_NINE_DAYS = TimeUnit.DAYS.toMillis(29L);
    public final static long THIRTY_DAYS = TimeUnit.DAYS.toMillis(30L);
    public final static long THIRTY_ONE_DAYS = TimeUnit.DAYS.toMillis(31L);
    public final static long YEAR = TimeUnit.DAYS.toMillis(365L);
    public final static long LEAP_YEAR = TimeUnit.DAYS.toMillis(366L);
    public final static long ONE_YEAR = TimeUnit.DAYS.toMillis(365L);
    public final static long TWO_YEARS = ONE_YEAR * 2L;
    public final static long ONE_LEAP_YEAR = TimeUnit.DAYS.toMillis(366L);
    public final static long FOUR_YEARS = ONE_YEAR * 3L + ONE_LEAP_YEAR;
    public final static long TWO_YEARS_59_DAYS = ONE_YEAR * 2L + THIRTY_ONE_DAYS + FOUR_WEEKS;
    public final static long TWO_YEARS_60_DAYS = ONE_YEAR * 2L + THIRTY_ONE_DAYS + TWENTY_NINE_DAYS;

    /**
     * Subtracts calendar year fields in the default zone rather than counting full years elapsed:
     * 31 Dec 2019 to 1 Jan 2020 gives 1.
     */
    public static int yearsBetween(long t1, long t2) {
        Time time1 = new Time();
        Time time2 = new Time();
        time1.set(t1);
        time2.set(t2);
        return time2.year - time1.year;
    }

    /**
     * Tries patterns in declaration order and returns the first that parses the whole text with
     * valid fields, so "2020-05-06 12:30" is read by "yy-MM-dd HH:mm" with its time, and
     * "2020-05-06-12" by "yyyy-MM-dd-HH" (not "yyyyMMdd..." with negative fields). Returns -1 if no
     * pattern matches.
     */
    public static long parseToMillis(Context context, String time) {
        // Trimming lets surrounding whitespace pass the full-length check below; a null argument
        // throws NullPointerException here.
        time = time.trim();
        Date date;
        SimpleDateFormat dateFormat = new SimpleDateFormat();
        // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over.
        dateFormat.setLenient(false);
        for (DatePattern pattern : DatePattern.values()) {
            dateFormat.applyPattern(pattern.pattern);
            // A fresh position for each pattern, because a failed or partial parse leaves the
            // previous index behind.
            ParsePosition position = new ParsePosition(0);
            date = dateFormat.parse(time, position);
            // The full-length test rejects prefix matches: "2020-05-06 12:30" parses with
            // "yyyy-MM-dd" only up to index 10 of 16, so that pattern is skipped.
            if (date != null && position.getIndex() == time.length()) {
                return date.getTime();
            }
        }
        return -1;
    }

    // get date time from long
    public static String formatDateTime(Context context, long time) {
        SimpleDateFormat formatter;
        formatter = new SimpleDateFormat(context
                .getString(R.string.time_format_24_hour));
        Date date = new Date(time);
        date.setYear(date.getYear());
        return formatter.format(date);
    }

    public static Date now() {
        return new Date();
    }

    /**
     * Same search as parseToMillis, but returns the Date itself, or null when no pattern matches.
     */
    public static Date parseDate(String time) {
        time = time.trim();
        Date date;
        SimpleDateFormat dateFormat = new SimpleDateFormat();
        dateFormat.setLenient(false);
        for (DatePattern pattern : DatePattern.values()) {
            dateFormat.applyPattern(pattern.pattern);
            ParsePosition position = new ParsePosition(0);
            date = dateFormat.parse(time, position);
            if (date != null && position.getIndex() == time.length()) {
                return date;
            }
        }
        return null;
    }

    /**
     * Declaration order decides which pattern wins when several could read the same text.
     */
    public enum DatePattern {
        Y2_M2_D2_H2_MIN2_S2("yy-MM-dd HH:mm:ss"),
        Y4_M2_D2_H2_MIN2_S2("yyyy-MM-dd HH:mm:ss"),
        Y4_M2_D2("yyyy-MM-dd"),
        Y2_M2_D2_H2_MIN2("yy-MM-dd HH:mm"),
        Y4_M2_D2_H2_M2("yyyy-MM-dd HH:mm"),
        Y4_M2_D2_H2_MIN2_S2_MS3("yyyy-MM-dd HH:mm:ss.SSS"),
        Y4M2D2H2MIN2S2MS3("yyyyMMddHHmmssSSS"),
        Y4M2D2("yyyyMMdd"), Y4年M2月D2日("yyyy年MM月dd日"),
        Y4_M2_D2_H2_MIN2_S2_URL("yyyy-MM-dd+HH:mm:ss"),
        Y4_M2_D2_H2("yyyy-MM-dd-HH"),
        M2_D2("MM-dd"),
        Y4_M2("yyyy-MM"),
        H2_MIN2("HH:mm"),
        M_D("M.d"), H2MIN2("HHmm"),
        Y4_M2_D2_H2_m2_s2("yyyy-MM-dd-HH-mm-ss");

        public final String pattern;

        DatePattern(String p) {
            this.pattern = p;
        }
    }

    /**
     * Gives the same output as formatDateTime for the same millisecond value.
     */
    public static String formatMillis(Context context, long ms) {
        return new SimpleDateFormat(
                context.getString(R.string.time_format_24_hour))
                .format(new Date(ms));
    }

}
