/*
 * Lists the categories a knowledge-base question can fall into, each with a code, an internal name
 * and a localized label. getBridgeByValue turns a stored code into its label, and unknown or null
 * codes fall back to the PUBLIC_HEALTH_THREAT label rather than returning null. Codes are not
 * contiguous, since KNOWLEDGE uses "5" and no constant has "4".
 */
package kd.fi.psa.assistant.common.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

/**
 * @ClassName ClassificationEnum
 * @Description 知识库所属分类
 */
public enum ClassificationEnum {

    PUBLIC_HEALTH_THREAT("0", "public_health_threat",new MultiLangEnumBridge("敏感问题", "ClassificationEnum_0", "fi-psa-assistant")),//公共卫生威胁的问题

    INDEX_QUERY("1", "index_query",new MultiLangEnumBridge("指标查询", "ClassificationEnum_1", "fi-psa-assistant")),//指标查询

    MANAGEMENT_DIAGNOSIS("2", "management_diagnosis",new MultiLangEnumBridge("诊断分析", "ClassificationEnum_2", "fi-psa-assistant")),//管理诊断类

    OTHER("3", "other", new MultiLangEnumBridge("其它问题", "ClassificationEnum_3", "fi-psa-assistant")),//其它分类的问题

    KNOWLEDGE("5", "knowledge", new MultiLangEnumBridge("财务知识问答+品牌问答", "ClassificationEnum_4", "fi-psa-assistant")), // 知识库中录入的分类

    TYPE_SUMMARIZE("6", "type_summarize", new MultiLangEnumBridge("总结类问题", "ClassificationEnum_5", "fi-psa-assistant")),//总结类问题
    ;
    private String value;
    private String name;

    private MultiLangEnumBridge bridge;

    ClassificationEnum(String value, String name, MultiLangEnumBridge bridge) {
        this.name = name;
        this.value = value;
        this.bridge = bridge;
    }

    public String getBridge() {
        // Loads the text on each call, so the label follows the language current at that moment.
        return bridge.loadKDString();
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * Matches only on the value code; the internal name is never consulted by this lookup.
     */
    public static String getBridgeByValue(String value) {
        for (ClassificationEnum en : ClassificationEnum.values()) {
            if (en.getValue().equals(value)) {
                return en.getBridge();
            }
        }
        return ClassificationEnum.PUBLIC_HEALTH_THREAT.getBridge();
    }
}
