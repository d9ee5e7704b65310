/*
 * Kinds of period a PeriodTransform stands for: a standard period (a quarter, half-year or year
 * record, or January to September), a single month, a run of months from January taken as the
 * cumulative value of its last month, or a run of months kept as separate months.
 */
package kd.fi.psa.assistant.common.enums;

/**
 *  期间类型
 *
 */
public enum PeriodTypeEnum {

    /**
     * 标准期间
     */
    STANDARD("1"),

    /**
     * 非标-单月
     */
    NONSTANDARD_SINGLE("2"),

    /**
     * 非标-从1月开始的连续月份
     */
    NONSTANDARD_ONESTART("3"),

    /**
     * 非标-非1月开始的连续月份
     */
    NONSTANDARD_UN_ONESTART("4");

    private final String value;

    PeriodTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
