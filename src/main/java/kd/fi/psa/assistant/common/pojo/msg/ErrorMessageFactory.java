/*
 * Turns an error code into an ErrorMessageMsg. The code is looked up in ErrorCodeMapping, and the
 * mapping's default content plus the text of each of its tip entries become an
 * ErrorMessageContent, which the message wraps.
 */
package kd.fi.psa.assistant.common.pojo.msg;

import com.alibaba.fastjson.JSONArray;

import kd.fi.psa.assistant.common.enums.ErrorCodeMapping;

/**
 * @description: 错误消息工厂
 */
public class ErrorMessageFactory {

    public static ErrorMessageMsg createErrorMessageMsg(String errCode) {
        ErrorMessageContent errorMessage = createErrorMessage(errCode);

        return new ErrorMessageMsg(errorMessage);
    }

    public static ErrorMessageContent createErrorMessage(String errCode) {
        ErrorCodeMapping mapping = ErrorCodeMapping.getByCode(errCode);
        return buildMessage(mapping);
    }

    private static ErrorMessageContent buildMessage(ErrorCodeMapping mapping) {
        JSONArray tips = new JSONArray();
        // Tips are added in the order getTipEnums iterates them, and a mapping with no tips yields
        // an empty array.
        mapping.getTipEnums().forEach(tip -> tips.add(tip.getTip()));
        return new ErrorMessageContent(mapping.getDefaultContent(), tips);
    }

}
