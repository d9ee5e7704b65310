/*
 * Analysis scene codes carried as the "sceneType" string of a fetch request, from index query "1"
 * through index synthesis analysis "5". MetricInitiateUtil produces "1" to "4", DataFetchUtil and
 * IndexQueryUtil branch on them, and PeriodTransformNewUtil re-maps an index analysis request to
 * INDEX_SYNTHESIS_ANALYZE, SPECIAL or INDEX_QUERY by its analysis type before building periods.
 */
package kd.fi.psa.assistant.common.enums;

/**
 *  场景类型
 *
 */
public enum SceneTypeEnum {

    /**
     * 指标查询
     */
    INDEX_QUERY("1"),

    /**
     * 指标分析
     */
    INDEX_ANALYZE("2"),

    /**
     * 专项分析
     */
    SPECIAL("3"),

    /**
     * 诊断
     */
    DIAGNOSIS("4"),

    /**
     * 指标综合分析
     */
    INDEX_SYNTHESIS_ANALYZE("5");

    private final String value;

    SceneTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
