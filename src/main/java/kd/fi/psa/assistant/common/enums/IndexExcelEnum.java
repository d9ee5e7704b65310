/*
 * Catalogue of the named fields that describe one indicator result. These cover period, industry,
 * company, indicator values, growth rates, budget and regulatory targets, industry rank and
 * median, scores, weights, trend descriptions, display units and value-tree data. Each constant
 * pairs a string code, which is what lookups compare, with a localized display name. The static
 * getName(String) turns a code into the name for the current language, and getCode gives the key
 * itself. Except for suffixUnit, each code spells its constant name exactly.
 */
package kd.fi.psa.assistant.common.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

/**
 * @Description 指标枚举解析类
 **/
public enum IndexExcelEnum {
    period("period",new MultiLangEnumBridge("期间","IndexExcelEnum_0","fi-psa-assistant")),
    industry("industry",new MultiLangEnumBridge("行业","IndexExcelEnum_1","fi-psa-assistant")), //行业code
    orgnazition("orgnazition",new MultiLangEnumBridge("公司","IndexExcelEnum_2","fi-psa-assistant")), //公司code
    index("index",new MultiLangEnumBridge("指标名称","IndexExcelEnum_3","fi-psa-assistant")),
    dimension("dimension",new MultiLangEnumBridge("企业能力","IndexExcelEnum_4","fi-psa-assistant")),
    indEvaluationWeight("indEvaluationWeight",new MultiLangEnumBridge("指标评价权重","IndexExcelEnum_5","fi-psa-assistant")),
    changeType("changeType",new MultiLangEnumBridge("变动类型","IndexExcelEnum_6","fi-psa-assistant")),
    actualValue("actualValue",new MultiLangEnumBridge("本期指标实际值","IndexExcelEnum_7","fi-psa-assistant")),
    yearGrowValue("yearGrowValue",new MultiLangEnumBridge("去年同期指标实际值","IndexExcelEnum_8","fi-psa-assistant")),
    monthGrowValue("monthGrowValue",new MultiLangEnumBridge("上期指标实际值","IndexExcelEnum_9","fi-psa-assistant")),
    budgetTargetValue("budgetTargetValue",new MultiLangEnumBridge("预算目标","IndexExcelEnum_10","fi-psa-assistant")),
    regulatoryObjectives("regulatoryObjectives",new MultiLangEnumBridge("该行业监管目标","IndexExcelEnum_11","fi-psa-assistant")),
    /**
     * The growth-rate fields are labelled as year-on-year increase, month-on-month increase and
     * budget execution rate. They sit beside the raw current, prior-year and prior-period values
     * above.
     */
    indexYearGrowRate("indexYearGrowRate",new MultiLangEnumBridge("指标同比增幅","IndexExcelEnum_12","fi-psa-assistant")),
    indexMonthGrowRate("indexMonthGrowRate",new MultiLangEnumBridge("指标环比增幅","IndexExcelEnum_13","fi-psa-assistant")),
    indexBudgetExcuteRate("indexBudgetExcuteRate",new MultiLangEnumBridge("指标预算执行率","IndexExcelEnum_14","fi-psa-assistant")),
    regObjectivesAchievement("regObjectivesAchievement",new MultiLangEnumBridge("监管目标达成状况","IndexExcelEnum_15","fi-psa-assistant")),
    indexIndustryRank("indexIndustryRank",new MultiLangEnumBridge("本期行业排名","IndexExcelEnum_16","fi-psa-assistant")),
    lastIndexIndustryRank("lastIndexIndustryRank",new MultiLangEnumBridge("上期行业排名","IndexExcelEnum_17","fi-psa-assistant")),
    industryRankChange("industryRankChange",new MultiLangEnumBridge("行业排名变动","IndexExcelEnum_18","fi-psa-assistant")),
    indexIndustryMedian("indexIndustryMedian",new MultiLangEnumBridge("本期行业中位数","IndexExcelEnum_19","fi-psa-assistant")),
    indIndusMedYearChange("indIndusMedYearChange",new MultiLangEnumBridge("同期行业中位数","IndexExcelEnum_20","fi-psa-assistant")),
    indIndusMedYearChangeRate("indIndusMedYearChangeRate",new MultiLangEnumBridge("行业中位数同比变化","IndexExcelEnum_21","fi-psa-assistant")),
    targetAchievementType("targetAchievementType",new MultiLangEnumBridge("目标达成类型","IndexExcelEnum_22","fi-psa-assistant")),
    indexEvaluationType("indexEvaluationType",new MultiLangEnumBridge("指标评价类型","IndexExcelEnum_23","fi-psa-assistant")),
    budgetExcuteRateScore("budgetExcuteRateScore",new MultiLangEnumBridge("预算执行率得分","IndexExcelEnum_24","fi-psa-assistant")),
    indexIndustryRankScore("indexIndustryRankScore",new MultiLangEnumBridge("指标行业排名得分","IndexExcelEnum_25","fi-psa-assistant")),
    indEvalProportionWeight("indEvalProportionWeight",new MultiLangEnumBridge("行业评价占比权重","IndexExcelEnum_26","fi-psa-assistant")),
    budExecEvalPropWeight("budExecEvalPropWeight",new MultiLangEnumBridge("预算执行评价占比权重","IndexExcelEnum_27","fi-psa-assistant")),
    regTgtDeductPts("regTgtDeductPts",new MultiLangEnumBridge("监管目标扣分","IndexExcelEnum_28","fi-psa-assistant")),
    singDimWtdScoreInd("singDimWtdScoreInd",new MultiLangEnumBridge("指标单维度加权得分","IndexExcelEnum_29","fi-psa-assistant")),
    indicatorValueType("indicatorValueType",new MultiLangEnumBridge("指标数值类型","IndexExcelEnum_30","fi-psa-assistant")),
    /**
     * The label lists the allowed values: 0 means both scores are computed, 1 only the budget
     * execution rate score, and 2 only the industry rank score.
     */
    isOnePointCalculation("isOnePointCalculation",new MultiLangEnumBridge("单一得分计算（0：两个得分，1：预算执行率得分，2：指标行业排名得分）","IndexExcelEnum_31","fi-psa-assistant")),
    /**
     * The fields from here to indexIndustryMedianTrend are labelled as year-on-year trend,
     * month-on-month trend, budget target achievement, rank change trend and comparison with the
     * industry median.
     */
    indexYearGrowRateTrend("indexYearGrowRateTrend",new MultiLangEnumBridge("指标同比变动趋势","IndexExcelEnum_32","fi-psa-assistant")),//同比变动趋势
    indexMonthGrowRateTrend("indexMonthGrowRateTrend",new MultiLangEnumBridge("指标环比变动趋势","IndexExcelEnum_33","fi-psa-assistant")),//环比变动趋势
    indexBudgetExcuteRateTrend("indexBudgetExcuteRateTrend",new MultiLangEnumBridge("预算目标达成状况","IndexExcelEnum_34","fi-psa-assistant")),//预算目标达成状况
    industryRankChangeTrend("industryRankChangeTrend",new MultiLangEnumBridge("行业排名变动趋势","IndexExcelEnum_35","fi-psa-assistant")),//行业排名变动趋势
    indexIndustryMedianTrend("indexIndustryMedianTrend",new MultiLangEnumBridge("与行业中位数相比","IndexExcelEnum_36","fi-psa-assistant")),//与行业中位数相比
    /**
     * The difference fields yearGrowValueDiff, monthGrowValueDiff and budgetExcuteDeviation are
     * labelled as year-on-year, month-on-month and budget deviation. They are kept apart from the
     * growth-rate fields above.
     */
    yearGrowValueDiff("yearGrowValueDiff",new MultiLangEnumBridge("指标同比","IndexExcelEnum_37","fi-psa-assistant")),//指标同比
    monthGrowValueDiff("monthGrowValueDiff",new MultiLangEnumBridge("指标环比","IndexExcelEnum_38","fi-psa-assistant")),//指标环比
    budgetExcuteDeviation("budgetExcuteDeviation",new MultiLangEnumBridge("预算偏差","IndexExcelEnum_39","fi-psa-assistant")),//预算偏差
    industryMedianYearRate("industryMedianYearRate",new MultiLangEnumBridge("行业中位数同比增幅","IndexExcelEnum_40","fi-psa-assistant")),//行业中位数同比增幅
    chartunit("chartunit",new MultiLangEnumBridge("图表展示单位","IndexExcelEnum_41","fi-psa-assistant")),//图表展示单位
    otherDimension("otherDimension",new MultiLangEnumBridge("除期间，组织外的其他维度","IndexExcelEnum_42","fi-psa-assistant")),//除期间，组织外的其他维度
    /**
     * This is the only code that differs from its constant name. Lookups need lowercase
     * "suffixunit", so getName("suffixUnit") returns null and valueOf("suffixunit") throws
     * IllegalArgumentException.
     */
    suffixUnit("suffixunit",new MultiLangEnumBridge("财务分析单位","IndexExcelEnum_43","fi-psa-assistant")),
    deriveIndex("deriveIndex",new MultiLangEnumBridge("衍生指标相关参数","IndexExcelEnum_44","fi-psa-assistant")),
    allDimension("allDimension",new MultiLangEnumBridge("所有维度","IndexExcelEnum_45","fi-psa-assistant")),
    manageId("manageId",new MultiLangEnumBridge("指标管理id","IndexExcelEnum_46","fi-psa-assistant")),
    /**
     * These four constants share the resource key IndexExcelEnum_47 and the same value-tree label.
     * Their display names are therefore identical and cannot tell them apart; only the codes
     * distinguish them.
     */
    indexTraceResults("indexTraceResults",new MultiLangEnumBridge("价值树","IndexExcelEnum_47","fi-psa-assistant")),
    croppingThreeValueTree("croppingThreeValueTree",new MultiLangEnumBridge("价值树","IndexExcelEnum_47","fi-psa-assistant")),
    croppingValueTree("croppingValueTree",new MultiLangEnumBridge("价值树","IndexExcelEnum_47","fi-psa-assistant")),
    analysisValueTree("analysisValueTree",new MultiLangEnumBridge("价值树","IndexExcelEnum_47","fi-psa-assistant")),
    valueLabel("valueLabel",new MultiLangEnumBridge("单位类型名称","IndexExcelEnum_48","fi-psa-assistant")),//单位类型名称
    valueCategory("valueCategory",new MultiLangEnumBridge("指标类别","IndexExcelEnum_49","fi-psa-assistant")),//指标类别
    bloodChart("bloodChart",new MultiLangEnumBridge("血缘图表数据","IndexExcelEnum_50","fi-psa-assistant")),//血缘图表数据
    otherDim("otherDim",new MultiLangEnumBridge("其他维度","IndexExcelEnum_51","fi-psa-assistant")),//其他维度
    ;
    /**
     * Set once by the constructor. The code is the lookup key, and the name has its text loaded on
     * each getName call.
     */
    String code;
    MultiLangEnumBridge name;

    IndexExcelEnum(String code,MultiLangEnumBridge name){
        this.code = code;
        this.name = name;
    }
    public String getCode() {
        return code;
    }
    public String getName(){
        return name.loadKDString();
    }
    /**
     * Scans all constants in a linear, case-sensitive pass and returns the localized name of the
     * first code that matches. An unknown or null code gives null. For example,
     * getName("chartunit") returns the chart display unit label, while getName("chartUnit")
     * returns null.
     */
    public static String getName(String code){
        for (IndexExcelEnum index :IndexExcelEnum.values()){
            if (index.getCode().equals(code)){
                return index.getName();
            }
        }
        return null;
    }
}
