/*
 * Keys for enterprise capability and industry analysis results, each paired with a localized
 * display name. Every constant's name equals its code, so valueOf(code) and the static getName
 * lookup agree on which constant a code denotes. The static lookup returns null for an unknown or
 * null code instead of a fallback, so callers must check the result. Names are loaded on each call
 * and follow the current language.
 */
package kd.fi.psa.assistant.common.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

public enum EnterpriseEnum {

    period("period",new MultiLangEnumBridge("期间", "EnterpriseEnum_0", "fi-psa-assistant")),
    industry("industry",new MultiLangEnumBridge("行业", "EnterpriseEnum_1", "fi-psa-assistant")),//行业分析专用-行业
    orgnazition("orgnazition",new MultiLangEnumBridge("公司", "EnterpriseEnum_2", "fi-psa-assistant")),//行业分析专用-集团下级公司
    dimension("dimension",new MultiLangEnumBridge("企业能力", "EnterpriseEnum_3", "fi-psa-assistant")),//企业能力维度
    evaluateWeight("evaluateWeight",new MultiLangEnumBridge("企业能力评价权重", "EnterpriseEnum_4", "fi-psa-assistant")),
    /**
     * Score-related keys below build on this weighted score: rank, rank percentile, year and
     * period change, and prior ranks used for rank trends.
     */
    comWeightedScore("comWeightedScore",new MultiLangEnumBridge("综合加权得分", "EnterpriseEnum_5", "fi-psa-assistant")),
    changeType("changeType",new MultiLangEnumBridge("变动类型", "EnterpriseEnum_6", "fi-psa-assistant")),
    comWeightedScoreIndustryRank("comWeightedScoreIndustryRank",new MultiLangEnumBridge("综合加权得分行业排名", "EnterpriseEnum_7", "fi-psa-assistant")),
    comWeightedScoreIndustryRankRate("comWeightedScoreIndustryRankRate",new MultiLangEnumBridge("综合加权得分排名百分位", "EnterpriseEnum_8", "fi-psa-assistant")),
    comWeightedScoreYearChange("comWeightedScoreYearChange",new MultiLangEnumBridge("综合加权得分同比", "EnterpriseEnum_9", "fi-psa-assistant")),
    comWeightedScoreMonthChange("comWeightedScoreMonthChange",new MultiLangEnumBridge("综合加权得分环比", "EnterpriseEnum_10", "fi-psa-assistant")),
    isOnePointCalculation("isOnePointCalculation",new MultiLangEnumBridge("", "EnterpriseEnum_11", "fi-psa-assistant")),
    industryYearRankTrend("industryYearRankTrend",new MultiLangEnumBridge("综合加权得分行业排名同比变动趋势", "EnterpriseEnum_12", "fi-psa-assistant")),
    /**
     * Holds the rank for the same period a year earlier, which industryYearRankTrend compares
     * against.
     */
    comWeightedScoreIndustryYearRank("comWeightedScoreIndustryYearRank",new MultiLangEnumBridge("去年同期的综合加权得分在本行业排名", "EnterpriseEnum_13", "fi-psa-assistant")),
    /**
     * Holds the rank for the previous period, the basis for industryMonthRankTrend.
     */
    comWeightedScoreIndustryMonthRank("comWeightedScoreIndustryMonthRank",new MultiLangEnumBridge("上一期综合加权得分在本行业内的排名", "EnterpriseEnum_14", "fi-psa-assistant")),
    industryMonthRankTrend("industryMonthRankTrend",new MultiLangEnumBridge("综合加权得分行业排名的环比变动趋势", "EnterpriseEnum_15", "fi-psa-assistant")),
    industryComWeightedScore("industryComWeightedScore",new MultiLangEnumBridge("综合加权得分-仅考虑行业", "EnterpriseEnum_16", "fi-psa-assistant")),
    ;

    String code;
    MultiLangEnumBridge name;

    EnterpriseEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name.loadKDString();
    }


    /**
     * Static overload taking a code; it shares the name with the instance getter, so a call with a
     * String argument resolves here.
     */
    public static String getName(String code){
        for(EnterpriseEnum index : EnterpriseEnum.values() ){
            if( index.getCode().equals(code) ){
                return index.getName();
            }
        }
        return null;
    }

}
