/*
 * One index of an index lineage (blood) tree response, put under "indexes" of the chart: the FAS
 * index id and name, whether it is a base index, its evaluation type, the value item "original"
 * and the compare items "other" (year-on-year first, then period-on-period). The chart is read back
 * as JSON (MetricQueryUtil.setValueToTree), so the getters give the JSON field names.
 */
package kd.fi.psa.assistant.common.pojo;

import java.util.List;

/**
 * 指标血缘结果节点
 */
public class IndexTreeResultNode {

    /**
     * 指标id
     */
    private String id;

    /**
     * 指标名称
     */
    private String name;

    /**
     * 是否基础指标（类别为 0）
     */
    private boolean base;

    /**
     * 指标评价类型
     */
    private String commentType;

    /**
     * 原值
     */
    private ValueItem original;

    /**
     * 对比值：同比、环比
     */
    private List<ValueItem> other;

    public IndexTreeResultNode(String id, String name, boolean base, String commentType, ValueItem original, List<ValueItem> other) {
        this.id = id;
        this.name = name;
        this.base = base;
        this.commentType = commentType;
        this.original = original;
        this.other = other;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isBase() {
        return base;
    }

    public String getCommentType() {
        return commentType;
    }

    public ValueItem getOriginal() {
        return original;
    }

    public List<ValueItem> getOther() {
        return other;
    }

    /**
     * One labelled value: label, formatted value, unit and a color hint ("warning", "safe" or
     * empty for none).
     */
    public static class ValueItem {

        private String name;

        private String value;

        private String unit;

        private String color = "";

        public ValueItem(String name, String value, String unit) {
            this.name = name;
            this.value = value;
            this.unit = unit;
        }

        public ValueItem(String name, String value, String unit, String color) {
            this.name = name;
            this.value = value;
            this.unit = unit;
            this.color = color;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public String getUnit() {
            return unit;
        }

        public String getColor() {
            return color;
        }
    }
}
