// Stand-in for the platform's object helper: null, empty text, arrays, collections and maps are empty
// (commons-lang3).
package kd.bos.dataentity.utils;

public class ObjectUtils {
    public static boolean isEmpty(Object value) {
        return org.apache.commons.lang3.ObjectUtils.isEmpty(value);
    }
}
