// Stand-in for the platform's resource (translation) manager: returns the given text itself, formatted
// with the arguments when there are any ("%s"-style as the callers write it, or "{0}"-style).
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        try {
            if (text.contains("{0}")) {
                return MessageFormat.format(text, args);
            }
            return text.contains("%") ? String.format(text, args) : text;
        } catch (IllegalArgumentException e) {
            return text;
        }
    }
}
