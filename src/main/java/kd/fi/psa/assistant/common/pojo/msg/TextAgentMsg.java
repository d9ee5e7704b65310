/*
 * Text message that carries content of any shape plus an optional JSON array of questions. Its
 * type starts as the text code, but setType is overridden, so callers can relabel it.
 */
package kd.fi.psa.assistant.common.pojo.msg;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.annotation.JSONType;

import kd.fi.psa.assistant.common.enums.AgentMsgType;

@JSONType(seeAlso = {AgentMsg.class})
public class TextAgentMsg extends AgentMsg{

    private static final long serialVersionUID = 1L;
    private String type = AgentMsgType.text.getCode();

    // Defaults to a bare Object rather than null.
    private Object content = new Object();

    private JSONArray question;

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    public Object getContent() {
        return content;
    }

    public JSONArray getQuestion() {
        return question;
    }

    public void setQuestion(JSONArray question) {
        this.question = question;
    }

    // Returns this so content can be set in a chain, while question has an ordinary void setter
    // and stays null until set.
    public TextAgentMsg setContent(Object content) {
        this.content = content;
        return this;
    }
}
