/*
 * Message that describes an iframe to render: an iframe id, an element id, a source of any shape
 * and a style map, none of them null by default. Unlike most sibling types, it overrides setType
 * as well as getType, so its reported type can be changed after construction.
 */
package kd.fi.psa.assistant.common.pojo.msg;

import com.alibaba.fastjson.annotation.JSONType;

import java.util.HashMap;
import java.util.Map;

import kd.fi.psa.assistant.common.enums.AgentMsgType;

@JSONType(seeAlso = {AgentMsg.class})
public class IframeAgentMsg extends AgentMsg {
    private static final long serialVersionUID = 1L;

    private String type = AgentMsgType.iframe.getCode();

    private String iframeId = "";

    private String eleId = "";

    // Starts as a bare Object, so an unset source is never null.
    private Object src = new Object();

    // Starts with capacity 1, and setStyle stores the given map reference in place of this one.
    private Map<String, String> style = new HashMap<>(1);


    public String getEleId() {
        return eleId;
    }

    public void setEleId(String eleId) {
        this.eleId = eleId;
    }

    public String getIframeId() {
        return iframeId;
    }

    public void setIframeId(String iframeId) {
        this.iframeId = iframeId;
    }

    public Object getSrc() {
        return src;
    }

    public void setSrc(Object src) {
        this.src = src;
    }

    public Map<String, String> getStyle() {
        return style;
    }

    public void setStyle(Map<String, String> style) {
        this.style = style;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }
}
