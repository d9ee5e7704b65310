/*
 * Drill-down detail message that carries a JSON array payload under the operate type code.
 */
package kd.fi.psa.assistant.common.pojo.msg;

import com.alibaba.fastjson.JSONArray;

import kd.fi.psa.assistant.common.enums.AgentMsgType;

/**
 * @description: 钻取详情下发消息
 */
public class DrillinginAgentMsg extends AgentMsg {
    private static final long serialVersionUID = 1L;

    /**
     * getType reads this field, not the base one, and the inherited setType writes only the base
     * field, so the operate code is always reported.
     */
    private String type = AgentMsgType.operate.getCode();

    private JSONArray content;

    @Override
    public String getType() {
        return type;
    }


    public JSONArray getContent() {
        return content;
    }

    public void setContent(JSONArray content) {
        this.content = content;
    }
}
