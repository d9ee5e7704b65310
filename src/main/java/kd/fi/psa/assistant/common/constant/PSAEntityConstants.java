/*
 * Form identifiers of the entities the PSA agent reads and writes, kept in one place so callers
 * refer to entities by constant rather than by literal. Most values carry the psa_ prefix, but
 * FAF_LISTED_COMPANY and IBA_INDEX_ANALYSIS_MB use faf_ and iba_, so a search by prefix alone
 * misses them. Each value is the identifier itself. Renaming a constant is harmless, but changing
 * a value points every caller at a different entity.
 */
package kd.fi.psa.assistant.common.constant;

/**
 * PSA 智能体相关实体标识常量。
 * <p>
 * 集中定义 PSA 包下使用的实体 BillNo（FormId）。
 * </p>
 */
public final class PSAEntityConstants {

    /** 智能体维度指标 */
    public static final String PSA_AGENT_INDEX = "psa_agentindex";

    /** 指标来源表 */
    public static final String PSA_FASINDEX = "psa_fasindex";

    /** 维度表 */
    public static final String PSA_DIMENSION = "psa_dimension";

    /** 分析周期表 */
    public static final String PSA_ANALYSIS_PERIOD = "psa_analysisperiod";

    /** 价值树结构表 */
    public static final String PSA_VALUE_TREE_SCHEMA = "psa_valuetreeschema";

    /** 指标模型表 */
    public static final String PSA_INDEX_MODEL = "psa_indexmodel";

    /** 智能体分析类型 */
    public static final String PSA_AGENT_ANATYPE = "psa_agent_anatype";

    /** 分析模型表 */
    public static final String PSA_ANALYSIS_MODEL = "psa_analysismodel";

    /** 智能体会话短记忆历史 */
    public static final String PSA_CHAT_HISTORY_WF = "psa_chathistorywf";

    /** 图谱MB表 */
    public static final String PSA_GRAPHIC_MB = "psa_graphic_mb";

    /** 指标全貌表 */
    public static final String PSA_ALLINDEXCARD_MB = "psa_allindexcard_mb";

    /** 图谱数据存储表 */
    public static final String PSA_DIAGRAMS_DATA = "psa_diagrams_data";

    /** 盈利定量检测表 */
    public static final String PSA_PROFIT_N_RATE_FORM = "psa_profitnrate_form";

    /** 引导问法集合 */
    public static final String PSA_QUESTIONS_SET = "psa_questionsset";

    /** 诊断对话表 */
    public static final String PSA_DIAGNOSIS_CHAT = "psa_diagnosis_chat";

    /** 隐私政策温馨提示 */
    public static final String PSA_PRIVACY_TIP = "psa_privacy_tip";

    /** 关注指标 */
    public static final String PSA_INDEX_SUBSCRIPTION = "psa_index_subscription";

    /** 智能体对话日志 */
    public static final String PSA_AGENTLOG = "psa_agentlog";

    /** 智能体图表数据 */
    public static final String PSA_CHART_DATA = "psa_chart_data";

    /** 指标数据下钻结果集 */
    public static final String PSA_DRILLINGIN_DATA = "psa_drillingin_data";

    /** 指标分析场景 */
    public static final String PSA_INDEX_ANALYSIS_SCENE = "psa_index_analysisscene";

    /** 行业映射元数据 */
    public static final String PSA_INDUSTRY_MAPPING = "psa_industrymapping";

    /** 指标解读向量元素库 */
    public static final String PSA_EPE_DB = "psa_epe_db";

    /** 维度/指标向量配置 */
    public static final String PSA_DIM_VECTOR_CONFIG = "psa_dim_vector_config";

    /** 六种能力MB表 */
    public static final String PSA_SIX_ABILITIES_MB = "psa_six_abilities_mb";

    /** 整体分析MB表 */
    public static final String PSA_OVERALL_ANALYSIS_MB = "psa_overallanalysis_mb";

    /** 上市公司维度基础信息 */
    public static final String FAF_LISTED_COMPANY = "faf_listed_company";

    /** 预算设置 */
    public static final String PSA_INDEX_BUDGET = "psa_indexbudget";

    /** 指标分析常用表MB表 */
    public static final String IBA_INDEX_ANALYSIS_MB = "iba_indexanalysis_mb";

    /**
     * The private constructor and the final class together make this only a holder of static
     * constants: it can be neither instantiated from outside nor subclassed.
     */
    private PSAEntityConstants() {
        // 工具类，禁止实例化
    }
}
