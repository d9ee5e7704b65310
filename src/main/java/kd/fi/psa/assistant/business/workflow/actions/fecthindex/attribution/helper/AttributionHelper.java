/*
 * Static helpers for attribution output. One builds an error message from a text plus three fixed
 * tips. The other hands a BizRenderInfo to a new AttributionResultRender and runs it.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.helper;

import com.alibaba.fastjson.JSONArray;

import kd.fi.psa.assistant.business.helper.AgentSendUtil;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.AttributionResultRender;
import kd.fi.psa.assistant.common.enums.TipEnum;
import kd.fi.psa.assistant.common.pojo.BizRenderInfo;
import kd.fi.psa.assistant.common.pojo.msg.ErrorMessageMsg;

public class AttributionHelper {

    /**
     * 异常情况下的返回结果
     */
    public static ErrorMessageMsg attributionExceptionHandler(String msg) {
        // The tips are added in the order OVERPOWER0, OVERPOWER1, OVERPOWER2. The fastjson array
        // is then passed with msg to AgentSendUtil.getErrorMessage in that order.
        JSONArray tips = new JSONArray();
        tips.add(TipEnum.OVERPOWER0.getTip());
        tips.add(TipEnum.OVERPOWER1.getTip());
        tips.add(TipEnum.OVERPOWER2.getTip());
        return AgentSendUtil.getErrorMessage(msg, tips);
    }

    public static void render(BizRenderInfo bizRenderInfo) {
        // A new renderer is built on each call, so no renderer state carries over between calls.
        AttributionResultRender render = new AttributionResultRender(bizRenderInfo);
        render.render();
    }
}
