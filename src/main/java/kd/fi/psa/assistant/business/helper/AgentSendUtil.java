/*
 * Builds ErrorMessageMsg objects, each wrapping an ErrorMessageContent that carries a message text
 * and a JSON array of usage tips. One overload takes the text and tips as given; the other derives
 * both from an ErrorCodeMapping entry.
 */
package kd.fi.psa.assistant.business.helper;

import com.alibaba.fastjson.JSONArray;

import java.util.stream.Collectors;

import kd.fi.psa.assistant.common.enums.ErrorCodeMapping;
import kd.fi.psa.assistant.common.enums.TipEnum;
import kd.fi.psa.assistant.common.pojo.msg.ErrorMessageContent;
import kd.fi.psa.assistant.common.pojo.msg.ErrorMessageMsg;

/**
 * 封装错误消息
 */
public class AgentSendUtil {


    /**
     * Passes both arguments straight to the content setters without checking them.
     */
    public static ErrorMessageMsg getErrorMessage(String msg, JSONArray tips) {
        ErrorMessageMsg errorMsg = new ErrorMessageMsg();
        ErrorMessageContent content = new ErrorMessageContent();
        content.setMsg(msg);
        content.setTips(tips);
        errorMsg.setContent(content);
        return errorMsg;
    }


    public static ErrorMessageMsg getErrorMessage(ErrorCodeMapping errorCode) {
        ErrorMessageMsg errorMsg = new ErrorMessageMsg();
        ErrorMessageContent content = new ErrorMessageContent();
        // 信息内容
        content.setMsg(errorCode.getDefaultContent());
        // 使用提示
        JSONArray tips = new JSONArray();
        // Each TipEnum attached to the error code becomes its tip text, in list order; an error
        // code with no tips yields an empty array, not null.
        tips.addAll(errorCode.getTipEnums().stream().map(TipEnum::getTip).collect(Collectors.toList()));
        content.setTips(tips);
        errorMsg.setContent(content);
        return errorMsg;
    }
}
