/*
 * Indicator message (a text, or a map for a card or progress widget) with a style map as well.
 */
package kd.fi.psa.assistant.common.pojo.msg;

import com.alibaba.fastjson.annotation.JSONType;

import java.util.HashMap;
import java.util.Map;

@JSONType(seeAlso = {AgentMsg.class})
public class ContentMsg extends IndicatorAgentMsg {
    private static final long serialVersionUID = 1L;

    // Starts empty; setStyle stores the given map reference in place of this one.
    private Map<String, String> style = new HashMap<>(1);

    public Map<String, String> getStyle() {
        return style;
    }

    public void setStyle(Map<String, String> style) {
        this.style = style;
    }
}
