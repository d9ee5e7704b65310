/*
 * Follow-up message that carries a JSON object payload under the follow_up type code.
 */
package kd.fi.psa.assistant.common.pojo.msg;

import com.alibaba.fastjson.JSONObject;

import kd.fi.psa.assistant.common.enums.AgentMsgType;

public class FollowUpAgentMsg extends AgentMsg{

    private static final long serialVersionUID = 1L;
    /**
     * This field is final and read by the getType override, so the inherited setType cannot change
     * the reported code.
     */
    private final String type = AgentMsgType.follow_up.getCode();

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
