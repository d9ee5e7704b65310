/*
 * Stand-in for the analysis data helper: getLastMonthShortDate gives the first day (00:00) of the
 * month before the given date.
 */
package kd.fi.psa.business.helper.anls;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class AnlsDataServiceHelper {

    public static Date getLastMonthShortDate(Date date) {
        LocalDate day = java.time.Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate first = day.minusMonths(1).withDayOfMonth(1);
        return Date.from(first.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
