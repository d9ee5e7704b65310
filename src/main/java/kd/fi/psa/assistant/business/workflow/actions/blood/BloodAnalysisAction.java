/*
 * Workflow step that first sends a completed intent chain-of-thought message classed as management
 * diagnosis, then, when analysisParams is present, builds a render request for the BLOOD agent
 * from the input parameters and the userInput field of analysisParams, queues it and starts the
 * queue for the session. The input map is always returned unchanged, and failures are only logged,
 * so this step never interrupts the workflow.
 */
package kd.fi.psa.assistant.business.workflow.actions.blood;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.psa.assistant.business.helper.BloodAnalysisHelper;
import kd.fi.psa.assistant.business.helper.ChainThinkingHelper;
import kd.fi.psa.assistant.business.workflow.actions.render.InvokeRenderHelper;
import kd.fi.psa.assistant.common.enums.AgentEnum;
import kd.fi.psa.assistant.common.enums.ClassificationEnum;
import kd.fi.psa.assistant.common.enums.ThinkCategoryType;
import kd.fi.psa.assistant.common.pojo.BizRenderInfo;
import kd.fi.psa.assistant.common.pojo.ChainThinkInfo;
import kd.fi.psa.assistant.mservice.AbstractGPTAction;

import org.apache.commons.lang3.StringUtils;

/**
 * 血缘工具
 */
public class BloodAnalysisAction  extends AbstractGPTAction {
    private final static Log logger = LogFactory.getLog(BloodAnalysisAction.class);
    @Override
    public Map<String, String> action(String action, Map<String, String> inputParam) {
        logger.info("wf_cwzdfx BloodAnalysisAciton action {}, inputParam {}", action, inputParam);
        String chatSessionId = inputParam.get("chatSessionId");
        String identifyType = inputParam.get("identifyType");
        String clientId = inputParam.get("clientId");
        try {
            //发送意图识别（管理诊断）完成的思维链消息
            ChainThinkInfo intentThinkInfo = new ChainThinkInfo(ThinkCategoryType.INTENT, ClassificationEnum.MANAGEMENT_DIAGNOSIS.getBridge());
            ChainThinkingHelper.sendChainThinkingFinishedMsg(clientId, chatSessionId, intentThinkInfo);
            String analysisParams = inputParam.get("analysisParams");
            // A null or empty analysisParams ends the step without queuing any render.
            if (StringUtils.isEmpty(analysisParams)){
                return inputParam;
            }
            JSONObject jsonObject = BloodAnalysisHelper.buildJsonObj(inputParam);
            JSONObject analysisParamJsonObj = JSON.parseObject(analysisParams);
            logger.info("wf_cwzdfx BloodAnalysisAciton jsonObject {}", jsonObject.toJSONString());
            String userInput = analysisParamJsonObj.getString("userInput");
            BizRenderInfo bizRenderInfo = new BizRenderInfo(chatSessionId, clientId, userInput, AgentEnum.BLOOD, Collections.singletonList(jsonObject));
            InvokeRenderHelper.addBizAgentQueue(bizRenderInfo);
            // The queue is started immediately after the request is added, so the request is
            // processed in this same call.
            InvokeRenderHelper.startBizAgentQueue(clientId, chatSessionId, "");
        }catch (Exception e){
            logger.error("wf_cwzdfx BloodAnalysisAciton error ", e);
        }
        return inputParam;
    }


}
