/*
 * Markdown message reported under the markdown type code, with a payload of any shape that starts
 * as a bare Object rather than null.
 */
package kd.fi.psa.assistant.common.pojo.msg;

import com.alibaba.fastjson.annotation.JSONType;

import kd.fi.psa.assistant.common.enums.AgentMsgType;

@JSONType(seeAlso = {AgentMsg.class})
public class MarkdownAgentMsg extends AgentMsg{
    private static final long serialVersionUID = 1L;

    private String type = AgentMsgType.markdown.getCode();


    private Object content = new Object();

    public Object getContent() {
        return content;
    }

    // Returns this so the call can be chained where the message is built.
    public MarkdownAgentMsg setContent(Object content) {
        this.content = content;
        return this;
    }

    @Override
    public String getType() {
        return type;
    }
}
