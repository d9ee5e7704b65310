/*
 * Carries a recommended indicator for serialization: identifiers, a yearly value with its rate and
 * unit strings, a list of monthly points in the nested MonthData, and a list of analysis options
 * in the nested AnalysisTypes. Amounts use BigDecimal while units and labels are Strings. Every
 * member is a plain getter and setter pair; nothing is derived, and lists are stored by reference
 * rather than copied.
 */
package kd.fi.psa.assistant.common.pojo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

public class IndexRecommend implements Serializable {
    /**
     * A fixed serialVersionUID keeps instances written by one build readable by another while the
     * fields stay compatible; changing it makes previously serialized data unreadable.
     */
    private static final long serialVersionUID = -774206159232789032L;

    /**
     * Serializing this object also needs the List implementation the caller passes to be
     * Serializable; the AnalysisTypes elements already are.
     */
    private List<AnalysisTypes> analysisTypes;

    /**
     * Accessors store and return the same list instance, so changes a caller makes to that list
     * after setting it show through this object.
     */
    public List<AnalysisTypes> getAnalysisTypes() {
        return analysisTypes;
    }

    public void setAnalysisTypes(List<AnalysisTypes> analysisTypes) {
        this.analysisTypes = analysisTypes;
    }

    /**
     * 智能体指标id
     */
    private String agentIndexId;
    /**
     * 指标名称
     */
    private String indexName;
    /**
     * 年份数值
     */
    private BigDecimal yearData;
    /**
     * 年份数值单位数字
     */
    private String yearUnitNum;
    /**
     * 月份数值单位数字
     */
    private String monthUnitNum;
    /**
     * 年份数值单位
     */
    private String yearUnit;
    /**
     * 月份数值单位
     */
    private String monthUnit;
    /**
     * 月份数据
     */
    private List<MonthData> monthDatas;
    /**
     * 年同比数据
     */
    private BigDecimal yearRate;
    /**
     * 项目指标id
     */
    private Long yearFasIndexId;
    /**
     * Has no label of its own; it is a separate Long from yearFasIndexId, and either may be null
     * since both are boxed.
     */
    private Long monthFasIndexId;
    /**
     * Stored as given; nothing here derives it from yearRate.
     */
    private String rateColor;

    public String getRateColor() {
        return rateColor;
    }

    public void setRateColor(String rateColor) {
        this.rateColor = rateColor;
    }

    public Long getYearFasIndexId() {
        return yearFasIndexId;
    }

    public void setYearFasIndexId(Long yearFasIndexId) {
        this.yearFasIndexId = yearFasIndexId;
    }

    public Long getMonthFasIndexId() {
        return monthFasIndexId;
    }

    public void setMonthFasIndexId(Long monthFasIndexId) {
        this.monthFasIndexId = monthFasIndexId;
    }

    public BigDecimal getYearRate() {
        return yearRate;
    }

    public void setYearRate(BigDecimal yearRate) {
        this.yearRate = yearRate;
    }

    public String getYearUnitNum() {
        return yearUnitNum;
    }

    public void setYearUnitNum(String yearUnitNum) {
        this.yearUnitNum = yearUnitNum;
    }

    public String getMonthUnitNum() {
        return monthUnitNum;
    }

    public void setMonthUnitNum(String monthUnitNum) {
        this.monthUnitNum = monthUnitNum;
    }

    public String getYearUnit() {
        return yearUnit;
    }

    public void setYearUnit(String yearUnit) {
        this.yearUnit = yearUnit;
    }

    public String getMonthUnit() {
        return monthUnit;
    }

    public void setMonthUnit(String monthUnit) {
        this.monthUnit = monthUnit;
    }

    public String getAgentIndexId() {
        return agentIndexId;
    }

    public void setAgentIndexId(String agentIndexId) {
        this.agentIndexId = agentIndexId;
    }

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public BigDecimal getYearData() {
        return yearData;
    }

    public void setYearData(BigDecimal yearData) {
        this.yearData = yearData;
    }

    public List<MonthData> getMonthDatas() {
        return monthDatas;
    }

    public void setMonthDatas(List<MonthData> monthDatas) {
        this.monthDatas = monthDatas;
    }

    /**
     * Labels the output IndexRecommendedDto and prints monthDatas through the list's own toString;
     * MonthData does not override toString, so its entries show as class name and hash code.
     * analysisTypes is not printed at all.
     */
    @Override
    public String toString() {
        return "IndexRecommendedDto{" +
                "agentIndexId=" + agentIndexId +
                ", indexName='" + indexName + '\'' +
                ", yearData=" + yearData +
                ", yearUnitNum='" + yearUnitNum + '\'' +
                ", monthUnitNum='" + monthUnitNum + '\'' +
                ", yearUnit='" + yearUnit + '\'' +
                ", monthUnit='" + monthUnit + '\'' +
                ", monthDatas=" + monthDatas +
                ", yearRate=" + yearRate +
                ", yearFasIndexId=" + yearFasIndexId +
                ", monthFasIndexId=" + monthFasIndexId +
                ", rateColor='" + rateColor + '\'' +
                '}';

    }

    /**
     * One monthly point: a period name string, a BigDecimal amount and a Long period id, each
     * nullable and unchecked.
     */
    public static class MonthData implements Serializable {
        /**
         * Static nested classes hold no reference to an outer instance, so MonthData serializes on
         * its own and needs its own serialVersionUID.
         */
        private static final long serialVersionUID = 6554153896405321990L;

        private String periodName;

        private BigDecimal data;

        private Long periodId;

        public String getPeriodName() {
            return periodName;
        }

        public void setPeriodName(String periodName) {
            this.periodName = periodName;
        }

        public Long getPeriodId() {
            return periodId;
        }

        public void setPeriodId(Long periodId) {
            this.periodId = periodId;
        }

        public BigDecimal getData() {
            return data;
        }

        public void setData(BigDecimal data) {
            this.data = data;
        }

    }


    /**
     * One analysis option with type, name and userInput strings, all set by callers; nothing here
     * validates type against any list of values.
     */
    public static class AnalysisTypes implements Serializable {
        /**
         * Differs from MonthData's serialVersionUID only in the last digit; each class's value is
         * checked on its own when reading serialized data.
         */
        private static final long serialVersionUID = 6554153896405321991L;

        private String type;
        private String name;
        private String userInput;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getUserInput() {
            return userInput;
        }

        public void setUserInput(String userInput) {
            this.userInput = userInput;
        }
    }
}
