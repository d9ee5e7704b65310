/*
 * Calendar period arithmetic for the analysis periods: the bounds of the month, quarter, half-year
 * and year holding a date, of the one before it, and of the same one a year earlier, plus a window
 * of months ending at a date. Callers look psa_analysisperiod records up with startdate = bounds[0]
 * and enddate = bounds[1], and those fields hold plain dates, so every bound is a day at 00:00:00
 * in the JVM's default time zone: a month runs from its first day to its last day, both at
 * midnight (2024-02 gives 2024-02-01 00:00:00 and 2024-02-29 00:00:00). Half-years are January to
 * June and July to December, quarters start in January, April, July and October. Bounds come back
 * as Date[] or LocalDate[] {start, end}, each method as its callers use it. Dates must not be null
 * unless a method says otherwise.
 */
package kd.fi.psa.assistant.common.utils;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class DateUtil {

    /**
     * 日期格式
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private DateUtil() {
    }

    /**
     * 日期格式化为 yyyy-MM-dd，null 返回空字符串
     */
    public static String formatDate(Date date) {
        if (date == null) {
            return "";
        }
        return toLocalDate(date).format(DATE_FORMATTER);
    }

    // ---------------------------------------------------------------- 月

    /**
     * 上月的起止日期：给定日期所在月的前一个月。2024-03-15 gives 2024-02-01 and 2024-02-29, and a
     * January date gives December of the year before.
     */
    public static Date[] getLastMonthBounds(Date date) {
        return toDates(monthBounds(toLocalDate(date).withDayOfMonth(1).minusMonths(1)));
    }

    /**
     * 去年同期（月）的起止日期：给定日期所在月往前一年的同一个月。2024-03-31 gives 2023-03-01 and
     * 2023-03-31.
     */
    public static Date[] getPreviousYearSamePeriodDates(Date date) {
        return toDates(monthBounds(toLocalDate(date).withDayOfMonth(1).minusYears(1)));
    }

    /**
     * 月份往前推：从给定日期所在月往前推 months 个月的月初，到给定日期所在月的月末，共 months + 1
     * 个月。With 2024-12-31 and 0 the window is 2024-12-01 to 2024-12-31; with 35 it is 2022-01-01
     * to 2024-12-31, thirty-six months.
     */
    public static Date[] getPushForwardMonthStartEnd(Date date, int months) {
        LocalDate monthStart = toLocalDate(date).withDayOfMonth(1);
        LocalDate start = monthStart.minusMonths(months);
        LocalDate end = monthBounds(monthStart)[1];
        return toDates(new LocalDate[]{start, end});
    }

    /**
     * 给定日期所在月的起止日期
     */
    public static LocalDate[] getMonthStartEndDate(Date date) {
        return monthBounds(toLocalDate(date));
    }

    /**
     * 给定日期所在月的起止日期
     */
    public static LocalDate[] getMonthStartEndDate(LocalDate date) {
        return monthBounds(date);
    }

    // ---------------------------------------------------------------- 季度

    /**
     * 给定日期所在季度的起止日期。2024-05-20 gives 2024-04-01 and 2024-06-30.
     */
    public static LocalDate[] getQuarterStartAndEnd(Date date) {
        return quarterBounds(toLocalDate(date));
    }

    /**
     * 上一季度的起止日期：给定日期所在季度的前一个季度。2024-05-20 gives 2024-01-01 and
     * 2024-03-31, and a first-quarter date gives the fourth quarter of the year before.
     */
    public static LocalDate[] getPreviousQuarterRange(Date date) {
        LocalDate quarterStart = quarterBounds(toLocalDate(date))[0];
        return quarterBounds(quarterStart.minusMonths(3));
    }

    /**
     * 去年同季度的起止日期。2024-05-20 gives 2023-04-01 and 2023-06-30.
     */
    public static LocalDate[] getLYSameQuarterStartEnd(Date date) {
        return getLYSameQuarterStartEnd(toLocalDate(date));
    }

    /**
     * 去年同季度的起止日期
     */
    public static LocalDate[] getLYSameQuarterStartEnd(LocalDate date) {
        return quarterBounds(date.withDayOfMonth(1).minusYears(1));
    }

    // ---------------------------------------------------------------- 半年

    /**
     * 给定日期所在半年的起止日期：上半年 1月1日-6月30日，下半年 7月1日-12月31日
     */
    public static Date[] getHalfYearBounds(Date date) {
        return toDates(halfYearBounds(toLocalDate(date)));
    }

    /**
     * 给定日期所在半年的 6 个月的月初，按时间先后。2024-08-10 gives 2024-07-01 up to 2024-12-01.
     */
    public static List<LocalDate> getHalfYearMonthsStarts(Date date) {
        return getHalfYearMonthsStarts(toLocalDate(date));
    }

    /**
     * 给定日期所在半年的 6 个月的月初，按时间先后
     */
    public static List<LocalDate> getHalfYearMonthsStarts(LocalDate date) {
        LocalDate start = halfYearBounds(date)[0];
        List<LocalDate> monthStarts = new ArrayList<>(6);
        for (int i = 0; i < 6; i++) {
            monthStarts.add(start.plusMonths(i));
        }
        return monthStarts;
    }

    /**
     * 上一个半年的起止日期：下半年的日期得到同年上半年，上半年的日期得到上一年的下半年
     */
    public static LocalDate[] getPreviousHalfYearDates(Date date) {
        return getPreviousHalfYearDates(toLocalDate(date));
    }

    /**
     * 上一个半年的起止日期
     */
    public static LocalDate[] getPreviousHalfYearDates(LocalDate date) {
        LocalDate halfYearStart = halfYearBounds(date)[0];
        return halfYearBounds(halfYearStart.minusMonths(6));
    }

    /**
     * 去年同一个半年的起止日期。2024-06-30 gives 2023-01-01 and 2023-06-30.
     */
    public static LocalDate[] getPreviousYearHalfYearDates(Date date) {
        return halfYearBounds(toLocalDate(date).withDayOfMonth(1).minusYears(1));
    }

    /**
     * 开始、结束日期是否同在一年的上半年（1-6月）
     */
    public static boolean isSameHalfYear1(Date startDate, Date endDate) {
        if (startDate == null || endDate == null) {
            return false;
        }
        LocalDate start = toLocalDate(startDate);
        LocalDate end = toLocalDate(endDate);
        return start.getYear() == end.getYear() && isFirstHalf(start) && isFirstHalf(end);
    }

    /**
     * 开始、结束日期是否同在一年的下半年（7-12月）
     */
    public static boolean isSameHalfYear2(Date startDate, Date endDate) {
        if (startDate == null || endDate == null) {
            return false;
        }
        LocalDate start = toLocalDate(startDate);
        LocalDate end = toLocalDate(endDate);
        return start.getYear() == end.getYear() && !isFirstHalf(start) && !isFirstHalf(end);
    }

    // ---------------------------------------------------------------- 年

    /**
     * 给定日期所在年的起止日期
     */
    public static Date[] getYearBounds(Date date) {
        return getYearBounds(date, 0);
    }

    /**
     * 给定日期所在年往后 years 年（负数往前）的起止日期。With a 2025 date, -4 gives 2021-01-01 and
     * 2021-12-31, 0 gives 2025 and 1 gives 2026.
     */
    public static Date[] getYearBounds(Date date, int years) {
        return toDates(yearBounds(toLocalDate(date).withDayOfMonth(1).plusYears(years)));
    }

    /**
     * 上一年的起止日期
     */
    public static Date[] getLastYearBounds(Date date) {
        return getYearBounds(date, -1);
    }

    // ---------------------------------------------------------------- 内部

    private static boolean isFirstHalf(LocalDate date) {
        return date.getMonthValue() <= 6;
    }

    private static LocalDate[] monthBounds(LocalDate date) {
        LocalDate start = date.withDayOfMonth(1);
        return new LocalDate[]{start, start.withDayOfMonth(start.lengthOfMonth())};
    }

    private static LocalDate[] quarterBounds(LocalDate date) {
        int firstMonth = (date.getMonthValue() - 1) / 3 * 3 + 1;
        LocalDate start = LocalDate.of(date.getYear(), firstMonth, 1);
        LocalDate end = start.plusMonths(3).minusDays(1);
        return new LocalDate[]{start, end};
    }

    private static LocalDate[] halfYearBounds(LocalDate date) {
        int firstMonth = isFirstHalf(date) ? 1 : 7;
        LocalDate start = LocalDate.of(date.getYear(), firstMonth, 1);
        LocalDate end = start.plusMonths(6).minusDays(1);
        return new LocalDate[]{start, end};
    }

    private static LocalDate[] yearBounds(LocalDate date) {
        return new LocalDate[]{LocalDate.of(date.getYear(), 1, 1), LocalDate.of(date.getYear(), 12, 31)};
    }

    /**
     * Goes through the epoch milliseconds rather than Date.toInstant, which java.sql.Date does not
     * support, so dates read from records of any Date subclass work.
     */
    private static LocalDate toLocalDate(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date toDate(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static Date[] toDates(LocalDate[] dates) {
        return new Date[]{toDate(dates[0]), toDate(dates[1])};
    }
}
