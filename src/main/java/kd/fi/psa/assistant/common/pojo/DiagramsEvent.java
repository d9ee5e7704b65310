/*
 * Pairs an append payload with a JSON array of filters for a chart event. Both start as null and
 * are only set through the setters.
 */
package kd.fi.psa.assistant.common.pojo;

import com.alibaba.fastjson.JSONArray;

/**
 * @Description: 图表事件
 */
public class DiagramsEvent {
    private DiagramsAppend append;
    private JSONArray filters;

    public DiagramsAppend getAppend() {
        return append;
    }

    public void setAppend(DiagramsAppend append) {
        this.append = append;
    }

    public JSONArray getFilters() {
        return filters;
    }

    public void setFilters(JSONArray filters) {
        this.filters = filters;
    }
}
