/*
 * Wraps calls to the AI platform for the assistant. modifyWorkflow picks the flow number from
 * application parameters, and chat runs that flow against a chat session while consuming its
 * streamed agent messages. stopChat asks the platform service to stop a session, prompt streams a
 * prompt completion to a caller-supplied consumer, and existsPromptNumber checks that a prompt
 * number is defined. An error reported inside either stream becomes a KDBizException with the
 * platform's description appended, which ends consumption of that stream.
 */
package kd.fi.psa.assistant.business.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.function.Consumer;

import kd.ai.sdk.SDKClient;
import kd.ai.sdk.model.agent.RunFlowRequest;
import kd.ai.sdk.model.prompt.PromptMessage;
import kd.ai.sdk.model.prompt.PromptRequest;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.assistant.common.helper.AppParamHelper;
import kd.fi.psa.assistant.common.helper.DistributedCacheHelper;

public class GaiProcessHelper {

    private static final Log log = LogFactory.getLog(GaiProcessHelper.class);
    /**
     * Fallback flow number, used whenever the application parameters give none.
     */
    private static final String GENERAL_CONTROL_PROCESS = "process-2511042CA53BB0";

    public static String modifyWorkflow() {
        // 从应用参数上读取流程编码，没有则使用通用流程。
        Map<String, Object> stringObjectMap = AppParamHelper.getParams();
        // Falls back to the built-in flow when the parameters are null, have no processnumber key,
        // or hold an empty value.
        if (null != stringObjectMap && stringObjectMap.containsKey("processnumber")) {
            Object processValue = stringObjectMap.get("processnumber");
            String processNumber = null == processValue ? null : String.valueOf(processValue);
            if (StringUtils.isEmpty(processNumber)) {
                return GENERAL_CONTROL_PROCESS;
            } else {
                return processNumber;
            }
        } else {
            return GENERAL_CONTROL_PROCESS;
        }
    }

    public static void chat(String chatSessionId, String processNumber, String userInput,
                            Map<String, String> inputParamMap) {
        try {
            SDKClient client = SDKClient.create();
            // The trace id comes from the current RequestContext; the session id, flow number,
            // user input and parameters are passed through from the caller.
            RunFlowRequest flowRequest = RunFlowRequest.builder().traceId(RequestContext.get().getTraceId())
                .sessionId(chatSessionId).flowNumber(processNumber).query(userInput).params(inputParamMap)
                .build();
            log.info("invoke GaiService chat param: {}", SerializationUtils.toJsonString(flowRequest));
            // Messages are handled in stream order. The first error message throws out of forEach,
            // so later messages are never processed.
            client.getAgentService().runFlow(flowRequest).forEach(agentMessage -> {
                if (agentMessage.isError()) {
                    String errorDesc = ResManager.loadKDString("调用任务流异常", "GaiProcessHelper_0", "fi-psa-assistant");
                    if (agentMessage.getErrorData() != null) {
                        String desc = agentMessage.getErrorData().getDesc();
                        if (StringUtils.isNotEmpty(desc)) {
                            errorDesc = errorDesc + ": " + desc;
                        }
                    }
                    // When the error carries no description, the localized task-flow error text is
                    // used alone.
                    throw new KDBizException(new ErrorCode("", errorDesc));
                }
                if (agentMessage.isStopStream()) {
                    // A stop-stream message sets the distributed-cache flag "stop_chat_" plus the
                    // clientId read from inputParamMap to "true".
                    String clientId = inputParamMap.get("clientId");
                    DistributedCacheHelper.set("stop_chat_" + clientId, "true");
                }
            });
            log.info("invoke GaiService chat end");
        } catch (KDBizException e) {
            log.error("invoke GaiService chat error", e);
            throw e;
        } catch (Exception e) {
            log.error("invoke GaiService chat error", e);
            throw new KDBizException(e,
                new ErrorCode("", ResManager.loadKDString("调用任务流异常", "GaiProcessHelper_0", "fi-psa-assistant")));
        }

    }

    public static void stopChat(String chatSessionId) {
        try {
            // The platform service takes a JSON string that holds only the session id.
            JSONObject bizParamsJo = new JSONObject();
            bizParamsJo.put("sessionId", chatSessionId);
            String paramJson = bizParamsJo.toJSONString();
            log.info("invoke GaiService stopChat param: {}", paramJson);
            String agentResult =
                    (String) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService", "stopChat",
                        new Object[] {paramJson});
            log.info("invoke GaiService stopChat result: {}", agentResult);
        } catch (Exception e) {
            log.error("invoke GaiService stopChat error", e);
        }
    }

    public static void prompt(String chatSessionId, String promptNumber, String userInput,
                              Map<String, String> varParams, Consumer<PromptMessage> promptMessageConsumer) {
        try {
            SDKClient client = SDKClient.create();
            // stream(true) requests incremental completion messages, each handed to the consumer
            // as it arrives.
            PromptRequest request = PromptRequest.builder().stream(true).sessionId(chatSessionId)
                .promptNumber(promptNumber).input(userInput).varParams(varParams).build();
            log.info("invoke GaiService prompt param: {}", SerializationUtils.toJsonString(request));
            client.getPromptService().createCompletionStream(request).forEach(promptMessage -> {
                // Only errCode "0" counts as success, so a null or any other code stops the
                // stream, with the error message appended when present. Messages received before
                // it have already reached the consumer.
                if (!"0".equals(promptMessage.getErrCode())) {
                    String errorDesc = ResManager.loadKDString("调用提示词异常", "GaiProcessHelper_1", "fi-psa-assistant");
                    if (StringUtils.isNotEmpty(promptMessage.getErrMsg())) {
                        errorDesc = errorDesc + ": " + promptMessage.getErrMsg();
                    }
                    throw new KDBizException(new ErrorCode("", errorDesc));
                }
                // Exceptions from the consumer also leave forEach. A KDBizException is rethrown
                // unchanged, and anything else is wrapped with the generic prompt error text.
                promptMessageConsumer.accept(promptMessage);
            });
            log.info("invoke GaiService prompt end");
        } catch (KDBizException e) {
            log.error("invoke GaiService prompt error", e);
            throw e;
        } catch (Exception e) {
            log.error("invoke GaiService prompt error", e);
            throw new KDBizException(e,
                new ErrorCode("", ResManager.loadKDString("调用提示词异常", "GaiProcessHelper_1", "fi-psa-assistant")));
        }
    }

    public static boolean existsPromptNumber(String promptNumber) {
        // A null or empty number returns false without a query.
        if (StringUtils.isEmpty(promptNumber)) {
            return false;
        }
        QFilter numberQFilter = new QFilter("number", "=", promptNumber);
        // Checks the gai_prompt entity for a record whose number equals promptNumber exactly.
        return QueryServiceHelper.exists("gai_prompt", numberQFilter.toArray());
    }

}
