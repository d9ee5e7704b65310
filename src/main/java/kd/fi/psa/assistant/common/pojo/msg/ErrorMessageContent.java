/*
 * Payload of an ErrorMessageMsg: the error text and a JSON array of usage tips.
 */
package kd.fi.psa.assistant.common.pojo.msg;

import com.alibaba.fastjson.JSONArray;

import java.io.Serializable;

/**
 * @description: 错误消息内容
 */
public class ErrorMessageContent implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 信息内容
     */
    private String msg;

    /**
     * 使用提示
     */
    private JSONArray tips;

    public ErrorMessageContent() {
    }

    public ErrorMessageContent(String msg, JSONArray tips) {
        this.msg = msg;
        this.tips = tips;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public JSONArray getTips() {
        return tips;
    }

    public void setTips(JSONArray tips) {
        this.tips = tips;
    }
}
