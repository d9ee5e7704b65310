// Stand-in for the platform's date helper: ceiling rounds a date up at a Calendar field (commons-lang3).
package kd.bos.login.utils;

import java.util.Date;

public class DateUtils {
    public static Date ceiling(Date date, int field) {
        return org.apache.commons.lang3.time.DateUtils.ceiling(date, field);
    }
}
