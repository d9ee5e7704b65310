/*
 * Holds two fastjson JSONObjects that describe how index fields are mapped, one for yearly data
 * and one for quarterly data; both stay null until set.
 */
package kd.fi.psa.assistant.common.pojo;

import com.alibaba.fastjson.JSONObject;

/**
 * 指标字段映射关系
 */
public class ReportMapping {

    private JSONObject yearMapping;

    private JSONObject quarterMapping;

    public JSONObject getYearMapping() {
        return yearMapping;
    }

    public void setYearMapping(JSONObject yearMapping) {
        this.yearMapping = yearMapping;
    }

    public JSONObject getQuarterMapping() {
        return quarterMapping;
    }

    public void setQuarterMapping(JSONObject quarterMapping) {
        this.quarterMapping = quarterMapping;
    }
}
