/*
 * Holds one entry of a reasoning step: an optional key label, a value, and two display flags.
 * ChainThinkInfo fills an empty key with a default and, for the categories it handles, overwrites
 * showPercent. showLine is passed through to the JSON unchanged.
 */
package kd.fi.psa.assistant.common.pojo;

/**
 * @Description: 思考链详情，存储某一类工具的多个信息
 */
public class ChainThinkInfoDetail {
    /***
     * 是否显示百分比
     */
    private boolean showPercent;
    /**
     * 是否显示分割线
     */
    private boolean showLine;
    /**
     * 思考内容key
     */
    private String thinkKey;
    /***
     * 思考内容Value
     */
    private String thinkValue;

    /**
     * Both the key and the value start as null. ChainThinkInfo adds one of these when a step has
     * no details.
     */
    public ChainThinkInfoDetail() {
    }

    public ChainThinkInfoDetail(String thinkKey, String thinkValue) {
        this.thinkKey = thinkKey;
        this.thinkValue = thinkValue;
    }

    /**
     * Leaves thinkKey null so that the owning ChainThinkInfo gives it the category's default key.
     */
    public ChainThinkInfoDetail(String thinkValue) {
        this.thinkValue = thinkValue;
    }

    public boolean isShowPercent() {
        return showPercent;
    }

    public void setShowPercent(boolean showPercent) {
        this.showPercent = showPercent;
    }

    public boolean isShowLine() {
        return showLine;
    }

    public void setShowLine(boolean showLine) {
        this.showLine = showLine;
    }

    public String getThinkKey() {
        return thinkKey;
    }

    public void setThinkKey(String thinkKey) {
        this.thinkKey = thinkKey;
    }

    public String getThinkValue() {
        return thinkValue;
    }

    public void setThinkValue(String thinkValue) {
        this.thinkValue = thinkValue;
    }
}
