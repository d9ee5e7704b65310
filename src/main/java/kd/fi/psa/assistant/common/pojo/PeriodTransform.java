/*
 * Bundles the conversion conditions used in index analysis. It holds four String-to-Object maps:
 * the keys to drop when merging, merged data for charts without an axis, prior-period data and
 * same-period-last-year data. It also holds a scene type, a period type and a drawing flag. Every
 * field starts null and is filled only through setters, so each reader must null-check what it
 * uses.
 */
package kd.fi.psa.assistant.common.pojo;

import java.util.Map;

/**
 * 指标分析中转换条件 DTO
 **/
public class PeriodTransform {

    /**
     * 去掉合并的key
     **/
    private Map<String, Object> combine;

    /**
     * 无关轴图表的合并数据
     **/
    private Map<String, Object> auxiliaryChart;

    /**
     * 上期数据
     **/
    private Map<String, Object> priorPeriod;

    /**
     * 去年同期数据
     **/
    private Map<String, Object> samePeriod;

    /**
     * 场景类型
     **/
    private String sceneType;

    /**
     * 期间类型
     */
    private String periodType;


    /**
     * 是否展开绘图
     **/
    private Boolean drawOrNot;

    public Map<String, Object> getCombine() {
        return combine;
    }

    public void setCombine(Map<String, Object> combine) {
        this.combine = combine;
    }


    public Map<String, Object> getAuxiliaryChart() {
        return auxiliaryChart;
    }

    public void setAuxiliaryChart(Map<String, Object> auxiliaryChart) {
        this.auxiliaryChart = auxiliaryChart;
    }

    public Map<String, Object> getPriorPeriod() {
        return priorPeriod;
    }

    public void setPriorPeriod(Map<String, Object> priorPeriod) {
        this.priorPeriod = priorPeriod;
    }

    public String getSceneType() {
        return sceneType;
    }

    public void setSceneType(String sceneType) {
        this.sceneType = sceneType;
    }

    public String getPeriodType() {
        return periodType;
    }

    public void setPeriodType(String periodType) {
        this.periodType = periodType;
    }

    /**
     * Returns the boxed flag, which is null until set, so unboxing it into a boolean without a
     * check throws NullPointerException.
     */
    public Boolean getDrawOrNot() {
        return drawOrNot;
    }

    public void setDrawOrNot(Boolean drawOrNot) {
        this.drawOrNot = drawOrNot;
    }

    public Map<String, Object> getSamePeriod() {
        return samePeriod;
    }

    public void setSamePeriod(Map<String, Object> samePeriod) {
        this.samePeriod = samePeriod;
    }

    @Override
    public String toString() {
        // The text is labelled PeriodTransformDTO rather than with the class name. The two string
        // fields are wrapped in single quotes, so a null scene type prints as 'null', while the
        // maps print through their own toString.
        return "PeriodTransformDTO{" +
                "combine=" + combine +
                ", auxiliaryChart=" + auxiliaryChart +
                ", priorPeriod=" + priorPeriod +
                ", samePeriod=" + samePeriod +
                ", sceneType='" + sceneType + '\'' +
                ", periodType='" + periodType + '\'' +
                ", drawOrNot=" + drawOrNot +
                '}';
    }
}
