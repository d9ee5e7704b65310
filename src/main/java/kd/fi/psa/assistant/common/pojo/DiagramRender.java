/*
 * A mutable holder for the inputs a chart is drawn from: index and origin rows, the analysis type,
 * dimension name and type maps, the statistic dimensions and group size, the dimension
 * composition, and a chart tab pair. Several fields share names and types with DiagramPrepare, but
 * no code here converts between the two. It has no logic and no declared constructor.
 */
package kd.fi.psa.assistant.common.pojo;

import com.alibaba.fastjson.JSONArray;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;

public class DiagramRender {

    /**
     * Package access. Classes in this package can write these fields directly, which bypasses the
     * setters.
     */
    String number;
    List<Map<String, Object>> indexDatas;
    List<Map<String, Object>> originDatas;
    String askIndexName;
    String analysisType;
    /**
     * Maps keyed by strings. They stay null until set, so lookups need a null check first.
     */
    Map<String, String> dimensionNameMap;
    JSONArray statisticDimension;
    /**
     * Starts at 0, which is Java's default, until setDimGroupSize is called.
     */
    int dimGroupSize;
    String dimensionComposition;
    Map<String, String> dimensionTypeMap;
    /**
     * Starts as a pair of two empty strings, so getChartTab returns a non-null tuple unless
     * setChartTab is given null.
     */
    Tuple<String, String> chartTab = Tuple.create("", "");
    boolean isSwitch;
    /**
     * A boolean property exposed as getSwitch and setSwitch, with a default of false.
     */
    public boolean getSwitch() {
        return isSwitch;
    }

    public void setSwitch(boolean aSwitch) {
        isSwitch = aSwitch;
    }

    public List<Map<String, Object>> getOriginDatas() {
        return originDatas;
    }

    public void setOriginDatas(List<Map<String, Object>> originDatas) {
        this.originDatas = originDatas;
    }

    public Map<String, String> getDimensionTypeMap() {
        return dimensionTypeMap;
    }

    public void setDimensionTypeMap(Map<String, String> dimensionTypeMap) {
        this.dimensionTypeMap = dimensionTypeMap;
    }

    public String getDimensionComposition() {
        return dimensionComposition;
    }

    public void setDimensionComposition(String dimensionComposition) {
        this.dimensionComposition = dimensionComposition;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public List<Map<String, Object>> getIndexDatas() {
        return indexDatas;
    }

    public void setIndexDatas(List<Map<String, Object>> indexDatas) {
        this.indexDatas = indexDatas;
    }

    public String getAskIndexName() {
        return askIndexName;
    }

    public void setAskIndexName(String askIndexName) {
        this.askIndexName = askIndexName;
    }

    public String getAnalysisType() {
        return analysisType;
    }

    public void setAnalysisType(String analysisType) {
        this.analysisType = analysisType;
    }

    public Map<String, String> getDimensionNameMap() {
        return dimensionNameMap;
    }

    public void setDimensionNameMap(Map<String, String> dimensionNameMap) {
        this.dimensionNameMap = dimensionNameMap;
    }

    public JSONArray getStatisticDimension() {
        return statisticDimension;
    }

    public void setStatisticDimension(JSONArray statisticDimension) {
        this.statisticDimension = statisticDimension;
    }

    public int getDimGroupSize() {
        return dimGroupSize;
    }

    public void setDimGroupSize(int dimGroupSize) {
        this.dimGroupSize = dimGroupSize;
    }

    public Tuple<String, String> getChartTab() {
        return chartTab;
    }

    public void setChartTab(Tuple<String, String> chartTab) {
        this.chartTab = chartTab;
    }
}
