/*
 * Small static helpers shared by the render and attribution code.
 */
package kd.fi.psa.assistant.common.utils;

import java.util.UUID;

public final class CommonUtil {

    private CommonUtil() {
    }

    /**
     * A new random UUID as 32 hexadecimal digits without hyphens, e.g.
     * "3f2b8c1e9a4d4e7f8b6c5d4e3f2a1b0c"; every call gives a new one.
     */
    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
