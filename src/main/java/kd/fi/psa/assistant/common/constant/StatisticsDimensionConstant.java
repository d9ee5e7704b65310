package kd.fi.psa.assistant.common.constant;

/**
 * 统计维度常量
 *
 */
public class StatisticsDimensionConstant {
    /**
     * 指标id
     */
    public static final String INDEX_ID = "index_id";

    /**
     * 指标名称
     */
    public static final String INDEX_NAME = "index_name";

    /**
     * 统计维度
     */
    public static final String STATISTICS_DIMENSION = "statistics_dimension";

    /**
     * 排序维度
     */
    public static final String SORTING_DIMENSION = "sorting_dimension";

    /**
     * 排序方式（降序/desc；升序/asc）
     */
    public static final String SORTING_METHOD = "sorting_method";

    /**
     * 结果限制大小
     */
    public static final String RESULT_LIMIT_NUMBER = "result_limit_number";

    /**
     * 时间合并粒度
     */
    public static final String TIME_MERGE_GRANULARITY = "time_merge_granularity";

    /**
     * 卡片类型
     */
    public static final String CARD_TYPE = "card_type";

    /**
     * 图表类型
     */
    public static final String CHART_TYPE = "chart_type";

    /**
     * 分析类型
     */
    public static final String ANALYSIS_TYPE = "analysis_type";

    /**
     * 归因类型（上期指标下降的归因：neg_var_attribution；上期指标增长的归因：pos_var_attribution；任意指标变化归因：var_attribution）
     */
    public static final String ATTRIBUTION_TYPE = "attribution_type";

    /**
     * 归因维度（维度1,维度2,维度3）
     */
    public static final String APPOINT_DIMENSION = "appoint_dimension";

    /**
     * 构成子类型（划分组成：subtype_1；部分与全体：subtype_2）
     */
    public static final String COMPOSITION_ANALYSIS_SUBTYPE = "composition_analysis_subtype";

    /**
     * 构成（字典：1:部分;2:全体;）
     */
    public static final String DIMENSION_COMPOSITION = "dimension_composition";


}
