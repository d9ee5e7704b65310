/*
 * Maps subscription frequencies to a stored string value, a localized display label and the
 * ChronoUnit that one period spans. Callers resolve a stored value back to a constant through
 * getByValue and can then use getUnit for date arithmetic.
 */
package kd.fi.psa.assistant.common.enums;

import java.time.temporal.ChronoUnit;

import kd.bos.dataentity.resource.ResManager;

public enum SubscribeFrequencyEnum {
    /**
     * The label is loaded once, when the enum class is initialized, and is then kept in the
     * constant.
     */
    DAILY("daily", ResManager.loadKDString("每天", "SubscribeFrequencyEnum_0", "fi-psa-assistant"), ChronoUnit.DAYS),
    WEEKLY("weekly",ResManager.loadKDString("每周", "SubscribeFrequencyEnum_1", "fi-psa-assistant"), ChronoUnit.WEEKS),
    MONTHLY("monthly", ResManager.loadKDString("每月", "SubscribeFrequencyEnum_2", "fi-psa-assistant"), ChronoUnit.MONTHS),
    YEARLY("yearly", ResManager.loadKDString("每年", "SubscribeFrequencyEnum_3", "fi-psa-assistant"), ChronoUnit.YEARS);

    private final String name;
    private final String value;
    private final ChronoUnit unit;

    /**
     * The constructor takes the value first and the label second, so the argument order differs
     * from the field order.
     */
    SubscribeFrequencyEnum(String value, String name, ChronoUnit unit) {
        this.name = name;
        this.value = value;
        this.unit = unit;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public ChronoUnit getUnit() {
        return unit;
    }

    /**
     * Matching ignores case, so "Weekly" resolves to WEEKLY. An unknown value gives null, and so
     * does a null value, because equalsIgnoreCase(null) is false.
     */
    public static SubscribeFrequencyEnum getByValue(String value) {
        for (SubscribeFrequencyEnum frequency : SubscribeFrequencyEnum.values()) {
            if (frequency.getValue().equalsIgnoreCase(value)) {
                return frequency;
            }
        }
        return null;
    }
}
