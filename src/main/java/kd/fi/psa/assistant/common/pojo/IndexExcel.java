/*
 * Holds one row of indicator evaluation data as a mutable bean: period, business unit, indicator
 * identity and dimension, actual and target values, growth rates, industry rank and median
 * figures, scores, weights, trend markers, and JSON payloads for extra dimensions, derived
 * indicators and trace results. Almost every value is a String, so whoever fills or reads a row
 * parses and formats the numbers. No setter validates, converts or computes anything, and related
 * figures are stored independently rather than derived from each other. Rows can be shallow-copied
 * with clone and printed for logs with toString, which covers only part of the fields.
 */
package kd.fi.psa.assistant.common.pojo;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Implementing Cloneable is what lets clone below call super.clone without getting
 * CloneNotSupportedException; without it every clone call would end in the AssertionError.
 */
public class IndexExcel implements Cloneable {

    /**
     * Every field starts as null, and isMaster as false, until its setter runs; none is final, so
     * a row can be changed after it is handed to other code, and that code sees the change.
     */
    private String period;//周期
    private String industry;//行业类别
    private String orgnazition;//业务单元
    private String index;//指标名称
    private String dimension;//指标维度值
    /**
     * This weight and the values, rates, ranks and scores that follow are Strings, so no number
     * format, scale or range is enforced; arithmetic on them needs parsing by the caller, which
     * must also handle null, empty or non-numeric text.
     */
    private String indEvaluationWeight;//单指标评价权重
    private String changeType;//变更类型
    private String actualValue;//年实际值
    /**
     * yearGrowValue and monthGrowValue are stored as given; the diff fields further down are
     * separate values and are not computed from these.
     */
    private String yearGrowValue;//年增长值
    private String monthGrowValue; //月增长值
    private String budgetTargetValue; //预算目标
    private String regulatoryObjectives;//监管目标
    private String indexYearGrowRate;//指标年增长率
    private String indexMonthGrowRate; //月增长率
    private String indexBudgetExcuteRate;// 指标预算执行率
    private String regObjectivesAchievement;//监管目标达成率
    /**
     * Current rank, previous rank and the rank change below are three independent Strings; nothing
     * here computes the change from the two ranks, so they agree only if the caller sets them
     * together.
     */
    private String indexIndustryRank;//指标行业排名
    private String lastIndexIndustryRank;//上期指标排名
    //排名变动
    private String industryRankChange;
    /**
     * The median, its year change and indIndusMedYearChangeRate are each set on their own;
     * industryMedianYearRate further down is a separate field again and is not linked to these.
     */
    private String indexIndustryMedian;//指标行业中位数
    private String indIndusMedYearChange;//指标行业中位数同比变动
    private String indIndusMedYearChangeRate;
    private String targetAchievementType;//目标达成类型
    private String indexEvaluationType;//指标评价类型
    private String budgetExcuteRateScore;//预算执行评价得分
    private String indexIndustryRankScore;//指标行业排名评价得分
    private String indEvalProportionWeight;//单指标评价占比权重
    private String budExecEvalPropWeight;//预算执行评价占比权重
    /**
     * regTgtDeductPts and regTgtDeductPoint are two independent fields with their own accessors;
     * setting one leaves the other untouched, and toString prints only regTgtDeductPts.
     */
    private String regTgtDeductPts;//监管目标扣分
    private String regTgtDeductPoint;
    private String singDimWtdScoreInd;//各单指标加权得分
    private String indicatorValueType; //指标值类型
    /**
     * A String, not a boolean, so its accessor is getIsOnePointCalculation and the bean property
     * keeps the is prefix; what counts as yes depends on the text callers store.
     */
    private String isOnePointCalculation; //是否对单指标评价得分算一票否决制
    /**
     * The trend and diff fields sit beside the rates and values they name but are never filled
     * from them here; they must be set explicitly, and toString leaves them out.
     */
    private String indexYearGrowRateTrend;
    private String indexMonthGrowRateTrend;
    private String indexBudgetExcuteRateTrend;
    private String industryRankChangeTrend;
    private String indexIndustryMedianTrend;
    private String yearGrowValueDiff;
    private String monthGrowValueDiff;
    /**
     * The name fields are held beside industry and orgnazition with no link between them; setting
     * one pair does not change the other.
     */
    private String industryName; // 行业名称
    private String orgnazitionName; // 业务单元名称
    private String budgetExcuteDeviation; // 预算执行偏差

