// Stand-in for the platform's array helper: delegates to commons-lang3.
package kd.bos.dataentity.utils;

public class ArrayUtils {
    public static <T> T[] add(T[] array, T element) {
        return org.apache.commons.lang3.ArrayUtils.add(array, element);
    }
}
