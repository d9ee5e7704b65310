/*
 * Lists the six categories of thinking steps, each paired with a fixed integer code from 1 to 6 in
 * declaration order.
 */
package kd.fi.psa.assistant.common.enums;

public enum ThinkCategoryType {

    INTENT(1),
    INDEX(2),
    STATISTIC_DIMENSION(3),
    QUERY_CONDITION(4),
    FETCH_DATA(5),
    THINKING(6);

    private final int code;

    ThinkCategoryType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
