/*
 * Stop marker with no payload. Its getType always reports the stop code, because the inherited
 * setType changes only the base field.
 */
package kd.fi.psa.assistant.common.pojo.msg;

import kd.fi.psa.assistant.common.enums.AgentMsgType;

/**
 * @description: 终止消息
 */
public class StopMsg extends AgentMsg {
    private static final long serialVersionUID = 1L;


    private String type = AgentMsgType.stop.getCode();


    @Override
    public String getType() {
        return type;
    }
}
