/*
 * Bundles an indicator mapping as JSON, a ReportMapping and a flag in a plain mutable holder;
 * nothing is computed, and the three start as null, null and false.
 */
package kd.fi.psa.assistant.common.pojo;

import com.alibaba.fastjson.JSONObject;

public class IndexMappingResult {

    private JSONObject indexMapping;

    private ReportMapping reportMapping;

    /**
     * Under JavaBean naming, isConfig and setConfig expose this as the property config.
     */
    private boolean isConfig;

    public JSONObject getIndexMapping() {
        return indexMapping;
    }

    public void setIndexMapping(JSONObject indexMapping) {
        this.indexMapping = indexMapping;
    }

    public ReportMapping getReportMapping() {
        return reportMapping;
    }

    public void setReportMapping(ReportMapping reportMapping) {
        this.reportMapping = reportMapping;
    }

    public boolean isConfig() {
        return isConfig;
    }

    public void setConfig(boolean config) {
        isConfig = config;
    }

}
