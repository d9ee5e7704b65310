/*
 * Lists the value kinds an agent index can show, each with a two-digit value and a localized name.
 * Lookups work either by exact value or by finding a name inside free text. The text-based lookups
 * compare against getName, so their result depends on the language the bridge loads at call time.
 */
package kd.fi.psa.assistant.common.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

import org.apache.commons.lang3.StringUtils;

public enum AgentIndexEnum {

    ACTUAL("01", new MultiLangEnumBridge("实际数", "AgentIndexEnum_0", "fi-psa-assistant")),
    BUDGET("02", new MultiLangEnumBridge("预算目标值", "AgentIndexEnum_1", "fi-psa-assistant")),
    SUPERVISE("03", new MultiLangEnumBridge("监管目标", "AgentIndexEnum_2", "fi-psa-assistant")),
    YEARONYEAR("04", new MultiLangEnumBridge("同比增幅", "AgentIndexEnum_3", "fi-psa-assistant")),
    CHAINRATIO("05", new MultiLangEnumBridge("环比增幅", "AgentIndexEnum_4", "fi-psa-assistant")),
    IMPLEMENTATIONRATE("06", new MultiLangEnumBridge("预算执行率", "AgentIndexEnum_5", "fi-psa-assistant")),
    INDUSTRYRANKING("07", new MultiLangEnumBridge("行业排名", "AgentIndexEnum_6", "fi-psa-assistant"));

    private String value;

    private MultiLangEnumBridge bridge;

    AgentIndexEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * Matches the two-digit value exactly; an unknown or null value falls back to ACTUAL rather
     * than null.
     */
    public static AgentIndexEnum getAgentIndexEnum(String value) {
        for (AgentIndexEnum itemEnum : AgentIndexEnum.values()) {
            if (itemEnum.getValue().equals(value)) {
                return itemEnum;
            }
        }
        return AgentIndexEnum.ACTUAL;
    }

    /**
     * Returns the localized name of the first constant, in declaration order, whose name occurs
     * anywhere in index; null, empty or unmatched input returns an empty string.
     */
    public static String getAgentIndexName(String index) {
        if(StringUtils.isEmpty(index)){
            return "";
        }
        for (AgentIndexEnum itemEnum : AgentIndexEnum.values()) {
            if (index.contains(itemEnum.getName())) {
                return itemEnum.getName();
            }
        }
        return "";
    }

    /**
     * Uses the same substring search as getAgentIndexName but returns the value, so text that
     * contains ACTUAL's name yields "01".
     */
    public static String getAgentIndexValue(String index) {
        if(StringUtils.isEmpty(index)){
            return "";
        }
        for (AgentIndexEnum itemEnum : AgentIndexEnum.values()) {
            if (index.contains(itemEnum.getName())) {
                return itemEnum.getValue();
            }
        }
        return "";
    }


}
