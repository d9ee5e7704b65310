/*
 * A mutable holder with no logic of its own, carrying data, index and origin row lists, statistic
 * JSON objects, and keyed card and head maps between the code that fills it and the code that
 * reads it. It has no declared constructor and every field except isSwitch starts as null, so
 * readers must handle values that were never set.
 */
package kd.fi.psa.assistant.common.pojo;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

public class DiagramPrepare {
    /**
     * The fields have package access, so code in this package can read or write them directly
     * without going through the accessors.
     */
    Map<String, Object> data;

    /**
     * Each row is a map from column name to value. An unset list is null, not empty.
     */
    List<Map<String, Object>> indexDatas;
    List<Map<String, Object>> originDatas;
    String indexId;
    String askIndexName;
    JSONObject statisticObj;
    JSONObject statisticsParam;
    /**
     * Each string key maps to its own JSONArray. Whoever fills the map decides which keys are
     * present.
     */
    Map<String, JSONArray> cardMap;
    Map<String, JSONObject> headMap;
    String number;
    /**
     * The explicit false matches Java's default for boolean fields.
     */
    boolean isSwitch = false;

    public List<Map<String, Object>> getOriginDatas() {
        return originDatas;
    }

    public void setOriginDatas(List<Map<String, Object>> originDatas) {
        this.originDatas = originDatas;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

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

    public String getAskIndexName() {
        return askIndexName;
    }

    public void setAskIndexName(String askIndexName) {
        this.askIndexName = askIndexName;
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

    public Map<String, JSONArray> getCardMap() {
        return cardMap;
    }

    public void setCardMap(Map<String, JSONArray> cardMap) {
        this.cardMap = cardMap;
    }

    public Map<String, JSONObject> getHeadMap() {
        return headMap;
    }

    public void setHeadMap(Map<String, JSONObject> headMap) {
        this.headMap = headMap;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * The accessor pair is named getSwitch and setSwitch, so bean-style tools see a property
     * called switch rather than isSwitch.
     */
    public boolean getSwitch() {
        return isSwitch;
    }

    public void setSwitch(boolean aSwitch) {
        isSwitch = aSwitch;
    }
}
