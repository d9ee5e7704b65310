/*
 * Start-of-stream marker with no payload. Its getType always reports the start code, because the
 * inherited setType changes only the base field.
 */
package kd.fi.psa.assistant.common.pojo.msg;

import kd.fi.psa.assistant.common.enums.AgentMsgType;

/**
 * @description: 消息开始
 */
public class StartMsg extends AgentMsg {
    private static final long serialVersionUID = 1L;


    private String type = AgentMsgType.start.getCode();


    @Override
    public String getType() {
        return type;
    }
}
