/*
 * Indicator message that holds a payload of any shape. It does not override getType, so its type
 * is whatever base setType stored, which is null until set.
 */
package kd.fi.psa.assistant.common.pojo.msg;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType(seeAlso = {AgentMsg.class})
public class IndicatorAgentMsg extends AgentMsg{
    private static final long serialVersionUID = 1L;


    private Object content = new Object();

    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }


}
