/*
 * Groups the inputs for building dimension groups: new index rows, a tab switch flag, the
 * dimension composition, the statistic dimensions, and a chart tab pair. It has no logic. The
 * fields have package access and stay null until set, except isSwitch, which is false, and
 * chartTab.
 */
package kd.fi.psa.assistant.common.pojo;

import com.alibaba.fastjson.JSONArray;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;

public class DimGroupParam {
    //新数据
    List<Map<String, Object>> indexDatas;
    //切换为tab
    boolean isSwitch;
    //维度组合
    String dimensionComposition;
    //统计维度
    JSONArray statisticsDimension;
    /**
     * Starts as two empty strings, so readers get a non-null pair unless setChartTab is given
     * null.
     */
    Tuple<String, String> chartTab = Tuple.create("", "");

    public List<Map<String, Object>> getIndexDatas() {
        return indexDatas;
    }

    public void setIndexDatas(List<Map<String, Object>> indexDatas) {
        this.indexDatas = indexDatas;
    }

    /**
     * Exposes isSwitch under the property name switch, matching DiagramPrepare and DiagramRender.
     */
    public boolean getSwitch() {
        return isSwitch;
    }

    public void setSwitch(boolean aSwitch) {
        isSwitch = aSwitch;
    }

    public String getDimensionComposition() {
        return dimensionComposition;
    }

    public void setDimensionComposition(String dimensionComposition) {
        this.dimensionComposition = dimensionComposition;
    }

    public JSONArray getStatisticsDimension() {
        return statisticsDimension;
    }

    public void setStatisticsDimension(JSONArray statisticsDimension) {
        this.statisticsDimension = statisticsDimension;
    }

    public Tuple<String, String> getChartTab() {
        return chartTab;
    }

    public void setChartTab(Tuple<String, String> chartTab) {
        this.chartTab = chartTab;
    }
}
