/*
 * Lists the analysis types the assistant can run, each with a value string, a localized name and a
 * prompt number, and resolves a value string to its type. isOtherBranch builds on that lookup to
 * sort types into two groups, so an unknown value first becomes INDEX_QUERY and is then judged as
 * that type.
 */
package kd.fi.psa.assistant.common.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

public enum AnalysisTypeEnum {
    /**
     * RECOMMEND_QUESTION and COMPREHENSIVE_ANALYSIS share one prompt number, and several later
     * constants have an empty one, so the prompt number does not identify a type.
     */
    RECOMMEND_QUESTION("recommend_question", new MultiLangEnumBridge("推荐问题", "AnalysisTypeEnum_0", "fi-psa-assistant"), "prompt-251118D2B2E6C0"),
    COMPREHENSIVE_ANALYSIS("comprehensive_analysis", new MultiLangEnumBridge("综合分析", "AnalysisTypeEnum_1", "fi-psa-assistant"), "prompt-251118D2B2E6C0"),
    TREND_ANALYSIS("trend_analysis", new MultiLangEnumBridge("趋势分析", "AnalysisTypeEnum_2", "fi-psa-assistant"), "prompt-251118B369ABF1"),
    COMPOSITION_ANALYSIS("composition_analysis", new MultiLangEnumBridge("构成分析", "AnalysisTypeEnum_3", "fi-psa-assistant"), "prompt-2511183E8A1654"),
    PRE_AND_POST_ANALYSIS("pre_and_post_analysis", new MultiLangEnumBridge("预实分析", "AnalysisTypeEnum_4", "fi-psa-assistant"), "prompt-25111816F4B70B"),
    ATTRIBUTION_ANALYSIS("attribution_analysis", new MultiLangEnumBridge("归因分析", "AnalysisTypeEnum_5", "fi-psa-assistant"), ""),
    BENCHMARKING_ANALYSIS("benchmarking_analysis", new MultiLangEnumBridge("对标分析", "AnalysisTypeEnum_6", "fi-psa-assistant"), ""),
    FLUCTUATION_ANALYSIS("fluctuation_analysis", new MultiLangEnumBridge("波动分析", "AnalysisTypeEnum_7", "fi-psa-assistant"), "prompt-25111884FD2CF5"),
    INDEX_QUERY("index_query", new MultiLangEnumBridge("指标查询", "AnalysisTypeEnum_8", "fi-psa-assistant"), ""),
    BLOOD_ANALYSIS("blood_analysis", new MultiLangEnumBridge("血缘分析", "AnalysisTypeEnum_9", "fi-psa-assistant"), "prompt-2511184AE37291"),
    HOME_BLOOD("home_blood", new MultiLangEnumBridge("首页血缘分析", "AnalysisTypeEnum_10", "fi-psa-assistant"), ""),
    /**
     * CHAT_REPORT_DOWNLOAD and MOCK share the resource key AnalysisTypeEnum_11 with an empty
     * default text, so getName gives them the same label.
     */
    CHAT_REPORT_DOWNLOAD("chat-report-download", new MultiLangEnumBridge("", "AnalysisTypeEnum_11", "fi-psa-assistant"), ""),
    MOCK("mock", new MultiLangEnumBridge("", "AnalysisTypeEnum_11", "fi-psa-assistant"), "prompt-250612219F5FBF");

    private String value;

    private MultiLangEnumBridge bridge;

    private String promptNumber;

    AnalysisTypeEnum(String value, MultiLangEnumBridge bridge, String promptNumber) {
        this.value = value;
        this.bridge = bridge;
        this.promptNumber = promptNumber;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getPromptNumber() {
        return promptNumber;
    }

    /**
     * Changes the prompt number on the shared constant, so every later getPromptNumber call in the
     * JVM sees the new value.
     */
    public void setPromptNumber(String promptNumber) {
        this.promptNumber = promptNumber;
    }

    /**
     * Matches value exactly; unknown or null input returns INDEX_QUERY instead of null.
     */
    public static AnalysisTypeEnum getAnalysisTypeEnum(String value) {
        for (AnalysisTypeEnum itemEnum : AnalysisTypeEnum.values()) {
            if (itemEnum.getValue().equals(value)) {
                return itemEnum;
            }
        }
        return AnalysisTypeEnum.INDEX_QUERY;
    }

    /**
     * For example, "trend_analysis" returns true and "composition_analysis" returns false. An
     * unknown or null string maps to INDEX_QUERY and therefore returns false.
     */
    public static boolean isOtherBranch(String analysisType) {
        AnalysisTypeEnum analysisTypeEnum = AnalysisTypeEnum.getAnalysisTypeEnum(analysisType);
        switch (analysisTypeEnum) {
            case RECOMMEND_QUESTION:
            case TREND_ANALYSIS:
            case ATTRIBUTION_ANALYSIS:
            case BLOOD_ANALYSIS: // 血缘分析
            case HOME_BLOOD: // 首页血缘分析
            case CHAT_REPORT_DOWNLOAD:
                return true;
            default:
                return false;
        }
    }
}
