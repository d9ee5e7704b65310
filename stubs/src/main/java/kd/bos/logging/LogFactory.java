// Stand-in for the platform's log factory: loggers print one line to stderr per call, with level, thread
// and class, "{}" replaced by the arguments in turn; a Throwable left over at the end is printed with its
// message (its stack too when the system property "psa.log.stacktrace" is true).
package kd.bos.logging;

import java.util.Arrays;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new PrintLog(type.getSimpleName());
    }

    private static class PrintLog implements Log {
        private final String name;

        PrintLog(String name) {
            this.name = name;
        }

        public void info(String msg) {
            print("INFO", msg, null);
        }

        public void info(String format, Object... args) {
            print("INFO", format, args);
        }

        public void warn(String msg) {
            print("WARN", msg, null);
        }

        public void warn(String format, Object... args) {
            print("WARN", format, args);
        }

        public void error(String msg) {
            print("ERROR", msg, null);
        }

        public void error(String msg, Throwable t) {
            print("ERROR", msg, new Object[]{t});
        }

        public void error(String format, Object... args) {
            print("ERROR", format, args);
        }

        public void error(Throwable t) {
            print("ERROR", "", new Object[]{t});
        }

        private void print(String level, String format, Object[] args) {
            StringBuilder sb = new StringBuilder();
            sb.append('[').append(level).append("] [").append(Thread.currentThread().getName()).append("] ")
                    .append(name).append(" - ");
            int used = 0;
            int n = args == null ? 0 : args.length;
            String text = String.valueOf(format);
            int from = 0;
            int at;
            // Placeholders left without an argument stay as "{}", and arguments left without a
            // placeholder are dropped unless the last is a Throwable: ("a {} b {}", 1) prints "a 1
            // b {}".
            while ((at = text.indexOf("{}", from)) >= 0 && used < n) {
                if (used == n - 1 && args[used] instanceof Throwable) {
                    break;
                }
                sb.append(text, from, at).append(str(args[used++]));
                from = at + 2;
            }
            sb.append(text.substring(from));
            Throwable t = used < n && args[n - 1] instanceof Throwable ? (Throwable) args[n - 1] : null;
            if (t != null) {
                sb.append(sb.charAt(sb.length() - 1) == ' ' ? "" : " ").append(t);
            }
            // Every level is printed; nothing is filtered by level.
            System.err.println(sb);
            if (t != null && Boolean.getBoolean("psa.log.stacktrace")) {
                t.printStackTrace();
            }
        }

        private static String str(Object o) {
            return o instanceof Object[] ? Arrays.deepToString((Object[]) o) : String.valueOf(o);
        }
    }
}
