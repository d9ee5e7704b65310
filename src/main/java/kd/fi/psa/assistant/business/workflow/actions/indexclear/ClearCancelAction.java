/*
 * Handles the user cancelling an index query or analysis. action reads the type, session id and
 * client id from the input and picks the localized cancel text. qingSendIndexCancel pushes that
 * text to the client as one text message and records it in the chat cache under the run id held in
 * the distributed cache for that client. The returned map is always empty, so this step gives
 * later steps no outputs.
 */
package kd.fi.psa.assistant.business.workflow.actions.indexclear;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.psa.assistant.business.helper.ChatCacheHelper;
import kd.fi.psa.assistant.business.sse.utils.ChatMsgSender;
import kd.fi.psa.assistant.common.enums.MsgTypeEnum;
import kd.fi.psa.assistant.common.helper.DistributedCacheHelper;
import kd.fi.psa.assistant.common.pojo.ChatHistoryDetail;
import kd.fi.psa.assistant.common.pojo.msg.TextAgentMsg;
import kd.fi.psa.assistant.mservice.AbstractGPTAction;

/**
 * @Description: 业财指标查询/分析取消动作
 */
public class ClearCancelAction extends AbstractGPTAction {

    private static final Log logger = LogFactory.getLog(ClearCancelAction.class);

    @Override
    public Map<String, String> action(String action, Map<String, String> inputParam) {
        logger.info("ClearCancelAction action: {}, inputParam: {}", action, SerializationUtils.toJsonString(inputParam));
        String type = inputParam.get("type");
        String chatSessionId = inputParam.get("chatSessionId");
        String clientId = inputParam.get("clientId");
        String msg = ResManager.loadKDString("您已选择取消本次查询。如果您有其它问题或需要帮助，请随时提问。", "ClearCancelAction_0", "fi-psa-assistant", new Object[0]);
        // Type "2" selects the analysis wording; any other value, including null, keeps the query
        // wording.
        if ("2".equals(type)) {
            msg = ResManager.loadKDString("您已选择取消本次分析。如果您有其它问题或需要帮助，请随时提问。", "ClearCancelAction_1", "fi-psa-assistant", new Object[0]);
        }
        qingSendIndexCancel(clientId, msg, chatSessionId);
        return new HashMap<>(8);
    }

    /**
     * @description: 发送取消结果
     * @param clientId  客户端id
     * @param msg       消息
     * @param chatSessionId  会话id
     * @return: void
     */
    private void qingSendIndexCancel(String clientId, String msg, String chatSessionId) {
        TextAgentMsg textAgentMsg = new TextAgentMsg().setContent(msg);
        ChatMsgSender.sendMsg(clientId, chatSessionId, textAgentMsg);
        // 缓存对话
        String content = JSON.toJSONString(Collections.singletonList(textAgentMsg));
        // The run id is read with a key made from a fixed prefix plus the client id, so the cached
        // entry joins the run stored for that same client. The CANCEL type marks it apart from
        // ordinary answers.
        String runId = DistributedCacheHelper.get("wf_cwzdfx_" + clientId);
        ChatHistoryDetail chatDetail = new ChatHistoryDetail("robot", content, runId, MsgTypeEnum.CANCEL);
        ChatCacheHelper.cacheChatDetail(clientId, chatDetail);
    }
}
