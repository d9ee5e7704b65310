/*
 * Message whose type is fixed to the chain_thinking code and whose payload is a single JSON
 * object.
 */
package kd.fi.psa.assistant.common.pojo.msg;

import com.alibaba.fastjson.JSONObject;

import kd.fi.psa.assistant.common.enums.AgentMsgType;

public class ChainThinkingAgentMsg extends AgentMsg{
    private static final long serialVersionUID = 1L;

    /**
     * The getType override returns this final field, so setType on the base class never changes
     * the code this message reports.
     */
    private final String type = AgentMsgType.chain_thinking.getCode();

    private JSONObject content;

    @Override
    public String getType() {
        return type;
    }

    public JSONObject getContent() {
        return content;
    }

    public void setContent(JSONObject content) {
        this.content = content;
    }
}
