/*
 * Holds three BigDecimal figures for one index: its current-period value, its base-period value
 * and a period percentage. The class only stores them. The percentage is whatever the caller
 * supplies and is not computed from the other two here, so it can disagree with them if they are
 * set separately.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.index.model;

import java.math.BigDecimal;

public class FasIndexValue {

    /**
     * 当前期间指标值
     */
    private BigDecimal currentValue;

    /**
     * 基准期间指标值
     */
    private BigDecimal baseValue;

    /**
     * 指标值期间占比
     */
    private BigDecimal currentBasePercent;

    public FasIndexValue() {
    }

    /**
     * Stores the arguments as given, with no null check, rounding or scale change.
     */
    public FasIndexValue(BigDecimal currentValue, BigDecimal baseValue, BigDecimal currentBasePercent) {
        this.currentValue = currentValue;
        this.baseValue = baseValue;
        this.currentBasePercent = currentBasePercent;
    }

    public BigDecimal getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(BigDecimal currentValue) {
        this.currentValue = currentValue;
    }

    public BigDecimal getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(BigDecimal baseValue) {
        this.baseValue = baseValue;
    }

    public BigDecimal getCurrentBasePercent() {
        return currentBasePercent;
    }

    public void setCurrentBasePercent(BigDecimal currentBasePercent) {
        this.currentBasePercent = currentBasePercent;
    }
}
