/*
 * Enumerates the kinds of message an agent can send, each with a wire code and a localized label,
 * and getByCode maps a received code back to its kind. The code and label can be changed through
 * setters. Each constant is a single shared instance, so a change is seen by every caller in the
 * JVM, including later getByCode lookups.
 */
package kd.fi.psa.assistant.common.enums;

import kd.bos.service.MultiLangEnumBridge;

public enum AgentMsgType {
    text("text", new MultiLangEnumBridge("文本", "AgentMsgType_0", "fi-psa-assistant")),
    /**
     * error uses the same code "text" as text, so the code alone cannot tell them apart and
     * getByCode("text") always returns text.
     */
    error("text", new MultiLangEnumBridge("错误文本", "AgentMsgType_1", "fi-psa-assistant")),
    link("link", new MultiLangEnumBridge("链接", "AgentMsgType_2", "fi-psa-assistant")),
    img("img", new MultiLangEnumBridge("图片", "AgentMsgType_3", "fi-psa-assistant")),
    table("table", new MultiLangEnumBridge("表格", "AgentMsgType_4", "fi-psa-assistant")),
    markdown("markdown", new MultiLangEnumBridge("Markdown", "AgentMsgType_5", "fi-psa-assistant")),
    thinking("thinking", new MultiLangEnumBridge("思考过程", "AgentMsgType_6", "fi-psa-assistant")),
    /**
     * chain_thinking reuses the label and resource key of thinking, so both show the same text;
     * only their codes differ.
     */
    chain_thinking("chain-thinking", new MultiLangEnumBridge("思考过程", "AgentMsgType_6", "fi-psa-assistant")),
    reference("reference", new MultiLangEnumBridge("参考内容", "AgentMsgType_7", "fi-psa-assistant")),
    form("form", new MultiLangEnumBridge("确认框", "AgentMsgType_8", "fi-psa-assistant")),
    indicator("indicator", new MultiLangEnumBridge("指标确认框", "AgentMsgType_9", "fi-psa-assistant")),
    indicator_query("indicator-query", new MultiLangEnumBridge("参数确认框", "AgentMsgType_10", "fi-psa-assistant")),
    iframe("iframe", new MultiLangEnumBridge("iframe窗口", "AgentMsgType_11", "fi-psa-assistant")),
    start("start", new MultiLangEnumBridge("开始", "AgentMsgType_12", "fi-psa-assistant")),
    end("end", new MultiLangEnumBridge("结束", "AgentMsgType_13", "fi-psa-assistant")),
    stop("stop", new MultiLangEnumBridge("停止", "AgentMsgType_14", "fi-psa-assistant")),
    progress("progress", new MultiLangEnumBridge("进度条", "AgentMsgType_15", "fi-psa-assistant")),
    card("card", new MultiLangEnumBridge("卡片", "AgentMsgType_16", "fi-psa-assistant")),
    operate("operate", new MultiLangEnumBridge("操作按钮", "AgentMsgType_17", "fi-psa-assistant")),
    error_message("error-message", new MultiLangEnumBridge("错误信息tips", "AgentMsgType_18", "fi-psa-assistant")),
    /**
     * follow_up keeps an underscore in its code while the other multi-word codes use hyphens, so
     * lookups must pass "follow_up" exactly.
     */
    follow_up("follow_up", new MultiLangEnumBridge("追问", "AgentMsgType_19", "fi-psa-assistant")),
    risk_list("risk-list", new MultiLangEnumBridge("对话风险列表", "AgentMsgType_20", "fi-psa-assistant")),
    risk_scene("risk-scene", new MultiLangEnumBridge("继续对话风险场景", "AgentMsgType_21", "fi-psa-assistant")),
    ;

    private String code;
    private MultiLangEnumBridge name;

    AgentMsgType(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name.loadKDString();
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(MultiLangEnumBridge name) {
        this.name = name;
    }



    /**
     * Matches the current code exactly and case-sensitively; a null or unknown code returns null.
     */
    public static AgentMsgType getByCode(String code) {
        for (AgentMsgType type : AgentMsgType.values()) {
            if (type.getCode().equals(code)) {
                return type;
            }
        }
        return null;
    }
}
