/*
 * Maps each assistant agent to a type string, an agent code, a localized display name and an
 * optional template identifier, and looks an agent up by its code. Callers get a constant directly
 * or through getEnumByCode, then read the values through the getters. getName resolves the text
 * through the bridge on every call and does not cache it.
 */
package kd.fi.psa.assistant.common.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

public enum AgentEnum {

    OFA("4", "agent-3E785A96", new MultiLangEnumBridge("财务整体分析", "AgentEnum_0", "fi-psa-assistant"), "TPL_OFA_001"),
    /**
     * Several constants share type "3" and template "TPL_FPA_001", so neither value picks out a
     * single agent; lookups go through the code instead.
     */
    FPA("3", "agent-889612C9", new MultiLangEnumBridge("盈利能力分析", "AgentEnum_1", "fi-psa-assistant"), "TPL_FPA_001"),
    FSA("3", "agent-C0AC8691", new MultiLangEnumBridge("偿债能力分析", "AgentEnum_2", "fi-psa-assistant"), "TPL_FPA_001"),
    FAQ("3", "agent-CABF03FE", new MultiLangEnumBridge("资产质量分析", "AgentEnum_3", "fi-psa-assistant"), "TPL_FPA_001"),
    FGA("3", "agent-07E551F3", new MultiLangEnumBridge("成长能力分析", "AgentEnum_4", "fi-psa-assistant"), "TPL_FPA_001"),
    FOP("3", "agent-87DD601D", new MultiLangEnumBridge("营运能力分析", "AgentEnum_5", "fi-psa-assistant"), "TPL_FPA_001"),
    FCF("3", "agent-6AE6DBAD", new MultiLangEnumBridge("现金流分析", "AgentEnum_6", "fi-psa-assistant"), "TPL_FPA_001"),
    FIA("2", "agent-D7DE84B2", new MultiLangEnumBridge("指标分析", "AgentEnum_7", "fi-psa-assistant"), "TPL_FIA_001"),
    /**
     * FNSA and FQA have an empty type and a null template, and every constant from here on also
     * has a null template, so callers of getTemplate must expect null.
     */
    FNSA("", "agent-146BEDD6", new MultiLangEnumBridge("非标经营诊断分析", "AgentEnum_8", "fi-psa-assistant"), null),
    FQA("", "agent-41490333", new MultiLangEnumBridge("知识问答", "AgentEnum_9", "fi-psa-assistant"), null),
    FDQ("1", "agent-1263B5B1", new MultiLangEnumBridge("指标查询(数据查询)", "AgentEnum_10", "fi-psa-assistant"), null),
    OPFR("5", "agent-OPFR0001", new MultiLangEnumBridge("一利五率", "AgentEnum_11", "fi-psa-assistant"), null),
    SYNTHESIS("6", "agent-OPFR0002", new MultiLangEnumBridge("综合分析", "AgentEnum_12", "fi-psa-assistant"), null),
    ADTRI("7", "agent-ADTRI001", new MultiLangEnumBridge("归因分析", "AgentEnum_13", "fi-psa-assistant"), null),
    BLOOD("8", "", new MultiLangEnumBridge("血缘", "AgentEnum_14", "fi-psa-assistant"), null),
    MOCK("8", "", new MultiLangEnumBridge("", "AgentEnum_15", "fi-psa-assistant"), null);

    AgentEnum(String type, String code, MultiLangEnumBridge name, String template) {
        this.type = type;
        this.code = code;
        this.name = name;
        this.template = template;
    }

    String type;
    String code;
    MultiLangEnumBridge name;
    String template;

    public String getCode() {
        return this.code;
    }

    public String getName() {
        return this.name.loadKDString();
    }

    public String getTemplate() {
        return template;
    }

    public String getType() {
        return this.type;
    }

    /**
     * Scans the constants in declaration order and compares each stored code with equals, so an
     * unknown or null code returns null. BLOOD and MOCK both have an empty code, so
     * getEnumByCode("") returns BLOOD because it is declared first.
     */
    public static AgentEnum getEnumByCode(String code) {

        for (AgentEnum agentEnum : AgentEnum.values()) {

            if (agentEnum.getCode().equals(code)) {

                return agentEnum;
            }
        }
        return null;
    }

}
