// Stand-in for the platform's unchecked exception: carries an ErrorCode; the message is the code's message
// formatted with the arguments ("{0}"- or "%s"-style).
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        this((Throwable) null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode == null ? null : errorCode.getMessage(), args), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static String format(String text, Object[] args) {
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
