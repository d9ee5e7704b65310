/*
 * A mutable holder that carries one index's drilling data between callers: the index id, name and
 * number, its rows as maps, statistics and chart JSON objects, and a list of dynamic objects.
 * Fields are package-private with plain getters and setters. Nothing is validated or copied, so
 * callers share the same list and JSON instances.
 */
package kd.fi.psa.assistant.common.pojo;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class DrillingInfo {
    /**
     * Each map is one data row keyed by column; the list is stored and returned as is.
     */
    List<Map<String,Object>> indexDatas;
    String indexId;
    String indexName;
    /**
     * statisticObj and statisticsParam are separate JSON objects, and no code here relates one to
     * the other.
     */
    JSONObject statisticObj;
    JSONObject statisticsParam;
    String number;
    JSONObject chartData;
    List<DynamicObject> dyList;


    public List<Map<String, Object>> getIndexDatas() {
        return indexDatas;
    }

    public void setIndexDatas(List<Map<String, Object>> indexDatas) {
        this.indexDatas = indexDatas;
    }

    public String getIndexId() {
        return indexId;
    }

    public void setIndexId(String indexId) {
        this.indexId = indexId;
    }

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public JSONObject getStatisticObj() {
        return statisticObj;
    }

    public void setStatisticObj(JSONObject statisticObj) {
        this.statisticObj = statisticObj;
    }

    public JSONObject getStatisticsParam() {
        return statisticsParam;
    }

    public void setStatisticsParam(JSONObject statisticsParam) {
        this.statisticsParam = statisticsParam;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public JSONObject getChartData() {
        return chartData;
    }

    public void setChartData(JSONObject chartData) {
        this.chartData = chartData;
    }

    public List<DynamicObject> getDyList() {
        return dyList;
    }

    public void setDyList(List<DynamicObject> dyList) {
        this.dyList = dyList;
    }


}
