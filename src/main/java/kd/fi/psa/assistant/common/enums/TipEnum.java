/*
 * Holds localized suggestion texts that are shown to the user. The constants come in numbered
 * groups (suffix 0, 1) that give alternative suggestions for the same situation. Each constant
 * wraps a multi-language bridge, and the text is resolved only when getTip is called.
 */
package kd.fi.psa.assistant.common.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

public enum TipEnum {
    OVERPOWER0(new MultiLangEnumBridge("查询单个组织","TipEnum_0", "fi-psa-assistant")),
    OVERPOWER1(new MultiLangEnumBridge("减少指标数量","TipEnum_1", "fi-psa-assistant")),
    OVERPOWER2(new MultiLangEnumBridge("缩短时间范围","TipEnum_2", "fi-psa-assistant")),
    LACKCURRENT0(new MultiLangEnumBridge("查询其他可用指标","TipEnum_3", "fi-psa-assistant")),
    LACKCURRENT1(new MultiLangEnumBridge("补充数据后重新分析","TipEnum_4", "fi-psa-assistant")),
    UNCHANGE0(new MultiLangEnumBridge("更换其他时间段","TipEnum_5", "fi-psa-assistant")),
    UNCHANGE1(new MultiLangEnumBridge("更换指标的对比方式","TipEnum_6", "fi-psa-assistant")),

    NO_INDEX_TRACE0(new MultiLangEnumBridge("查询其他指标","TipEnum_7", "fi-psa-assistant")),
    NO_INDEX_TRACE1(new MultiLangEnumBridge("前往电脑端“监管分析>指标价值树>指标价值树方案”进行配置。","TipEnum_8", "fi-psa-assistant")),
    INDEX_TRACE_NO_VALUE0(new MultiLangEnumBridge("请前往“监管分析>模型中心>指标建模>指标库”检查指标。","TipEnum_9", "fi-psa-assistant")),
    /**
     * This constant reuses the key TipEnum_4, the same as LACKCURRENT1, so both resolve to the
     * same text.
     */
    INDEX_TRACE_NO_VALUE1(new MultiLangEnumBridge("补充数据后重新分析","TipEnum_4", "fi-psa-assistant")),

    ADTRI0(new MultiLangEnumBridge("优先关注“同比、环比、预算对比”类问题的归因功能","TipEnum_10", "fi-psa-assistant")),
    ADTRNOICONFIG0(new MultiLangEnumBridge("配置指标相关管理指标","TipEnum_11", "fi-psa-assistant")),
    ;

    /**
     * The field is package-private and not final, so code in this package could replace the
     * bridge.
     */
    MultiLangEnumBridge tip;

    TipEnum(MultiLangEnumBridge tip) {
        this.tip = tip;
    }

    /**
     * The text is loaded through the bridge on every call rather than stored, so it follows
     * whatever language is current at call time.
     */
    public String getTip() {
        return tip.loadKDString();
    }

}
