/*
 * Workflow step that turns the fetched data and analysis results in its input parameters into
 * render tasks and then runs them. Fetch items are grouped by their agentenum code, and
 * attribution text becomes one ADTRI task. Each group is queued through
 * InvokeRenderHelper.addBizAgentQueue in a way that depends on its agent type. startBizAgentQueue
 * is called last, so every task queued here renders in one pass, and the step returns an empty
 * map.
 */
package kd.fi.psa.assistant.business.workflow.actions.render;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.psa.assistant.common.enums.AgentEnum;
import kd.fi.psa.assistant.common.pojo.BizRenderInfo;
import kd.fi.psa.assistant.common.pojo.TaskFlowParam;
import kd.fi.psa.assistant.mservice.AbstractGPTAction;

/**
 * 生成信息视图预结点任务
 *
 */

public class PrepareRenderAction extends AbstractGPTAction {
    private static final Log logger = LogFactory.getLog(PrepareRenderAction.class);

    @Override
    public Map<String, String> action(String action, Map<String, String> inputParam) {
        logger.info("PrepareRenderAction action: {}, params: {}", action, SerializationUtils.toJsonString(inputParam));
        String identifyType = inputParam.get("identifyType");
        String clientId = inputParam.get("clientId");
        String userInput = inputParam.get("userInput");
        String chatSessionId = inputParam.get("chatSessionId");
        //【Map】实体数据集合
        String fetchDataStr = inputParam.get("fetchData");
        //归因分析结果，文本
        String adtriResultString = inputParam.get("adtriResults");
        String errorMsg = inputParam.get("errorMsg");
        //组成分析，统计结果
        String statisticsMapStr = inputParam.get("statisticsMap");
        String statisticsParamStr = inputParam.get("statisticsParam");
        // Composition-analysis statistics, which are passed only to FIA tasks.
        JSONObject statisticsMap = JSONObject.parseObject(statisticsMapStr);
        JSONObject statisticsParam = JSONObject.parseObject(statisticsParamStr);

        // Each parsed map goes into a list keyed by the enum resolved from its agentenum value;
        // appending an empty string turns a missing value into the text null before the lookup.
        List<Map> fetchData = JSONArray.parseArray(fetchDataStr, Map.class);
        Map<AgentEnum, List<Map<String, Object>>> dataMap = new HashMap<>(1);
        fetchData.stream().forEach(fetchItem -> {
            AgentEnum agentenum = AgentEnum.getEnumByCode(fetchItem.get("agentenum") + "");
            dataMap.computeIfAbsent(agentenum, key -> new ArrayList<>()).add(fetchItem);
        });
        logger.info("PrepareRenderAction--进入输出结点，需要输出个数：{}，分别是：{}", dataMap.size(), dataMap.keySet());
        // 归因分析单独处理
        if (!StringUtils.isEmpty(adtriResultString)) {
            TaskFlowParam taskFlowParam = new TaskFlowParam(inputParam);
            Map<String, Object> cacheMap = new HashMap<>(1);
            cacheMap.put("attributionResult", adtriResultString);
            BizRenderInfo bizRenderInfo = new BizRenderInfo(taskFlowParam, AgentEnum.ADTRI, Collections.singletonList(cacheMap));
            InvokeRenderHelper.addBizAgentQueue(bizRenderInfo);
        }

        dataMap.forEach((agentEnum, renderList) -> {
            switch (agentEnum) {
                case FIA:
                    //拆分多组，根据analysis_type来拆分
                    Map<Object, List<Map<String, Object>>> group = new HashMap<>();
                    for (Map<String, Object> tempMap : renderList) {
                        Object analysis_type = tempMap.get("analysis_type");
                        if (analysis_type == null) {
                            continue;
                        }
                        group.computeIfAbsent(analysis_type, analysisKey -> new ArrayList<>(8)).add(tempMap);
                    }
                    Set<Map.Entry<Object, List<Map<String, Object>>>> entries = group.entrySet();
                    for (Map.Entry<Object, List<Map<String, Object>>> entry : entries) {
                        List<Map<String, Object>> value = entry.getValue();
                        InvokeRenderHelper.addBizAgentQueue(new BizRenderInfo(chatSessionId, clientId, userInput, agentEnum, value, statisticsMap, statisticsParam));
                    }
                    break;
                case OPFR:
                    // Profit items all stay together in one task.
                    InvokeRenderHelper.addBizAgentQueue(new BizRenderInfo(chatSessionId, clientId, userInput, agentEnum, renderList));
                    break;
                default:
                    // 非指标和损益拆分多组
                    renderList.forEach(item -> InvokeRenderHelper.addBizAgentQueue(new BizRenderInfo(chatSessionId, clientId, userInput, agentEnum, Collections.singletonList(item))));
                    break;
            }
        });
        // Runs only after all queuing, showing errorMsg first when it is present.
        InvokeRenderHelper.startBizAgentQueue(clientId, chatSessionId, errorMsg);
        return Collections.emptyMap();
    }

}
