/*
 * Turns the model's index-extraction reply into the list of index entries for the workflow. action
 * strips thinking text from indexResult, cuts out the outermost JSON object and reads its "index"
 * array. When that array is missing or empty, it falls back to getChatClearResult, which finds the
 * latest clarification result stored in chat history for the run named by followUp, and keeps only
 * its titles. Every failure goes through setErrorMsg, which finishes the thinking chain, sends an
 * apology, caches it as an answer and sets "code" to ERROR.
 */
package kd.fi.psa.assistant.business.workflow.actions.indexclear;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.psa.assistant.business.helper.ChainThinkingHelper;
import kd.fi.psa.assistant.business.helper.ChatCacheHelper;
import kd.fi.psa.assistant.business.helper.ChatHistoryHelper;
import kd.fi.psa.assistant.business.helper.IndexTaskWorkflowHelper;
import kd.fi.psa.assistant.business.sse.utils.ChatMsgSender;
import kd.fi.psa.assistant.common.enums.IndexCodeEnum;
import kd.fi.psa.assistant.common.enums.MsgTypeEnum;
import kd.fi.psa.assistant.common.enums.ThinkCategoryType;
import kd.fi.psa.assistant.common.helper.DistributedCacheHelper;
import kd.fi.psa.assistant.common.pojo.ChainThinkInfo;
import kd.fi.psa.assistant.common.pojo.ChainThinkInfoDetail;
import kd.fi.psa.assistant.common.pojo.ChatHistoryDetail;
import kd.fi.psa.assistant.common.pojo.msg.AgentMsg;
import kd.fi.psa.assistant.common.pojo.msg.MarkdownAgentMsg;
import kd.fi.psa.assistant.mservice.AbstractGPTAction;

import org.apache.commons.lang3.time.StopWatch;

/**
 * @Description: 业财指标提示词解析动作
 */
public class IndexExtractAction extends AbstractGPTAction {

    private static final Log logger = LogFactory.getLog(IndexExtractAction.class);

    @Override
    public Map<String, String> action(String action, Map<String, String> inputParam) {
        logger.info("IndexExtractAction action:{} , inputParam : {}", action, inputParam);
        StopWatch sw = new StopWatch(ResManager.loadKDString("耗时统计", "IndexExtractAction_0", "fi-psa-assistant", new Object[0]));
        sw.start();

        String response = inputParam.get("indexResult");
        String chatSessionId = inputParam.get("chatSessionId");
        String clientId = inputParam.get("clientId");
        String followUp = inputParam.get("followUp");
        String identityType = inputParam.get("identifyType");
        // Defaults are set first so every return path, the error ones included, yields both keys:
        // code SUCCESS and indexParam as "[]".
        Map<String, String> returnMap = new HashMap<>(5);
        // 默认成功
        returnMap.put("code", IndexCodeEnum.SUCCESS.getCode());
        // 默认为空
        returnMap.put("indexParam", JSON.toJSONString(new JSONArray()));
        if (response == null) {
            setErrorMsg(chatSessionId, clientId, returnMap);
            return returnMap;
        }
        logger.info("IndexExtractAction Callback data:" + response);
        String result = IndexTaskWorkflowHelper.removeThinkInfo(response);
        // Full-width commas are turned into ASCII commas so the JSON parser accepts text written
        // with them.
        result = result.replaceAll("，", ",");
        JSONArray jsonArray;
        // The slice runs from the first "{" to the last "}", so surrounding prose is dropped. For
        // example, 'Result: {"index":["a"]} done' becomes '{"index":["a"]}'. If either brace is
        // missing, the error path is taken.
        int start = result.indexOf("{");
        int end = result.lastIndexOf("}");
        if (start > -1 && end > -1) {
            try {
                String substring = result.substring(start, end + 1);
                JSONObject jsonObject = JSONObject.parseObject(substring);
                jsonArray = jsonObject.getJSONArray("index");
                // 空列表
                if (null == jsonArray) {
                    jsonArray = new JSONArray();
                }
                // 获取之前的澄清结果
                if (jsonArray.isEmpty()) {
                    JSONArray clearResult = getChatClearResult(identityType, chatSessionId, followUp);
                    if (Objects.isNull(clearResult)) {
                        setErrorMsg(chatSessionId, clientId, returnMap);
                        return returnMap;
                    }
                    List<String> titles = clearResult.stream().map(v -> {
                        JSONObject v1 = (JSONObject) v;
                        return v1.getString("title");
                    }).collect(Collectors.toList());
                    // The titles are round-tripped through JSON text to get a JSONArray of the
                    // same string values.
                    jsonArray = JSONArray.parseArray(JSON.toJSONString(titles));
                }
                returnMap.put("indexParam", jsonArray.toJSONString());
            } catch (KDException e) {
                // After the error message is sent, control falls through to the final return with
                // code already ERROR and indexParam still "[]", because the put above it was never
                // reached.
                logger.error("IndexExtractAction 指标提示词提取后处理报错");
                setErrorMsg(chatSessionId, clientId, returnMap);
            } catch (RuntimeException e) {
                logger.error("IndexExtractAction 指标提示词提取后处理报错", e);
                setErrorMsg(chatSessionId, clientId, returnMap);
            }
        } else {
            setErrorMsg(chatSessionId, clientId, returnMap);
            return returnMap;
        }

        logger.info("IndexExtractAction sw -- " + sw);
        return returnMap;
    }

