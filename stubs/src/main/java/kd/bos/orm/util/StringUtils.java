// Stand-in for the platform's string helper (ORM package): isEmpty(Object) is true for null and "" only;
// hasText needs a non-whitespace character.
package kd.bos.orm.util;

public class StringUtils {
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isEmpty(Object value) {
        return value == null || "".equals(value);
    }

    public static boolean hasText(String str) {
        return org.apache.commons.lang3.StringUtils.isNotBlank(str);
    }
}
