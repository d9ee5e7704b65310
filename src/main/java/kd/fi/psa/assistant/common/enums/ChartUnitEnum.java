/*
 * Maps chart unit codes to a divisor and a localized unit label, and rescales or formats amounts
 * by dividing by that divisor. Lookups by code or by displayed label fall back to NOTHING, whose
 * divisor is one, instead of failing. convertFormat rounds through convert(value, scale) first, so
 * the formatted digits always match the rounded value.
 */
package kd.fi.psa.assistant.common.enums;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import kd.bos.bundle.util.MultiLangEnumBridge;

/**
 * 图表数据单位枚举
 */
public enum ChartUnitEnum {

    NOTHING("", BigDecimal.ONE, null),
    THOUSAND("1", new BigDecimal(1000), new MultiLangEnumBridge("千", "ChartUnitEnum_0", "fi-psa-assistant")),
    TEN_THOUSAND("2", new BigDecimal(10000), new MultiLangEnumBridge("万", "ChartUnitEnum_1", "fi-psa-assistant")),
    ONE_HUNDRED_THOUSAND("3", new BigDecimal(100000), new MultiLangEnumBridge("十万", "ChartUnitEnum_2", "fi-psa-assistant")),
    MILLION("4", new BigDecimal(1000000), new MultiLangEnumBridge("百万", "ChartUnitEnum_3", "fi-psa-assistant")),
    ONE_HUNDRED_MILLION("5", new BigDecimal(100000000), new MultiLangEnumBridge("亿", "ChartUnitEnum_4", "fi-psa-assistant")),
    YUAN_PERSON("6", BigDecimal.ONE, new MultiLangEnumBridge("万元/人", "ChartUnitEnum_5", "fi-psa-assistant")),
    /**
     * Dividing by 0.01 multiplies by 100, so 0.25 becomes 25.
     */
    PERCENT("7", new BigDecimal("0.01"), new MultiLangEnumBridge("%", "ChartUnitEnum_6", "fi-psa-assistant")),
    ;

    private String value;
    private BigDecimal divide;
    private MultiLangEnumBridge name;

    ChartUnitEnum(String value, BigDecimal divide, MultiLangEnumBridge name) {
        this.value = value;
        this.divide = divide;
        this.name = name;
    }

    public static ChartUnitEnum getChartUnitEnum(String value) {
        for (ChartUnitEnum itemEnum : ChartUnitEnum.values()) {
            if (itemEnum.getValue().equals(value)) {
                return itemEnum;
            }
        }
        // Unknown or null codes give NOTHING, so a missing unit leaves values unscaled.
        return NOTHING;
    }

    public static ChartUnitEnum getChartUnitEnumByName(String name) {
        for (ChartUnitEnum itemEnum : ChartUnitEnum.values()) {
            // Matches against the label loaded for the current language, so the same name may
            // match only under one locale; NOTHING has no bridge, which getName turns into an
            // empty string instead of failing.
            if (itemEnum.getName().equals(name)) {
                return itemEnum;
            }
        }
        return NOTHING;
    }

    public BigDecimal convert(BigDecimal value) {
        if (value == null) {
            return null;
        }
        // Every divisor is a power of ten, so the exact quotient always terminates and this
        // unscaled divide does not throw; 1234 with THOUSAND gives 1.234.
        return value.divide(divide);
    }

    public BigDecimal convert(BigDecimal value, int scale) {
        if (value == null) {
            return null;
        }
        // HALF_UP rounding: 1500 with TEN_THOUSAND and scale 1 is 0.15, which rounds to 0.2.
        return value.divide(divide, scale, RoundingMode.HALF_UP);
    }

    public String convertFormat(BigDecimal value, int scale) {
        if (value == null) {
            return "";
        }
        value = convert(value, scale);
        DecimalFormat format = new DecimalFormat();
        format.setGroupingUsed(true);
        format.setMaximumFractionDigits(scale);
        // Equal minimum and maximum fraction digits pad with zeros; 1234567 with THOUSAND and
        // scale 2 becomes 1234.57, shown as "1,234.57" with default-locale grouping.
        format.setMinimumFractionDigits(scale);
        return format.format(value);
    }


    public String getValue() {
        return value;
    }

    public BigDecimal getDivide() {
        return divide;
    }

    public String getName() {
        if (name == null) {
            return "";
        }
        return name.loadKDString();
    }
}