    /**
     * @param identityType   会话唯一标识
     * @param chatSessionId  会话id
     * @param followUp       indexRunId
     * @return JSONArray
     * @description 根据indexRunId和消息类型获取当前的消息
     */
    public static JSONArray getChatClearResult(String identityType, String chatSessionId, String followUp) {
        // Returns null when followUp is empty, when no history exists for identityType, or when no
        // row matches. The caller treats null as failure.
        if (StringUtils.isEmpty(followUp)) {
            return null;
        }
        logger.info("IndexExtractAction--多轮会话检查：{}", identityType);
        DynamicObject chatHis = ChatHistoryHelper.loadDyByIdentifyType(identityType);
        if (Objects.isNull(chatHis)) {
            logger.info("IndexExtractAction--多轮会话中不存在澄清结果");
            return null;
        }
        DynamicObjectCollection chatRow = chatHis.getDynamicObjectCollection("entryentity");
        // Rows are narrowed first to the run id in followUp and then to clarification results. The
        // last match in entry order is taken as current, so with three matching rows the third
        // wins.
        List<DynamicObject> runResults = chatRow.stream()
                .filter(e -> followUp.equals(e.getString("runid")))
                .collect(Collectors.toList());
        List<DynamicObject> clearResults = runResults.stream()
                .filter(e -> MsgTypeEnum.CLARIFY_RESULT.getValue().equals(e.getString("msgtype")))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(clearResults)) {
            logger.info("IndexExtractAction--多轮会话中不存在澄清结果");
            return null;
        }
        DynamicObject currentResult = clearResults.get(clearResults.size() - 1);
        // content_tag is parsed as a JSON array; action later reads each element as an object with
        // a "title" field.
        String contentTag = currentResult.getString("content_tag");
        JSONArray clearResult = JSONArray.parseArray(contentTag);
        logger.info("IndexExtractAction--多轮会话最新澄清结果：{}", clearResult);
        return clearResult;
    }

    /**
     * @param chatSessionId   会话id
     * @param clientId    客户端id
     * @param returnMap   返回结果
     * @description 处理错误消息
     */
    private void setErrorMsg(String chatSessionId, String clientId, Map<String, String> returnMap) {
        // 发送思考链结束消息
        ChainThinkInfo thinkInfo = new ChainThinkInfo(ThinkCategoryType.INDEX);
        // The INDEX thinking chain is marked finished with a zero-hits detail before the error
        // text is sent.
        thinkInfo.setFinished(true);
        thinkInfo.addDetail(new ChainThinkInfoDetail(ResManager.loadKDString("已检索0项指标：", "IndexExtractAction_1", "fi-psa-assistant", new Object[0]),
                ResManager.loadKDString("检索完成", "IndexExtractAction_2", "fi-psa-assistant", new Object[0])));
        ChainThinkingHelper.sendChainThinkingFinishedMsg(clientId, chatSessionId, thinkInfo);

        // 单独处理错误
        String errorMsg = ResManager.loadKDString("抱歉，我们未能找到与您描述相近的指标，您可以选择其它指标或重新对我说。", "IndexExtractAction_3", "fi-psa-assistant", new Object[0]);
        returnMap.put("code", IndexCodeEnum.ERROR.getCode());
        // senderror message
        List<AgentMsg> msgList = Collections.singletonList(new MarkdownAgentMsg().setContent(errorMsg));
        String msgJson = JSON.toJSONString(msgList);
        // The error is sent as a JSON list holding one markdown message. The same string is cached
        // as an ANSWER entry under the run id stored for this client.
        ChatMsgSender.sendMsg(clientId, chatSessionId, msgJson);

        String runId = DistributedCacheHelper.get("wf_cwzdfx_" + clientId);
        ChatHistoryDetail chatDetail = new ChatHistoryDetail("robot", msgJson, runId, MsgTypeEnum.ANSWER);
        ChatCacheHelper.cacheChatDetail(clientId, chatDetail);
    }
}
