/*
 * The "append" part of a chart page event, read by fastjson from the event arguments: the chart
 * record number (id, the psa_diagrams_data number), the index id, the chart type asked for, the
 * chart types offered and the sort settings.
 */
package kd.fi.psa.assistant.common.pojo;

import com.alibaba.fastjson.JSONArray;

/**
 * @Description: 图表事件附加信息
 */
public class DiagramsAppend {

    /**
     * 图表数据编码
     */
    private String id;

    private String indexId;

    /**
     * 图形类型，空时按表格处理
     */
    private String type;

    /**
     * 可切换的图形类型
     */
    private JSONArray types;

    /**
     * 排序
     */
    private JSONArray sort;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIndexId() {
        return indexId;
    }

    public void setIndexId(String indexId) {
        this.indexId = indexId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public JSONArray getTypes() {
        return types;
    }

    public void setTypes(JSONArray types) {
        this.types = types;
    }

    public JSONArray getSort() {
        return sort;
    }

    public void setSort(JSONArray sort) {
        this.sort = sort;
    }
}