    /**
     * indexNumber and index are set separately; nothing checks that they describe the same
     * indicator.
     */
    private String indexNumber; //指标编码
    private String industryMedianYearRate;// 指标行业同比
    /**
     * chartunit and suffixUnit are two unrelated unit strings; this class never applies either one
     * to a value.
     */
    private String chartunit;
    /**
     * The error fields travel on the same row as the data; no code here sets them, so a null
     * errorCode only means no caller has recorded one, not that the values were checked.
     */
    private String errorCode;
    private String errorDesc;
    /**
     * The JSON members are held by reference: setters keep the given instance, getters return it,
     * and clone copies only the reference, so a cloned row and its source share the same
     * JSONObject and JSONArray and edits through either are seen by both.
     */
    private JSONObject otherDimension;

    private String suffixUnit;
    private JSONArray deriveIndex;
    /**
     * A primitive boolean, so it defaults to false and cannot be null; its accessors isMaster and
     * setMaster follow JavaBean naming, under which the bean property is master, not isMaster,
     * which matters to anything mapping rows by property name.
     */
    private boolean isMaster;
    /**
     * A JSONArray kept apart from the single dimension string and from otherDimension; nothing
     * here keeps the three consistent.
     */
    private JSONArray allDimension;
    private String manageId;
    private JSONObject indexTraceResults;
    private String valueLabel;
    private String valueCategory;

    /**
     * The accessors below only store and return values, with no null checks, trimming or copying;
     * each getter hands back exactly the instance or text last given to its setter.
     */
    public String getValueCategory() {
        return valueCategory;
    }

    public void setValueCategory(String valueCategory) {
        this.valueCategory = valueCategory;
    }

    public String getValueLabel() {
        return valueLabel;
    }

    public void setValueLabel(String valueLabel) {
        this.valueLabel = valueLabel;
    }

    public JSONObject getIndexTraceResults() {
        return indexTraceResults;
    }

    public void setIndexTraceResults(JSONObject indexTraceResults) {
        this.indexTraceResults = indexTraceResults;
    }

    public String getManageId() {
        return manageId;
    }

    public void setManageId(String manageId) {
        this.manageId = manageId;
    }

    public JSONArray getAllDimension() {
        return allDimension;
    }

    public void setAllDimension(JSONArray allDimension) {
        this.allDimension = allDimension;
    }

    public boolean isMaster() {
        return isMaster;
    }

    public void setMaster(boolean master) {
        isMaster = master;
    }

    public JSONArray getDeriveIndex() {
        return deriveIndex;
    }

    public void setDeriveIndex(JSONArray deriveIndex) {
        this.deriveIndex = deriveIndex;
    }

    public String getSuffixUnit() {
        return suffixUnit;
    }

    public void setSuffixUnit(String suffixUnit) {
        this.suffixUnit = suffixUnit;
    }

    public JSONObject getOtherDimension() {
        return otherDimension;
    }

