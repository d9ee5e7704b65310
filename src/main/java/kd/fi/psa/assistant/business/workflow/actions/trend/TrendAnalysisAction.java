/*
 * Workflow action for trend analysis. It logs the call and sends a finished chain-thinking message
 * to the client's chat session, classifying the intent with the management-diagnosis bridge. It
 * then builds a JSON object from the inputs with TrendJsonBuilder and passes it to
 * MetricInitiateUtil.metricQuery. Finally it returns the input map.
 */
package kd.fi.psa.assistant.business.workflow.actions.trend;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.psa.assistant.business.helper.ChainThinkingHelper;
import kd.fi.psa.assistant.business.helper.MetricInitiateUtil;
import kd.fi.psa.assistant.common.enums.ClassificationEnum;
import kd.fi.psa.assistant.common.enums.ThinkCategoryType;
import kd.fi.psa.assistant.common.pojo.ChainThinkInfo;
import kd.fi.psa.assistant.mservice.AbstractGPTAction;

/**
 *  趋势分析工作流
 */
public class TrendAnalysisAction extends AbstractGPTAction {

    private static final Log logger = LogFactory.getLog(TrendAnalysisAction.class);


    @Override
    public Map<String, String> action(String action, Map<String,String> inputParam) {
        logger.info("TrendAnalysisAction action: {}, params: {}", action, inputParam);
        String chatSessionId = inputParam.get("chatSessionId");
        String clientId = inputParam.get("clientId");
        ChainThinkInfo thinkInfo = new ChainThinkInfo(ThinkCategoryType.INTENT, ClassificationEnum.MANAGEMENT_DIAGNOSIS.getBridge());
        // The intent step is reported as finished before the metric query runs.
        ChainThinkingHelper.sendChainThinkingFinishedMsg(clientId, chatSessionId, thinkInfo);

        JSONObject jsonObject = TrendJsonBuilder.buildJSONObj(inputParam);

        MetricInitiateUtil.metricQuery(jsonObject);

        // Returns the same map instance it received; no output keys are added.
        return inputParam;
    }

}