    public void setOtherDimension(JSONObject otherDimension) {
        this.otherDimension = otherDimension;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorDesc() {
        return errorDesc;
    }

    public void setErrorDesc(String errorDesc) {
        this.errorDesc = errorDesc;
    }

    public String getChartunit() {
        return chartunit;
    }

    public void setChartunit(String chartunit) {
        this.chartunit = chartunit;
    }

    public String getIndustryMedianYearRate() {
        return industryMedianYearRate;
    }

    public void setIndustryMedianYearRate(String industryMedianYearRate) {
        this.industryMedianYearRate = industryMedianYearRate;
    }

    public String getIndexNumber() {
        return indexNumber;
    }

    public void setIndexNumber(String indexNumber) {
        this.indexNumber = indexNumber;
    }

    public String getBudgetExcuteDeviation() {
        return budgetExcuteDeviation;
    }

    public void setBudgetExcuteDeviation(String budgetExcuteDeviation) {
        this.budgetExcuteDeviation = budgetExcuteDeviation;
    }

    public String getIndustryName() {
        return industryName;
    }

    public void setIndustryName(String industryName) {
        this.industryName = industryName;
    }

    public String getOrgnazitionName() {
        return orgnazitionName;
    }

    public void setOrgnazitionName(String orgnazitionName) {
        this.orgnazitionName = orgnazitionName;
    }

    public String getRegTgtDeductPoint() {
        return regTgtDeductPoint;
    }

    public void setRegTgtDeductPoint(String regTgtDeductPoint) {
        this.regTgtDeductPoint = regTgtDeductPoint;
    }

    public String getYearGrowValueDiff() {
        return yearGrowValueDiff;
    }

    public void setYearGrowValueDiff(String yearGrowValueDiff) {
        this.yearGrowValueDiff = yearGrowValueDiff;
    }

    public String getMonthGrowValueDiff() {
        return monthGrowValueDiff;
    }

    public void setMonthGrowValueDiff(String monthGrowValueDiff) {
        this.monthGrowValueDiff = monthGrowValueDiff;
    }

    public String getIndexIndustryMedianTrend() {
        return indexIndustryMedianTrend;
    }

    public void setIndexIndustryMedianTrend(String indexIndustryMedianTrend) {
        this.indexIndustryMedianTrend = indexIndustryMedianTrend;
    }

    public String getIndexYearGrowRateTrend() {
        return indexYearGrowRateTrend;
    }

    public void setIndexYearGrowRateTrend(String indexYearGrowRateTrend) {
        this.indexYearGrowRateTrend = indexYearGrowRateTrend;
    }

    public String getIndexMonthGrowRateTrend() {
        return indexMonthGrowRateTrend;
    }

    public void setIndexMonthGrowRateTrend(String indexMonthGrowRateTrend) {
        this.indexMonthGrowRateTrend = indexMonthGrowRateTrend;
    }

    public String getIndexBudgetExcuteRateTrend() {
        return indexBudgetExcuteRateTrend;
    }

    public void setIndexBudgetExcuteRateTrend(String indexBudgetExcuteRateTrend) {
        this.indexBudgetExcuteRateTrend = indexBudgetExcuteRateTrend;
    }

    public String getIndustryRankChangeTrend() {
        return industryRankChangeTrend;
    }

    public void setIndustryRankChangeTrend(String industryRankChangeTrend) {
        this.industryRankChangeTrend = industryRankChangeTrend;
    }

    public String getIsOnePointCalculation() {
        return isOnePointCalculation;
    }

    public void setIsOnePointCalculation(String isOnePointCalculation) {
        this.isOnePointCalculation = isOnePointCalculation;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getOrgnazition() {
        return orgnazition;
    }

    public void setOrgnazition(String orgnazition) {
        this.orgnazition = orgnazition;
    }

    public String getIndustry() {
        return industry;
    }

    public void setIndustry(String industry) {
        this.industry = industry;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public String getIndEvaluationWeight() {
        return indEvaluationWeight;
    }

    public void setIndEvaluationWeight(String indEvaluationWeight) {
        this.indEvaluationWeight = indEvaluationWeight;
    }

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    public String getActualValue() {
        return actualValue;
    }

    public void setActualValue(String actualValue) {
        this.actualValue = actualValue;
    }

    public String getYearGrowValue() {
        return yearGrowValue;
    }

    public void setYearGrowValue(String yearGrowValue) {
        this.yearGrowValue = yearGrowValue;
    }

    public String getMonthGrowValue() {
        return monthGrowValue;
    }

    public void setMonthGrowValue(String monthGrowValue) {
        this.monthGrowValue = monthGrowValue;
    }

    public String getBudgetTargetValue() {
        return budgetTargetValue;
    }

    public void setBudgetTargetValue(String budgetTargetValue) {
        this.budgetTargetValue = budgetTargetValue;
    }

    public String getRegulatoryObjectives() {
        return regulatoryObjectives;
    }

    public void setRegulatoryObjectives(String regulatoryObjectives) {
        this.regulatoryObjectives = regulatoryObjectives;
    }

    public String getIndexYearGrowRate() {
        return indexYearGrowRate;
    }

    public void setIndexYearGrowRate(String indexYearGrowRate) {
        this.indexYearGrowRate = indexYearGrowRate;
    }

    public String getIndexMonthGrowRate() {
        return indexMonthGrowRate;
    }

    public void setIndexMonthGrowRate(String indexMonthGrowRate) {
        this.indexMonthGrowRate = indexMonthGrowRate;
    }

    public String getIndexBudgetExcuteRate() {
        return indexBudgetExcuteRate;
    }

    public void setIndexBudgetExcuteRate(String indexBudgetExcuteRate) {
        this.indexBudgetExcuteRate = indexBudgetExcuteRate;
    }

    public String getRegObjectivesAchievement() {
        return regObjectivesAchievement;
    }

    public void setRegObjectivesAchievement(String regObjectivesAchievement) {
        this.regObjectivesAchievement = regObjectivesAchievement;
    }

    public String getIndexIndustryRank() {
        return indexIndustryRank;
    }

    public void setIndexIndustryRank(String indexIndustryRank) {
        this.indexIndustryRank = indexIndustryRank;
    }

    public String getLastIndexIndustryRank() {
        return lastIndexIndustryRank;
    }

    public void setLastIndexIndustryRank(String lastIndexIndustryRank) {
        this.lastIndexIndustryRank = lastIndexIndustryRank;
    }

    public String getIndustryRankChange() {
        return industryRankChange;
    }

    public void setIndustryRankChange(String industryRankChange) {
        this.industryRankChange = industryRankChange;
    }

    public String getIndexIndustryMedian() {
        return indexIndustryMedian;
    }

    public void setIndexIndustryMedian(String indexIndustryMedian) {
        this.indexIndustryMedian = indexIndustryMedian;
    }

    public String getIndIndusMedYearChange() {
        return indIndusMedYearChange;
    }

    public void setIndIndusMedYearChange(String indIndusMedYearChange) {
        this.indIndusMedYearChange = indIndusMedYearChange;
    }

    public String getTargetAchievementType() {
        return targetAchievementType;
    }

    public void setTargetAchievementType(String targetAchievementType) {
        this.targetAchievementType = targetAchievementType;
    }

    public String getIndexEvaluationType() {
        return indexEvaluationType;
    }

    public void setIndexEvaluationType(String indexEvaluationType) {
        this.indexEvaluationType = indexEvaluationType;
    }

    public String getBudgetExcuteRateScore() {
        return budgetExcuteRateScore;
    }

    public void setBudgetExcuteRateScore(String budgetExcuteRateScore) {
        this.budgetExcuteRateScore = budgetExcuteRateScore;
    }

    public String getIndexIndustryRankScore() {
        return indexIndustryRankScore;
    }

    public void setIndexIndustryRankScore(String indexIndustryRankScore) {
        this.indexIndustryRankScore = indexIndustryRankScore;
    }

    public String getIndEvalProportionWeight() {
        return indEvalProportionWeight;
    }

    public void setIndEvalProportionWeight(String indEvalProportionWeight) {
        this.indEvalProportionWeight = indEvalProportionWeight;
    }

    public String getBudExecEvalPropWeight() {
        return budExecEvalPropWeight;
    }

    public void setBudExecEvalPropWeight(String budExecEvalPropWeight) {
        this.budExecEvalPropWeight = budExecEvalPropWeight;
    }

    public String getRegTgtDeductPts() {
        return regTgtDeductPts;
    }

    public void setRegTgtDeductPts(String regTgtDeductPts) {
        this.regTgtDeductPts = regTgtDeductPts;
    }

    public String getSingDimWtdScoreInd() {
        return singDimWtdScoreInd;
    }

    public void setSingDimWtdScoreInd(String singDimWtdScoreInd) {
        this.singDimWtdScoreInd = singDimWtdScoreInd;
    }

    public String getIndicatorValueType() {
        return indicatorValueType;
    }

    public void setIndicatorValueType(String indicatorValueType) {
        this.indicatorValueType = indicatorValueType;
    }

    public String getIndIndusMedYearChangeRate() {
        return indIndusMedYearChangeRate;
    }

    public void setIndIndusMedYearChangeRate(String indIndusMedYearChangeRate) {
        this.indIndusMedYearChangeRate = indIndusMedYearChangeRate;
    }

    /**
     * Builds a log string labelled IndexExcelDTO with every value in single quotes; a null field
     * prints as 'null' because string concatenation renders null as that text. It stops at
     * isOnePointCalculation, so the trend, diff, name, number, unit, error, JSON and master fields
     * never appear, and a new field shows in the log only if it is added here.
     */
    @Override
    public String toString() {
        return "IndexExcelDTO{" +
                "period='" + period + '\'' +
                ", industry='" + industry + '\'' +
                ", orgnazition='" + orgnazition + '\'' +
                ", index='" + index + '\'' +
                ", dimension='" + dimension + '\'' +
                ", indEvaluationWeight='" + indEvaluationWeight + '\'' +
                ", changeType='" + changeType + '\'' +
                ", actualValue='" + actualValue + '\'' +
                ", yearGrowValue='" + yearGrowValue + '\'' +
                ", monthGrowValue='" + monthGrowValue + '\'' +
                ", budgetTargetValue='" + budgetTargetValue + '\'' +
                ", regulatoryObjectives='" + regulatoryObjectives + '\'' +
                ", indexYearGrowRate='" + indexYearGrowRate + '\'' +
                ", indexMonthGrowRate='" + indexMonthGrowRate + '\'' +
                ", indexBudgetExcuteRate='" + indexBudgetExcuteRate + '\'' +
                ", regObjectivesAchievement='" + regObjectivesAchievement + '\'' +
                ", indexIndustryRank='" + indexIndustryRank + '\'' +
                ", lastIndexIndustryRank='" + lastIndexIndustryRank + '\'' +
                ", industryRankChange='" + industryRankChange + '\'' +
                ", indexIndustryMedian='" + indexIndustryMedian + '\'' +
                ", indIndusMedYearChange='" + indIndusMedYearChange + '\'' +
                ", indIndusMedYearChangeRate='" + indIndusMedYearChangeRate + '\'' +
                ", targetAchievementType='" + targetAchievementType + '\'' +
                ", indexEvaluationType='" + indexEvaluationType + '\'' +
                ", budgetExcuteRateScore='" + budgetExcuteRateScore + '\'' +
                ", indexIndustryRankScore='" + indexIndustryRankScore + '\'' +
                ", indEvalProportionWeight='" + indEvalProportionWeight + '\'' +
                ", budExecEvalPropWeight='" + budExecEvalPropWeight + '\'' +
                ", regTgtDeductPts='" + regTgtDeductPts + '\'' +
                ", singDimWtdScoreInd='" + singDimWtdScoreInd + '\'' +
                ", indicatorValueType='" + indicatorValueType + '\'' +
                ", isOnePointCalculation='" + isOnePointCalculation + '\'' +
                '}';
    }

    /**
     * Returns a shallow copy from Object.clone, with every field value copied as is. Strings
     * cannot change, so sharing them does not tie the rows together, but the JSON members are the
     * same objects in both, so replace them on the copy before mutating them.
     */
    @Override
    public IndexExcel clone() {
        try {
            // The covariant IndexExcel return type spares callers a cast.
            return (IndexExcel) super.clone();
        } catch (CloneNotSupportedException e) {
            // Not reached while the class implements Cloneable, since Object.clone throws only for
            // classes that do not; wrapping it keeps the checked exception out of clone's
            // signature.
            throw new AssertionError();
        }
    }
}
